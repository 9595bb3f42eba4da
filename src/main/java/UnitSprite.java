import javax.microedition.lcdui.Image;

/**
 * A sprite with an animation sheet, an icon sheet, a value capped by maxValue, a cost, and the
 * index of its chosen item.
 */
public class UnitSprite extends SpriteBase {

    protected int value = 0;
    protected int maxValue = 0;
    protected int cost = 0;
    protected Image iconSheet;
    protected byte iconFrameWidth = 0;
    protected byte iconFrameHeight = 0;
    protected byte iconSlot = 0;
    protected byte iconColumns = 0;
    protected byte iconFrame = 0;
    /**
     * -1 means no item is chosen. ItemTable.equipItem tests for exactly this value.
     */
    protected int selectedIndex = -1;

    protected void configure(byte kind, byte offsetX, byte offsetY, byte speed, byte columns, Image sheet,
            byte iconColumns, Image iconSheet) {
        this.kind = kind;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.columns = columns;
        this.sheet = sheet;
        this.frameWidth = (byte) (this.sheet.getWidth() / this.columns);
        this.frameHeight = (byte) (this.sheet.getHeight() / 4);
        this.iconColumns = iconColumns;
        this.iconSheet = iconSheet;
        // Icons also use columns by four rows, so iconColumns must not be 0. A 64 px wide icon
        // sheet with 4 columns gives 16 px frames.
        this.iconFrameWidth = (byte) (this.iconSheet.getWidth() / this.iconColumns);
        this.iconFrameHeight = (byte) (this.iconSheet.getHeight() / 4);
        // kind 3 keeps no animation speed
        switch (this.kind) {
            case 3:
                break;
            default:
                this.speed = speed;
                // Speed must not be 0. Speed 8 gives period 2.
                this.period = (byte) (16 / this.speed);
                break;
        }
        // starting and maximum value for each kind
        switch (this.kind) {
            // Listed kinds start at full value with cost 1. Other kinds keep their earlier value,
            // maxValue and cost, which are 0 on a new sprite.
            case 1:
                this.maxValue = 200;
                this.value = maxValue;
                this.cost = 1;
                break;
            case 4:
                this.maxValue = 30;
                this.value = maxValue;
                this.cost = 1;
                break;
            case 5:
                this.maxValue = 25;
                this.value = maxValue;
                this.cost = 1;
                break;
            case 6:
                this.maxValue = 40;
                this.value = maxValue;
                this.cost = 1;
                break;
            case 7:
                this.maxValue = 35;
                this.value = maxValue;
                this.cost = 1;
                break;
            case 8:
                this.maxValue = 10;
                this.value = maxValue;
                this.cost = 1;
                break;
            default:
                break;
        }
        // Counters are reset so that a reconfigured sprite restarts its animation.
        this.timer = 0;
        this.cycles = 0;
        this.iconFrame = 0;
    }
}
