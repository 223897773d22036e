/*
 * Plays the page-choosing game of game 3 with the cursor. press() holds a key for one tick and
 * lets it go for one. choose() steps the cursor one row at a time with 4096 or 1024, then confirms
 * with 16384. One test misses once and plays level 0 through to its stored time. The other checks
 * that practice plays itself and leaves the round count alone.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class MenuScreenTest {

   /** A key pressed for a tick and let go for one. */
   private static void press(int key) {
      tick(key);
      tick(0);
   }

   private static void choose(int row) {
      while (MenuState.cursor != row) {
         // 4096 raises MenuState.cursor and 1024 lowers it, as the loop's direction requires.
         press(MenuState.cursor < row ? 4096 : 1024);
      }
      press(16384);
   }

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
      GameMain.soundPlayer.vibrateEnabled = false;
   }

   @Test
   public void aPageIsChosenWrongThenRightAndTheRoundRecorded() {
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      BitUtil.setByte(3, 188, 1);
      GameMain.handleCommand(3, 0);
      press(49184);
      // Picks row 1 when the answer is row 0 and row 0 otherwise, so the pick is always wrong.
      int wrong = MenuState.answer == 0 ? 1 : 0;
      choose(wrong);
      // struck out and counted, a second's penalty; the page stays, and the row is chosen once
      assertEquals(1 << wrong, MenuState.struck);
      assertEquals(1000, GameState.penaltyTime);
      // Choosing the struck row again must add no miss and leave play in state 2.
      choose(wrong);
      assertEquals(1, GameState.misses);
      assertEquals(2, GameState.state);
      choose(MenuState.answer);
      assertEquals(3, GameState.state);
      assertEquals(1, GameState.counter);
      // The 1000 ms penalty is part of the round time, so the time exceeds 1000.
      assertTrue(GameState.roundTime > 1000);
      // level 0's other two pages chosen right, then the result
      for (int i = 0; i < 500 && GameMain.stackTop > 0; i++) {
         if (GameState.state == 2) {
            choose(MenuState.answer);
         } else {
            tick(GameState.state == 4 ? 49184 : 0);
         }
      }
      assertEquals(0, GameMain.stackTop);
      assertEquals(3, GameState.counter);
      assertEquals(1, GameState.misses);
      // penaltyTime counts a second as 1000, so roundTime / 100 stores the time in tenths of a
      // second.
      assertEquals(GameState.roundTime / 100, BitUtil.readField(3, 20));
   }

   @Test
   public void practicePlaysItselfAWrongPickThenTheRightOnesAndRecordsNothing() {
      GameMain.stack[0] = 6;
      GameState.mode = 4;
      int rounds = BitUtil.readField(3, 184);
      GameMain.handleCommand(3, 0);
      for (int i = 0; i < 1000 && GameMain.stackTop > 0; i++) {
         // 32768 confirms each waiting message; practice makes one wrong pick, hence one miss, and
         // finishes two pages.
         tick(SequencePlayer.waitingInput ? 32768 : 0);
      }
      assertEquals(0, GameMain.stackTop);
      assertEquals(2, GameState.counter);
      assertEquals(1, GameState.misses);
      assertEquals(rounds, BitUtil.readField(3, 184));
   }
}
