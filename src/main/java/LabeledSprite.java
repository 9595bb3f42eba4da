/*
 * Sets up a sprite from one sheet split into columns by four rows, with its offsets, animation
 * timing and a list of phrases; the default case falls through into the empty case 3.
 */
import javax.microedition.lcdui.Image;

public class LabeledSprite extends SpriteBase {

    protected byte savedFacing;
    protected String phrases[];

    protected void configure(byte kind, byte offsetX, byte offsetY, byte speed, byte columns, Image sheet, String[] phrases) {
        this.kind = kind;
        this.offsetY = offsetY;
        this.offsetX = offsetX;
        this.columns = columns;
        this.sheet = sheet;
        this.frameWidth = (byte) (this.sheet.getWidth() / this.columns);
        this.frameHeight = (byte) (this.sheet.getHeight() / 4);
        // kind 3 keeps no animation speed
        switch (this.kind) {
            default:
                this.speed = speed;
                // A speed of 4 gives a period of 16 / 4 = 4; a speed of 0 would throw on the
                // division.
                this.period = (byte) (16 / this.speed);
            case 3:
        }
        this.timer = 0;
        this.walkFrame = 0;
        this.phrases = phrases;
    }
}
