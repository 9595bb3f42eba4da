import javax.microedition.lcdui.Image;

/**
 * A sprite with an animation sheet, an attack sheet, a value capped by maxValue, a damage, and the
 * index of its chosen item.
 */
public class UnitSprite extends SpriteBase {

    protected int value = 0;
    protected int maxValue = 0;
    protected int damage = 0;
    protected Image attackSheet;
    protected byte attackFrameWidth = 0;
    protected byte attackFrameHeight = 0;
    protected byte attackFrame = 0;
    protected byte attackColumns = 0;
    protected byte attackState = 0;
    /**
     * -1 means no item is chosen. ItemTable.equipItem tests for exactly this value.
     */
    protected int equippedItem = -1;

    protected void configure(byte kind, byte offsetX, byte offsetY, byte speed, byte columns, Image sheet,
            byte attackColumns, Image attackSheet) {
        this.kind = kind;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.columns = columns;
        this.sheet = sheet;
        this.frameWidth = (byte) (this.sheet.getWidth() / this.columns);
        this.frameHeight = (byte) (this.sheet.getHeight() / 4);
        this.attackColumns = attackColumns;
        this.attackSheet = attackSheet;
        // The attack sheet also has columns by four rows, so attackColumns must not be 0. A 64
        // px wide attack sheet with 4 columns gives 16 px frames.
        this.attackFrameWidth = (byte) (this.attackSheet.getWidth() / this.attackColumns);
        this.attackFrameHeight = (byte) (this.attackSheet.getHeight() / 4);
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
            // Listed kinds start at full value with damage 1. Other kinds keep their earlier value,
            // maxValue and damage, which are 0 on a new sprite.
            case 1:
                this.maxValue = 200;
                this.value = maxValue;
                this.damage = 1;
                break;
            case 4:
                this.maxValue = 30;
                this.value = maxValue;
                this.damage = 1;
                break;
            case 5:
                this.maxValue = 25;
                this.value = maxValue;
                this.damage = 1;
                break;
            case 6:
                this.maxValue = 40;
                this.value = maxValue;
                this.damage = 1;
                break;
            case 7:
                this.maxValue = 35;
                this.value = maxValue;
                this.damage = 1;
                break;
            case 8:
                this.maxValue = 10;
                this.value = maxValue;
                this.damage = 1;
                break;
            default:
                break;
        }
        // Counters are reset so that a reconfigured sprite restarts its animation.
        this.timer = 0;
        this.walkFrame = 0;
        this.attackState = 0;
    }
}
