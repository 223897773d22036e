/*
 * Starts the game from a new MIDlet, reaches its menus and tests navigation, saved options,
 * language change, statistics scrolling and rank suffixes. Menu state comes from
 * GameState.currentShorts: slot 61 points at the open menu's record, whose word 0 is the menu id
 * and word 2 the selected item. start() runs before every test and presses BACK until menu 0 is
 * open. Each test therefore starts on the main menu, whatever the last one left.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.ea.hpc.HPMGMidlet;

@RunWith(MidpRunner.class)
public class MenuTest {

   static final int DOWN = 4096, SELECT = 49184, BACK = 65536, YES = 32768;

   /**
    * From the MIDlet's start through loading, splash, intro and the sound prompt to the menu;
    * after the first test, back to the main menu.
    */
   @Before
   public void start() {
      // GameMain.midlet is static, so start-up runs once per test class; MidpRunner loads every
      // class through its own loader, so another class runs it again.
      if (GameMain.midlet == null) {
         GameMain.midlet = new HPMGMidlet();
         GameMain.initGame();
         // Alternates YES and no key, for at most 100 ticks, until stack[0] reaches 5; one more
         // YES then brings the main menu, and stack[0] 6 is asserted.
         for (int i = 0; i < 100 && GameMain.stack[0] < 5; i++) {
            tick(i % 2 * YES);
         }
         tick(YES);
      }
      while (menu() != 0) {
         tick(BACK);
      }
      assertEquals(6, GameMain.stack[0]);
   }

   static int menu() {
      return GameState.currentShorts[GameState.currentShorts[61]];
   }

   static int selected() {
      return GameState.currentShorts[GameState.currentShorts[61] + 2];
   }

   static void open(int item) {
      // Moves down at most 20 times; the message tells which menu, item and state the cursor stuck
      // in.
      for (int i = 0; selected() != item; i++) {
         assertTrue("menu " + menu() + " item " + selected() + " state " + GameState.state, i < 20);
         tick(DOWN);
      }
      tick(SELECT);
   }

   @Test
   public void mainMenuOpensASubmenuAndBackReturns() {
      assertEquals(0, menu());
      open(1);
      assertEquals(2, menu());
      tick(DOWN);
      assertEquals(1, selected());
      tick(BACK);
      assertEquals(0, menu());
      assertEquals(1, selected());
      tick(BACK);
      assertEquals(5, GameState.state);
      tick(BACK);
      assertEquals(0, GameState.state);
   }

   @Test
   public void optionsAreSavedAndReadBack() {
      open(5);
      assertEquals(6, menu());
      boolean sound = GameMain.soundPlayer.soundEnabled;
      boolean vibration = GameMain.soundPlayer.vibrateEnabled;
      // The first SELECT flips sound; vibration's toggle is then opened at item 2 or 3, depending
      // on its current value.
      tick(SELECT);
      open(vibration ? 2 : 3);
      assertEquals(!sound, GameMain.soundPlayer.soundEnabled);
      assertEquals(!vibration, GameMain.soundPlayer.vibrateEnabled);
      // Putting the old flags back in memory and then calling BitUtil.init shows that the flipped
      // values are read back from the record store.
      GameMain.soundPlayer.soundEnabled = sound;
      GameMain.soundPlayer.vibrateEnabled = vibration;
      BitUtil.init();
      assertEquals(!sound, GameMain.soundPlayer.soundEnabled);
      assertEquals(!vibration, GameMain.soundPlayer.vibrateEnabled);
   }

   @Test
   public void languageChangeReloadsTheTexts() {
      int language = GameMain.language;
      open(5);
      open(4);
      assertEquals(8, menu());
      // Menu 8 lists the two languages as items 0 and 1, so 1 - language picks the other one, and
      // state 10 reloads the texts on the next tick.
      open(1 - language);
      assertEquals(10, GameState.state);
      tick(0);
      assertEquals(1 - language, GameMain.language);
      // Text 0 is the main menu's title, checked in the newly loaded language.
      assertEquals(language == 0 ? "Hauptmenü" : "Main menu", text(0));
      GameMain.language = language;
      BitUtil.init();
      assertEquals(1 - language, GameMain.language);
      assertEquals(8, menu());
      // Chooses the first language again, 1024 moving up to item 0 and DOWN on to item 1, so later
      // tests see the texts they started with.
      tick(language == 0 ? 1024 : DOWN);
      tick(SELECT);
      tick(0);
   }

   @Test
   public void aStatisticsPageTallerThanItsBoxScrollsByLines() {
      // Fields 0, 2, …, 10 of game 0 set to 1 and fields 20, 22, 24 and 26 set to 100-103 make the
      // statistics page taller than its box.
      for (int i = 0; i < 6; i++) {
         BitUtil.setField(0, i << 1, 1);
      }
      for (int i = 0; i < 4; i++) {
         BitUtil.setField(0, 20 + (i << 1), 100 + i);
      }
      open(4);
      open(0);
      tick(2048);
      assertEquals(1, GameState.state);
      short[] m = GameState.currentShorts;
      // From the board at m[46], word 6 gives the first child. The walk steps by m[m[body + 4] &
      // 0x1FFF] until the low 13 bits of word 4 are 16 and word 12 is 32767.
      int board = m[46];
      int body = m[board + 6];
      while ((m[body + 4] & 0x1FFF) != 16 || m[body + 12] != 32767) {
         body += m[m[body + 4] & 0x1FFF];
      }
      // The furthest scroll is the board's word 7 minus the body's word 9. The body's word 13 is
      // the offset: one DOWN sets it to the board's word 8, and it stops at end going down and at
      // 0 going up.
      int end = m[board + 7] - m[body + 9];
      assertTrue(end > 0);
      tick(DOWN);
      assertEquals(m[board + 8], m[body + 13]);
      for (int i = 0; i < 30; i++) {
         tick(DOWN);
      }
      assertEquals(end, m[body + 13]);
      for (int i = 0; i < 30; i++) {
         tick(1024);
      }
      assertEquals(0, m[body + 13]);
   }

   @Test
   public void theBestRankTakesThForElevenToThirteen() {
      String[] ranks = {"11th", "12th", "13th", "21st"};
      for (int i = 0; i < ranks.length; i++) {
         // The rank is parsed from the expected label ("12th" gives 12) and set in both
         // CalendarGame.bestRank and BitUtil.counts[9]; 11-13 must take "th" while 21 takes "st".
         CalendarGame.bestRank = BitUtil.counts[9] = Integer.parseInt(ranks[i].substring(0, ranks[i].length() - 2));
         open(4);
         open(0);
         // The statistics text must end with '|', text 159, a space and the suffixed rank.
         String totals = new String(toChars(TextPrinter.textBuffer));
         assertTrue(totals, totals.endsWith("|" + text(159) + " " + ranks[i]));
         tick(BACK);
         tick(BACK);
      }
      // Both values go back to -1 for the tests that follow.
      CalendarGame.bestRank = BitUtil.counts[9] = -1;
   }

   static String text(int id) {
      TerrainSource text = Geometry.loadText(id, null);
      // A text with a zero-length array becomes the empty string.
      return new String(text.chars.length == 0 ? new char[0] : toChars(text));
   }

   static char[] toChars(TerrainSource text) {
      char[] chars = new char[text.length];
      for (int i = 0; i < chars.length; i++) {
         chars[i] = (char)text.charAt(i);
      }
      return chars;
   }
}
