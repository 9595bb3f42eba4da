/*
 * Runs a tile-based action RPG on a 240×320 canvas. A worker thread started by the constructor
 * calls handleInput and then tick about every 100 ms, while key events set and clear bits in
 * keyMask and paint draws the screen that state and subState select. The map lives in tileMap:
 * each int keeps a tile graphic in its low bits, a reservation bit 0x100 that tryMove sets before
 * a step, and the occupant's kind and slot in its upper 16 bits, so collision, attacks, drawing
 * and mob targeting all read the same array. A unit moves by reserving one tile in tryMove and
 * then sliding pixel by pixel in updateUnit until placeUnit records it on the new tile; for the
 * hero, the map offset may slide instead. changeState(1) must run before play, since loadLevel
 * builds the map, sprites and images that the other methods index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The platform calls paint and the key handlers, while run executes on the thread created in the
 * constructor. keyMask, subState and tileMap are read and written from both sides with no
 * synchronization.
 */
public class GameCanvas extends Canvas implements Runnable {
  MainMIDlet midlet = null;
  Thread thread = null;
  Random random = new Random();

  private byte state = 0;
  private Image winImage = null;
  private Image loseImage = null;
  /**
   * Selects the screen inside state 2: 1 is the map, 2 the map with a dialog line, 3 the shop, 4
   * the bag, 5 the win screen and 6 the lose screen. paint and handleInput both switch on it.
   */
  private byte subState = 1;
  private boolean paused = false;
  /**
   * Marks the start of the current frame; run waits until 100 ms have passed since this time.
   */
  private long lastTickTime = 0L;
  /**
   * Counts finished loading steps and is drawn as a bar 12 px per step. A full loadLevel adds 1 +
   * 12 + 1 = 14 steps, giving a bar 168 px wide.
   */
  private int progress = 0;
  /**
   * Held keys as bits: 2 up, 4 down, 8 left, 16 right, 32 fire, 64 for key -6, 128 for key -7, 256
   * for '*' and 512 for '0'. Handlers zero the whole mask after acting, so one press triggers one
   * action.
   */
  private int keyMask = 0;
  private String errorMessage = null;
  private Player deathSound = null;
  private Player fireSound = null;
  private Player shopSound = null;
  ItemTable items = null;
  boolean firstLoad = true;
  private Image mapImage = null;
  /**
   * Number of 16-pixel tiles across map0.png; turns a tile number into a column and row of that
   * sheet.
   */
  private byte tilesPerRow = 0;
  /**
   * Chooses the LevelTiles.layers entry and the trigger table; it is set from levelTriggers when
   * the hero reaches an exit.
   */
  private byte levelIndex = 0;
  /**
   * Indexed [row][column]; see placeUnit for the bit layout of each cell.
   */
  private int[][] tileMap;
  /**
   * Two exits of five ints each: exit column, exit row, target level index, then the hero's new
   * column and row on that level.
   */
  private int[] levelTriggers;
  /**
   * With 16-pixel tiles, 15 × 20 tiles cover exactly the 240×320 area that paint clears.
   */
  private byte viewCols = 15;
  private byte viewRows = 20;
  /**
   * Map column and row shown at the top-left of the view.
   */
  private byte scrollCol = 0;
  private byte scrollRow = 0;
  /**
   * Pixel shift of the whole map during a scrolling hero step; updateUnit folds it into scrollCol
   * and scrollRow once the step ends.
   */
  private byte offsetX = 0;
  private byte offsetY = 0;
  /**
   * Set by tryMove for the hero only; while true, updateUnit moves offsetX and offsetY instead of
   * the hero's own step.
   */
  private boolean scrolling = false;
  /**
   * Twelve sheets loaded from /player0.png to /player11.png and shared by heroes, NPCs and mobs.
   */
  private Image[] playerImages = new Image[12];
  private UnitSprite[] heroes = new UnitSprite[3];
  private byte heroIndex = 0;
  private LabeledSprite[] npcs = new LabeledSprite[3];
  private UnitSprite[] mobs = new UnitSprite[4];
  private String dialogText = null;
  /**
   * NPC whose dialog or shop is open; handleDialog and handleShop restore its facing when it
   * closes.
   */
  private LabeledSprite talkingNpc = null;
  Image shopImage = null;
  Image bagImage = null;
  Image softImage = null;
  Image upImage = null;
  Image itemImage = null;
  /**
   * Six slots of {item code, count}. A count of 0 marks the slot as empty whatever code it still
   * holds.
   */
  private int[][] bagSlots = new int[6][2];
  private byte shopCursor = 0;
  private byte bagCursor = 0;
  private int gold = 500;
  private int kills = 0;
  private int level = 1;




  /**
   * Loads the first level synchronously through changeState(1) before the thread starts, so the
   * first tick already sees state 2, or state 3 if loading failed. saveData runs before loadData,
   * so the record read back is the one just written.
   */
  public GameCanvas(MainMIDlet midlet) {
    try {
      setFullScreenMode(true);
      this.midlet = midlet;
      changeState((byte) 1);
      this.thread = new Thread(this);
      saveData();
      loadData();
      this.thread.start();
    } catch (Exception ex) {
      this.errorMessage = (ex + "MainCanvas  MainCanvas()");
      this.state = 3;
      System.out.println(ex + "MainCanvas  MainCanvas()");
    }

  }

  /**
   * Writes two ints and a UTF string into record 1 of the store "L4_RPG", creating the store if
   * needed. All failures are swallowed.
   */
  public final void saveData() {
    try {
      RecordStore rs = RecordStore.openRecordStore("L4_RPG", true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeInt(450);
      dos.writeInt(360);
      dos.writeUTF("L4_RPG");
      byte[] data = baos.toByteArray();
      if (data != null) {
        // A next record ID of 1 means nothing was ever added, so addRecord creates ID 1; otherwise
        // record 1 is overwritten.
        if (rs.getNextRecordID() == 1) {
          rs.addRecord(data, 0, data.length);
        } else {
          rs.setRecord(1, data, 0, data.length);
        }
      }
      rs.closeRecordStore();
      baos.close();
      dos.close();
    } catch (Exception ex) {
    }
  }

  /**
   * Reads record 1 in the order saveData wrote it (int, int, UTF). The values are only printed;
   * the local gold shadows the field, which stays unchanged. A missing record or store error is
   * ignored.
   */
  public final void loadData() {
    try {
      RecordStore rs = RecordStore.openRecordStore("L4_RPG", true);
      byte[] record = rs.getRecord(1);
      ByteArrayInputStream bais = new ByteArrayInputStream(record);
      DataInputStream dis = new DataInputStream(bais);
      int gold = dis.readInt();
      System.out.println(gold);
      int score = dis.readInt();
      System.out.println(score);
      String name = dis.readUTF();
      System.out.println(name);
      rs.closeRecordStore();
      bais.close();
      dis.close();
    } catch (Exception ex) {
    }
  }

  /**
   * States: 1 loading, 2 playing, 3 error text, 4 stops the run loop. Leaving 2 drops npcs and
   * mobs. Entering 1 loads synchronously and, unless loading failed into 3, moves on to 2 in the
   * nested call; progress ends at 0 either way.
   */
  private void changeState(byte next) {
    try {
      // Units are dropped only when leaving the play state, so a level change clears NPCs and mobs
      // while heroes stay.
      switch (state) {
        case 2:
          clearUnits();
          break;
      }

      state = next;
      switch (state) {
        case 1:
          loadLevel();
          // loadLevel sets state 3 on failure; this check keeps that error instead of overwriting
          // it with 2. The nested call starts from state 1, so it clears no units.
          if (state == 1) {
            changeState((byte) 2);
          }
          break;
      }


      progress = 0;
    } catch (Exception ex) {
      this.errorMessage = (ex.toString() + "MainCanvas changeGameState()");
      this.state = 3;
      System.out.println(this.errorMessage);
    }
    repaint();
  }

  /**
   * Leaves the slots null until loadLevel fills them again; findFreeUnit and drawMap index these
   * arrays, so they need that refill before the next play frame.
   */
  private void clearUnits() {
    for (int i = 0; i < npcs.length; i++) {
      npcs[i] = null;
    }
    for (int i = 0; i < mobs.length; i++) {
      mobs[i] = null;
    }
    System.gc();
  }

  private void loadLevel() {
    try {
      // The same sheet, map0.png, is loaded for every levelIndex; only the tile numbers come from
      // LevelTiles.
      mapImage = Image.createImage("/map0.png");
      tilesPerRow = (byte) (mapImage.getWidth() / 16);
      this.progress += 1;
      if (tileMap != null) {
        tileMap = null;
      }
      // Copies the level layer into a fresh array, so the occupancy bits written into tileMap
      // leave LevelTiles unchanged.
      tileMap = new int[LevelTiles.layers[levelIndex].length][LevelTiles.layers[levelIndex][0].length];
      for (int i = 0; i < tileMap.length; i++) {
        for (int j = 0; j < this.tileMap[1].length; j++) {
          tileMap[i][j] = LevelTiles.layers[levelIndex][i][j];
        }
      }
      // Each level has its own exit table; see levelTriggers for the layout of the ten ints.
      if (levelIndex == 0) {
        levelTriggers = new int[]{1, 1, 1, 13, 2, 13, 1, 2, 1, 2};
      } else if (levelIndex == 1) {
        levelTriggers = new int[]{1, 1, 2, 13, 2, 13, 1, 0, 1, 2};
      } else if (levelIndex == 2) {
        levelTriggers = new int[]{1, 1, 0, 13, 2, 13, 1, 1, 1, 2};
      }

      // Each sheet load adds one progress step and repaints, so the loading bar grows as the
      // sheets arrive.
      for (int i = 0; i < playerImages.length; i++) {
        this.playerImages[i] = Image.createImage(new StringBuffer().append("/player").append(i).append(".png").toString());
        this.progress += 1;
        repaint();
      }


      for (int i = 0; i < npcs.length; i++) {
        npcs[i] = new LabeledSprite();
      }
      for (int i = 0; i < mobs.length; i++) {
        mobs[i] = new UnitSprite();
      }

      String[] talks = new String[]{"Клёвая погодка, неправда ли?!", "Чем дальше,тем круче монстр.", "A-a-a!Монстры!..Упс,обознался.", "За монстров дают золото."};
      this.progress += 1;
      repaint();

      // Heroes, sounds and shared images are created once, so hero state survives a level change
      // and a reload opens no new players; only the first two hero slots are filled.
      if (firstLoad) {
        for (int i = 0; i < heroes.length; i++) {
          heroes[i] = new UnitSprite();
        }
        UnitSprite unit = (UnitSprite) findFreeUnit(heroes);
        if (unit != null) {
          unit.configure((byte) 1, (byte) 1, (byte) 2, (byte) 4, (byte) 4, this.playerImages[2], (byte) 3, this.playerImages[3]);
          unit.active = true;
        }
        unit = (UnitSprite) findFreeUnit(heroes);
        if (unit != null) {
          unit.configure((byte) 1, (byte) 1, (byte) 2, (byte) 4, (byte) 4, this.playerImages[0], (byte) 3, this.playerImages[11]);
          unit.active = true;
        }

        items = new ItemTable();
        itemImage = Image.createImage("/item.png");
        shopImage = Image.createImage("/Shop.png");
        bagImage = Image.createImage("/Bag.png");
        softImage = Image.createImage("/SoftL.png");
        upImage = Image.createImage("/UpL.png");
        winImage = Image.createImage("/GameWin.png");
        loseImage = Image.createImage("/GameOver.png");
        deathSound = createPlayer("/troll_death.wav", "audio/x-wav");
        fireSound = createPlayer("/Fire.wav", "audio/x-wav");
        shopSound = createPlayer("/shoping.wav", "audio/x-wav");
        firstLoad = false;
      }
      // On a level change, updateHero has already set the hero's column and row from
      // levelTriggers, so the hero appears at the target entry.
      this.placeUnit(heroes[heroIndex].offsetX, heroes[heroIndex].offsetY, heroes[heroIndex]);
      // Fills NPC slots 0 and 1: kind 2 at (7, 3) and kind 3 at (7, 2). Kind 3 is the one whose
      // dialog leads into the shop, and slot 2 stays inactive.
      LabeledSprite npc = (LabeledSprite) findFreeUnit(npcs);
      if (npc != null) {
        npc.configure((byte) 2, (byte) 7, (byte) 3, (byte) 2, (byte) 2, playerImages[1], talks);
        placeUnit(7, 3, npc);
        npc.active = true;
      }
      npc = (LabeledSprite) findFreeUnit(npcs);
      if (npc != null) {
        npc.configure((byte) 3, (byte) 7, (byte) 2, (byte) 0, (byte) 2, playerImages[1], talks);
        placeUnit(7, 2, npc);
        npc.active = true;
      }
    } catch (Exception ex) {
      this.errorMessage = (ex.toString() + "MainCanvas loadGame()");
      this.state = 3;
      System.out.println(this.errorMessage);
    }
  }



  /**
   * Stamps the unit's index into slot so placeUnit can encode it in the tile. Returns null when
   * every slot is active; all slots must be non-null.
   */
  private SpriteBase findFreeUnit(SpriteBase[] list) {
    for (int i = 0; i < list.length; i++) {
      if (list[i].active != true) {
        list[i].slot = (byte) i;
        return list[i];
      }
    }
    return null;
  }




  /**
   * Clears the screen to black each frame, then draws the view for the current state. In state 3
   * only errorMessage is shown.
   */
  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    switch (state) {
      case 1:
        drawProgress(g);
        break;

      case 2:
        switch (subState){
          case 1:
            drawGame(g);
            break;
          case 2:
            drawGame(g);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // drawHud leaves the colour at black, so this bar is black under the white dialog
            // text.
            g.fillRect(0, 290, 240, 40);
            g.setColor(16777215);
            g.drawString(dialogText, 0, 290, 20);
            break;
          case 3:
            drawShop(g);
            break;
          case 4:
            drawBag(g);
            break;
          case 5:
            drawWin(g);
            break;
          case 6:
            drawLose(g);
            break;
        }
        break;
        case 3:
        g.setColor(16777215);
        g.drawString(errorMessage, 0, 0, 20);
        break;
    }
  }

  /**
   * One progress step is 12 px wide, so after the 13 steps before the heroes load the bar is 156
   * px.
   */
  private void drawProgress(Graphics g) {
    g.setColor(16711680);
    g.fillRect(40, 260, this.progress * 12, 5);
  }

  private void drawGame(Graphics g) {
    drawMap(g);
    drawHud(g);
  }

  /**
   * Each item takes a 16-pixel row from y = 80. Its icon is the 16×16 cell of item.png chosen by
   * stats[i][2], cut out by clipping, and its price stats[i][1] is drawn at the right.
   */
  private void drawShop(Graphics g) {
    g.drawImage(shopImage, 0, 0, 0);
    g.setClip(0, 0, 240, 320);
    for (int i = 0; i < items.count; i++) {
      g.setClip(0, 80 + 16 * i, 16, 16);
      g.drawImage(itemImage, 0 - items.stats[i][2] * 16, 80 + 16 * i, 20);

      g.setClip(0, 0, 240, 320);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      g.setColor(16777215);
      g.drawString(items.names[i], 16, 80 + 16 * i, 20);
      g.drawString(new StringBuffer().append(items.stats[i][1]).toString(), 210, 80 + 16 * i, 20);
    }

    g.setColor(16711680);
    // The cursor frame uses the same 16-pixel row spacing, so cursor 2 outlines the row at y =
    // 112.
    g.drawRect(0, 80 + 16 * shopCursor, 239, 16);
    g.drawString(new StringBuffer().append(gold).toString(), 130, 290, 20);
  }


  /**
   * The header shows the current hero's value/maxValue, level, gold and kills, and the equipped
   * item name when equippedItem is not -1. Below it, each non-empty slot gets a 16-pixel row
   * starting at y = 52.
   */
  private void drawBag(Graphics g) {
    g.drawImage(bagImage, 0, 0, 0);
    g.setClip(0, 0, 240, 320);
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(16777215);
    g.drawString(new StringBuffer().append(heroes[heroIndex].value).append("/").append(heroes[heroIndex].maxValue).toString(), 17, 5, 20);
    g.drawString(new StringBuffer().append(level).toString(), 92, 5, 20);
    g.drawString(new StringBuffer().append(gold).toString(), 119, 5, 20);
    g.drawString(new StringBuffer().append(kills).toString(), 162, 5, 20);
    int selectedCode = heroes[heroIndex].equippedItem;
    if (selectedCode != -1) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(65280);
        g.drawString(items.names[selectedCode], 183, 5, 20);
      
    }
    for (int i = 0; i < bagSlots.length; i++) {
      if (bagSlots[i][1] != 0) {
        g.setClip(0, 52 + 16 * i, 16, 16);
        g.drawImage(itemImage, 0 - items.stats[bagSlots[i][0]][2] * 16, 52 + 16 * i, 20);
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(16777215);
        // Drawn inside the loop, so the title appears only when at least one slot holds items.
        g.drawString("ИНВЕНТАРЬ :", 70, 32, 20);
        g.drawString(items.names[bagSlots[i][0]], 16, 52 + 16 * i, 20);
        g.drawString(new StringBuffer().append(bagSlots[i][1]).append("(шт)").toString(), 190, 52 + 16 * i, 20);
      }

    }
    g.setColor(16711680);
    g.drawRect(0, 52 + 16 * bagCursor, 239, 16);
  }


  private void drawWin(Graphics g) {
    // Anchor 3 is HCENTER|VCENTER, centring the picture on the screen middle (120, 160).
    g.drawImage(winImage, 120, 160, 3);
    g.setClip(0, 0, 240, 320);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(250, 250, 250);
    g.drawString(new StringBuffer().append("Уровень : ").append(level).toString(), 75, 120, 0);
    g.drawString(new StringBuffer().append("Убито : ").append(kills).toString(), 75, 170, 0);
  }

  private void drawLose(Graphics g) {
    // Anchor 3 centres the picture on (120, 160), as on the win screen.
    g.drawImage(loseImage, 120, 160, 3);
    g.setClip(0, 0, 240, 320);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(250, 250, 250);
    g.drawString(new StringBuffer().append("Уровень : ").append(level).toString(), 75, 150, 20);
    g.drawString(new StringBuffer().append("Убито : ").append(kills).toString(), 75, 200, 20);
  }


  /**
   * Loops one row and column past each edge of the view, so tiles sliding in during a scroll step
   * are already drawn. For each cell it draws the tile, then the unit standing one row up and one
   * column left.
   */
  private void drawMap(Graphics g) {
    for (int row = -1; row < viewRows + 1; row++) {
      for (int column = -1; column < viewCols + 1; column++) {
        // Row and column indices equal to the map size are allowed through here, so the unit-only
        // pass below can still reach the last row and column.
        if (((row + scrollRow < 0) || (row + scrollRow > tileMap.length)) || (((column + scrollCol < 0) || (column + scrollCol > tileMap[0].length)))) {
          continue;
        }
        // Past the map's last row and column no tile is drawn; that pass only draws the units
        // that stand on them.
        if ((row + scrollRow < tileMap.length) && (column + scrollCol < tileMap[0].length)) {
          // Tile value 1 maps to sheet cell 0. With the &, the 0x100 reservation bit has no
          // effect. With tilesPerRow 8, value 10 gives cell 9: column 1, row 1, so the sheet is
          // drawn 16 px left and 16 px up of the cell.
          int tileTypeToDraw = tileMap[(row + scrollRow)][(column + scrollCol)] - 1 & 0xFF;
          // Clipping to the cell lets only the chosen 16×16 piece of the sheet show.
          g.setClip(column * 16 + offsetX, row * 16 + offsetY, 16, 16);
          g.drawImage(mapImage, column * 16 + offsetX - tileTypeToDraw % tilesPerRow * 16, row * 16 + offsetY - tileTypeToDraw / tilesPerRow * 16, 20);
        }
        // Drawing the unit one row and column late paints it after the tiles to its right and
        // below, which it covers while stepping into them.
        if ((((row + scrollRow - 1 < 0) || (column + scrollCol - 1 < 0)))) {
          continue;
        }
        // The shift leaves kind in the low byte and slot in the next byte.
        int layerValue = tileMap[(row + scrollRow - 1)][((column + scrollCol) - 1)] >> 16;
        if (layerValue == 0) {
          continue;
        }
        // Kind 1 is a hero, kinds 2 and 3 index npcs, and every other kind indexes mobs.
        switch (layerValue & 0xFF) {
          case 1:
            drawUnit(g, heroes[((layerValue >> 8) & 0xFF)]);
            break;

          case 2:
            drawUnit(g, npcs[((layerValue >> 8) & 0xFF)]);
            break;

          case 3:
            drawUnit(g, npcs[((layerValue >> 8) & 0xFF)]);
            break;

          default:
            drawUnit(g, mobs[((layerValue >> 8) & 0xFF)]);
        }
      }
    }

    // Restores the full-screen clip for drawHud and later drawing.
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Draws the top bar with the current hero's value at x = 25 and the bottom soft-key strip at y =
   * 303. It ends on black, which the dialog bar in paint relies on.
   */
  private void drawHud(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(16777215);
    g.drawImage(upImage, 0, 0, 0);
    g.drawString(new StringBuffer().append(heroes[heroIndex].value).toString(), 25, 0, 20);
    g.drawImage(softImage, 0, 303, 0);
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
  }

  /**
   * Places the sprite relative to its tile and the view. xAdjust centres a wider frame and yAdjust
   * lifts a taller frame so its bottom sits on the tile: a 24×24 frame gives 4 and 8. Example: a
   * hero at tile (5, 4) with scroll 0 and stepX 8 gives x = 80 − 4 + 8 = 84 and y = 64 − 8 = 56.
   */
  private void drawUnit(Graphics g, SpriteBase unit) {
    if (!unit.active) {
      return;
    }
    int xAdjust = unit.frameWidth - 16 >> 1;
    int yAdjust = unit.frameHeight - 16;
    int dx = 0;
    int dy = 0;
    // The hero ignores the map offset because the map slides under it while scrolling. Kind 3
    // never steps, so it follows the map offset only. All other units add both, so they keep their
    // map place during a scroll.
    switch (unit.kind) {
      case 1:
        dx = unit.stepX ;
        dy = unit.stepY ;
        break;
      case 3:
        dx = offsetX;
        dy = offsetY;
        break;
      default:
        dx = unit.stepX + offsetX;
        dy = unit.stepY + offsetY;
    }

    int x = (unit.offsetX - scrollCol) * 16 - xAdjust + dx;
    int y = (unit.offsetY - scrollRow) * 16 - yAdjust + dy;
    // Kinds 1 and 4 to 8 are UnitSprites, with an attack strip and a health bar; the NPC kinds 2
    // and 3 are drawn plainly.
    switch (unit.kind) {
      case 1:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        UnitSprite unitSprite = (UnitSprite) unit;
        switch (unitSprite.attackState) {
          case 0:
            g.setClip(x, y, unit.frameWidth, unit.frameHeight);
            // The sheet has animation column walkFrame across and facing down; with
            // 16×24 frames, column 2 facing 1 shifts the image by (-32, -24).
            g.drawImage(unit.sheet, x - unit.walkFrame * unit.frameWidth, y - unit.facing * unit.frameHeight, 20);
            break;
          // The attack strip runs once through attackColumns frames, one per paint, then returns to
          // the walking sheet.
          case 1:
            g.setClip(x, y, unitSprite.attackFrameWidth, unitSprite.attackFrameHeight);
            g.drawImage(unitSprite.attackSheet, x - unitSprite.attackFrame * unitSprite.attackFrameWidth, y - unitSprite.facing * unitSprite.attackFrameHeight, 20);
            unitSprite.attackFrame = (byte) (unitSprite.attackFrame + 1);
            if (unitSprite.attackFrame == unitSprite.attackColumns) {
              unitSprite.attackFrame = 0;
              unitSprite.attackState = 0;
            }
        }
        g.setClip(0, 0, 240, 320);

        g.setColor(16711680);
        // The bar width scales with value/maxValue in integer maths: a 16-pixel frame at 50 of 100
        // gives an 8-pixel bar.
        g.fillRect(x, y - 5, unit.frameWidth * unitSprite.value / unitSprite.maxValue, 3);
        break;
      default:
        g.setClip(x, y, unit.frameWidth, unit.frameHeight);
        g.drawImage(unit.sheet, x - unit.walkFrame * unit.frameWidth, y - unit.facing * unit.frameHeight, 20);
        g.setClip(0, 0, 240, 320);
        break;
    }
  }

  /**
   * Обработчик события нажатия кнопки
   *
   * @param keyCode int
   */
  protected void keyPressed(int keyCode) {
    // 50, 56, 52, 54 and 53 are the character codes of '2', '8', '4', '6' and '5'; 42 is '*' and
    // 48 is '0'. The negative codes sit beside them as the other key for the same action.
    switch (keyCode) {
      case -1:
      case 50:
        keyMask |= 2;
        break;

      case -2:
      case 56:
        keyMask |= 4;
        break;

      case -3:
      case 52:
        keyMask |= 8;
        break;

      case -4:
      case 54:
        keyMask |= 16;
        break;

      case 53:
        keyMask |= 32;
        break;

      case -7:
        keyMask |= 128;
        break;

      case -6:
        keyMask |= 64;
        break;

      case 42:
        keyMask |= 256;
        break;

      case -5:
        keyMask |= 32;
        break;

      case 48:
        keyMask |= 512;
    }
  }

  /**
   * Обработчик события отпускания кнопки.
   *
   * @param keyCode int
   */
  protected void keyReleased(int keyCode) {
    // Each mask is the complement of the bit set in keyPressed (-3 is ~2, -513 is ~512), so
    // releasing a key clears only its own bit.
    switch (keyCode) {
      case -1:
      case 50:
        keyMask &= -3;
        break;

      case -2:
      case 56:
        keyMask &= -5;
        break;

      case -3:
      case 52:
        keyMask &= -9;
        break;

      case -4:
      case 54:
        keyMask &= -17;
        break;

      case 53:
        keyMask &= -33;
        break;

      case -7:
        keyMask &= -129;
        break;

      case -6:
        keyMask &= -65;
        break;

      case -5:
        keyMask &= -33;

        break;
      case 42:
        keyMask &= -257;
        break;

      case 48:
        keyMask &= -513;
    }
  }

  /**
   * Runs once per frame before tick and only in state 2. The win and lose screens share one
   * handler. An exception switches to the error screen.
   */
  private void handleInput() {
    try {
      switch (state) {
        case 2:
          switch(subState){
            case 1:
              handlePlay();
              break;
            case 2:
              handleDialog();
              break;
            case 3:
              handleShop();
              break;
            case 4:
              handleBag();
              break;
            case 5:
              handleGameOver();
              break;
            case 6:
              handleGameOver();
          }
      }
    } catch (Exception ex) {
      this.errorMessage = (ex + "MainCanvas  judgeKey()");
      this.state = 3;
      System.out.println(this.errorMessage);
    }
  }

  /**
   * Clearing the mask stops the fire press that closes the dialog from also buying in the shop on
   * the next frame. A kind 3 NPC stays turned toward the hero until the shop closes.
   */
  private void handleDialog() {
    if ((keyMask & 0x20) != 0) {
      if (talkingNpc.kind == 3) {
        subState = 3;
      }else{
        subState = 1;
        talkingNpc.facing = talkingNpc.savedFacing;
      }
      keyMask = 0;
    }
  }

  private void handlePlay() {
    // Only one direction is taken per tick, up first. A new step begins only after the current one
    // ends, since moving stays true during a step.
    if ((keyMask & 0x2) != 0) {
      if (!heroes[heroIndex].moving) {
        heroes[heroIndex].facing = 0; //верх
        heroes[heroIndex].moving = tryMove(heroes[heroIndex]);
      }
    } else if ((keyMask & 0x4) != 0) {
        if (!heroes[heroIndex].moving) {
          heroes[heroIndex].facing = 2; //низ
          heroes[heroIndex].moving = tryMove(heroes[heroIndex]);
        }
      } else if ((keyMask & 0x8) != 0) {
          if (!heroes[heroIndex].moving) {
            heroes[heroIndex].facing = 3; //лево
            heroes[heroIndex].moving = tryMove(heroes[heroIndex]);
          }
        } else if ((keyMask & 0x10) != 0) {
            if (!heroes[heroIndex].moving) {
              heroes[heroIndex].facing = 1; //право
              heroes[heroIndex].moving = tryMove(heroes[heroIndex]);
            }
          }
    //атака
    if ((keyMask & 0x20) != 0) {
      playAttackSound();
      if (!heroes[heroIndex].moving) {
        heroes[heroIndex].attackState = 1;
      }
      applyTileDamage(heroes[heroIndex]);
      keyMask = 0;
    }
    // смена юнита
    if ((keyMask & 256) != 0) {
      if (!heroes[heroIndex].moving) {
        switchHero();
      }
      keyMask = 0;
    }
    // инвентарь
    if ((keyMask & 64) != 0) {
      subState = 4;
      keyMask = 0;
    }
    // Key -7 sets the bag screen and then calls the midlet's initGame. keyMask is left as it is
    // here.
    if ((keyMask & 128) != 0) {
        subState = 4;
      midlet.initGame();
    }
  }
  
  
  /**
   * Either soft-key bit drops NPCs and mobs, then hands control to the midlet's initGame.
   */
  private void handleGameOver() {
    if (((keyMask & 128) != 0) || ((keyMask & 64) != 0)) {
      clearUnits();
       subState = 4;
      midlet.initGame();
}
     }
  

  /**
   * Cursor keys are not cleared from the mask, so a held key moves the cursor once per 100 ms
   * frame. Moving up wraps: with 5 items, (0 + 5 − 1) % 5 = 4.
   */
  private void handleShop() {
    if ((keyMask & 0x2) != 0) {
      shopCursor = (byte) ((shopCursor + items.count - 1) % items.count);
    }
    if ((keyMask & 0x4) != 0) {
      shopCursor = (byte) ((shopCursor + 1) % items.count);
    }
    // The sound plays even when the purchase fails. Gold is taken only when addToBag found room:
    // 500 gold and a price of 120 leave 380.
    if (((keyMask & 0x20) != 0) || ((keyMask & 0x40) != 0)) {
      playShopSound();
      if (gold >= items.stats[shopCursor][1]) {
        if (addToBag(shopCursor)) {
          gold -= items.stats[shopCursor][1];
        }
      }
      keyMask = 0;
    }
    // Key -7 closes the shop, returns to the map and turns the NPC back to its saved facing.
    if ((keyMask & 0x80) != 0) {
      subState = 1;
      talkingNpc.facing = talkingNpc.savedFacing;
      keyMask = 0;
    }
  }

  /**
   * The cursor wraps over all six slots. Item type stats[code][0] picks the action: 0 equips and
   * uses up one item only if equipItem returns true, and 1 restores value and always uses one.
   * Other types do nothing beyond clearing the mask.
   */
  private void handleBag() {
    if ((keyMask & 0x2) != 0) {
      bagCursor = (byte) ((bagCursor + bagSlots.length - 1) % bagSlots.length);
    }
    if ((keyMask & 0x4) != 0) {
      bagCursor = (byte) ((bagCursor + 1) % bagSlots.length);
    }
    if ((((keyMask & 0x20) != 0) || ((keyMask & 0x40) != 0))
        && bagSlots[bagCursor][1] != 0) {
      switch (items.stats[bagSlots[bagCursor][0]][0]) {
        case 0:
          if (items.equipItem(heroes[heroIndex], bagSlots[bagCursor][0], this)) {
            bagSlots[bagCursor][1] -= 1;
          }
          break;
        case 1:
          items.restoreValue(heroes[heroIndex], bagSlots[bagCursor][0]);
          bagSlots[bagCursor][1] -= 1;
          break;
      }
      keyMask = 0;
    }
    // The '0' key discards one item from the slot under the cursor; at count 0 the slot counts as
    // empty.
    if ((keyMask & 0x200) != 0) {
      if (bagSlots[bagCursor][1] != 0) {
        bagSlots[bagCursor][1] -= 1;
      }
      keyMask = 0;
    }
    if ((keyMask & 0x80) != 0) {
      subState = 1;
      keyMask = 0;
    }
  }

  /**
   * Scans slots in order and takes the first slot that is either empty or already holds this code.
   * If slot 0 is empty and slot 1 holds the same item, the new one goes into slot 0. Returns false
   * when all six slots hold other items.
   */
  protected boolean addToBag(int itemCode) {
    for (int i = 0; i < bagSlots.length; i++) {
      if (bagSlots[i][1] == 0) {
        bagSlots[i][0] = itemCode;
        bagSlots[i][1] += 1;
        return true;
      }if (bagSlots[i][0] == itemCode) {
        bagSlots[i][1] += 1;
        return true;
      }
    }
    return false;
  }

  /**
   * Moves the current hero's occupancy to the next active hero at the same tile and facing. With
   * heroes 0 and 1 active and 2 not, the index cycles 0 → 1 → 0; the while loop needs at least one
   * active hero to end.
   */
  private void switchHero() {
    byte prevIndex = heroIndex;
    clearTile(heroes[heroIndex].offsetX, heroes[heroIndex].offsetY);
    heroIndex = (byte) ((heroIndex + 1) % heroes.length);
    while (!heroes[heroIndex].active) {
      heroIndex = (byte) ((heroIndex + 1) % heroes.length);
    }
    heroes[heroIndex].offsetX = heroes[prevIndex].offsetX;
    heroes[heroIndex].offsetY = heroes[prevIndex].offsetY;
    heroes[heroIndex].facing = heroes[prevIndex].facing;
    placeUnit(heroes[heroIndex].offsetX, heroes[heroIndex].offsetY, heroes[heroIndex]);
  }

  /**
   * Hits only the neighbouring tile the unit faces. Occupant kinds 0 to 3 (empty, hero, NPCs) are
   * ignored. Otherwise the mob in the slot stored in bits 24–31 loses unit.damage, and updateMobs
   * handles its death.
   */
  private void applyTileDamage(UnitSprite unit) {
    switch (unit.facing) {
      case 0:
        {
        // As in tryMove, nothing lies beyond the map's edge.
        if (unit.offsetY <= 0) {
          return;
        }
        int tile = tileMap[(unit.offsetY - 1)][unit.offsetX] >> 16;
        switch (tile & 0xFF) {
          case 0:
          case 1:
          case 2:
          case 3:
            return;
        }
        int mobIndex = tile >> 8 & 0xFF;
        if (!mobs[mobIndex].active) {
          return;
        }
        mobs[mobIndex].value -= unit.damage;
           break;}
      
        case 1:
        {
        if (unit.offsetX >= tileMap[0].length - 1) {
          return;
        }
        int tile = tileMap[unit.offsetY][(unit.offsetX + 1)] >> 16;
        switch (tile & 0xFF) {
          case 0:
          case 1:
          case 2:
          case 3:
            return;
        }
        int mobIndex = tile >> 8 & 0xFF;
        if (!mobs[mobIndex].active) {
          return;
        }
        mobs[mobIndex].value -= unit.damage;
        break;}
        case 2:
        {
        if (unit.offsetY >= tileMap.length - 1) {
          return;
        }
        int tile = tileMap[(unit.offsetY + 1)][unit.offsetX] >> 16;
        switch (tile & 0xFF) {
          case 0:
          case 1:
          case 2:
          case 3:
            return;
        }
        int mobIndex = tile >> 8 & 0xFF;
        if (!mobs[mobIndex].active) {
          return;
        }
        mobs[mobIndex].value -= unit.damage;
        break;
        }
        case 3:
        {
        if (unit.offsetX <= 0) {
          return;
        }
        int tile = tileMap[unit.offsetY][(unit.offsetX - 1)] >> 16;
        switch (tile & 0xFF) {
          case 0:
          case 1:
          case 2:
          case 3:
            return;
        }
        int mobIndex = tile >> 8 & 0xFF;
        if (!mobs[mobIndex].active) {
          return;
        }
        mobs[mobIndex].value -= unit.damage;
        break;}

    }
  }

  /**
   * For the facing direction, a step is refused at the map edge, on a tile with bit 0x100 set
   * (which includes one reserved by markTile), or when checkCollision refuses. Otherwise the
   * target is reserved so no other unit can step into it. An exception switches to state 3 and
   * returns false.
   */
  private boolean tryMove(SpriteBase spriteBase) {
    try {
      switch (spriteBase.facing) {
        case 0:
          if (spriteBase.offsetY <= 0) {
            return false;
          }
          if ((tileMap[(spriteBase.offsetY - 1)][spriteBase.offsetX] >> 8) % 2 == 1) {
            return false;
          }
          if (!checkCollision(tileMap[(spriteBase.offsetY - 1)][spriteBase.offsetX], spriteBase)) {
            return false;
          }
          markTile(spriteBase.offsetX, spriteBase.offsetY - 1);
          switch (spriteBase.kind) {
            case 1:
              // The map scrolls up only when the hero is in the upper half of the view and rows
              // remain above. Example: viewRows 20, hero at row 12 and scrollRow 3 give 12 − 3 =
              // 9, which is not over 10, so scrolling is true.
              if (spriteBase.offsetY - scrollRow > viewRows / 2) {
                scrolling = false;
              } else if (scrollRow > 0) {
                scrolling = true;
              } else {
                scrolling = false;
              }
              break;
            case 2:
            case 3:
                break;
          }
          return true;
        case 1:
          if (spriteBase.offsetX >= tileMap[0].length - 1) {
            return false;
          }
          if ((tileMap[spriteBase.offsetY][(spriteBase.offsetX + 1)] >> 8) % 2 == 1) {
            return false;
          }
          if (!checkCollision(tileMap[spriteBase.offsetY][(spriteBase.offsetX + 1)], spriteBase)) {
            return false;
          }
          markTile(spriteBase.offsetX + 1, spriteBase.offsetY);
          switch (spriteBase.kind) {
            case 1:
              // The map scrolls right only from the right half of the view and while columns
              // remain past the right edge, where scrollCol < width − viewCols.
              if (spriteBase.offsetX - scrollCol < viewCols / 2) {
                scrolling = false;
              } else if (scrollCol < tileMap[0].length - viewCols) {
                scrolling = true;
              } else {
                scrolling = false;
              }
              break;
              case 2:
            case 3:
                break;
          }
          return true;
        case 2:
          if (spriteBase.offsetY >= tileMap.length - 1) {
            return false;
          }
          if ((tileMap[(spriteBase.offsetY + 1)][spriteBase.offsetX] >> 8) % 2 == 1) {
            return false;
          }
          if (!checkCollision(tileMap[(spriteBase.offsetY + 1)][spriteBase.offsetX], spriteBase)) {
            return false;
          }
          markTile(spriteBase.offsetX, spriteBase.offsetY + 1);
          switch (spriteBase.kind) {
            case 1:
              // The map scrolls down only from the lower half and while rows remain below, where
              // scrollRow < height − viewRows.
              if (spriteBase.offsetY - scrollRow < viewRows / 2) {
                scrolling = false;
              } else if (scrollRow < tileMap.length - viewRows) {
                scrolling = true;
              } else {
                scrolling = false;
              }
              break;
              case 2:
            case 3:
                break;
          }
          return true;
        case 3:
          if (spriteBase.offsetX <= 0) {
            return false;
          }
          if ((tileMap[spriteBase.offsetY][(spriteBase.offsetX - 1)] >> 8) % 2 == 1) {
            return false;
          }
          if (!checkCollision(tileMap[spriteBase.offsetY][(spriteBase.offsetX - 1)], spriteBase)) {
            return false;
          }
          markTile(spriteBase.offsetX - 1, spriteBase.offsetY);
          switch (spriteBase.kind) {
            case 1:
              // The map scrolls left only from the left half and while scrollCol is above 0.
              if (spriteBase.offsetX - scrollCol > viewCols / 2) {
                scrolling = false;
              } else if (scrollCol > 0) {
                scrolling = true;
              } else {
                scrolling = false;
              }
              break;
              case 2:
            case 3:
                break;
          }
          return true;
        default:
          return true;
      }
    } catch (Exception ex) {
      this.errorMessage = (ex + "MainCanvas  isWalkOK()");
      this.state = 3;
      System.out.println(this.errorMessage);
    }
    return false;
  }




  /**
   * Returns true when the unit may enter the tile. Side effects: a non-hero that bumps a hero
   * starts its attack strip and deals its damage. A hero that bumps an active
   * NPC opens the dialog.
   */
  private boolean checkCollision(int tile, SpriteBase unit) {
    try {
      // The shifted value holds the occupant kind in its low byte and the slot in the next byte,
      // as packed by placeUnit.
      int typeAndIndex = tile >> 16;
      int unitIndex = typeAndIndex >> 8 & 0xFF;
      switch (typeAndIndex & 0xFF) {
        case 0:
          return true;
        // A hero blocks every unit. NPCs simply stop, while any other kind starts its attack strip
        // and takes its damage from that hero's value.
        case 1:
          switch (unit.kind) {
              case 2:
                  return false;
              case 3:
                  return false;
              default:
                  ((UnitSprite) unit).attackState = 1;
                  heroes[unitIndex].value -= ((UnitSprite) unit).damage;
                  return false;
          }
        case 2:
        case 3:
          // An inactive NPC's leftover bits do not block. An active one blocks every non-hero
          // silently.
          if (!npcs[unitIndex].active) {
            return true;
          }
          if (unit.kind != 1) {
              return false;
          }
          subState = 2;
          talkingNpc = npcs[unitIndex];
          // savedFacing keeps the NPC's facing so closing the dialog or shop can restore it.
          npcs[unitIndex].savedFacing = npcs[unitIndex].facing;
          npcs[unitIndex].facing = (byte) ((heroes[heroIndex].facing + 2) % 4);
          dialogText = npcs[unitIndex].phrases[randomInt(npcs[unitIndex].phrases.length)];
          return false;
        default:
          // A tile holding an active mob blocks; a leftover entry for an inactive mob does not.
          if (!mobs[unitIndex].active) {
            return true;
          }
          return false;
      }
    } catch (Exception ex) {
      this.errorMessage = (ex + "MainCanvas  judgeWalkUnit()");
      this.state = 3;
      System.out.println(this.errorMessage);
    }
    return false;
  }

//логика
  private void tick() {
    // State 1 does no work here, because loading runs synchronously inside changeState. In state 2
    // the world advances only on the map screen, so the dialog, shop, bag and end screens freeze
    // it while still repainting.
    try {
      switch (this.state) {
        case 1:
          break;

        case 2:
          switch (subState){
            case 1:
              updateGame();
              break;
            
          }
          repaint();
          break;

        default:
          repaint();
          break;
      }
    } catch (Exception ex) {
      this.errorMessage = (ex + "MainCanvas  doLogic()");
      this.state = 3;
      System.out.println(this.errorMessage);
    }
  }



  /**
   * Runs once per frame in this order: a spawn attempt, then the hero, then NPCs, then mobs.
   */
  private void updateGame() {
    spawnMob();
    updateHero();
    updateNpcs();
    updateMobs();
  }

  private void spawnMob() {
    UnitSprite unit = (UnitSprite) findFreeUnit(mobs);
    // A mob comes only while the spawn tile (7, 18) holds no unit and no reservation, since a
    // tile holds the bits of one occupant.
    if ((unit != null) && ((tileMap[18][7] & 0xFFFF0100) == 0)) {
      // randomInt(5) returns 0 to 4. A 0 spawns nothing, and 1 to 4 make mobs of kinds 7, 5, 4 and
      // 6, each from its own sheet pair.
      byte typeCode = randomInt(5);
      switch (typeCode) {
        case 1:
          unit.configure((byte) 7, (byte) 7, (byte) 18, (byte) 4, (byte) 2, this.playerImages[4], (byte) 2, this.playerImages[5]);
          placeUnit(unit.offsetX, unit.offsetY, unit);
          unit.active = true;
          break;
        case 2:
          unit.configure((byte) 5, (byte) 7, (byte) 18, (byte) 4, (byte) 2, this.playerImages[7], (byte) 2, this.playerImages[8]);
          placeUnit(unit.offsetX, unit.offsetY, unit);
          unit.active = true;
          break;
        case 3:
          unit.configure((byte) 4, (byte) 7, (byte) 18, (byte) 4, (byte) 2, this.playerImages[1], (byte) 2, this.playerImages[6]);
          placeUnit(unit.offsetX, unit.offsetY, unit);
          unit.active = true;
          break;
        case 4:
          unit.configure((byte) 6, (byte) 7, (byte) 18, (byte) 4, (byte) 2, this.playerImages[9], (byte) 2, this.playerImages[10]);
          placeUnit(unit.offsetX, unit.offsetY, unit);
          unit.active = true;
          break;
      }

    }
  }

  /**
   * Moves the current hero, checks both exits, and then sets death, level, maxValue and the win
   * screen from kills. The checks run every frame, so they are reapplied each time.
   */
  private void updateHero() {
    if (heroes[heroIndex].active) {
      updateUnit(heroes[heroIndex]);
      if ((heroes[heroIndex].offsetX == levelTriggers[0])
          && (heroes[heroIndex].offsetY == levelTriggers[1])) {
        levelIndex = (byte) levelTriggers[2];
        heroes[heroIndex].offsetX = (byte) levelTriggers[3];
        heroes[heroIndex].offsetY = (byte) levelTriggers[4];
        // changeState drops npcs and mobs and reloads the map; heroes are kept.
        changeState((byte) 1);
      }
      if ((heroes[heroIndex].offsetX == levelTriggers[5])
          && (heroes[heroIndex].offsetY == levelTriggers[6])) {
        levelIndex = (byte) levelTriggers[7];
        heroes[heroIndex].offsetX = (byte) levelTriggers[8];
        heroes[heroIndex].offsetY = (byte) levelTriggers[9];
        changeState((byte) 1);
      }
    }
    
    // A hero at zero value or below is deactivated and the lose screen opens.
    if (heroes[heroIndex].value <= 0) {
          heroes[heroIndex].active = false;
          subState = 6;
        }
    
    // Level and maxValue follow the last threshold passed: 25 kills give level 3 and maxValue 300.
    // Only the current hero's maxValue changes.
    if (kills >= 10){
        level = 2;
        heroes[heroIndex].maxValue = 250;
    }
    if (kills >= 20){
        level = 3;
        heroes[heroIndex].maxValue = 300;
    }
    if (kills >= 30){
        level = 4;
        if (level == 4){
            heroes[heroIndex].maxValue = 300;
        }
        if (kills >= 40){
        level = 5;    
        heroes[heroIndex].maxValue = 400;
        }
    }
    // 50 kills open the win screen.
    if (kills >= 50){
        subState = 5;
    }
    
  }

  /**
   * updateUnit returns at once for kind 3, so only the kind 2 NPC wanders.
   */
  private void updateNpcs() {
    for (int i = 0; i < this.npcs.length; i++) {
      if (!this.npcs[i].active) {
            continue;
        }
      updateUnit(this.npcs[i]);

    }
  }

  private void updateMobs() {
    for (int i = 0; i < this.mobs.length; i++) {
      if (!this.mobs[i].active) {
            continue;
        }
      updateUnit(this.mobs[i]);
      // Between steps, a mob turns toward a hero that shares its row or column; updateUnit then
      // tries that direction on the next frame.
      if (!mobs[i].moving) {
          findFacing(mobs[i]);
      }
      switch (mobs[i].kind) {
        case 2:
          break;
        case 3:
          break;
        default:
          // Mob damage grows with kills and the last matching threshold wins, so 45 kills gives
          // damage 4.
          if (kills >= 20){
              mobs[i].damage = 2;
          }
          if (kills >= 30){
              mobs[i].damage = 3;
          }if (kills >= 40){
              mobs[i].damage = 4;
          }
          // Kinds 2 and 3 never die here. A slain mob first ends its step, so that placeUnit
          // releases the tile it reserved; then it frees its slot and tile, adds one kill and
          // earns 3 gold.
          if ((mobs[i].value <= 0) && !mobs[i].moving) {
            playDeathSound();
            clearTile(mobs[i].offsetX, mobs[i].offsetY);
            mobs[i].active = false;
            kills++;
            gold = gold + 3;
          }
          break;
      }
    }
  }

  /**
   * Scans the mob's own column upward, then downward, then its row leftward, then rightward, and
   * takes the first hero tile found. The scans ignore walls. With no hero in line, the facing
   * stays unchanged.
   */
  private void findFacing(UnitSprite unit) {
    for (byte row = unit.offsetY; row >= 0; row--) {
      int tileType = tileMap[row][unit.offsetX] >> 16 & 0xFF;
      switch (tileType) {
        case 1:
          unit.facing = 0;
          return;
      }
    }
    for (byte row = unit.offsetY; row <= tileMap.length - 1; row++) {
      int tileType = tileMap[row][unit.offsetX] >> 16 & 0xFF;
      switch (tileType) {
        case 1:
          unit.facing = 2;
          return;
      }
    }
    for (byte column = unit.offsetX; column >= 0; column--) {
      int tileType = tileMap[unit.offsetY][column] >> 16 & 0xFF;
      switch (tileType) {
        case 1:
          unit.facing = 3;
          return;
      }
    }
    for (byte column = unit.offsetX; column <= tileMap[0].length - 1; column++) {
      int tileType = tileMap[unit.offsetY][column] >> 16 & 0xFF;
      switch (tileType) {
        case 1:
          unit.facing = 1;
          return;
      }
    }
  }

  /**
   * Java's % keeps the sign of nextInt, so the value lies between −(max−1) and max−1; negating
   * gives 0 to max−1. Example: −7 % 5 = −2, which becomes 2.
   */
  private byte randomInt(int max) {
    int value = this.random.nextInt() % max;
    if (value < 0) {
      value = -value;
    }
    return (byte) value;
  }
  //перемещение юнитов. Смещение задаётся в пикселях за кадр, поэтому скорость зависит от FPS

  private void updateUnit(SpriteBase unit) {
    // The hero's moving flag comes from handlePlay, while kind 3 never moves. Other units try a
    // step whenever idle; if refused, they pick a random facing and try again next frame.
    try {
      switch (unit.kind) {
        case 1:
          break;
        case 3:
          return;
        default:
          if (!unit.moving) {
            if (tryMove(unit)) {
              unit.moving = true;
            } else {
              unit.facing = randomInt(4);
              return;
            }
          }
          break;
      }
      if (unit.moving) {
        switch (unit.facing) {
          case 0:
            if (scrolling && (unit.kind == 1)) {
              offsetY += unit.speed;
            } else {
              unit.stepY -= unit.speed;
            }
            break;
          case 1:
            if (scrolling && (unit.kind == 1)) {
              offsetX -= unit.speed;
            } else {
              unit.stepX += unit.speed;
            }
            break;
          case 2:
            if (scrolling && (unit.kind == 1)) {
              offsetY -= unit.speed;
            } else {
              unit.stepY += unit.speed;
            }
            break;
          case 3:
            if (scrolling && (unit.kind == 1)) {
              offsetX += unit.speed;
            } else {
              unit.stepX -= unit.speed;
            }
            break;
        }
        // Each frame advances the walk animation, wrapping at columns. After period frames, the
        // total shift of speed × period pixels is turned into whole tiles by /16; speed 4 over
        // period 4 is one tile.
        unit.timer += 1;
        unit.walkFrame += 1;
        unit.walkFrame %= unit.columns;
        if (unit.timer == unit.period) {
          unit.timer = 0;
          unit.moving = false;
          if (scrolling && (unit.kind == 1)) {
            clearTile(unit.offsetX, unit.offsetY);
            // Example: scrolling right, offsetX ends at −16, so scrollCol and the hero's column
            // both rise by 1 and the hero keeps the same screen column.
            scrollCol -= offsetX / 16;
            unit.offsetX -= offsetX / 16;
            offsetX = 0;
            scrollRow -= offsetY / 16;
            unit.offsetY -= offsetY / 16;
            offsetY = 0;
            // placeUnit drops the reservation bit on the new tile, and clearTile removed the
            // occupant from the old one.
            placeUnit(unit.offsetX, unit.offsetY, unit);
          } else {
            clearTile(unit.offsetX, unit.offsetY);
            unit.offsetX += unit.stepX / 16;
            unit.stepX = 0;
            unit.offsetY += unit.stepY / 16;
            unit.stepY = 0;
            placeUnit(unit.offsetX, unit.offsetY, unit);
          }
        }
      }
    } catch (Exception ex) {
      this.errorMessage = (ex + "MainCanvas  unit()" + unit.kind);
      this.state = 3;
      System.out.println(this.errorMessage);
    }
  }

  /**
   * Coordinates are column x and row y, and the array is indexed [y][x]. The bit stays set until
   * placeUnit writes the occupant.
   */
  private void markTile(int x, int y) {
    this.tileMap[y][x] |= 0x100;
  }

  /**
   * Packs the occupant into the tile: bits 16–23 hold its kind and bits 24–31 its slot index
   * (slot). The low 16 bits keep the map graphic. Clearing 0x100 releases the reservation made by
   * markTile. The ORs assume the upper bits are already zero, so the tile must be cleared first;
   * kind 7 in slot 2 adds 0x02070000.
   */
  private void placeUnit(int x, int y, SpriteBase unit) {
    this.tileMap[y][x] &= -257;
    this.tileMap[y][x] |= unit.kind << 16;
    this.tileMap[y][x] |= unit.slot << 24;
  }

  /**
   * Removes kind and slot but keeps the low 16 bits, the tile graphic and any reservation bit.
   */
  private void clearTile(int x, int y) {
    this.tileMap[y][x] &= 65535;
  }

  /**
   * Runs until state becomes 4. Each frame handles input, then logic, then yields until 100 ms
   * have passed since the frame began, giving at most about ten frames a second. While paused is
   * true, the outer loop spins without ticking.
   */
  public void run() {
    while (this.state != 4) {
      while (!this.paused) {
        this.lastTickTime = System.currentTimeMillis();
        handleInput();
        tick();
        while (System.currentTimeMillis() - this.lastTickTime < 100L) {
          Thread.yield();
        }
      }
    }
  }

  /**
   * Loads the resource into a Player and prefetches it. IO and media errors are ignored, so the
   * result is null when creation failed and the play methods then skip it.
   */
  private Player createPlayer(String resource, String type) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
            player.prefetch();
        } catch (IOException ioe) {
        } catch (MediaException me) {
            }
        return player;
}

  /**
   * Stopping and rewinding before start makes a repeated attack replay from the beginning. Media
   * errors are ignored.
   */
  private void playAttackSound() {
    if (fireSound != null) {
      try {
        fireSound.stop();
        fireSound.setMediaTime(0);
        fireSound.start();
      } catch (MediaException e) {
      }
    }
  }


  /**
   * Rewinds and restarts the death sound on each kill; a null player is skipped.
   */
  private void playDeathSound() {
    if (deathSound != null) {
      try {
        deathSound.stop();
        deathSound.setMediaTime(0);
          deathSound.start();
        
      } catch (MediaException e) {
      }
    }
  }
  
    /**
     * Rewinds and restarts the shop sound on each purchase attempt, successful or not.
     */
    private void playShopSound() {
    if (shopSound != null) {
      try {
        shopSound.stop();
        shopSound.setMediaTime(0);
        shopSound.start();
      } catch (MediaException e) {
      }
    }
  }

 }
