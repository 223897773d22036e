/*
 * Checks the two-player mode on game 5: each player plays the same run of facings, and the shorter
 * whole-run time wins the round. round builds a stack with state 16 at its base and keys through
 * the player setup, and run plays until state 16 is on top again. Per-game win counts sit at m[51
 * + game] and m[59 + game], and the times in tenths at m[49] and m[50].
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class TwoPlayerTest {

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
      GameMain.soundPlayer.vibrateEnabled = false;
      GameMain.stack[0] = 6;
   }

   /** The ways the figure looked in a run of Which Way? from the ready screen, idle ticks before each key. */
   private static String run(int idle) {
      String ways = "";
      tick(49184);
      // Play ends when the pushed state 16 is back on top of the stack, not when the stack
      // empties.
      while (GameMain.stack[GameMain.stackTop] != 16) {
         if (GameState.state == 2) {
            ways += Player2.facing;
            for (int i = 0; i < idle; i++) {
               tick(0);
            }
            // The right key is the bit of the figure's facing, and the idle ticks before it add 40
            // ms each to that player's time.
            tick(1 << Player2.facing);
         } else {
            tick(49184);
         }
      }
      tick(0);
      return ways;
   }

   /** Player 1 takes figure 0, player 2 moves on from 1 to 2, then both play game 5. */
   private static void round(int idle1, int idle2) {
      GameMain.stackTop = 0;
      GameMain.pushState((byte)16);
      GameStates.enterState(0);
      tick(32768);
      tick(2048);
      tick(32768);
      assertEquals(2, GameState.state);
      for (int i = 0; i < 5; i++) {
         tick(4096);
      }
      tick(49184);
      String ways = run(idle1);
      assertEquals(5, GameState.state);
      // Both players are dealt the same sequence of facings.
      assertEquals(ways, run(idle2));
      assertEquals(7, GameState.state);
   }

   @Test
   public void theFasterRunWinsTheRoundForItsPlayer() {
      round(3, 0);
      short[] m = GameState.currentShorts;
      assertEquals(0, m[45]);
      assertEquals(2, m[46]);
      // the whole rounds' times in tenths: eleven turns of a tick, with three idle ticks more for player 1
      assertEquals(17, m[49]);
      assertEquals(4, m[50]);
      assertEquals(0, m[51 + 5]);
      assertEquals(1, m[59 + 5]);
      tick(49184);
      assertEquals(8, GameState.state);
      tick(65536);
      tick(32768);
      assertEquals(0, GameMain.stackTop);
   }

   @Test
   public void equalTimesAreATieAndCountForNobody() {
      round(1, 1);
      short[] m = GameState.currentShorts;
      assertEquals(m[49], m[50]);
      // A tie adds to neither player's count for game 5.
      assertEquals(0, m[51 + 5] + m[59 + 5]);
   }
}
