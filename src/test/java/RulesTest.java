/*
 * Checks the rules the jobs rest on by calling them directly: ItemTable parsing and stats,
 * equipping, the bag, tryMove, exits, kill thresholds, shop refusals and the record store. Most
 * tests work on a calm game, where the loop is stopped and level 0 is reloaded, so each rule runs
 * without timing. The last test uses whatever game is current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on. */
public class RulesTest extends Host {

    @BeforeClass
    public static void host() throws Exception {
        // Reuses the MIDlet if another class in this JVM already started it.
        start();
    }

    @Test
    public void itemTableParsesItemTxtAndStripsComments() {
        ItemTable items = new ItemTable();
        assertEquals(3, items.count);
        assertEquals("Зелье", items.names[0]);
        // The second entry, 200, is the price the shop charges, and the last, 4, shows up as
        // damage.
        assertArrayEquals(new int[] {0, 200, 2, 0, 4}, items.stats[2]);
        // removeBetween cuts each span from the opening marker through the closing one;
        // whole-comment input gives an empty string, while empty input gives null.
        assertEquals("a b c", ItemTable.removeBetween("a /*#1,*/b /* x */c", "/*", "*/"));
        assertEquals("plain", ItemTable.removeBetween("plain", "/*", "*/"));
        assertEquals("", ItemTable.removeBetween("/* all */", "/*", "*/"));
        assertNull(ItemTable.removeBetween("", "/*", "*/"));
    }

    @Test
    public void equipSwapsTheOldItemIntoTheBagOrRefusesWhenItIsFull() throws Exception {
        GameCanvas g = calm();
        UnitSprite hero = hero(g);
        assertTrue(g.items.equipItem(hero, 1, g));
        assertTrue(g.items.equipItem(hero, 2, g));
        // Damage is base 1, plus 2 for item 1, minus 2 when item 1 comes off, plus 4 for item 2;
        // item 1 goes back to bag slot 0.
        assertEquals(1 + 2 - 2 + 4, hero.damage);
        int[][] bag = (int[][]) get(g, "bagSlots");
        assertEquals(1, bag[0][0]);
        assertEquals(1, bag[0][1]);
        for (int code = 3; code < 8; code++) {
            g.addToBag(code);
        }
        // Codes 3 to 7 and item 1 fill all six kinds, so swapping back would leave nowhere to put
        // item 2; the equip is refused and damage and equippedItem stay the same.
        assertFalse(g.items.equipItem(hero, 1, g));
        assertEquals(5, hero.damage);
        assertEquals(2, hero.equippedItem);
    }

    @Test
    public void restoreStopsAtMaxValue() throws Exception {
        UnitSprite hero = hero(calm());
        hero.value = 190;
        // +50 from 190 would give 240, but the result stops at maxValue, 200.
        new ItemTable().restoreValue(hero, 0);
        assertEquals(200, hero.value);
    }

    @Test
    public void bagStacksAndHoldsSixKinds() throws Exception {
        GameCanvas g = calm();
        for (int code = 0; code < 6; code++) {
            assertTrue(g.addToBag(code));
        }
        // A kind already in the bag stacks even when all six slots are used; a seventh kind is
        // refused.
        assertTrue(g.addToBag(0));
        assertFalse(g.addToBag(6));
        int[][] bag = (int[][]) get(g, "bagSlots");
        assertEquals(2, bag[0][1]);
        assertEquals(1, bag[5][1]);
    }

    @Test
    public void movesStopAtEdgesWallsReservationsAndUnits() throws Exception {
        GameCanvas g = calm();
        UnitSprite hero = hero(g);
        put(g, hero, 4, 0, 0);
        // Row 0 facing up is the edge: the move fails and state is still 2.
        assertFalse((Boolean) call(g, "tryMove", hero));
        assertEquals(2, (byte) (Byte) get(g, "state"));
        put(g, hero, 2, 2, 1);
        assertFalse((Boolean) call(g, "tryMove", hero));
        put(g, hero, 4, 6, 1);
        // A free move marks the target tile (5, 6) with 0x100 before the unit arrives, and that
        // mark blocks the move from (5, 7).
        assertTrue((Boolean) call(g, "tryMove", hero));
        int[][] map = (int[][]) get(g, "tileMap");
        assertEquals(0x100, map[6][5] & 0x100);
        put(g, hero, 5, 7, 0);
        assertFalse((Boolean) call(g, "tryMove", hero));
        LabeledSprite npc = ((LabeledSprite[]) get(g, "npcs"))[0];
        put(g, hero, 7, 4, 0);
        npc.facing = 2;
        // An npc walking into the hero is just blocked: no damage to the hero and no dialog opens.
        assertFalse((Boolean) call(g, "tryMove", npc));
        assertEquals(200, hero.value);
        assertEquals(1, (byte) (Byte) get(g, "subState"));
    }

    @Test
    public void secondExitLeadsToItsOwnLevel() throws Exception {
        GameCanvas g = calm();
        UnitSprite hero = hero(g);
        put(g, hero, 13, 2, 0);
        // One UP step plus four ticks finish the walk from (13, 2) onto the exit to level 2,
        // landing at (1, 2).
        step(g, UP);
        for (int i = 0; i < 4; i++) {
            call(g, "tick");
        }
        assertEquals(2, (byte) (Byte) get(g, "levelIndex"));
        assertEquals(1, hero.offsetX);
        assertEquals(2, hero.offsetY);
        assertEquals(290, ((int[][]) get(g, "tileMap"))[0][0]);
    }

    @Test
    public void killsSetLevelMaxValueAndMobCost() throws Exception {
        GameCanvas g = calm();
        ((Dice) g.random).next = 1;
        // Each row is kills, level, maxValue and mob damage; the levels climb in order, one tick
        // per row.
        int[][] table = {{20, 3, 300, 2}, {30, 4, 300, 3}, {40, 5, 400, 4}};
        for (int[] row : table) {
            set(g, "kills", row[0]);
            call(g, "tick");
            assertEquals(row[1], (int) (Integer) get(g, "level"));
            assertEquals(row[2], hero(g).maxValue);
            assertEquals(row[3], ((UnitSprite[]) get(g, "mobs"))[0].damage);
        }
    }

    @Test
    public void shopTakesNoGoldItCannotSpendOrFromAFullBag() throws Exception {
        GameCanvas g = calm();
        put(g, hero(g), 6, 2, 1);
        step(g, RIGHT);
        step(g, FIRE);
        set(g, "gold", 10);
        step(g, FIRE);
        assertEquals(10, (int) (Integer) get(g, "gold"));
        assertEquals(0, ((int[][]) get(g, "bagSlots"))[0][1]);
        set(g, "gold", 500);
        for (int code = 3; code < 9; code++) {
            g.addToBag(code);
        }
        step(g, FIRE);
        assertEquals(500, (int) (Integer) get(g, "gold"));
    }

    @Test
    public void saveOverwritesItsOneRecordAndLoadReadsItBack() throws Exception {
        GameCanvas g = game();
        g.saveData();
        // Saving twice must still leave one record in L4_RPG.
        g.saveData();
        RecordStore rs = RecordStore.openRecordStore("L4_RPG", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // loadData prints to System.out; the finally puts the stream back even if it throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            g.loadData();
        } finally {
            System.setOut(old);
        }
        // Carriage returns are stripped so the three lines compare the same whatever the
        // platform's line separator.
        assertEquals("450\n360\nL4_RPG\n", out.toString("UTF-8").replace("\r", ""));
    }
}
