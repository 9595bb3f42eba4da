import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Holds the item names and five numbers per item, read from /item.txt. Column 3 is added by
 * restoreValue and column 4 is the damage used by equipItem.
 */
public class ItemTable {

    protected byte kind = 0;
    protected int count = 0;
    protected int[][] stats;
    protected String[] names;

    public ItemTable() {
        String source = readResource("/item.txt");
        // Comments are stripped first, so a '#' or ',' inside them is not parsed. A missing
        // resource gives null here, and indexOf then throws NullPointerException.
        source = removeBetween(source, "/*", "*/");
        // "#count," followed by "#name," and five comma-terminated numbers per item
        int start = source.indexOf("#") + 1;
        int end = source.indexOf(",", start);
        // Example: "#1,#Potion,0,0,0,20,2," gives count 1, name Potion and stats {0,0,0,20,2}.
        count = Integer.parseInt(source.substring(start, end).trim());
        stats = new int[count][5];
        names = new String[count];
        for (int x = 0; x < count; x++) {
            start = source.indexOf("#", end) + 1;
            end = source.indexOf(",", start);
            names[x] = source.substring(start, end).trim();
            for (int y = 0; y < 5; y++) {
                start = end + 1;
                end = source.indexOf(",", start);
                // The last number also needs a trailing comma. Otherwise indexOf returns -1 and
                // substring throws.
                stats[x][y] = Integer.parseInt(source.substring(start, end).trim());
            }
        }
    }

    protected void restoreValue(UnitSprite sprite, int index) {
        // Adds column 3, capped at maxValue. Value 190 plus 20 with a maximum of 200 gives 200.
        sprite.value += stats[index][3];
        if (sprite.value > sprite.maxValue) {
            sprite.value = sprite.maxValue;
        }
    }

    protected boolean equipItem(UnitSprite sprite, int index, GameCanvas owner) {
        // With no item chosen, the new damage is simply added. Otherwise the old item must first go
        // back into the owner's bag. If addToBag refuses, nothing changes and false is returned.
        // Example: damage 3 with an old item costing 2, swapped for one costing 4, gives 3 - 2 + 4 =
        // 5.
        if (sprite.equippedItem == -1) {
            sprite.damage += stats[index][4];
            sprite.equippedItem = index;
            return true;
        } else if (owner.addToBag(sprite.equippedItem)) {
            sprite.damage -= stats[sprite.equippedItem][4];
            sprite.damage += stats[index][4];
            sprite.equippedItem = index;
            return true;
        }
        return false;
    }

    /**
     * Reads the whole stream and decodes it as UTF-8. Returns null if the resource is absent or
     * reading fails.
     */
    protected String readResource(String name) {

        InputStream is = this.getClass().getResourceAsStream(name);
        String text = null;
        if (is != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch = 0;
            try {
                while ((ch = is.read()) != -1) {
                    bos.write(ch);
                }
                byte data[] = bos.toByteArray();
                text = new String(data, "UTF-8");
                is.close();
                bos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return text;
    }

    // Removes every part of str enclosed between the open and close markers.
    protected static String removeBetween(String str, String open, String close) {
        if (str == null || str.length() == 0) {
            return null;
        }
        StringBuffer builder = new StringBuffer();
        int start = str.indexOf(open, 0);
        if (start < 0) {
            return str;
        }
        builder.append(str.substring(0, start));
        int end = 0;
        while (start < str.length() && start >= 0) {
            end = str.indexOf(close, start + 2);
            start = str.indexOf(open, end + 1);
            if (start > end) {
                builder.append(str.substring(end + 2, start));
            }
        }
        if (start < 0 && end + 2 < str.length()) {
            builder.append(str.substring(end + 2));
        }
        return builder.toString();
    }
}
