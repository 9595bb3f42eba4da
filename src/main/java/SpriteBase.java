import javax.microedition.lcdui.Image;

/**
 * Animation state shared by sprites. As bytes these fields hold only -128 to 127, so larger frame
 * sizes wrap when cast.
 */
public class SpriteBase {

    protected byte kind;
    protected Image sheet;
    protected boolean active = false;
    protected byte speed = 0;
    protected byte frame = 0;
    protected byte frameWidth = 0;
    protected byte frameHeight = 0;
    protected byte offsetX = 0;
    protected byte offsetY = 0;
    protected byte firstFrame = 0;
    protected byte lastFrame = 0;
    protected boolean paused = false;
    protected byte timer = 0;
    protected byte period = 0;
    protected byte cycles = 0;
    protected byte columns = 0;
    protected byte defaultFrame = 2;
}
