/*
 * Plays game 5, where the correct key is 1 << Player2.facing. The first test checks the penalty
 * for a wrong digit and that a full round by keys is recorded. The practice test checks that a
 * scripted round counts its miss but leaves the round count in field 184 unchanged.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class WhichWayTest {

   /** The game as loaded (state 1's steps from 1 on, as step 0 needs the MIDlet), in English. */
   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
      GameMain.soundPlayer.vibrateEnabled = false;
      GameMain.stack[0] = 6;
   }

   @Test
   public void aWrongDigitCostsASecondAndTheRightOneTurnsTheFigureToTheRoundsEnd() {
      GameState.mode = 0;
      BitUtil.setByte(5, 188, 1);
      GameMain.handleCommand(5, 0);
      tick(49184);
      int facing = Player2.facing;
      // The neighbouring digit is always wrong and stays within 0 to 9; a facing of 9 uses 8.
      tick(1 << (facing < 9 ? facing + 1 : facing - 1));
      assertEquals(facing, Player2.facing);
      assertEquals(1, GameState.misses);
      assertEquals(1000, GameState.penaltyTime);
      tick(1 << facing);
      assertNotEquals(facing, Player2.facing);
      for (int i = 0; i < 500 && GameMain.stackTop > 0; i++) {
         // State 2 takes the facing key, state 11 is closed with the screen press, and every other
         // state idles.
         tick(GameState.state == 2 ? 1 << Player2.facing : GameState.state == 11 ? 49184 : 0);
      }
      assertEquals(0, GameMain.stackTop);
      // level 0: stages of 3, 3 and 5 turns, a tick a key, and the wrong key's second: grade 0
      assertEquals(1, BitUtil.readField(5, 0));
      assertEquals(14, BitUtil.readField(5, 20));
   }

   @Test
   public void practicePlaysARoundByItsScript() {
      int rounds = BitUtil.readField(5, 184);
      GameState.mode = 4;
      GameMain.handleCommand(5, 0);
      for (int i = 0; i < 1000 && GameMain.stackTop > 0; i++) {
         // The script advances by itself; the press is sent only while SequencePlayer waits for
         // input.
         tick(SequencePlayer.waitingInput ? 49184 : 0);
      }
      assertEquals(0, GameMain.stackTop);
      // one right, one wrong and two right keys: the three turns of record 0, a second's penalty
      assertEquals(1, GameState.misses);
      assertEquals(1000, GameState.penaltyTime);
      assertEquals(rounds, BitUtil.readField(5, 184));
   }
}
