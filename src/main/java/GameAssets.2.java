import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Most game and menu state is static, so it is shared by every instance and outlives the canvas.
 */
public final class GameAssets extends GameCanvas implements PlayerListener, Runnable, CommandListener
{

   /* -------------------------------------------------------------------
    * Fields
    * ----------------------------------------------------------------- */
   public static Image[] sprites;
   public boolean pendingAction;
   public boolean extraTickAllowed;
   public boolean saveNeeded;
   public boolean suspended;
   public boolean inputConsumed;
   public int tickAccumulator;
   public int pendingPressed;
   public int pendingReleased;
   public int labelTimer;
   public int pageIndex;
   public int gameScreen;
   public short[] shortData;
   public String[] languageCodes;
   public final String[] softKeyLabels;
   public final int[] menuScroll;
   public static String[] links;
   public static String[] linkOverrides;
   public static byte currentState;
   public static byte slideIndex;
   public static Image[] slideImages;
   public static boolean debugMode;
   public static byte cycledState;
   public static boolean newRecord;
   public static int auxTimer;
   public static int auxIndex;
   public static int auxCount;
   public static int transitionPhase;
   public static int transitionStep;
   /**
    * -1 makes the next requestScreen show at once instead of deferring.
    */
   public static int pendingScreen;
   public static int menuRow;
   public static int menuSelection;
   public static int menuColumn;
   public static int chosenLevel;
   public static int levelSelection;
   public static Image backgroundImage;
   public static int uiState;
   public static int uiValue;
   public static int messageTimer;
   public static boolean overlayVisible;
   private int frameRemainder;
   public static int languageIndex;
   public static byte unlockedLevels;
   public static byte cheatUsed;
   public static short[] levelSpeeds;
   public static byte[] levelStates;
   public static byte[] levelMarks;
   public static byte[] cellData;
   public static int[] bestScores;
   public static byte[] itemStates;
   public static int stageValue;
   public static int speed;
   public static int countdownIndex;
   public static int countdownValue;
   public static byte[] inventory;
   public static byte[][] layoutData;
   public static boolean easyMode;
   public static boolean hardMode;
   public static int world;
   public static int fadeTimer;
   public static int delayTimer;
   public static boolean altDisplay;
   public static boolean cheatUnlock;
   public static boolean canScan;
   public static Font font;
   public static int labelHeight;
   public static int tickCount;
   public static Image footerImage;
   public int[] commandTable;
   public int currentMenu;
   public int focusIndex;
   public int[] menuHistory;
   public int historyDepth;
   public int[] screenData;
   public int[] menuData;
   public long elapsedTime;
   public long holdTime;
   public long pressTime;
   public long releaseTime;
   public int keyFlags;
   public int frameCounter;
   public Image titleImage;
   public Image pictureImage;
   public int screenFlags;
   public MainMidlet midlet;

   /* -------------------------------------------------------------------
    * Menu data
    * ----------------------------------------------------------------- */

   /**
    * Copies the menu definition starting at the given key out of the screen
    * data, adding the extra entries some screens get and dropping the back
    * entry where the current state asks for it.
    */
   private int[] expandCommands(int screenKey)
   {
      int extra = 0;
      // A four-int header is followed by four-int entries. The count at header index 2 leaves out
      // two trailing entries, so a count of 3 gives 4 + 5 * 4 = 24 ints.
      int size = 4 + (screenData[screenKey + 2] + 2) * 4;
      boolean refreshEntry = screenKey == 500;
      boolean pageEntry = screenKey == 120 || screenKey == 500;
      boolean backEntry = screenKey == 120;
      boolean languageEntries = screenKey == 68;
      // Only key 316 with state 0 or below drops the marked entry.
      boolean dropBack = screenKey == 316 && currentState <= 0;
      if (refreshEntry)
      {
         extra++;
      }
      if (pageEntry)
      {
         extra++;
      }
      if (languageEntries)
      {
         extra += 5;
      }
      else if (backEntry)
      {
         extra++;
      }
      // Inserted entries go after the header and before the copied ones, in the order refresh,
      // page, back, language; key 120 gets two, 500 gets two and 68 gets five.
      int[] result = new int[size + extra * 4];
      if (extra != 0)
      {
         System.arraycopy(screenData, screenKey, result, 0, 4);
         // The count grows by the inserted entries so that 4 + count * 4 still points past all
         // counted entries.
         result[2] += extra;
         int write = 4;
         if (refreshEntry)
         {
            result[4] = 323;
            result[6] = 0;
            // Action 0x40000006 resets the counters and returns to the last game screen.
            result[7] = 1073741830;
            write += 4;
         }
         if (pageEntry)
         {
            result[write + 0] = 307;
            result[write + 2] = 0;
            // 67109120 is 0x4000100, a settings command for setting 1.
            result[write + 3] = 67109120;
            write += 4;
         }
         if (backEntry)
         {
            result[write + 0] = 311;
            result[write + 2] = 0;
            // 262212 is 0x40044, a show-screen command for key 0x44 = 68, the screen that gets the
            // language entries.
            result[write + 3] = 262212;
            write += 4;
         }
         if (languageEntries)
         {
            for (int i = 0; i < 5; i++)
            {
               result[write + 0] = 250 + i;
               result[write + 2] = 0;
               // Addition binds tighter than |, so this is 0x40000000 | (50 + i), giving
               // 1073741874 to 1073741878, which handleCommand maps back to language index 0 to 4.
               result[write + 3] = 0x40000000 | 50 + i;
               write += 4;
            }
         }
         System.arraycopy(screenData, screenKey + 4, result, write, size - 4);
         if (languageEntries)
         {
            if (languageIndex != -1)
            {
               result[3] += languageIndex;
            }
            else
            {
               // With no language chosen yet, the first field of the first trailing entry is
               // cleared.
               result[4 + result[2] * 4 + 0] = 0;
            }
         }
      }
      else
      {
         System.arraycopy(screenData, screenKey, result, 0, size);
      }
      if (dropBack)
      {
         // The shorter array has room for exactly one entry fewer, so exactly one entry must be
         // marked -4000; the header count drops by one to match.
         int[] shortResult = new int[result.length - 4];
         shortResult[0] = result[0];
         shortResult[1] = result[1];
         shortResult[2] = result[2] - 1;
         shortResult[3] = result[3];
         int write = 4;
         for (int i = 4; i < result.length; i += 4)
         {
            // entries marked -4000 are left out
            if (result[i + 0] != -4000)
            {
               System.arraycopy(result, i, shortResult, write, 4);
               write += 4;
            }
         }
         result = new int[shortResult.length];
         System.arraycopy(shortResult, 0, result, 0, shortResult.length);
      }
      if (screenKey == 316)
      {
         // Switching to 316 drops the page images and resets paging.
         pictureImage = null;
         titleImage = null;
         pageIndex = 0;
      }
      return result;
   }

   /**
    * Shows a menu screen, or defers it while the current command entry
    * is still busy.
    */
   private int requestScreen(int screenKey)
   {
      if ((screenFlags & 0xf000) != 4096)
      {
         setState(4096);
         pendingScreen = -1;
      }
      // pendingScreen is -1 only right after switching into the 0x1000 group, so that first
      // request always shows at once. Later requests are held while the low byte of
      // commandTable[1] is not 6, 7 or 8.
      if (pendingScreen != -1 && (commandTable[1] & 0xff) != 6 && (commandTable[1] & 0xff) != 7 && (commandTable[1] & 0xff) != 8)
      {
         pendingScreen = screenKey;
         transitionStep = 2;
         return screenKey;
      }
      showScreen(screenKey);
      layoutMenu(true);
      // Zero rather than -1, so the next request can be deferred.
      pendingScreen = 0;
      return screenKey;
   }

   /**
    * Runs a menu command. Commands with bit 30 set are actions, the others
    * carry their kind in the high half and an argument in the low half.
    */
   private void handleCommand(int command)
   {
      // Commands that arrive during a transition are dropped, not queued.
      if (transitionPhase == 0 && transitionStep == 0)
      {
         extraTickAllowed = false;
         // Bit 30 (0x40000000 = 1073741824) marks an action, and 1073741824 + n is action n.
         if ((command & 0x40000000) != 0)
         {
            switch (command)
            {
               case 1073741824:
                  hardMode = false;
                  easyMode = false;
                  world = 0;
                  resetInput();
                  resetCounters();
                  preloadScreen(-1, false);
                  setState(8192);
                  startTransition(4);
                  return;
               case 1073741825:
               case 1073741826:
               case 1073741827:
               {
                  if (command == 1073741825)
                  {
                     hardMode = false;
                     easyMode = false;
                  }
                  else if (command == 1073741826)
                  {
                     easyMode = true;
                     hardMode = false;
                  }
                  else if (command == 1073741827)
                  {
                     hardMode = true;
                     easyMode = false;
                  }
                  // The zero-based level is kept from bit 8 up and capped at 14: with 3 unlocked
                  // this is 3 << 8 = 768.
                  levelSelection = (unlockedLevels == 15 ? (byte) 14 : unlockedLevels) << 8;
                  chosenLevel = 0;
                  requestScreen(404);
                  startTransition(4102);
                  resetInput();
                  return;
               }
               case 1073741828:
                  chosenLevel = levelSelection;
                  if (chosenLevel >> 8 <= unlockedLevels)
                  {
                     // world is one-based, so selection 768 gives world 4.
                     world = (chosenLevel >> 8) + 1;
                     if (command == 1073741843)
                     {
                        enterStage();
                        return;
                     }
                     // In normal mode only the newest unlocked world and world 15 start directly;
                     // any other world shows screen 172 first.
                     if (!easyMode && !hardMode && world != 15 && world != unlockedLevels + 1)
                     {
                        requestScreen(172);
                        return;
                     }
                     enterStage();
                     return;
                  }
                  break;
               case 1073741829:
               {
                  requestScreen(500);
                  startTransition(4103);
                  return;
               }
               case 1073741830:
                  resetCounters();
                  footerImage = null;
                  setState(8192);
                  returnToScreen(gameScreen);
                  return;
               case 1073741831:
                  resetSettings();
                  saveNeeded = true;
                  // Pops two levels of menu history.
                  goBack();
                  goBack();
                  return;
               case 1073741832:
               {
                  requestScreen(316);
                  startTransition(4104);
                  return;
               }
               case 1073741833:
               {
                  if (currentState >= 3)
                  {
                     slideIndex = -1;
                     if (slideImages == null)
                     {
                        slideImages = new Image[3];
                     }
                     if (slideImages[0] == null)
                     {
                        slideImages[0] = loadImage(182);
                     }
                     if (currentState == 4)
                     {
                        requestScreen(384);
                        return;
                     }
                     requestScreen(364);
                     return;
                  }
                  if (currentState != 2 && currentState != 4)
                  {
                     requestScreen(244);
                     return;
                  }
                  requestScreen(260);
                  return;
               }
               case 1073741834:
                  if (pageIndex != 0)
                  {
                     pageIndex--;
                  }
                  goBack();
                  return;
               case 1073741835:
               {
                  if (pageIndex == 1)
                  {
                     pageIndex = 0;
                     requestScreen(204);
                     retainScreens(new int[]{316});
                     return;
                  }
                  pageIndex++;
                  requestScreen(156);
                  return;
               }
               case 1073741836:
                  openLink(links[2]);
                  return;
               case 1073741837:
               {
                  // There are three slides (slideImages has length 3); after the last one the menu
                  // moves on instead of advancing.
                  if (slideIndex + 1 == 3)
                  {
                     if (currentState == 3)
                     {
                        requestScreen(348);
                        return;
                     }
                     requestScreen(316);
                     return;
                  }
                  requestScreen(currentMenu);
                  retainScreens(new int[]{316});
                  return;
               }
               case 1073741838:
               {
                  // slideIndex is a byte, so setting bit 7 on 1 stores -127, while -1 stays -1.
                  if (slideIndex != -1)
                  {
                     slideIndex |= 0x80;
                  }
                  requestScreen(228);
                  return;
               }
               case 1073741839:
               {
                  // -1 is skipped because masking it with 0x7f would give 127.
                  if (slideIndex != -1)
                  {
                     slideIndex &= 0x7f;
                  }
                  slideIndex--;
                  requestScreen(menuHistory[historyDepth - 2]);
                  retainScreens(new int[]{316});
                  return;
               }
               case 1073741840:
               case 1073741844:
               {
                  requestScreen(404);
                  retainScreens(new int[]{316, 276, 404});
                  startTransition(4102);
                  return;
               }
               case 1073741841:
               {
                  requestScreen(316);
                  return;
               }
               case 1073741843:
                  enterStage();
                  return;
               default:
                  // language choices start at 1073741874
                  if (command >= 1073741874)
                  {
                     int previousLanguage = languageIndex;
                     int index = command - 1073741874;
                     midlet.setLanguage(languageCodes[index]);
                     saveNeeded = true;
                     menuScroll[0] = 0;
                     menuScroll[1] = 0;
                     languageIndex = index;
                     // -1 makes loadLinks read url.dat again for the new language, since it does
                     // nothing at any other state.
                     currentState = -1;
                     loadLinks();
                     // -1 means no language had been chosen before this one.
                     if (previousLanguage == -1)
                     {
                        setState(1);
                        return;
                     }
                     requestScreen(316);
                     return;
                  }
                  break;
            }
         }
         else
         {
            // Other commands keep their kind from bit 16 up and an argument in the low 16 bits;
            // 0x40044, for example, shows screen 68.
            switch (command & ~0xffff)
            {
               case 65536:
                  midlet.setSetting(1, command & 1);
                  setState(2);
                  return;
               case 262144:
               {
                  requestScreen(command & 0xffff);
                  return;
               }
               case 524288:
                  goBack();
                  return;
               case 1048576:
                  if ((command & 0xffff) > 0)
                  {
                     focusIndex = command & 0xffff;
                  }
                  focusItem(focusIndex);
                  return;
               case 8388608:
                  prepareExit();
                  exitGame();
                  return;
               case 67108864:
               {
                  // Bits 8 to 15 select the setting, so 0x4000100 gives setting 1.
                  int setting = (command & 0xff00) >> 8;
                  if (setting == 1)
                  {
                     preloadScreen(-1, false);
                  }
                  midlet.setSetting(setting, midlet.getSetting(setting));
                  layoutMenu(false);
                  saveNeeded = true;
                  break;
               }
               default:
                  break;
            }
         }
         return;
      }
   }

   /* -------------------------------------------------------------------
    * Stage flow
    * ----------------------------------------------------------------- */

   /**
    * Loads the saved data of the chosen world (the first world keeps the
    * current data) and starts the game.
    */
   private void enterStage()
   {
      if (world != 1)
      {
         // Slot world - 2 holds what was stored on finishing world - 1 (see processTick). Entering
         // world 4 reads bytes 64 to 95, stored when world 3 was won.
         System.arraycopy(cellData, (world - 2) * 32, inventory, 0, 32);
         // Easy and hard mode always start at 1024 instead of the stored speed.
         speed = !hardMode && !easyMode ? (int) levelSpeeds[world - 2] : 1024;
         countdownValue = levelMarks[world - 2];
         countdownIndex = levelStates[world - 2];
      }
      resetInput();
      resetCounters();
      preloadScreen(-1, false);
      setState(8192);
      startTransition(4);
   }

   /**
    * Runs the command of the given entry of the active menu.
    *
    * @return true iff the entry had a command.
    */
   private boolean dispatchMenuCommand(int index)
   {
      extraTickAllowed = false;
      // Only menu screens (top nibble 0x20000000) have entries to run.
      if ((screenFlags & 0xf0000000) != 536870912)
      {
         return false;
      }
      // Entries are four ints after a four-int header, with the command last: entry 0 is
      // menuData[7], entry 1 is menuData[11].
      int command = menuData[4 + index * 4 + 3];
      if (command == 0)
      {
         return false;
      }
      handleCommand(command);
      return true;
   }

   /* -------------------------------------------------------------------
    * Screen dispatcher
    * ----------------------------------------------------------------- */
   private void handleScreenTick(long elapsed, int flags, long pressed, long released)
   {
      if (flags == 1)
      {
         requestScreen(20);
         finishScreen();
         return;
      }
      // Screens outside the 0x1000 group, except 0x20000001 and 0x2000000C, step through timed
      // states here.
      if ((flags & 0xf000) != 4096 && flags != 536870913 && flags != 536870924)
      {
         switch (flags)
         {
            case 0:
               startTransition(-1);
               return;
            case 2:
               startTransition(-5);
               elapsedTime = 0L;
               return;
            case 4:
               startTransition(-2);
               elapsedTime = 0L;
               return;
            case 9:
               startTransition(4097);
               elapsedTime = 0L;
               return;
            case 10:
               startTransition(4098);
               elapsedTime = 0L;
               return;
            case 11:
               startTransition(4099);
               elapsedTime = 0L;
               return;
            case 12:
            {
               requestScreen(68);
               finishScreen();
               return;
            }
            case 536870912:
               if (languageIndex == -1)
               {
                  saveNeeded = true;
                  setState(12);
                  return;
               }
               midlet.setLanguage(languageCodes[languageIndex]);
               setState(1);
               return;
            case 536870914:
               // States 0x20000002, 0x20000009 and 0x2000000B each wait over 3000 ms, then move to
               // 9, 10 and 4 respectively.
               if (elapsedTime > 3000)
               {
                  setState(9);
                  messageTimer = -1;
                  return;
               }
               break;
            case 536870916:
               // Neither of the first two entries has a command.
               if (menuData[7] == 0 && menuData[11] == 0)
               {
                  enqueueEvent(322, 1, 0, 262460);
                  setInputEnabled(true);
                  labelTimer = 150;
                  pendingScreen = 0;
                  midlet.setSetting(4, 30);
               }
               break;
            case 536870921:
               if (elapsedTime > 3000)
               {
                  setState(10);
                  messageTimer = -1;
                  return;
               }
               break;
            case 536870922:
               // elapsedTime is cleared on every pass in this state, whether or not it moves on.
               if (elapsedTime > 100)
               {
                  setState(11);
               }
               elapsedTime = 0L;
               return;
            case 536870923:
               if (elapsedTime > 3000)
               {
                  setState(4);
                  messageTimer = -1;
                  return;
               }
               break;
            default:
               break;
         }
         return;
      }
      switch (flags & 0xf0000000)
      {
         case 0:
            if (currentMenu == 316)
            {
               retainScreens(new int[]{316});
            }
            if (currentMenu == 316)
            {
               backgroundImage = null;
            }
            if (currentMenu != 364 && currentMenu != 384)
            {
               if (currentMenu == 316)
               {
                  slideImages = null;
               }
            }
            else
            {
               // slide show: load the next slide
               extraTickAllowed = false;
               // Runs only while slideIndex is below 2, since the slide command leaves the show
               // after the third slide. Clearing extraTickAllowed stops a second tick in the same
               // call.
               if (slideImages[++slideIndex] == null)
               {
                  slideImages[slideIndex] = loadImage(182 + slideIndex);
               }
            }
            // Leaving 316 with unsaved changes goes through transition 5 instead of finishing the
            // screen.
            if (saveNeeded && currentMenu == 316)
            {
               startTransition(5);
               return;
            }
            finishScreen();
            return;
         case 536870912:
         {
            updateMenu(elapsed, flags, pressed, released);
            focusIndex = menuSelection;
            if (currentMenu == 316)
            {
               preloadScreen(172, true);
            }
            break;
         }
         default:
            break;
      }
   }

   /* -------------------------------------------------------------------
    * Timing / tick dispatch
    * ----------------------------------------------------------------- */

   /**
    * Collects elapsed time and keys, and runs a tick for every 100 ms;
    * at most two ticks are run per call while catching up.
    */
   private synchronized void advanceTicks(long elapsed, int flags, long pressed, long released)
   {
      tickAccumulator = (int) (tickAccumulator + elapsed);
      frameRemainder = (int) (frameRemainder + elapsed);
      // One frameCounter step per 15 ms, keeping the remainder: 40 ms gives two steps and leaves
      // 10.
      while (frameRemainder > 15)
      {
         frameCounter--;
         frameRemainder -= 15;
      }
      if (tickAccumulator < 100)
      {
         // Keys seen between ticks are OR-ed together so a short press is kept for the next tick;
         // the int cast keeps only the low 32 key bits.
         pendingPressed = (int) (pendingPressed | pressed);
         pendingReleased = (int) (pendingReleased | released);
         return;
      }
      long allPressed = pressed | pendingPressed;
      long allReleased = released | pendingReleased;
      pendingPressed = 0;
      pendingReleased = 0;
      int steps = 0;
      extraTickAllowed = true;
      do
      {
         tickAccumulator -= 100;
         // Only the first 100 ms period always runs a tick. A second runs only if nothing in the
         // first cleared extraTickAllowed (handleCommand, dispatchMenuCommand and the slide-show
         // step do), and any further periods are dropped. With 350 ms pending this loops three
         // times, runs at most two ticks and keeps 50 ms.
         if (steps == 0 || extraTickAllowed && steps < 2)
         {
            inputConsumed = false;
            processTick(100, flags, allPressed, allReleased);
            if (inputConsumed)
            {
               allPressed = 0L;
            }
            // Releases go to the first tick only. Presses reach the second tick too, unless the
            // first tick set inputConsumed, as resetInput does.
            allReleased = 0L;
         }
         steps++;
      }
      while (tickAccumulator >= 100);
   }

   private void resetInput()
   {
      inputConsumed = true;
      pressTime = 0L;
      releaseTime = 0L;
      holdTime = 0L;
   }

   /**
    * One tick of the current screen: handles the soft-key label timer,
    * the game screen with its win and loss checks, and the menu screens.
    */
   private void processTick(long elapsed, int flags, long pressed, long released)
   {
      int screen = flags & 0xfff;
      tickCount++;
      // 0x10000000 screens only count down frameCounter; painting shows the overlay for them.
      if ((flags & 0xf0000000) == 268435456)
      {
         frameCounter -= 5;
         return;
      }
      // labelTimer cycles through 0 to 159, and labels show below 60. A press while the label is
      // hidden jumps to 120, so the label returns after 40 ticks.
      if (pressed != 0L && labelTimer > 60)
      {
         labelTimer = 120;
      }
      else
      {
         labelTimer = (labelTimer + 1) % 160;
      }
      // Inside the 0x1000 group the label is held fully shown.
      if ((flags & 0xf000) == 4096)
      {
         labelTimer = 10;
      }
      // Releasing a 0x100020 key runs entry 0 when entry 0 or 1 has 1 in its second field. The
      // bits are then cleared so the screen does not also handle them.
      if ((released & 0x100020L) != 0L && (flags & 0xf0000000) == 536870912 && (menuData[5] == 1 || menuData[9] == 1))
      {
         dispatchMenuCommand(0);
         released &= ~0x100020L;
         pressed &= ~0x100020L;
      }
      // 0x20002000 is a menu-type screen in the 0x2000 game group.
      if ((flags & 0xf000f000) == 536879104)
      {
         gameScreen = screen;
         if (pendingAction)
         {
            pendingAction = false;
            handleCommand(1073741829);
         }
         else
         {
            if (menuData[7] == 0 && menuData[11] == 0)
            {
               enqueueEvent(321, 2, 0, 1073741829);
               setInputEnabled(true);
            }
            updateGame(elapsed, screen, pressed, released);
            if (fadeTimer >= 20)
            {
               if (world == 0)
               {
                  requestScreen(316);
                  retainScreens(new int[]{316});
                  startTransition(4104);
                  return;
               }
               // speed above 0 at the end counts as survived; otherwise play returns to level
               // selection.
               boolean survived = speed > 0;
               if (survived)
               {
                  if (hardMode)
                  {
                     // A lower delayTimer is better and 0 means no record yet. An equal time is
                     // not a new record.
                     if (bestScores[world - 1] != 0 && delayTimer >= bestScores[world - 1])
                     {
                        newRecord = false;
                     }
                     else
                     {
                        bestScores[world - 1] = delayTimer;
                        saveNeeded = true;
                        newRecord = true;
                     }
                     requestScreen(428);
                     startTransition(4104);
                     return;
                  }
                  if (isLevelComplete())
                  {
                     if (!easyMode)
                     {
                        // Reaching 15 goes to screen 452 without storing this world's data.
                        if (++unlockedLevels == 15)
                        {
                           requestScreen(452);
                           startTransition(4105);
                           return;
                        }
                        // Stored in slot world - 1, which enterStage reads when entering world +
                        // 1.
                        System.arraycopy(inventory, 0, cellData, (world - 1) * 32, 32);
                        levelSpeeds[world - 1] = (short) speed;
                        levelMarks[world - 1] = (byte) countdownValue;
                        levelStates[world - 1] = (byte) countdownIndex;
                        saveNeeded = true;
                        levelSelection = unlockedLevels << 8;
                     }
                     requestScreen(404);
                     retainScreens(new int[]{316, 276, 404});
                     startTransition(4102);
                     return;
                  }
                  requestScreen(188);
                  startTransition(4104);
                  return;
               }
               requestScreen(404);
               retainScreens(new int[]{316, 276, 404});
               startTransition(4102);
               return;
            }
         }
         if (keyFlags != 0)
         {
            if ((keyFlags & 1) != 0)
            {
               cheatUnlock = true;
            }
            if ((keyFlags & 2) != 0)
            {
               altDisplay = !altDisplay;
            }
            if ((keyFlags & 4) != 0)
            {
               speed = 1024;
            }
            keyFlags = 0;
         }
         return;
      }
      pendingAction = false;
      handleScreenTick(elapsed, flags, pressed, released);
      if (keyFlags != 0)
      {
         if ((keyFlags & 8) != 0)
         {
            unlockAllStages();
            requestScreen(316);
         }
         if ((keyFlags & 0x10) != 0)
         {
            canScan = true;
            requestScreen(316);
         }
         if ((keyFlags & 0x20) != 0)
         {
            // The first press only turns debug mode on. Later presses step the raw state from -1
            // to 8, wrapping, and apply the normalized value.
            if (debugMode)
            {
               if (++cycledState > 8)
               {
                  cycledState = -1;
               }
               currentState = cycledState;
               normalizeState();
               requestScreen(316);
            }
            debugMode = true;
         }
         keyFlags = 0;
      }
   }

   /**
    * Fills every stage that is not yet unlocked with default data and marks
    * it as unlocked.
    */
   private static void unlockAllStages()
   {
      cheatUsed = 1;
      // Fills every slot from the first locked one up to 13, so unlockedLevels ends at 14.
      while (unlockedLevels < 14)
      {
         levelSpeeds[unlockedLevels] = 1024;
         levelStates[unlockedLevels] = -1;
         levelMarks[unlockedLevels] = 0;
         // 2 + i < 11 stops after i = 8, so only the first 9 bytes of each slot get 2 to 10; the
         // rest keep their old values.
         for (int i = 0; i < 32 && 2 + i < 11; i++)
         {
            cellData[unlockedLevels * 32 + i] = (byte) (2 + i);
         }
         unlockedLevels++;
      }
      for (int i = 0; i < itemStates.length; i++)
      {
         itemStates[i] = -1;
      }
   }

   /* -------------------------------------------------------------------
    * Painting
    * ----------------------------------------------------------------- */
   private synchronized void paintScreen(Graphics graphics, int flags)
   {
      if (graphics == null)
      {
         return;
      }
      int screen = flags & 0xfff;
      setClip(graphics, 0, 0, 320, 240);
      graphics.setFont(font);
      boolean fullScreen = false;
      // These states draw the normal screen even while an overlay or message is active.
      if (uiState == 0 || uiState > 0 && (uiState & 0x1000) != 0)
      {
         fullScreen = true;
      }
      if (uiState == -1)
      {
         fullScreen = true;
      }
      if (uiState == -2)
      {
         fullScreen = true;
      }
      if (uiState == -3)
      {
         fullScreen = true;
      }
      if (uiState == -4)
      {
         fullScreen = true;
      }
      if (uiState == -5)
      {
         fullScreen = true;
      }
      if (!fullScreen && (messageTimer > 0 || overlayVisible || (flags & 0xf0000000) == 268435456))
      {
         paintOverlay(graphics);
         return;
      }
      // Top nibble 0 and 0x10000000 draw nothing further here.
      if ((flags & 0xf0000000) == 0)
      {
         return;
      }
      if ((flags & 0xf0000000) == 268435456)
      {
         return;
      }
      switch (flags & 0xf000)
      {
         case 0:
            if (screen != 1 && screen != 12)
            {
               switch (flags & 0xfff)
               {
                  case 2:
                     paintImageScreen(graphics, titleImage, 16777215, 0);
                     break;
                  case 4:
                     paintImageScreen(graphics, pictureImage, 0, 0);
                     // Anchor 33 is HCENTER | BOTTOM, centring the footer on the bottom edge.
                     graphics.drawImage(footerImage, 160, 238, 33);
                     break;
                  case 9:
                     paintImageScreen(graphics, titleImage, 16777215, 0);
                     break;
                  case 10:
                     paintImageScreen(graphics, titleImage, 16777215, 0);
                     break;
                  default:
                     break;
               }
               break;
            }
            paintMenu(graphics);
            break;
         case 4096:
            paintMenu(graphics);
            break;
         case 8192:
            paintGame(graphics);
            break;
         default:
            break;
      }
      // Entry 0 (menuData[4]) is drawn as the right label and entry 1 (menuData[8]) as the left.
      if (menuData[4] != 0)
      {
         drawSoftKey(graphics, false);
      }
      if (menuData[8] != 0)
      {
         drawSoftKey(graphics, true);
      }
   }

   /**
    * Draws a soft-key label, sliding it in and out at the bottom edge
    * while the label timer runs.
    */
   private void drawSoftKey(Graphics graphics, boolean left)
   {
      if (labelTimer < 60)
      {
         int offset = labelHeight;
         if (labelTimer < 10)
         {
            // With labelHeight 20, timer 5 draws the label 10 px below its resting place, 10 to 49
            // draws it fully up, and 55 draws it 10 px down again.
            offset = offset * (10 - labelTimer) / 10;
         }
         else if (labelTimer < 50)
         {
            offset = 0;
         }
         else if (labelTimer < 60)
         {
            offset = offset * (labelTimer - 50) / 10;
         }
         int index = left ? 0 : 1;
         int width = textWidth(softKeyLabels[index]);
         int x = left ? 0 : 320 - width - 2;
         // -1 sets all 24 colour bits, giving white.
         graphics.setColor(-1);
         drawText(graphics, softKeyLabels[index], x + 1, 240 + offset - labelHeight, 20);
      }
   }

   /* -------------------------------------------------------------------
    * Links
    * ----------------------------------------------------------------- */

   /**
    * Reads the link settings from the bundled url.dat: a header byte with
    * the per-language flag, the number of language blocks and the state,
    * followed by the link strings.
    */
   private void loadLinks()
   {
      if (currentState == -1)
      {
         currentState = 0;
         links = new String[3];
         if (linkOverrides == null)
         {
            try
            {
               InputStream in = getClass().getResourceAsStream("/url.dat");
               if (in != null)
               {
                  // Header byte: bit 7 is the per-language flag, bits 4 to 6 the block count (0 to
                  // 7) and bits 0 to 3 the state. 0xA3 gives per-language links, two blocks and
                  // state 3.
                  int header = in.read();
                  int perLanguage = (header & 0x80) >> 7;
                  int count = (header & 0x70) >> 4;
                  currentState = (byte) (header & 0xf);
                  if (count > 0)
                  {
                     for (int i = 0; i < count; i++)
                     {
                        // Every string is read even when the block does not match, so the stream
                        // stays at the next block. Block 0 is the default and a later matching
                        // block overrides it.
                        String code = readString(in, 2);
                        boolean matches = i == 0 || languageCodes != null && code.equals(languageCodes[languageIndex]);
                        String first = readString(in, -1);
                        if (matches)
                        {
                           links[0] = first;
                        }
                        String second = readString(in, -1);
                        if (matches)
                        {
                           links[1] = second;
                        }
                        if (perLanguage == 1)
                        {
                           String third = readString(in, -1);
                           if (matches)
                           {
                              links[2] = third;
                           }
                        }
                     }
                     // Without per-language links, one shared third link follows all blocks.
                     if (perLanguage == 0)
                     {
                        String shared = readString(in, -1);
                        links[2] = shared;
                     }
                  }
                  in.close();
               }
            }
            catch (Exception ignored)
            {
            }
         }
         // Runs even when url.dat is absent, in which case the state stays 0.
         normalizeState();
         // cycledState starts from the normalized value, and the debug key steps on from it.
         cycledState = currentState;
      }
   }

   /**
    * Maps raw states 0 to 8 onto 0 to 3: 2 becomes 1, 4 and 6 become 3, and 5, 7 and 8 become 0.
    * Any other value is kept.
    */
   private static void normalizeState()
   {
      switch (currentState)
      {
         case 2:
            currentState = 1;
            return;
         case 3:
            return;
         case 4:
            currentState = 3;
            return;
         case 5:
            currentState = 0;
            return;
         case 6:
            currentState = 3;
            return;
         case 7:
            currentState = 0;
            return;
         case 8:
            currentState = 0;
            break;
         default:
            break;
      }
   }
}
