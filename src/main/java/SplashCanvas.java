/*
 * Shows a splash image centred on a light fill, then after about six seconds asks the MIDlet to
 * build and show the menu. The constructor starts the waiting thread itself, so creating the
 * canvas starts the countdown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas implements Runnable {

    private MainMIDlet midlet = null;
    private Image splashImage = null;

    SplashCanvas(MainMIDlet midlet) {
        this.midlet = midlet;
        try {
            splashImage = Image.createImage("/Splash.png");
        } catch (Exception e) {
            System.err.println("Splash.png it is not loaded");
        }
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public void run() {
        synchronized (this) {
            try {
                // wait needs the monitor held by this block; it returns after 6000 ms, or sooner
                // if notified or interrupted, and initGame runs either way.
                this.wait(6000);
            } catch (InterruptedException ex) {
            }
            try {
                midlet.initGame();
            } catch (Exception ex) {
                System.err.println("Class Splash  metod run()");
            }
        }
    }

    public void paint(Graphics g) {
        g.setColor(250, 250, 250);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
}
