/*
 * Runs the game's top-level flow as a stack of byte state codes: renderFrame draws, and
 * updateState advances, whichever code sits at stack[stackTop], while pushState and popState move
 * between screens. initGame must run first, because it creates the stack with the loading state 1
 * on top. While that state is current, each updateState call runs one advanceLoadStage step, which
 * reads the binary resources into eleven paired byte and short slots in buffer and mem. Loading
 * then leads through splash, language choice, language load and a sound prompt to the main menu at
 * state 6, and each push or pop loads or unloads a screen's images and points
 * GameState.currentBytes and currentShorts at that screen's slot. Resource packs are opened with
 * openResourceFile, read chunk by chunk, and dropped with releaseResources.
 */
package unnamed;

import com.ea.hpc.HPMGMidlet;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas {
   public static GameCanvas canvas;
   public static HPMGMidlet midlet;
   public static Display display;
   public static boolean first;
   public static boolean stopRequested;
   public static boolean slowMode = false;
   /**
    * Counts the ticks in state 122 on which a digit key is down; every 470 of them advance the
    * language.
    */
   private static int cheatCount = 0;
   /**
    * Set by updateState to 32 in the menu state and 64 in states 15 and 16.
    */
   public static int loopDelay;
   /**
    * Index of the next advanceLoadStage step. Steps 0 to 14 load data, and any higher value waits
    * on the timer. The loading screen also uses it to size its progress bar.
    */
   private static int loadStep;
   /**
    * Milliseconds taken off GameState.timer on each tick of a timed state.
    */
   public static int frameMs;
   public static SoundPlayer soundPlayer;
   /**
    * Holds up to four state codes. stackTop indexes the one that renderFrame and updateState
    * dispatch on.
    */
   public static byte[] stack;
   public static byte stackTop;
   /**
    * Eleven slots, each a byte array in buffer paired with a short array in mem at the same index.
    * pushState maps a state code to its slot, and advanceLoadStage allocates and fills each slot.
    */
   public static byte[][] buffer;
   public static short[][] mem;
   private static boolean paused = false;
   /**
    * Set in load step 0 to 0, 1 or 2 from the MoreGames_Impl and MoreGames_WAP_URI application
    * properties.
    */
   public static int moreGameMode;
   public static String moreGamesWebUri;
   public static int language;
   public static int cheatKeys;

   /**
    * Resets the tick counters of the screen classes, allocates the shared scratch arrays and
    * random generators, and leaves state 1, loading, alone on the stack.
    */
   public static void initGame() {
      try {
         GameState.resetCounters();
         System.gc();
         Background.layer = Background.layer;
         Strings.initImages(0);
         Input.keyMap = Input.keyMap;
         SoundPlayer.setSlot(0);
         GameMenu.syncTick(0);
         GameState.setTick(0);
         MenuScreen.setTick(0);
         TacticsScreen.touchFrame(0);
         PlayerScreen.setTick(0);
         StageLoader.clearTick(0);
         SettingsScreen.setTick(0);
         PageSequence.touchTick(0);
         CalendarGame.setTick(0);
         BattleScreen.resetTick(0);
         MapScreen.setTick(0);
         GameStates.setCounter(0);
         WorldScreen.setTick(0);
         ResultScreen.setTick(0);
         BonusScreen.setTick(0);
         MiniGame.setTick(0);
         SpriteFactory.setTick(0);
         BoardLogic.clearSink(0);
         WarpRenderer.clearTick(0);
         ShopScreen.setTick(0);
         SpriteOps.resetLast(0);
         CreditsScreen.setTick(0);
         CommandSender.setCounter(0);
         TutorialScreen.setTick(0);
         Collision.setTick(0);
         Display2.setTick(0);
         ChapterScreen.setTick(0);
         ListScreen.setTick(0);
         OptionsScreen.setTick(0);
         OverlayScreen.setTick(0);
         Effects.cache = Effects.cache;
         SequencePlayer.setSlot(0);
         TerrainSource.source = TerrainSource.source;
         Geometry.setBank(0);
         BitUtil.resetBits(0);
         IntroScreen.reset(0);
         TextPrinter.noopInit(0);
         System.gc();
         Canvas.shortsA = new short[4];
         Canvas.shortsB = new short[4];
         Canvas.frameBounds = new short[4];
         // rng and rngA share one generator; effectsRng is separate.
         Canvas.rngA = Canvas.rng = new Random();
         Canvas.effectsRng = new Random();
         // With state 1 at index 0, the first updateState calls start running advanceLoadStage.
         stackTop = 0;
         stack = new byte[4];
         stack[stackTop] = 1;
         // The same 3000 ms countdown is reused by the load wait, the splash and the language
         // screen, each of which resets it when it ends.
         GameState.timer = 3000;
      } catch (Exception e) {
      }

   }

   /**
    * Reads the current language's text into Geometry banks 0 and 1 and its level data into slot 4.
    * Because /strings.bin is opened without preloading, each chunk is read on demand by
    * readResourceChunk.
    */
   public static void loadLanguage() {
      Geometry.setLanguage((byte)language);
      System.gc();
      openResourceFile("/strings.bin", false);
      // Each language owns four consecutive chunks of /strings.bin, two per geometry bank, so
      // language 2 uses chunks 8 to 11.
      byte[] partA = readResourceChunk(language << 2);
      byte[] partB = readResourceChunk((language << 2) + 1);
      System.gc();
      Geometry.loadBanks(0, partA, partB);
      System.gc();
      partA = readResourceChunk((language << 2) + 2);
      partB = readResourceChunk((language << 2) + 3);
      // The four chunks are already held in local variables, so the pack can be released before
      // the second bank is built.
      releaseResources();
      System.gc();
      Geometry.loadBanks(1, partA, partB);

      try {
         Canvas.input = "".getClass().getResourceAsStream("/init.bin");
         // The caller's active slot and write position are saved here and restored after loading,
         // because TacticsScreen.loadLevelData works on slot 4.
         byte[] savedBytes = GameState.currentBytes;
         short[] savedShorts = GameState.currentShorts;
         short savedPos = GameState.writePos;
         // The leading value of /init.bin is read and discarded.
         Canvas.readValue();
         GameState.currentBytes = buffer[4];
         GameState.currentShorts = mem[4];

         // The entries of the languages before this one are passed over before TacticsScreen.loadLevelData
         // reads its own from the stream.
         for(int i = 0; i < language; ++i) {
            // Each language entry begins with its byte length as a short, so one skip passes over
            // a whole entry.
            Canvas.skipBytes(Canvas.readShort());
         }

         TacticsScreen.loadLevelData();
         GameState.currentBytes = savedBytes;
         GameState.currentShorts = savedShorts;
         GameState.writePos = savedPos;
         Canvas.input.close();
      } catch (Exception e) {
      }

      // The input field is cleared on both the success path and the exception path.
      Canvas.input = null;
      System.gc();
   }

   /**
    * Maps commands 0 to 7 to a state code and that screen's start method. Pushing first makes the
    * screen's slot current while the method runs with arg. For example, command 4 pushes state 10,
    * selects slot 4, then calls TacticsScreen.playTurn. Any other command only updates the figure.
    */
   public static void handleCommand(int command, int arg) {
      // Modes 0 and 4 clear the figure, mode 2 keeps it, and every other mode takes bitTable[13].
      if (GameState.mode != 0 && GameState.mode != 4) {
         if (GameState.mode != 2) {
            CalendarGame.figure = BitUtil.bitTable[13];
         }
      } else {
         CalendarGame.figure = 0;
      }

      switch(command) {
      case 0:
         pushState((byte)7);
         StageLoader.loadStage(arg);
         break;
      case 1:
         pushState((byte)14);
         MapScreen.startRound(arg);
         break;
      case 2:
         pushState((byte)13);
         BattleScreen.prepareTurn(arg);
         break;
      case 3:
         pushState((byte)8);
         MenuScreen.startRound(arg);
         break;
      case 4:
         pushState((byte)10);
         TacticsScreen.playTurn(arg);
         break;
      case 5:
         pushState((byte)11);
         PlayerScreen.startRound(arg);
         break;
      case 6:
         pushState((byte)9);
         SettingsScreen.startRound(arg);
         break;
      case 7:
         pushState((byte)12);
         PageSequence.loadSequence(arg);
      }

   }

   /**
    * Runs one loading step per call, chosen by loadStep. If a step throws, loadStep is not
    * advanced, so the same step runs again on the next tick.
    */
   private static void advanceLoadStage() {
      try {
         switch(loadStep) {
         case 0:
            // Mode 0 covers a missing property, an unknown value and "wap" without a usable URI.
            // Mode 1 covers "wap" or "wapstatic" with a non-blank URI. Mode 2 covers "static" and
            // "wapstatic" without a URI.
            soundPlayer = new SoundPlayer();
            moreGameMode = 0;
            String impl = midlet.getAppProperty("MoreGames_Impl");
            moreGamesWebUri = midlet.getAppProperty("MoreGames_WAP_URI");
            if (impl != null) {
               String implMode = impl.toLowerCase();
               if (!implMode.equals("static")) {
                  if (implMode.equals("wap") && moreGamesWebUri != null && moreGamesWebUri.trim().length() > 0) {
                     moreGameMode = 1;
                     break;
                  }

                  if (!implMode.equals("wapstatic")) {
                     break;
                  }

                  if (moreGamesWebUri != null && moreGamesWebUri.trim().length() > 0) {
                     moreGameMode = 1;
                     break;
                  }
               }

               moreGameMode = 2;
            }
            break;
         case 1:
            IntroScreen.init();
            BitUtil.init();
            break;
         case 2:
            // Preloads /base.bin; chunk 0 holds the list of languages.
            openResourceFile("/base.bin", true);
            byte[] baseData = getResourceChunk(0);
            releaseResources();
            System.gc();
            Geometry.loadLanguageList(baseData);
            System.gc();
            break;
         case 3:
            Background.layers = new short[16][];
            // /mfa.bin holds 16 layers, each a short count followed by that many shorts.
            Canvas.input = "".getClass().getResourceAsStream("/mfa.bin");

            for(int layer = 0; layer < 16; ++layer) {
               short count = Canvas.readShort();
               short[] values = Background.layers[layer] = new short[count];

               for(int k = 0; k < count; ++k) {
                  values[k] = Canvas.readShort();
               }
            }

            Canvas.input.close();
            Canvas.input = null;
            break;
         case 4:
            // Canvas.input stays open from here until step 12 closes it. Steps 5, 8 and 9 read
            // consecutive sections of it, so the order of these steps must not change. The first
            // byte counts the per-language entries, which loadLanguage reads later and which are
            // skipped here.
            Canvas.input = "".getClass().getResourceAsStream("/init.bin");
            int initCount = Canvas.input.read();

            for(int i = 0; i < initCount; ++i) {
               Canvas.skipBytes(Canvas.readShort());
            }

            buffer = new byte[11][];
            mem = new short[11][];
            // Each slot is made current before its screen's setup runs, so GameMenu.buildTable
            // fills slot 9 and MenuScreen.initScreen fills slot 3.
            GameState.currentBytes = buffer[9] = new byte[1024];
            GameState.currentShorts = mem[9] = new short[1024];
            GameMenu.buildTable();
            GameState.currentBytes = buffer[3] = new byte[10240];
            GameState.currentShorts = mem[3] = new short[4096];
            MenuScreen.initScreen();
            break;
         case 5: {
            GameState.currentBytes = buffer[6] = new byte[1024];
            GameState.currentShorts = mem[6] = new short[2048];
            SettingsScreen.initScreen();
            GameState.currentBytes = buffer[0] = new byte[1024];
            GameState.currentShorts = mem[0] = new short[2048];
            // The section's leading short is read and discarded.
            Canvas.readShort();
            StageLoader.frameDelay = 0;
            StageLoader.waveStart = 8;
            short offset = Canvas.readBytes(GameState.currentBytes, 0, 137);
            // From index 74 the current shorts get one start offset per slot plus a closing end
            // offset, then the same for rows, then for entries. Index 53 holds the entry count, 45
            // the final offset and 46 the next free index. Each readBytes result is the start of
            // the next block.
            GameState.writePos = 74;
            StageLoader.groupBase = 74;
            StageLoader.groupCount = (short)Canvas.readValue();

            // Worked example: a 137-byte header followed by two groups of 10 and 20 bytes stores
            // 137, 147 and 167 at shorts 74, 75 and 76.
            for(int i = 0; i < StageLoader.groupCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               offset = Canvas.readBytes(GameState.currentBytes, offset, Canvas.readValue());
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            StageLoader.tableBase = offset;
            StageLoader.spriteCount = 0;
            short rowCount = (short)Canvas.readValue();
            StageLoader.rowBase = GameState.writePos;

            // Each row holds rowSprites records of 8 bytes, and spriteCount adds them up across
            // all rows.
            for(int i = 0; i < rowCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               short rowSprites = (short)Canvas.readValue();
               StageLoader.spriteCount += rowSprites;
               offset = Canvas.readBytes(GameState.currentBytes, offset, rowSprites << 3);
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            StageLoader.entryBase = GameState.writePos;
            short entryCount = (short)Canvas.readValue();
            GameState.currentShorts[53] = entryCount;

            for(int i = 0; i < entryCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               offset = Canvas.readBytes(GameState.currentBytes, offset, Canvas.readValue());
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            GameState.currentShorts[45] = offset;
            GameState.currentShorts[46] = GameState.writePos;
            break;
         }
         case 6:
            GameState.currentBytes = buffer[4] = new byte[4096];
            GameState.currentShorts = mem[4] = new short[4096];
            break;
         case 7:
            GameState.currentBytes = buffer[5] = new byte[1024];
            GameState.currentShorts = mem[5] = new short[2048];
            PlayerScreen.initScreen();
            break;
         case 8: {
            GameState.currentBytes = buffer[7] = new byte[6144];
            GameState.currentShorts = mem[7] = new short[2048];
            // Slot 7 follows the same index-table scheme from short index 54. A table of
            // groupCount 6-byte entries comes first, then per-group runs of 5-byte records; a
            // group of size 3 takes 15 bytes.
            Canvas.readShort();
            GameState.writePos = 54;
            short tableStart = Canvas.readBytes(GameState.currentBytes, 0, Canvas.readValue());
            PageSequence.recordBase = tableStart;
            PageSequence.recordCount = 0;
            PageSequence.groupCount = (short)Canvas.readValue();
            PageSequence.tableStart = tableStart;
            short offset = Canvas.readBytes(GameState.currentBytes, tableStart, PageSequence.groupCount * 6);
            // recordBase is reset to the first byte after the 6-byte table, where the group
            // records begin.
            PageSequence.recordBase = offset;
            PageSequence.recordCount = 0;
            PageSequence.offsetBase = GameState.writePos;

            for(int i = 0; i < PageSequence.groupCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               short size = (short)Canvas.readValue();
               PageSequence.recordCount += size;
               offset = Canvas.readBytes(GameState.currentBytes, offset, size * 5);
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            PageSequence.indexBase = GameState.writePos;
            short entryCount = (short)Canvas.readValue();
            GameState.currentShorts[53] = entryCount;

            for(int i = 0; i < entryCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               offset = Canvas.readBytes(GameState.currentBytes, offset, Canvas.readValue());
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            GameState.currentShorts[45] = offset;
            GameState.currentShorts[46] = GameState.writePos;
            break;
         }
         case 9: {
            GameState.currentBytes = buffer[2] = new byte[1024];
            GameState.currentShorts = mem[2] = new short[2048];
            // Slot 2 stores symbolKinds shorts and cellCount shorts as bytes, two per value,
            // followed by groups of 15-byte records indexed from short 54.
            Canvas.readShort();
            GameState.writePos = 54;
            BattleScreen.symbolKinds = (short)Canvas.readValue();
            BattleScreen.symbolTable = 0;
            short baseOffset = Canvas.readBytes(GameState.currentBytes, 0, BattleScreen.symbolKinds << 1);
            BattleScreen.cellCount = (short)Canvas.readValue();
            BattleScreen.cellTable = baseOffset;
            short offset = Canvas.readBytes(GameState.currentBytes, baseOffset, BattleScreen.cellCount << 1);
            BattleScreen.tableBase = offset;
            short groupCount = (short)Canvas.readValue();
            BattleScreen.groupBase = GameState.writePos;

            for(int i = 0; i < groupCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               short size = (short)Canvas.readValue();
               offset = Canvas.readBytes(GameState.currentBytes, offset, size * 15);
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            BattleScreen.indexBase = GameState.writePos;
            short entryCount = (short)Canvas.readValue();
            GameState.currentShorts[53] = entryCount;

            for(int i = 0; i < entryCount; ++i) {
               GameState.currentShorts[GameState.writePos++] = offset;
               offset = Canvas.readBytes(GameState.currentBytes, offset, Canvas.readValue());
            }

            GameState.currentShorts[GameState.writePos++] = offset;
            GameState.currentShorts[45] = offset;
            GameState.currentShorts[46] = GameState.writePos;
            break;
         }
         case 10:
            GameState.currentBytes = buffer[1] = new byte[16384];
            GameState.currentShorts = mem[1] = new short[4096];
            MapScreen.initScreen();
            break;
         case 11:
            GameState.currentBytes = buffer[8] = new byte[1024];
            GameState.currentShorts = mem[8] = new short[1024];
            CalendarGame.loadLevels();
            break;
         case 12:
            SequencePlayer.loadScript();
            GameState.currentBytes = buffer[10] = new byte[0];
            GameState.currentShorts = mem[10] = new short[1024];
            // Effects shares this buffer; 1616 shorts make 101 rows at stride 16.
            GameState.tileBuffer = new short[1616];
            Effects.buffer = GameState.tileBuffer;
            Effects.firstRow = 0;
            Effects.searchRow = 0;
            Effects.stride = 16;
            Effects.init();
            Effects.load();
            // Closes the /init.bin stream that step 4 opened.
            Canvas.input.close();
            Canvas.input = null;
            CalendarGame.loadMask();
            break;
         case 13:
            // Chunks 3, 6 and 9 are base images, and each variant combines one of them with
            // another chunk. Chunks 0, 2 and 1 then hold the glyph data for fonts 0, 1 and 2.
            openResourceFile("/fonts.bin", true);
            byte[] chunk0 = getResourceChunk(0);
            byte[] chunk1 = getResourceChunk(1);
            byte[] chunk2 = getResourceChunk(2);
            byte[] chunk3 = getResourceChunk(3);
            byte[] chunk4 = getResourceChunk(4);
            byte[] chunk5 = getResourceChunk(5);
            byte[] chunk6 = getResourceChunk(6);
            byte[] chunk7 = getResourceChunk(7);
            byte[] chunk8 = getResourceChunk(8);
            byte[] chunk9 = getResourceChunk(9);
            byte[] chunk11 = getResourceChunk(11);
            byte[] chunk10 = getResourceChunk(10);
            releaseResources();
            System.gc();
            Strings.loadFontImage(24, chunk3);
            Strings.loadFontVariant(20, chunk3, chunk4);
            Strings.loadFontVariant(21, chunk3, chunk5);
            Strings.loadFontImage(25, chunk6);
            Strings.loadFontVariant(23, chunk6, chunk7);
            Strings.loadFontVariant(18, chunk6, chunk8);
            Strings.loadFontImage(26, chunk9);
            Strings.loadFontVariant(22, chunk9, chunk11);
            Strings.loadFontVariant(27, chunk9, chunk10);
            TextPrinter.fonts[0] = Geometry.createFont(Strings.getImage(24), chunk0);
            TextPrinter.fonts[1] = Geometry.createFont(Strings.getImage(26), chunk2);
            TextPrinter.fonts[2] = Geometry.createFont(Strings.getImage(25), chunk1);
            System.gc();
            break;
         case 14:
            // Loads images 16 and 17 ahead of time for the loading and splash screens, and image
            // 15, which state 4 unloads later.
            Strings.getImage(7);
            Strings.getImage(16);
            Strings.getImage(17);
            Strings.getImage(15);
            break;
         default:
            // Once every step has run, the loading screen stays up until the timer runs out, then
            // switches to the splash state and frees the logo image.
            if (GameState.timer <= 0) {
               stack[stackTop] = 2;
               Strings.unloadImage(16);
               GameState.timer = 3000;
               Input.pressed = 0;
            }
         }

         ++loadStep;
      } catch (Exception e) {
      }

   }

   /**
    * Draws the current state on a 320 by 240 screen. States 7 to 16 hand over to their screen
    * classes. The anchor 20 is the MIDP TOP plus LEFT anchor, so image positions are top-left
    * corners.
    */
   public static void renderFrame() {
      switch(stack[stackTop]) {
      case 0:
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         break;
      case 1:
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         Image logo = Strings.getImage(16);
         Canvas.graphics.drawImage(logo, 160 - (logo.getWidth() >> 1), 120 - (logo.getHeight() >> 1), 20);
         // progress bar below the logo while loading stages remain
         if (loadStep <= 14) {
            Canvas.graphics.setColor(16777215);
            // The centered logo ends at (height + 240) / 2, so the bar sits 18 pixels below it. A
            // 60-pixel logo puts the bar at y 168.
            int barY = (logo.getHeight() + 240 >> 1) + 18;
            Canvas.graphics.drawRect(109, barY, 103, 4);
            // The bar grows 7 pixels per step. At loadStep 14 it reaches x 208, inside the frame
            // that spans x 109 to 212.
            Canvas.graphics.drawLine(111, barY + 2, 110 + loadStep * 7, barY + 2);
            Canvas.graphics.setColor(4144959);
            Canvas.graphics.drawLine(111, barY + 1, 110 + loadStep * 7, barY + 1);
            Canvas.graphics.drawLine(111, barY + 3, 110 + loadStep * 7, barY + 3);
         }
         break;
      case 2:
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         Image splash = Strings.getImage(17);
         Canvas.graphics.drawImage(splash, 160 - (splash.getWidth() >> 1), 120 - (splash.getHeight() >> 1), 20);
         break;
      case 3:
         Canvas.graphics.fillRect(0, 0, 320, 240);
         TextPrinter.selectFont(6);
         int languageCount = Geometry.languageNames.length;
         // Rows are lineHeight + 5 pixels apart and the list is centered on y 120. For example, 4
         // languages with lineHeight 10 start at y 90.
         int rowY = 120 - (languageCount * (TextPrinter.lineHeight + 5) >> 1);

         for(int row = 0; row < languageCount; ++row) {
            if (language == row) {
               // Language names use negative text ids, -1 for row 0. The arrows sit 5 pixels outside
               // the centered name.
               int nameWidth = TextPrinter.getTextWidth(-row - 1);
               TextPrinter.drawChar('<', 160 - (nameWidth >> 1) - 5 - TextPrinter.measureChar('<'), rowY);
               TextPrinter.drawChar('>', 160 + (nameWidth >> 1) + 5, rowY);
            }

            TextPrinter.drawString(-row - 1, 160, rowY, 1);
            rowY += TextPrinter.lineHeight + 5;
         }

         Background.drawLayer(12, 89, 10, 230);
         break;
      case 4:
         Background.drawLayer(15, language, 0, 0);
         break;
      case 5:
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         TextPrinter.selectFont(6);
         TextPrinter.drawText(110, 5, 120, 310, 1, 30);
         TextPrinter.drawString(114, 5, 216, 4);
         TextPrinter.drawString(115, 315, 216, 8);
         break;
      case 6:
         GameMenu.redraw();
         break;
      case 7:
         GameState.drawBackdrop();
         GameState.refreshScreen();
         if (GameState.autoPlay && SequencePlayer.running) {
            SequencePlayer.drawKeyHint();
         }
         break;
      case 8:
         MenuScreen.drawScreen();
         break;
      case 9:
         SettingsScreen.drawScreen();
         break;
      case 10:
         TacticsScreen.refreshView();
         break;
      case 11:
         PlayerScreen.drawScreen();
         break;
      case 12:
         GameState.drawBackdrop();
         GameState.refreshScreen();
         if (GameState.autoPlay && SequencePlayer.running) {
            SequencePlayer.drawKeyHint();
         }
         break;
      case 13:
         GameState.drawBackdrop();
         GameState.refreshScreen();
         if (GameState.autoPlay && SequencePlayer.running) {
            SequencePlayer.drawKeyHint();
         }
         break;
      case 14:
         MapScreen.redraw();
         break;
      case 15:
         GameState.drawBackdrop();
         GameState.refreshScreen();
         break;
      case 16:
         if (GameState.state != 4 && GameState.state != 6) {
            GameState.drawBackdrop();
            GameState.refreshScreen();
         }
         break;
      case 17:
         Canvas.graphics.setClip(0, 0, 320, 240);
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         short spriteId = Background.frameAt(14, Short.MIN_VALUE, language);
         Background.getFrameBounds(14, spriteId, 0, 0, Canvas.frameBounds);
         // The bounds written to frameBounds center the sprite. Subtraction binds tighter than the
         // shift, so a width of 200 gives x 60.
         Background.drawLayer(14, spriteId, 320 - (Canvas.frameBounds[2] - Canvas.frameBounds[0]) >> 1, 240 - (Canvas.frameBounds[3] - Canvas.frameBounds[1]) >> 1);
         break;
      case 18:
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         Background.drawLayer(12, 0, 160, 120);
         TextPrinter.selectFont(2);
         TextPrinter.drawString(23, 160, 120 - (TextPrinter.lineHeight >> 1), 1);
         Background.drawLayer(12, 24, 206, 144);
         Background.drawLayer(12, 32, 114, 96);
         Background.drawLayer(12, 16, 160, 240);
         Background.getFrameBounds(12, 16, 160, 240, Canvas.frameBounds);
         Background.drawLayer(12, 89, Canvas.frameBounds[0] + 17, Canvas.frameBounds[1] + 22);
      }

   }

   /**
    * Advances the current state for one tick. It returns true only from state 6, when the menu
    * finishes with at least two remaining, or from state 17 when it ends.
    */
   public static boolean updateState() {
      boolean finished = false;
      switch(stack[stackTop]) {
      case 1:
         // A held key subtracts 6000 instead of the frame time, so any key ends a 3000 ms
         // countdown on that tick.
         GameState.timer -= Input.pressed != 0 ? 6000 : frameMs;
         advanceLoadStage();
         break;
      case 2:
         GameState.timer -= Input.pressed != 0 ? 6000 : frameMs;
         if (GameState.timer <= 0) {
            Strings.unloadImage(17);
            Input.pressed = 0;
            GameState.timer = 3000;
            // A negative result encodes the language for the selector as -1 - language, so -3 opens
            // the selector on language 2.
            int result = Geometry.findLanguage(language, midlet);
            if (result < 0) {
               language = -1 - result;
               stack[stackTop] = 3;
            } else {
               language = result;
               stack[stackTop] = 4;
            }
         }
         break;
      case 3:
         // One key mask confirms the choice, saves it and moves to state 4. The other two step the
         // language down or up, clamped to the range 0 to languageNames.length minus 1.
         if (Input.isDown(49184)) {
            stack[stackTop] = 4;
            BitUtil.saveLanguage();
         } else if (Input.isDown(1028)) {
            if (language > 0) {
               --language;
            }
         } else if (Input.isDown(4352) && language < Geometry.languageNames.length - 1) {
            ++language;
         }

         Input.pressed = 0;
         break;
      case 4:
         // The timer equals 3000 only on the first tick after state 2 resets it, so the language
         // loads once before the countdown starts.
         if (GameState.timer == 3000) {
            loadLanguage();
         }

         GameState.timer -= Input.pressed != 0 ? 6000 : frameMs;
         if (GameState.timer <= 0) {
            Input.pressed = 0;
            Strings.unloadImage(15);
            stack[stackTop] = 5;
         }
         break;
      case 5:
         if (Input.isDown(98304)) {
            soundPlayer.soundEnabled = Input.isDown(32768);
            // The -4 mask clears the low two bits and keeps the rest, then sets 1 for sound on or
            // 2 for off. For example, 7 becomes 5 with sound on.
            mem[9][130] = (short)(mem[9][130] & -4 | (soundPlayer.soundEnabled ? 1 : 2));
            stack[stackTop] = 6;
            GameState.currentBytes = buffer[9];
            GameState.currentShorts = mem[9];
            soundPlayer.play(5, true);
            GameMenu.showMainMenu();
            GameState.resetCounters();
            Input.pressed = 0;
         }
         break;
      case 6:
         loopDelay = 32;
         finished = GameMenu.handleInput();
         if (finished) {
            // If fewer than two remain, the finish is held back and screen 17 is shown for 5000 ms
            // instead.
            Canvas.setDelay(5);
            if (Canvas.remainingCount() < 2) {
               finished = false;
               stack[stackTop] = 17;
               Strings.getImage(14);
               GameState.timer = 5000;
               Input.pressed = 0;
            }
         }
         break;
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         GameState.tickState();
         break;
      case 15:
         loopDelay = 64;
         CalendarGame.updateState();
         break;
      case 16:
         loopDelay = 64;
         GameStates.updateState();
         break;
      case 17:
         GameState.timer -= frameMs;
         // State 17 ends when the timer goes negative or one of the masked keys is down.
         if (GameState.timer >= 0 && !Input.isDown(16416)) {
            break;
         }

         finished = true;
         break;
      case 18:
         if (Input.isDown(32768)) {
            Input.pressed = 0;
            popState();
            GameState.resetCounters();
         }
         break;
      case 120:
         if (Input.isDown(1023)) {
            int key = Input.lowestDigit();
            Input.pressed = 0;
            System.out.println("Key Press in cheat mode " + key);
            // Digits build up in decimal, so the keys 4 then 2 give 42.
            cheatKeys = cheatKeys * 10 + key;
         }
         break;
      case 122:
         if (Input.isDown(1023)) {
            ++cheatCount;
            // Every 470th qualifying tick advances language, wraps to 0 after the last language and
            // reloads.
            if (cheatCount >= 470) {
               cheatCount = 0;
               ++language;
               if (language >= Geometry.languageNames.length) {
                  language = 0;
               }

               loadLanguage();
            }
         }
      }

      return finished;
   }

   /**
    * Stops sound and clears pending input so the key that caused the push does not carry into the
    * new state. It then loads the state's images and makes its slot current before pushing. Each
    * state's slot is the one advanceLoadStage filled for that screen; for example, state 8 uses
    * slot 3, which MenuScreen.initScreen filled.
    */
   public static void pushState(byte state) {
      soundPlayer.stopSilently();
      Input.pressed = 0;
      int slot = -1;
      switch(state) {
      case 6:
         slot = 9;
         break;
      case 7:
         Strings.getImage(0);
         slot = 0;
         break;
      case 8:
         Strings.getImage(2);
         Strings.getImage(1);
         slot = 3;
         break;
      case 9:
         Strings.getImage(3);
         slot = 6;
         break;
      case 10:
         Strings.getImage(0);
         Strings.getImage(11);
         slot = 4;
         break;
      case 11:
         Strings.getImage(5);
         slot = 5;
         break;
      case 12:
         Strings.getImage(8);
         slot = 7;
         break;
      case 13:
         Strings.getImage(6);
         slot = 2;
         break;
      case 14:
         Strings.getImage(9);
         Strings.getImage(13);
         slot = 1;
         break;
      case 15:
         Strings.getImage(10);
         slot = 8;
         break;
      case 16:
         slot = 10;
      }

      GameState.currentBytes = buffer[slot];
      GameState.currentShorts = mem[slot];
      stack[++stackTop] = state;
   }

   /**
    * Undoes pushState for the popped code by unloading the same images. It then restores the slot
    * of the state underneath for codes 6, 15 and 16; for any other code underneath, the current
    * slot stays as it is.
    */
   public static byte popState() {
      soundPlayer.stopSilently();
      Input.pressed = 0;
      byte popped = stack[stackTop--];
      switch(popped) {
      case 7:
         Strings.unloadImage(0);
         break;
      case 8:
         Strings.unloadImage(2);
         Strings.unloadImage(1);
         break;
      case 9:
         Strings.unloadImage(3);
         break;
      case 10:
         Strings.unloadImage(0);
         Strings.unloadImage(11);
         break;
      case 11:
         Strings.unloadImage(5);
         break;
      case 12:
         Strings.unloadImage(8);
         break;
      case 13:
         Strings.unloadImage(6);
         break;
      case 14:
         Strings.unloadImage(9);
         Strings.unloadImage(13);
         break;
      case 15:
         Strings.unloadImage(10);
         // leaving the calendar ends its season effect, which runs till stopped
         Effects.clearEffects();
      }

      byte top = stack[stackTop];
      if (top == 6) {
         GameState.currentBytes = buffer[9];
         GameState.currentShorts = mem[9];
         BitUtil.bitPos = 0;
         // The byte at bit offset 192 of the game's saved record gives the number of open levels.
         int openLevels = BitUtil.readByte(GameState.gameId, 192);
         // Builds a mask of the low bits, one per open level, e.g. 3 open levels give 7.
         mem[9][124] = (short)((1 << openLevels) - 1);
         if (GameState.mode == 1) {
            // mem[9][61] indexes a row whose fields 2 to 4 are reset here. In mode 3 the index
            // first moves back by 5.
            short entry = mem[9][61];
            mem[9][entry + 3] = 0;
            if (CalendarGame.currentIndex == -1 && CalendarGame.extraIndex == -1) {
               mem[9][entry + 2] = 1;
            } else {
               mem[9][entry + 2] = 0;
            }

            mem[9][entry + 4] = 67;
         }

         if (GameState.mode == 3) {
            short entry = mem[9][61] -= 5;
            mem[9][entry + 3] = 0;
            mem[9][entry + 2] = 0;
            mem[9][entry + 4] = 67;
         }

         soundPlayer.play(5, true);
         GameMenu.showMainMenu();
      } else if (top == 15) {
         GameState.currentBytes = buffer[8];
         GameState.currentShorts = mem[8];
         if (GameState.mode == 1) {
            CalendarGame.startLevel();
         } else if (GameState.mode == 3) {
            if (!CalendarGame.bonusRoundPlaying) {
               CalendarGame.startBonusRound();
            } else {
               // bonusRoundPlaying is cleared before popping again, so state 15 is removed and the
               // state below it is reached once.
               CalendarGame.bonusRoundPlaying = false;
               popState();
            }
         }
      } else if (top == 16) {
         GameState.currentBytes = buffer[10];
         GameState.currentShorts = mem[10];
         // Restores GameState.state from short 48 of slot 10.
         GameState.state = GameState.currentShorts[48];
      }

      return popped;
   }
   /**
    * Track the pack most recently opened by openResourceFile. The read and get methods below use
    * these fields until releaseResources clears them.
    */
   private static String resourcePath;
   private static int[] resourceOffsets;
   private static byte[][] resourceChunks;

   // Pack layout: chunk count, one skipped byte, then a little-endian 16-bit size per chunk, then the chunk data.
   public static int openResourceFile(String path, boolean preload) {
      resourcePath = path;

      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
         int count = in.read();
         in.read();
         resourceOffsets = new int[count + 1];
         if (count > 0) {
            resourceChunks = new byte[count][];
         }

         // The header takes 2 bytes plus 2 per chunk. For example, 3 chunks of sizes 100, 0 and 50
         // give offsets 8, 108, 108 and 158.
         int offset = 2 + (count << 1);
         resourceOffsets[0] = offset;

         for(int i = 1; i <= count; ++i) {
            int low = in.read() & 255;
            int high = in.read() & 255;
            offset += low + (high << 8);
            resourceOffsets[i] = offset;
         }

         // After the header the stream is positioned at chunk 0, so the chunks are read in order.
         // Zero-size chunks are left null.
         if (preload) {
            for(int i = 0; i < count; ++i) {
               int size = resourceOffsets[i + 1] - resourceOffsets[i];
               if (size > 0) {
                  byte[] chunk = new byte[size];
                  in.readFully(chunk);
                  resourceChunks[i] = chunk;
               }
            }
         }

         in.close();
         return 0;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * After this call, the get and read methods cannot be used until the next openResourceFile.
    */
   public static void releaseResources() {
      resourcePath = null;
      resourceOffsets = null;
      resourceChunks = null;
   }

   /**
    * Reopens the current pack, skips to the chunk's absolute offset and reads exactly its size.
    * The result is also cached in resourceChunks. Returns null if anything fails.
    */
   private static byte[] readResourceChunk(int index) {
      try {
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
         in.skipBytes(resourceOffsets[index]);
         int size = resourceOffsets[index + 1] - resourceOffsets[index];
         byte[] chunk = new byte[size];
         in.readFully(chunk);
         resourceChunks[index] = chunk;
         in.close();
         return chunk;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Returns the cached chunk, which is null for a zero-size chunk or one not yet read.
    */
   public static byte[] getResourceChunk(int index) {
      return resourceChunks[index];
   }

   public static void clearResourceChunk(int index) {
      resourceChunks[index] = null;
   }
}
