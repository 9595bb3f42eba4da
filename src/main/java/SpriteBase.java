/*
 * Holds the offsets, frame sheet, frame size and animation counters shared by the sprite
 * subclasses, which fill them in their configure methods; facing starts at 2.
 */
import javax.microedition.lcdui.Image;

public class SpriteBase {

    protected byte kind;
    protected Image sheet;
    protected boolean active = false;
    protected byte speed = 0;
    protected byte slot = 0;
    protected byte frameWidth = 0;
    protected byte frameHeight = 0;
    protected byte offsetX = 0;
    protected byte offsetY = 0;
    protected byte stepX = 0;
    protected byte stepY = 0;
    protected boolean moving = false;
    protected byte timer = 0;
    protected byte period = 0;
    protected byte walkFrame = 0;
    protected byte columns = 0;
    protected byte facing = 2;
}
