/*
 * Drives each game job through the MIDlet that Host starts once in this JVM. Menu keys go straight
 * to MenuCanvas.keyPressed, while game keys go either to the running loop through hold, or, after
 * calm() has ended that loop, to handleInput and tick called by reflection one step at a time.
 * Tests after the first begin from fresh, playing or calm, so the shared midlet gets a new menu
 * and game before each job. Results are read from private fields with get and from the screen with
 * pixel and drawn, the screen checks being polled with until rather than read once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a job of the game, each run as a player runs it (shared/JOBS.md). */
public class JobsTest extends Host {

    /**
     * start() does nothing when an earlier class in this JVM already started the MIDlet, so the
     * launch values it recorded stay as first seen.
     */
    @BeforeClass
    public static void host() throws Exception {
        start();
    }

    @Test
    public void startShowsSplashThenMenu() {
        // firstScreen, splashPixel and menuAfter were captured inside start(), so this launch
        // check holds whichever test runs first.
        assertTrue(firstScreen instanceof SplashCanvas);
        assertEquals(0xa03030, splashPixel);
        // Counts from Headless.main to the menu, so a splash cut short below 5500 ms fails here.
        assertTrue("menu after " + menuAfter + " ms", menuAfter >= 5500);
        assertTrue(current() instanceof MenuCanvas);
    }

    @Test
    public void menuMovesWrapsSlidesLogoAndPlaysScroll() throws Exception {
        fresh();
        MenuCanvas m = menu();
        // logoY starts negative and must reach 0 further down, which is the slide.
        assertTrue((Integer) get(m, "logoY") < 0);
        int[] plays = {0};
        set(m, "musicPlayer", counting(plays));
        m.keyPressed(UP);
        // Items run 1 to 4, since infoScreen reaches item n with n-1 DOWN presses from a fresh
        // menu; UP from 1 therefore wraps to 4, and two DOWN presses go 4, 1, 2.
        assertEquals(4, m.selectedItem);
        m.keyPressed(DOWN);
        m.keyPressed(DOWN);
        assertEquals(2, m.selectedItem);
        assertEquals(3, plays[0]);
        until(3000, () -> (Integer) get(m, "logoY") == 0);
        // (5, 300) at 0x303850 is the same check infoScreen uses once an info screen closes.
        until(5000, () -> pixel(5, 300) == 0x303850);
    }

    @Test
    public void helpShowsInfoUntilASoftKey() throws Exception {
        // Help is item 2 and closes on the right soft key.
        infoScreen(2, "showingHelp", SOFT_RIGHT);
    }

    @Test
    public void aboutShowsInfoUntilASoftKey() throws Exception {
        // About is item 3 and closes on the left soft key.
        infoScreen(3, "showingAbout", SOFT_LEFT);
    }

    /**
     * Opens an item's info screen, then checks that UP and FIRE change nothing while it shows (the
     * flag stays set and selectedItem keeps its value), and that the given soft key clears the
     * flag.
     */
    private void infoScreen(int item, String flag, int softKey) throws Exception {
        fresh();
        MenuCanvas m = menu();
        for (int i = 1; i < item; i++) {
            m.keyPressed(DOWN);
        }
        m.keyPressed(FIRE);
        assertTrue((Boolean) get(m, flag));
        // Needs the light background and some near-black pixel inside the text box.
        until(5000, () -> pixel(5, 300) == 0xf0f0e0 && drawn(25, 40, 200, 60, 0));
        m.keyPressed(UP);
        m.keyPressed(FIRE);
        assertTrue((Boolean) get(m, flag));
        assertEquals(item, m.selectedItem);
        m.keyPressed(softKey);
        assertFalse((Boolean) get(m, flag));
        until(5000, () -> pixel(5, 300) == 0x303850);
    }

    @Test
    public void newGamePlaysIntroThenShowsLevelZero() throws Exception {
        fresh();
        MenuCanvas m = menu();
        GameCanvas g = game();
        // FIRE on item 1 starts a game, yet the menu stays current for at least one second before
        // the game canvas replaces it.
        m.keyPressed(FIRE);
        Thread.sleep(1000);
        assertSame(m, current());
        until(12000, () -> current() == g);
        assertFalse((Boolean) get(m, "running"));
        assertEquals(2, (byte) (Byte) get(g, "state"));
        assertEquals(0, (byte) (Byte) get(g, "levelIndex"));
        // Three items, as RulesTest reads ItemTable.count.
        assertEquals(3, g.items.count);
        int[][] map = (int[][]) get(g, "tileMap");
        // tileMap's first cell must equal the first cell of layer 0 in LevelTiles.
        assertEquals(LevelTiles.layers[0][0][0], map[0][0]);
    }

    @Test
    public void walkStepsOneTileAndWallsBlock() throws Exception {
        // The loop keeps running and the dice reads 0, so no mob walks into the path.
        GameCanvas g = playing();
        UnitSprite hero = hero(g);
        // Holding RIGHT walks until the hero stands still on column 2; holding it another half
        // second must leave him there.
        hold(g, RIGHT, () -> hero.offsetX == 2 && !hero.moving);
        g.keyPressed(RIGHT);
        Thread.sleep(500);
        g.keyReleased(RIGHT);
        assertEquals(2, hero.offsetX);
        // Down from there is open, and he ends on row 3.
        hold(g, DOWN, () -> hero.offsetY == 3 && !hero.moving);
        until(5000, () -> drawn(25, 0, 30, 14, 0xffffff));
    }

    @Test
    public void exitTileLoadsTargetLevel() throws Exception {
        GameCanvas g = playing();
        UnitSprite hero = hero(g);
        LabeledSprite shopkeeper = ((LabeledSprite[]) get(g, "npcs"))[1];
        // The level change shows as npcs[1] turning into a different active sprite; the old
        // reference is kept above to tell the two apart.
        hold(g, UP, () -> {
            LabeledSprite now = ((LabeledSprite[]) get(g, "npcs"))[1];
            return now != null && now != shopkeeper && now.active;
        });
        assertEquals(1, (byte) (Byte) get(g, "levelIndex"));
        assertEquals(258, ((int[][]) get(g, "tileMap"))[0][0]);
        // The hero keeps his object and lands on (13, 2), the tile that RulesTest walks up from to
        // reach level 2.
        assertEquals(13, hero.offsetX);
        assertEquals(2, hero.offsetY);
        assertSame(hero, hero(g));
    }

    @Test
    public void fightMobsHitHeroesAndDie() throws Exception {
        // calm: the loop is stopped and level 0 is reloaded with no mobs, so each updateMobs and
        // handleInput below is one exact step.
        GameCanvas g = calm();
        UnitSprite hero = hero(g);
        // The hero stands at column 7, row 16, facing down.
        put(g, hero, 7, 16, 2);
        ((Dice) g.random).next = 1;
        call(g, "spawnMob");
        UnitSprite mob = ((UnitSprite[]) get(g, "mobs"))[0];
        assertEquals(7, mob.kind);
        call(g, "spawnMob");
        assertFalse(((UnitSprite[]) get(g, "mobs"))[1].active);
        // The first update turns the mob to face 0 (up); four more bring it to row 17, just below
        // the hero.
        call(g, "updateMobs");
        assertEquals(0, mob.facing);
        for (int i = 0; i < 4; i++) {
            call(g, "updateMobs");
        }
        assertEquals(17, mob.offsetY);
        call(g, "updateMobs");
        // The next update is an attack: the hero drops from 200 to 199 and attackState is set to
        // 1.
        assertEquals(199, hero.value);
        assertEquals(1, mob.attackState);

        int[] fire = {0};
        int[] death = {0};
        set(g, "fireSound", counting(fire));
        set(g, "deathSound", counting(death));
        // FIRE while facing down hits the mob, leaving it at 34, and plays fireSound once.
        step(g, FIRE);
        assertEquals(34, mob.value);
        assertEquals(1, hero.attackState);
        assertEquals(1, fire[0]);
        // A value of 1 makes the next hit fatal; the death is settled by updateMobs, which adds
        // one kill and takes gold from 500 to 503.
        mob.value = 1;
        step(g, FIRE);
        call(g, "updateMobs");
        assertFalse(mob.active);
        assertEquals(1, (int) (Integer) get(g, "kills"));
        assertEquals(503, (int) (Integer) get(g, "gold"));
        assertEquals(1, death[0]);

        // This assumes spawnMob reuses the object in mobs[0]; at value 0 it leaves within four
        // updates.
        call(g, "spawnMob");
        mob.value = 0;
        for (int i = 0; i < 4; i++) {
            call(g, "updateMobs");
        }
        assertFalse(mob.active);
        // tileMap is read [row][column]; the 0x100 mark that tryMove sets must be gone from the
        // tile under the mob.
        assertEquals(0, ((int[][]) get(g, "tileMap"))[17][7] & 0x100);
    }

    @Test
    public void talkOpensALineAndFireClosesIt() throws Exception {
        GameCanvas g = calm();
        LabeledSprite npc = ((LabeledSprite[]) get(g, "npcs"))[0];
        // With the hero at (6, 3) facing right and the dice at 2, talking picks phrases[2].
        put(g, hero(g), 6, 3, 1);
        ((Dice) g.random).next = 2;
        step(g, RIGHT);
        assertEquals(2, (byte) (Byte) get(g, "subState"));
        assertEquals(npc.phrases[2], get(g, "dialogText"));
        // While the dialog (subState 2) is open the npc faces 3, toward the hero; closing it turns
        // the npc back to 2.
        assertEquals(3, npc.facing);
        step(g, FIRE);
        assertEquals(1, (byte) (Byte) get(g, "subState"));
        assertEquals(2, npc.facing);
    }

    @Test
    public void shopSellsWhatGoldBuys() throws Exception {
        GameCanvas g = calm();
        // The shopkeeper stands right of (6, 2); a single FIRE opens the shop as subState 3.
        put(g, hero(g), 6, 2, 1);
        step(g, RIGHT);
        step(g, FIRE);
        assertEquals(3, (byte) (Byte) get(g, "subState"));
        int[] plays = {0};
        set(g, "shopSound", counting(plays));
        step(g, DOWN);
        step(g, UP);
        step(g, UP);
        assertEquals(2, (byte) (Byte) get(g, "shopCursor"));
        step(g, SOFT_LEFT);
        // Buying takes the item's second stat from gold and puts code 2, count 1, into the first
        // bag slot.
        assertEquals(500 - g.items.stats[2][1], (int) (Integer) get(g, "gold"));
        int[][] bag = (int[][]) get(g, "bagSlots");
        assertEquals(2, bag[0][0]);
        assertEquals(1, bag[0][1]);
        assertEquals(1, plays[0]);
        step(g, SOFT_RIGHT);
        assertEquals(1, (byte) (Byte) get(g, "subState"));
    }

    @Test
    public void bagUsesEquipsDropsAndCloses() throws Exception {
        GameCanvas g = calm();
        UnitSprite hero = hero(g);
        // The left soft key opens the bag as subState 4; codes 0,0,1,1,1 stack into slot 0 (two)
        // and slot 1 (three).
        step(g, SOFT_LEFT);
        assertEquals(4, (byte) (Byte) get(g, "subState"));
        for (int code : new int[] {0, 0, 1, 1, 1}) {
            g.addToBag(code);
        }
        hero.value = 100;
        // FIRE held across two handleInput calls uses only one potion: 100 becomes 150.
        held(g, FIRE);
        assertEquals(150, hero.value);
        step(g, DOWN);
        step(g, SOFT_LEFT);
        // Equipping item 1 sets damage to 3 (1 + 2, as in RulesTest) and takes one from slot 1.
        assertEquals(1, hero.equippedItem);
        assertEquals(3, hero.damage);
        // Dropping takes slot 1 from 2 to 1; slot 0 kept 1 after the potion use.
        held(g, 48);
        int[][] bag = (int[][]) get(g, "bagSlots");
        assertEquals(1, bag[0][1]);
        assertEquals(1, bag[1][1]);
        call(g, "tick");
        until(5000, () -> drawn(17, 5, 40, 12, 0xffffff));
        step(g, SOFT_RIGHT);
        assertEquals(1, (byte) (Byte) get(g, "subState"));
    }

    @Test
    public void starHandsPlaceToTheNextHero() throws Exception {
        GameCanvas g = calm();
        UnitSprite first = hero(g);
        // The first hero stands at (4, 5) facing 3 so that the handover can be checked.
        put(g, first, 4, 5, 3);
        step(g, 42);
        UnitSprite second = hero(g);
        assertNotSame(first, second);
        assertEquals(4, second.offsetX);
        assertEquals(5, second.offsetY);
        assertEquals(3, second.facing);
        assertEquals(0x0101, ((int[][]) get(g, "tileMap"))[5][4] >> 16);
        step(g, 42);
        // A second press returns control to the first hero.
        assertSame(first, hero(g));
    }

    @Test
    public void killsLevelUpWinAndDeathLoses() throws Exception {
        GameCanvas g = calm();
        set(g, "kills", 10);
        call(g, "tick");
        assertEquals(2, (int) (Integer) get(g, "level"));
        assertEquals(250, hero(g).maxValue);
        set(g, "kills", 50);
        call(g, "tick");
        assertEquals(5, (byte) (Byte) get(g, "subState"));
        until(5000, () -> pixel(5, 5) == 0x204020);
        // The left soft key leaves the end screen for a new game object and then the menu.
        step(g, SOFT_LEFT);
        assertNotSame(g, game());
        until(5000, () -> current() instanceof MenuCanvas);

        g = calm();
        // A hero at 0 gives subState 6 on the next tick, and the right soft key returns to the
        // menu.
        hero(g).value = 0;
        call(g, "tick");
        assertEquals(6, (byte) (Byte) get(g, "subState"));
        until(5000, () -> pixel(5, 5) == 0x401818);
        step(g, SOFT_RIGHT);
        until(5000, () -> current() instanceof MenuCanvas);
    }

    @Test
    public void rightSoftGoesBackToANewMenu() throws Exception {
        GameCanvas g = calm();
        MenuCanvas old = menu();
        step(g, SOFT_RIGHT);
        // SOFT_RIGHT builds a new MenuCanvas instead of showing the old one.
        assertNotSame(old, menu());
        until(5000, () -> current() == menu());
    }

    @Test
    public void failureShowsItsMessage() throws Exception {
        GameCanvas g = calm();
        set(g, "levelIndex", (byte) 3);
        call(g, "changeState", (byte) 1);
        assertEquals(3, (byte) (Byte) get(g, "state"));
        assertTrue(((String) get(g, "errorMessage")).startsWith("java.lang."));
        assertTrue(((String) get(g, "errorMessage")).endsWith("loadGame()"));
        call(g, "tick");
        // The next tick paints that message in white near the top-left corner.
        until(5000, () -> drawn(0, 0, 100, 12, 0xffffff));
    }
}
