import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends Host {

    @Test
    public void exitStopsTheMenuAndEndsTheMidlet() throws Exception {
        start();
        MenuCanvas m = menu();
        m.keyPressed(UP);
        m.keyPressed(FIRE);
        assertFalse((Boolean) get(m, "running"));
        assertNull(get(midlet, "menu"));
        until(3000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
