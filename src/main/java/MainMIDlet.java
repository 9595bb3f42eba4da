/*
 * Drives the app's screen flow. startApp shows a splash screen, which later calls initGame;
 * initGame builds the menu and game canvases and shows the menu. startNewGame stops the menu's
 * repaint thread and shows the game, and exitGame drops both canvases before telling the platform
 * the app has ended. Each step catches its own exceptions and only prints a message.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet {

    private GameCanvas game = null;
    private MenuCanvas menu = null;

    public void startApp() {
        try {
            Display.getDisplay(this).setCurrent(new SplashCanvas(this));
        } catch (Exception ex) {
            System.err.println("Class GameMidlet  metod startApp()");
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        clearScreens();
    }

    /**
     * menu and game stay null until this runs, so showMenu or startNewGame called earlier only
     * print their error message.
     */
    public synchronized void initGame() {
        try {
            menu = new MenuCanvas(this);
            game = new GameCanvas(this);
            showMenu();
        } catch (Exception ex) {
            System.err.println("Class GameMidlet  metod initializationGame()");
        }
    }

    public void showMenu() {
        try {
            menu.startThread();
            Display.getDisplay(this).setCurrent(menu);
        } catch (Exception ex) {
            System.err.println("Class GameMidlet  metod gameMenu()");
        }
    }

    public void startNewGame() {
        try {
            menu.stopThread();
            Display.getDisplay(this).setCurrent(game);
        } catch (Exception ex) {
            System.err.println("Class MainMIDlet  metod newGame()");
        }
    }

    private void clearScreens() {
        menu = null;
        game = null;
        System.gc();
    }

    public void exitGame() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
