/*
 * Runs the main menu screen. A background thread repaints it about every 20 ms, and paint draws
 * one of four states picked by the introPlaying, showingHelp and showingAbout flags, moving the
 * logo and intro by one pixel per paint. keyPressed moves a wrapping selection, opens help or
 * about, starts the intro or exits, and replays a short sound. When the intro text has scrolled
 * out, paint calls startNewGame, which stops this thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MenuCanvas extends Canvas implements Runnable {

    private MainMIDlet midlet = null;
    private volatile Thread worker = null;
    /*
    menu-images
    */
    private Image menuImage = null;
    private Image helpImage = null;
    private Image aboutImage = null;
    private Image newGameButton = null;
    private Image helpButton = null;
    private Image aboutButton = null;
    private Image exitButton = null;
    private boolean running = false;
    private boolean showingHelp = false;
    private boolean showingAbout = false;
    /*
    coordinate
    */
    int buttonX = 0;
    int buttonY1 = 0;
    int buttonY2 = 0;
    int buttonY3 = 0;
    int buttonY4 = 0;
    /**
     * Chosen menu item from 1 to 4: 1 new game, 2 help, 3 about, 4 exit.
     */
    int selectedItem = 1;
    /*
    menu-sounds
    */
    private Player musicPlayer = null;
    private Image logoImage = null;
    /**
     * Starts at -60 and rises by one per paint until 0, so the logo slides down into place over 60
     * frames.
     */
    private int logoY = 0;
    /*
    Intro-image
    */
    private Image intro1Image = null;
    private Image intro2Image = null;
    private Image introTextImage = null;
    private int intro1X = 0;
    /**
     * Offset of the scrolling intro text, drawn at introTextY + 320, so the text starts at y 320
     * and the intro ends when this reaches -320, after 320 paints.
     */
    private int introTextY = 0;
    private boolean introPlaying = false;

    public MenuCanvas(MainMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            this.menuImage = Image.createImage("/Menu.png");
            this.helpImage = Image.createImage("/Info.png");
            this.aboutImage = Image.createImage("/Info.png");
            this.newGameButton = Image.createImage("/b1.png");
            this.helpButton = Image.createImage("/b2.png");
            this.aboutButton = Image.createImage("/b3.png");
            this.exitButton = Image.createImage("/b4.png");
            this.logoImage = Image.createImage("/Logo.png");
            this.intro1Image = Image.createImage("/Intro1.png");
            this.intro2Image = Image.createImage("/Intro2.png");
            this.introTextImage = Image.createImage("/Intext.png");
        } catch (Exception e) {
            System.err.println("In the block =menu=  images are not loaded");
        }
        buttonX = 65;
        logoY = -60;
        buttonY1 = 149;
        buttonY2 = 184;
        buttonY3 = 219;
        buttonY4 = 254;
        selectedItem = 1;
        // May be null if the sound could not be loaded; restartMusic checks for that.
        musicPlayer = loadSound("/Scroll.wav", "audio/x-wav");
    }

    public void startThread() {
        running = true;
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        while (running) {
            repaint();
            try {
                // Sets the pace of every animation in paint, since each paint moves the logo and
                // intro by one pixel.
                Thread.sleep(20);
            } catch (Exception ex) {
                System.err.println("Class Menu  metod run()");
            }
        }
    }

    public void stopThread() {
        // run sees this at its next loop check and ends, so the thread stops within about one 20
        // ms sleep.
        running = false;
        worker = null;
        System.gc();
    }

    public void paint(Graphics g) {
        g.setColor(0xff000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!introPlaying && !showingHelp && !showingAbout) {
            g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(logoImage, 25, logoY, Graphics.TOP | Graphics.LEFT);
            logoY++;
            if (logoY >= 0) {
                logoY = 0;
            }
            // Only the selected item's button image is drawn, each row 35 px below the one before.
            if (selectedItem == 1) {
                g.drawImage(newGameButton, buttonX, buttonY1, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedItem == 2) {
                g.drawImage(helpButton, buttonX, buttonY2, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedItem == 3) {
                g.drawImage(aboutButton, buttonX, buttonY3, Graphics.TOP | Graphics.LEFT);
            }
            if (selectedItem == 4) {
                g.drawImage(exitButton, buttonX, buttonY4, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (introPlaying) {
                // Dropping the player makes every later restartMusic call do nothing.
                musicPlayer = null;
                g.drawImage(introTextImage, 0, introTextY + 320, Graphics.TOP | Graphics.LEFT);
                introTextY--;
                // At -320 the text's top has reached y 0; the intro ends and the game screen is
                // shown, which also stops this canvas's repaint thread.
                if (introTextY == -320) {
                    introPlaying = false;
                    midlet.startNewGame();
                }
                g.drawImage(intro1Image, intro1X, 0, Graphics.TOP | Graphics.LEFT);
                intro1X--;
                // The first intro image slides left one pixel per paint and jumps back to 0 after
                // 240 pixels, so it loops.
                if (intro1X == -240) {
                    intro1X = 0;
                }
                g.drawImage(intro2Image, 0, 26, Graphics.TOP | Graphics.LEFT);
            }
            if (showingHelp) {
                // Help and about load the same file, so only the text drawn over it differs.
                g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("ПОМОЩЬ :", 80, 40, Graphics.TOP | Graphics.LEFT);
                g.drawString("* - переключение героев.", 25, 65, Graphics.TOP | Graphics.LEFT);
                g.drawString("0 - удаление предмета.", 25, 90, Graphics.TOP | Graphics.LEFT);
            }
            if (showingAbout) {
                g.drawImage(aboutImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.drawString("Игра сделана на телефоне", 25, 60, Graphics.TOP | Graphics.LEFT);
                g.drawString("se S500i другие аппараты", 25, 80, Graphics.TOP | Graphics.LEFT);
                g.drawString("не тестировались. О баге", 25, 100, Graphics.TOP | Graphics.LEFT);
                g.drawString("просьба сообщить автору.", 25, 120, Graphics.TOP | Graphics.LEFT);
                g.drawString("Автор: Dev(games.example)", 25, 140, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    protected void keyPressed(int k) {
        int action = getGameAction(k);
        // -6 and -7 are the soft keys that close the help and about screens
        if (showingHelp) {
            if (k == -6 || k == -7) {
                showingHelp = false;
            }
            // While help is open every key replays the sound, but only a soft key closes it.
            restartMusic();
        } else if (showingAbout) {
            if (k == -6 || k == -7) {
                showingAbout = false;
            }
            restartMusic();
        } else {
            switch (action) {
                case Canvas.UP:
                    // Moving up from item 1 wraps to 4, and moving down from 4 wraps to 1.
                    selectedItem--;
                    if (selectedItem < 1) {
                        selectedItem = 4;
                    }
                    restartMusic();
                    break;
                case Canvas.DOWN:
                    selectedItem++;
                    if (selectedItem > 4) {
                        selectedItem = 1;
                    }
                    restartMusic();
                    break;
                case Canvas.FIRE:
                    restartMusic();
                    // Item 1 only starts the intro; the game screen follows once the intro ends in
                    // paint.
                    if (selectedItem == 1) {
                        introPlaying = true;
                    }
                    if (selectedItem == 2) {
                        showingHelp = true;
                    }
                    if (selectedItem == 3) {
                        showingAbout = true;
                    }
                    if (selectedItem == 4) {
                        // Stops the repaint loop before the MIDlet drops its canvases and ends.
                        stopThread();
                        midlet.exitGame();
                    }
                    break;
            }
        }
    }

    private Player loadSound(String fileName, String type) {
        Player p = null;
        try {
            p = Manager.createPlayer(this.getClass().getResourceAsStream(fileName), type);
            // If createPlayer fails the result is null; if only prefetch fails, an unprepared
            // player is returned.
            p.prefetch();
        } catch (IOException ioe) {
        } catch (MediaException me) {
        }
        return p;
    }

    private void restartMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                // Stopping and rewinding to 0 makes each key press play the sound from its start,
                // even if the last play had not finished.
                musicPlayer.setMediaTime(0);
                musicPlayer.start();
            } catch (MediaException ex) {
            }
        }
    }
}
