import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet once per test JVM on headless MicroEmulator, the way the phone starts it, and
 * reaches the state that the game keeps private.
 */
class Host {

    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static MainMIDlet midlet;
    static Displayable firstScreen;
    static int splashPixel;
    static long menuAfter;

    /** randomInt(max) gives next % max: a test picks what the game draws. */
    static class Dice extends Random {
        int next;

        public int nextInt() {
            return next;
        }
    }

    static synchronized MainMIDlet start() throws Exception {
        if (midlet == null) {
            long t = System.currentTimeMillis();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "MainMIDlet"});
            midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
            until(3000, () -> current() != null);
            firstScreen = current();
            for (int i = 0; i < 100 && splashPixel != 0xa03030; i++) {
                Thread.sleep(20);
                splashPixel = pixel(120, 160);
            }
            until(12000, () -> current() instanceof MenuCanvas);
            menuAfter = System.currentTimeMillis() - t;
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static MenuCanvas menu() {
        return (MenuCanvas) get(midlet, "menu");
    }

    static GameCanvas game() {
        return (GameCanvas) get(midlet, "game");
    }

    /** A new menu and game, built as going back to the menu builds them; the old game's loop ends. */
    static void fresh() {
        GameCanvas old = game();
        midlet.initGame();
        set(old, "state", (byte) 4);
        set(old, "paused", true);
    }

    /** A new game on screen, its loop running, with a dice that reads 0: no more mobs come. */
    static GameCanvas playing() throws InterruptedException {
        fresh();
        GameCanvas g = game();
        g.random = new Dice();
        midlet.startNewGame();
        until(2000, () -> current() == g);
        return g;
    }

    /**
     * A new game on screen with its loop ended, so that the test steps handleInput and tick itself,
     * and level 0 reloaded with no mobs.
     */
    static GameCanvas calm() throws InterruptedException {
        GameCanvas g = playing();
        set(g, "state", (byte) 4);
        set(g, "paused", true);
        g.thread.join(3000);
        assertFalse(g.thread.isAlive());
        call(g, "changeState", (byte) 1);
        return g;
    }

    static UnitSprite hero(GameCanvas g) {
        return ((UnitSprite[]) get(g, "heroes"))[(Byte) get(g, "heroIndex")];
    }

    /** Moves a unit to a tile and faces it: 0 up, 1 right, 2 down, 3 left. */
    static void put(GameCanvas g, SpriteBase unit, int x, int y, int facing) {
        call(g, "clearTile", (int) unit.offsetX, (int) unit.offsetY);
        unit.offsetX = (byte) x;
        unit.offsetY = (byte) y;
        unit.facing = (byte) facing;
        call(g, "placeUnit", x, y, unit);
    }

    /** One tick's worth of a key: pressed, read by handleInput, released. */
    static void step(GameCanvas g, int key) {
        g.keyPressed(key);
        call(g, "handleInput");
        g.keyReleased(key);
    }

    /** A press held across two ticks, as a thumb holds a key. */
    static void held(GameCanvas g, int key) {
        g.keyPressed(key);
        call(g, "handleInput");
        call(g, "handleInput");
        g.keyReleased(key);
    }

    /** Holds a key on the running game until ok holds. */
    static void hold(GameCanvas g, int key, BooleanSupplier ok) throws InterruptedException {
        g.keyPressed(key);
        try {
            until(3000, ok);
        } finally {
            g.keyReleased(key);
        }
    }

    /** A player that counts its starts, to hear which sound plays. */
    static Player counting(int[] starts) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                (p, m, a) -> {
                    if (m.getName().equals("start")) {
                        starts[0]++;
                    }
                    return m.getReturnType() == long.class ? 0L : null;
                });
    }

    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return screen == null ? 0 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** True when some pixel in the box is near the colour: text drawn there. */
    static boolean drawn(int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int p = pixel(i, j);
                boolean near = true;
                for (int shift = 0; shift < 24; shift += 8) {
                    near &= Math.abs((p >> shift & 255) - (rgb >> shift & 255)) < 64;
                }
                if (near) {
                    return true;
                }
            }
        }
        return false;
    }

    static void until(long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("not reached in " + ms + " ms", ok.getAsBoolean());
    }

    static Object get(Object o, String name) {
        try {
            return open(field(o.getClass(), name)).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            open(field(o.getClass(), name)).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by its name, which is unique in these classes. */
    static Object call(Object o, String name, Object... args) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    try {
                        return open(m).invoke(o, args);
                    } catch (InvocationTargetException e) {
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static <T extends AccessibleObject> T open(T member) {
        member.setAccessible(true);
        return member;
    }
}
