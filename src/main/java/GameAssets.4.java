import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas holding the game's state mostly in static fields. It loads images and tables by resource
 * id and runs the level script bytecode, so only one level is live at a time.
 */
public final class GameAssets
   extends GameCanvas
   implements PlayerListener, Runnable, CommandListener
{
   public static Image[] images;
   public boolean running;
   public boolean paused;
   public boolean loading;
   public boolean shown;
   public int gameState;
   public int menuIndex;
   public int frameCount;
   public String[] menuItems;
   public final String[] texts;
   public final int[] keyMap;
   public static String[] messages;
   public static byte language;
   public static boolean soundOn;
   public static int screenWidth;
   public static int screenHeight;
   public static int menuCursor;
   public static int menuTop;
   public static int menuCount;
   public static int tick;
   public static Image backgroundImage;
   public static int[] primarySlots;
   public static int[] secondarySlots;
   public static int[] levelSlots;
   public static Image[] commonImages;
   public static Image[] numberImages;
   public static Image[] objectImages;
   public static Image levelImage66;
   public static Image levelImage67;
   public static Image levelImage79;
   public static Image levelImage75;
   public static Image levelImage77;
   public static Image levelImage76;
   public static SpriteFrame[] spriteFrames;
   public static byte[] hudLayout;
   public static short[] tileFlags;
   public static int[] levelTextBase;
   public static int[] levelScripts;
   public static int[] objectTypes;
   public static byte[] enemyTypes;
   public static byte[] levelParams;
   public static boolean levelComplete;
   public static boolean levelFailed;
   public static int playerFacing;
   public static int playerVelX;
   public static int playerX;
   public static int playerY;
   public static int playerLayer;
   public static int playerVelY;
   public static int speedScale;
   public static int pendingEvent;
   public static int selectedItem;
   public static int itemCount;
   public static int eventTimer;
   public static int hoverObject;
   public static boolean keyUp;
   public static boolean keyDown;
   public static boolean keyLeft;
   public static boolean keyRight;
   public static boolean keyFire;
   public static boolean keyAction;
   public static boolean keyMenu;
   public static byte[] inventory;
   public static byte[] enterScript;
   public static byte[] eventScript;
   public static byte[] runScript;
   public static short[] scriptOffsets;
   public static int[] platformData;
   public static int[] objectData;
   public static int[] enemyData;
   public static byte[][] objectPaths;
   public static byte[] switchStates;
   public static short[] variables;
   public static boolean dialogsDisabled;
   public static boolean levelStarted;
   public static boolean levelPaused;
   public static int currentLevel;
   public static int backgroundMode;
   public static int score;
   public static int bonusCount;
   public static int cameraX;
   public static int cameraY;
   public static int deathTimer;
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int cameraTargetMode;
   public static ScrollPanel activePanel;
   public static ScrollPanel queuedPanel;
   public static ScrollPanel infoPanel;
   public static boolean panelVisible;
   public static int panelTimer;
   public int layerCount;
   public int scriptPos;
   public byte[] script;
   public int scriptWait;
   public static Image levelImage71;
   public static Image levelImage70;
   public static Image levelImage73;
   public static Image levelImage72;
   public static Image levelImage69;
   public static Image levelImage74;

   private void playSound(int soundId)
   {
      playMedia(0, soundId, 1, false);
   }

   /**
    * Returns null for id -1 or when loading throws IOException, so callers must accept null
    * images.
    */
   private static Image loadImage(int imageId)
   {
      Image image = null;

      try
      {
         if (imageId != -1)
         {
            image = MainMidlet.loadImage(imageId);
         }
      }
      catch (IOException e)
      {
      }

      return image;
   }

   /**
    * Stage 1 loads shared HUD, slot and number assets, and stage 2 loads the current level's
    * tables and images. The common images load on every call.
    */
   private void loadResources(int stage)
   {
      if (stage == 1)
      {
         int[] ids = MainMidlet.loadInts(37);
         primarySlots = new int[ids.length];

         for (int i = 0; i < ids.length; ++i)
         {
            primarySlots[i] = loadImageSlot(ids[i]);
         }

         int[] ids1 = MainMidlet.loadInts(38);
         secondarySlots = new int[ids1.length];

         for (int i = 0; i < ids1.length; ++i)
         {
            secondarySlots[i] = loadImageSlot(ids1[i]);
         }

         hudLayout = MainMidlet.loadBytes(39);
      }

      if (stage == 2)
      {
         int[] ids = MainMidlet.loadInts(45);
         levelSlots = new int[ids.length];

         for (int i = 0; i < ids.length; ++i)
         {
            if (ids[i] != 0)
            {
               levelSlots[i] = loadImageSlot(ids[i]);
            }
         }
      }

      int[] commonIds = MainMidlet.loadInts(55);
      // The array is created once and only its empty entries are filled, so later calls reuse
      // earlier images. Its length comes from the first call.
      if (commonImages == null)
      {
         commonImages = new Image[commonIds.length];
      }

      for (int i = 0; i < commonIds.length; ++i)
      {
         if (commonIds[i] != -1 && commonImages[i] == null)
         {
            commonImages[i] = loadImage(commonIds[i]);
         }
      }

      if (stage == 2)
      {
         enemyTypes = MainMidlet.loadBytes(46);
      }

      if (stage == 2)
      {
         tileFlags = MainMidlet.loadShorts(56);
         levelTextBase = MainMidlet.loadInts(103);
         levelScripts = MainMidlet.loadInts(168);
         objectTypes = MainMidlet.loadInts(170);
         levelParams = MainMidlet.loadBytes(171);
      }

      if (stage == 1)
      {
         int[] numberIds = MainMidlet.loadInts(102);
         // Eleven number images. An id of 0 leaves the entry null.
         numberImages = new Image[11];

         for (int i = 0; i < 11; ++i)
         {
            // consecutive equal ids share one image
            if (i != 0 && numberIds[i] == numberIds[i - 1])
            {
               numberImages[i] = numberImages[i - 1];
            }
            else if (numberIds[i] != 0)
            {
               numberImages[i] = loadImage(numberIds[i]);
            }
         }
      }

      if (stage == 2)
      {
         objectImages = new Image[15];

         for (int i = 0; i < 15; ++i)
         {
            // objectTypes holds pairs of image id and flag bits; only positive ids are loaded.
            if (objectTypes[i * 2] > 0)
            {
               objectImages[i] = loadImage(objectTypes[i * 2]);
            }
         }
      }

      if (stage == 2)
      {
         levelImage66 = loadImage(66);
         levelImage67 = loadImage(67);
         levelImage77 = loadImage(77);
         loadImage(78);
         levelImage79 = loadImage(79);
         levelImage75 = loadImage(75);
         levelImage69 = loadImage(69);
         levelImage71 = loadImage(71);
         levelImage70 = loadImage(70);
         levelImage73 = loadImage(73);
         levelImage72 = loadImage(72);
         levelImage74 = loadImage(74);
         levelImage76 = loadImage(76);
      }
   }

   /**
    * Drops what loadResources stage 2 created so a new level can load.
    */
   private void releaseLevelResources()
   {
      if (levelSlots != null)
      {
         for (int i = 0; i < levelSlots.length; ++i)
         {
            releaseImageSlot(levelSlots[i]);
         }
      }

      objectImages = null;
      levelImage66 = null;
      levelImage67 = null;
      levelImage77 = null;
      levelImage79 = null;
      levelImage75 = null;
      levelImage69 = null;
      levelImage71 = null;
      levelImage70 = null;
      levelImage73 = null;
      levelImage72 = null;
      levelImage74 = null;
      enemyTypes = null;
      tileFlags = null;
      levelTextBase = null;
      levelScripts = null;
      objectTypes = null;
      levelParams = null;
   }

   private void executeScriptCommand()
   {
      switch (readUnsignedByte())
      {
         case 5:
         {
            int index = readUnsignedByte();
            int cols = readUnsignedByte();
            int rows = readUnsignedByte();
            byte[] layer1;
            byte[] layer2;
            byte[] layer3;
            // A nonzero index takes three inline layers of cols * rows bytes each from the script.
            // Index 0 takes the three packed layers of currentLevel from resource 169.
            if (index != 0)
            {
               layer1 = new byte[cols * rows];
               layer2 = new byte[cols * rows];
               layer3 = new byte[cols * rows];

               for (int i = 0; i < cols * rows; ++i)
               {
                  layer1[i] = (byte)readByte();
               }

               for (int i = 0; i < cols * rows; ++i)
               {
                  layer2[i] = (byte)readByte();
               }

               for (int i = 0; i < cols * rows; ++i)
               {
                  layer3[i] = (byte)readByte();
               }
            }
            else
            {
               int[] mapIds = MainMidlet.loadInts(169);

               // run-length packed: codes above 127 repeat a value, others are a single value plus one
               layer1 = new byte[cols * rows];
               byte[] packed1 = MainMidlet.loadBytes(mapIds[currentLevel * 3]);
               int src1 = 0;
               int dst1 = 0;
               while (src1 < packed1.length)
               {
                  byte code = packed1[src1++];
                  // The signed byte plus 127 maps unsigned code c to c - 129, and a literal code
                  // maps to code - 1, so both forms produce -1 (empty) through 126. For example,
                  // 0x80 0x04 writes five -1 tiles. The unpacked total must not exceed cols *
                  // rows.
                  if ((code & 0xff) > 127)
                  {
                     byte value = (byte)(code + 127);
                     int count = (packed1[src1++] & 0xff) + 1;
                     while (count-- != 0)
                     {
                        layer1[dst1++] = value;
                     }
                     continue;
                  }
                  layer1[dst1++] = (byte)(code - 1);
               }

               layer2 = new byte[cols * rows];
               byte[] packed2 = MainMidlet.loadBytes(mapIds[currentLevel * 3 + 1]);
               int src2 = 0;
               int dst2 = 0;
               while (src2 < packed2.length)
               {
                  byte code = packed2[src2++];
                  if ((code & 0xff) > 127)
                  {
                     byte value = (byte)(code + 127);
                     int count = (packed2[src2++] & 0xff) + 1;
                     while (count-- != 0)
                     {
                        layer2[dst2++] = value;
                     }
                     continue;
                  }
                  layer2[dst2++] = (byte)(code - 1);
               }

               layer3 = new byte[cols * rows];
               byte[] packed3 = MainMidlet.loadBytes(mapIds[currentLevel * 3 + 2]);
               int src3 = 0;
               int dst3 = 0;
               while (src3 < packed3.length)
               {
                  byte code = packed3[src3++];
                  if ((code & 0xff) > 127)
                  {
                     byte value = (byte)(code + 127);
                     int count = (packed3[src3++] & 0xff) + 1;
                     while (count-- != 0)
                     {
                        layer3[dst3++] = value;
                     }
                     continue;
                  }
                  layer3[dst3++] = (byte)(code - 1);
               }

               // Only the first index-0 layout after loadLevel sizes the frame table. It holds
               // layerCount frames plus one for each layer-1 tile flagged 2.
               if (spriteFrames == null)
               {
                  int total = this.layerCount;

                  for (int i = 0; i < layer1.length; ++i)
                  {
                     if (layer1[i] != -1 && (tileFlags[layer1[i]] & 2) != 0)
                     {
                        ++total;
                     }
                  }

                  spriteFrames = new SpriteFrame[total];
                  if (total != this.layerCount)
                  {
                     // tiles flagged 2 become single-tile frames of their own
                     int next = this.layerCount;
                     byte[] singleTile = new byte[1];
                     byte[] emptyTile = {-1};

                     for (int i = 0; i < layer1.length; ++i)
                     {
                        if (layer1[i] != -1 && (tileFlags[layer1[i]] & 2) != 0)
                        {
                           singleTile[0] = layer1[i];
                           // Tile column and row are scaled by 256 into the same units as frame
                           // positions, and the tile is then cleared from the big layer.
                           spriteFrames[next++] = new SpriteFrame(i % cols << 8, i / cols << 8, 1, 1, singleTile, emptyTile, emptyTile);
                           layer1[i] = -1;
                        }
                     }
                  }
               }
            }

            // Reseeding with the level number before the substitutions ties them to currentLevel,
            // so reloading a level gives the same variant tiles.
            MainMidlet.setSeed((long)currentLevel);

            for (int i = 0; i < cols * rows; ++i)
            {
               if (layer1[i] == 17 && MainMidlet.random(8) == 0)
               {
                  layer1[i] = (byte)(23 + MainMidlet.random(5));
               }

               if (layer2[i] == 28 && MainMidlet.random(16) == 0)
               {
                  layer2[i] = (byte)(38 + MainMidlet.random(5));
               }
            }

            // spriteFrames must already exist here, so an index-0 layout has to come before any
            // other layout command.
            spriteFrames[index] = new SpriteFrame(readShort(), readShort(), cols, rows, layer1, layer2, layer3);
            // A -1 byte ends the command. Any other byte is the high byte of pathStartX and is
            // pushed back before the four path values are read.
            if (readByte() != -1)
            {
               --scriptPos;
               spriteFrames[index].pathStartX = readShort();
               spriteFrames[index].pathStartY = readShort();
               spriteFrames[index].pathEndX = readShort();
               spriteFrames[index].pathEndY = readShort();
               return;
            }
            break;
         }
         case 11:
            playerLayer = readUnsignedByte();
            playerX = readShort();
            playerY = readShort();
            // A byte of -1 or 0 gives facing 1, and 1 gives 0.
            playerFacing = 1 - (readByte() + 1 >> 1);
            playerVelX = 0;
            playerVelY = 0;
            // Sentinel that makes the next updateCamera jump straight to the player.
            cameraX = -10000;
            return;
         case 12:
            // Adds a percentage of 1024, truncated toward zero. For example, 10 adds 102 and -50
            // subtracts 512. The result is held in 1..1024.
            speedScale += (readByte() << 10) / 100;
            if (speedScale < 1)
            {
               speedScale = 1;
               return;
            }
            if (speedScale > 1024)
            {
               speedScale = 1024;
               return;
            }
            break;
         case 13:
            selectedItem = -1;
            itemCount = 0;

            for (int i = 0; i < 32; ++i)
            {
               // -1 marks an empty slot in all 32 inventory entries.
               inventory[i] = -1;
            }
            break;
         case 15:
         {
            byte item = (byte)readUnsignedByte();

            for (int i = 0; i < 32; ++i)
            {
               if (inventory[i] == item)
               {
                  inventory[i] = -1;
                  // Removes only the first matching slot; setting i to 32 ends the scan.
                  i = 32;
               }
            }
            break;
         }
         case 16:
         {
            int index = readUnsignedByte();
            platformData[index * 4] = readByte();
            platformData[index * 4 + 1] = readUnsignedByte();
            platformData[index * 4 + 2] = readShort();
            platformData[index * 4 + 3] = readShort();
            return;
         }
         case 17:
         {
            int index = readUnsignedByte();
            objectData[index * 8] = readByte();
            objectData[index * 8 + 1] = readUnsignedByte();
            objectData[index * 8 + 2] = readShort();
            objectData[index * 8 + 3] = readShort();
            objectData[index * 8 + 4] = readByte();
            objectData[index * 8 + 5] = readByte();
            return;
         }
         case 18:
         {
            int index = readUnsignedByte();
            int length = readUnsignedByte();
            // Each object owns two paths, at 2 * index and 2 * index + 1. Element 0 holds the step
            // count, and counts above 127 read back negative as a byte.
            objectPaths[index << 1] = new byte[length + 1];
            objectPaths[index << 1][0] = (byte)length;

            for (int i = 0; i < length; ++i)
            {
               objectPaths[index << 1][i + 1] = (byte)readUnsignedByte();
            }

            int length1 = readUnsignedByte();
            objectPaths[(index << 1) + 1] = new byte[length1 + 1];
            objectPaths[(index << 1) + 1][0] = (byte)length1;

            for (int i = 0; i < length1; ++i)
            {
               objectPaths[(index << 1) + 1][i + 1] = (byte)readUnsignedByte();
            }
            break;
         }
         case 19:
            backgroundMode = readByte();
            return;
         case 22:
            if (!dialogsDisabled)
            {
               activePanel = new ScrollPanel(this);
               activePanel.show(levelTextBase[currentLevel] + readUnsignedByte(), 0, 3, 256);
               resetInput();
               return;
            }
            break;
         case 23:
            keyUp = false;
            keyDown = false;
            keyLeft = false;
            keyRight = false;
            keyFire = false;
            keyAction = false;
            resetInput();
            return;
         case 24:
            if (!dialogsDisabled)
            {
               activePanel = new ScrollPanel(this);
               activePanel.show(levelTextBase[currentLevel] + readUnsignedByte(), 0, 2, 288);
               resetInput();
               return;
            }
            break;
         case 25:
            variables[readUnsignedByte()] = (short)readUnsignedShort();
            return;
         case 26:
         {
            int index = readUnsignedByte();
            int length;
            if ((length = readUnsignedByte()) != 0)
            {
               // A length of 0 keeps the existing frame list, but the loop flag byte is always
               // read.
               spriteFrames[index].animFrame = 0;
               spriteFrames[index].animFrames = new byte[length];

               for (int i = 0; i < length; ++i)
               {
                  spriteFrames[index].animFrames[i] = (byte)readUnsignedByte();
               }
            }

            spriteFrames[index].animLoop = readUnsignedByte() == 1;
            return;
         }
         case 27:
            cameraTargetX = readUnsignedShort();
            cameraTargetY = readUnsignedShort();
            cameraTargetMode = readUnsignedByte();
            return;
         case 28:
         {
            int index = readUnsignedByte();
            int state = readUnsignedByte();
            if ((objectTypes[objectData[index * 8] * 2 + 1] & 0x280) != 0)
            {
               int direction;
               // Directions above 6 are folded to 12 - d. State 1 keeps the folded value, and any
               // other state mirrors it. For example, a stored 9 becomes 3, or stays 9 when the
               // state is not 1.
               if ((direction = objectData[index * 8 + 4]) > 6)
               {
                  direction = 12 - direction;
               }

               objectData[index * 8 + 4] = state == 1 ? direction : 12 - direction;
               return;
            }

            if ((objectTypes[objectData[index * 8] * 2 + 1] & 0x3000) != 0)
            {
               objectData[index * 8 + 4] = (byte)state;
               return;
            }

            // Repeating the current state does nothing, so the switch scripts fire only on a
            // change.
            if (objectData[index * 8 + 6] != state)
            {
               objectData[index * 8 + 6] = state;
               if (objectData[index * 8 + 5] != -1)
               {
                  switchStates[objectData[index * 8 + 5]] = (byte)state;
                  triggerScripts(2, objectData[index * 8 + 5]);
                  return;
               }

               if ((objectTypes[objectData[index * 8] * 2 + 1] & 0x820) != 0)
               {
                  objectData[index * 8 + 4] = -1;
                  return;
               }
            }
            break;
         }
         case 29:
         {
            int index = readUnsignedByte();
            enemyData[index * 9] = readByte();
            enemyData[index * 9 + 1] = readUnsignedByte();
            enemyData[index * 9 + 2] = readShort();
            enemyData[index * 9 + 3] = readShort();
            enemyData[index * 9 + 4] = readByte();
            // enemyTypes holds 7 bytes per enemy type; this copies the first byte of the type's
            // entry.
            enemyData[index * 9 + 5] = enemyTypes[enemyData[index * 9] * 7];
            return;
         }
         case 30:
         {
            int index = readUnsignedByte();
            int mover = readByte();
            spriteFrames[index].linkState = 1;
            spriteFrames[index].linkedMover = (byte)mover;
            if (mover != -1)
            {
               // Builds the mover's four-value record: type 4, the frame it drives, start 0 or 256
               // by the player's side of the frame, then 128.
               platformData[mover * 4] = 4;
               platformData[mover * 4 + 1] = index;
               platformData[mover * 4 + 2] = playerX < spriteFrames[index].x ? 0 : 256;
               platformData[mover * 4 + 3] = 128;
            }
            break;
         }
         default:
            break;
      }
   }

   private int readUnsignedByte()
   {
      return readByte() & 0xff;
   }

   private int readByte()
   {
      return script[scriptPos++];
   }

   /**
    * Big-endian: the high byte comes first.
    */
   private int readUnsignedShort()
   {
      return (script[scriptPos++] & 0xff) << 8 | script[scriptPos++] & 0xff;
   }

   private int readShort()
   {
      int value;
      // Values above 49151 wrap to negative, so this reads -16384..49151 rather than plain two's
      // complement. For example, 0xC000 gives -16384 and 0xFFFF gives -1.
      if ((value = readUnsignedShort()) > 49151)
      {
         return value - 65536;
      }
      return value;
   }

   /**
    * Advances past one command without applying it. Each skip count must equal the bytes
    * executeScriptCommand reads for that code, or every later command is decoded from the wrong
    * offset. Codes 22 and 24 still build and return their panel; every other code returns null.
    */
   private ScrollPanel skipScriptCommand()
   {
      ScrollPanel panel = null;
      switch (readUnsignedByte())
      {
         case 5:
         {
            int index = readUnsignedByte();
            int cols = readUnsignedByte();
            int rows = readUnsignedByte();
            if (index != 0)
            {
               scriptPos += cols * rows * 3;
            }

            scriptPos += 4;
            if (readByte() != -1)
            {
               --scriptPos;
               scriptPos += 8;
            }
            break;
         }
         case 11:
            scriptPos += 6;
            break;
         case 12:
            ++scriptPos;
            break;
         case 15:
            ++scriptPos;
            break;
         case 16:
            scriptPos += 7;
            break;
         case 17:
            scriptPos += 9;
            break;
         case 18:
         {
            ++scriptPos;
            int length = readUnsignedByte();
            scriptPos += length;
            int length1 = readUnsignedByte();
            scriptPos += length1;
            break;
         }
         case 19:
            ++scriptPos;
            break;
         case 22:
            (panel = new ScrollPanel(this)).show(levelTextBase[currentLevel] + readUnsignedByte(), 0, 3, 256);
            resetInput();
            break;
         case 24:
            (panel = new ScrollPanel(this)).show(levelTextBase[currentLevel] + readUnsignedByte(), 0, 2, 288);
            resetInput();
            break;
         case 25:
            scriptPos += 3;
            break;
         case 26:
         {
            ++scriptPos;
            int length = readUnsignedByte();
            scriptPos += length;
            ++scriptPos;
            break;
         }
         case 27:
            scriptPos += 5;
            break;
         case 28:
            scriptPos += 2;
            break;
         case 29:
            scriptPos += 8;
            break;
         case 30:
            scriptPos += 2;
            break;
         default:
            break;
      }

      return panel;
   }

   /**
    * Resets per-level state, runs the setup section, keeps the enter, event and run sections, and
    * fires the trigger 0 scripts.
    */
   private void loadLevel()
   {
      cameraTargetMode = -1;
      pendingEvent = -1;
      hoverObject = -1;
      eventTimer = 0;
      scriptWait = 0;
      score = 0;
      bonusCount = 0;
      deathTimer = 0;
      levelStarted = false;
      levelPaused = false;
      levelComplete = false;
      levelFailed = false;
      keyUp = false;
      keyDown = false;
      keyLeft = false;
      keyRight = false;
      keyFire = false;
      keyAction = false;
      keyMenu = false;
      panelVisible = false;
      activePanel = null;
      queuedPanel = null;
      infoPanel = null;
      panelTimer = 0;
      script = MainMidlet.loadBytes(levelScripts[currentLevel]);
      spriteFrames = null;
      scriptPos = 0;

      // 13-byte header: counts and the offsets of the script sections
      layerCount = readUnsignedByte();
      int offsetCount = readByte();
      int setupEnd = readShort();
      int enterEnd = readShort();
      int eventEnd = readShort();
      int enemyCount;
      // Counts are read as signed bytes, so each must be 0..127. A count of 0 leaves its table
      // null.
      if ((enemyCount = readByte()) != 0)
      {
         enemyData = new int[enemyCount * 9];

         for (int i = 0; i < enemyCount; ++i)
         {
            enemyData[i * 9] = -1;
         }
      }
      else
      {
         enemyData = null;
      }

      int platformCount;
      if ((platformCount = readByte()) != 0)
      {
         platformData = new int[platformCount * 4];

         for (int i = 0; i < platformCount; ++i)
         {
            platformData[i * 4] = -1;
         }
      }
      else
      {
         platformData = null;
      }

      int switchCount;
      if ((switchCount = readByte()) != 0)
      {
         switchStates = new byte[switchCount];
      }
      else
      {
         switchStates = null;
      }

      // Object records are reserved for the level's objects plus one per enemy.
      int objectCount = readByte();
      if (enemyData != null)
      {
         objectCount += enemyData.length / 9;
      }

      if (objectCount != 0)
      {
         objectData = new int[objectCount * 8];

         for (int i = 0; i < objectCount; ++i)
         {
            // -1 in the first value of a record marks the slot unused until a script command fills
            // it.
            objectData[i * 8] = -1;
         }

         objectPaths = new byte[objectCount << 1][];
      }
      else
      {
         objectData = null;
      }

      int variableCount;
      if ((variableCount = readByte()) != 0)
      {
         variables = new short[variableCount];

         for (int i = 0; i < variableCount; ++i)
         {
            // -1 marks a variable as unset.
            variables[i] = -1;
         }
      }
      else
      {
         variables = null;
      }

      // Section ends in the header are relative to the first byte after the 13-byte header, so
      // each one is shifted by 13. The setup section runs right away, and the others are only
      // copied out.
      while (scriptPos < setupEnd + 13)
      {
         executeScriptCommand();
      }

      enterScript = new byte[enterEnd - setupEnd];
      System.arraycopy(script, setupEnd + 13, enterScript, 0, enterScript.length);
      eventScript = new byte[eventEnd - enterEnd];
      System.arraycopy(script, enterEnd + 13, eventScript, 0, eventScript.length);
      // The run section lies between the event section and the trailing table of 16-bit offsets.
      // For example, with a 500-byte script, eventEnd 300 and 4 offsets, it is 500 - 300 - 13 - 8
      // = 179 bytes starting at 313.
      runScript = new byte[script.length - eventEnd - 13 - (offsetCount << 1)];
      System.arraycopy(script, script.length - runScript.length - (offsetCount << 1), runScript, 0, runScript.length);
      if (offsetCount != 0)
      {
         scriptPos = script.length - (offsetCount << 1);
         scriptOffsets = new short[offsetCount];

         for (int i = 0; i < offsetCount; ++i)
         {
            scriptOffsets[i] = (short)readUnsignedShort();
         }
      }

      script = runScript;
      // updateCamera reads spriteFrames[playerLayer] and spriteFrames[0], so it must come after
      // the setup section has built them.
      updateCamera();
      triggerScripts(0, -1);
   }

   private static void updateCamera()
   {
      int targetX = playerX + spriteFrames[playerLayer].x - 853;
      int targetY = playerY + spriteFrames[playerLayer].y - 768;
      // Vertical limit is the map height in 256-unit tiles minus 1285. The lower clamp runs last,
      // so a map shorter than that pins the camera at 0. X is not clamped.
      int maxY = (spriteFrames[0].rows << 8) - 1285;
      if (targetY > maxY)
      {
         targetY = maxY;
      }

      if (targetY < 0)
      {
         targetY = 0;
      }

      if (cameraX == -10000)
      {
         cameraX = targetX;
         cameraY = targetY;
         return;
      }

      // Moves half the remaining distance each call. For example, camera 0 and target 1000 go to
      // 500, then 750. A -10000 cameraX means snap instead.
      cameraX = targetX + cameraX >> 1;
      cameraY = targetY + cameraY >> 1;
   }
}
