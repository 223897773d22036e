/*
 * Plays level 0 of the stage game, where the answer place is m[58] and each place is a 24-short
 * record from StageLoader.marksStart. The first test checks that a wrong press costs a miss and
 * 1000 ms, that the right one ends the stage, and that the finished round is recorded. The
 * practice test checks that a scripted round records nothing. The vibrate option is turned off for
 * the class and restored and saved afterwards.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class StageTest {

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
      // no display to vibrate here
      GameMain.soundPlayer.vibrateEnabled = false;
   }

   /** The option is saved with the rounds: the other tests find it as it was. */
   @AfterClass
   public static void restore() {
      GameMain.soundPlayer.vibrateEnabled = true;
      BitUtil.saveProgress();
   }

   @Test
   public void aWrongPlaceCostsASecondTheRightOneEndsTheStageAndTheRoundIsRecorded() {
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      BitUtil.setByte(0, 188, 1);
      GameMain.handleCommand(0, 0);
      tick(49184);
      tick(0);
      short[] m = GameState.currentShorts;
      int answer = m[58];
      // Addition binds before &, so this is (answer + 1) & 3, a different place within 0 to 3; for
      // example, answer 3 gives 0.
      int wrong = answer + 1 & 3;
      tick(Canvas.keyMasks[wrong]);
      assertEquals(1, GameState.state);
      assertEquals(1, GameState.misses);
      assertEquals(1000, GameState.penaltyTime);
      // The wrong place's record has its flag 0x2000 clear in field 16 of its 24 shorts.
      assertEquals(0, m[StageLoader.marksStart + 24 * wrong + 12 + 4] & 0x2000);
      tick(Canvas.keyMasks[answer]);
      assertEquals(2, GameState.state);
      assertEquals(0, m[StageLoader.marksStart + 24 * answer + 4] & 0x2000);
      // three ticks of the clock and the penalty
      assertEquals(1120, GameState.totalTime);
      for (int i = 0; i < 500 && GameMain.stackTop > 0; i++) {
         // Only state 1 takes an answer; the press is read fresh each tick, as m[58] changes with
         // each stage.
         tick(GameState.state == 1 ? Canvas.keyMasks[GameState.currentShorts[58]] : 49184);
      }
      assertEquals(0, GameMain.stackTop);
      // level 0's other two stages answered at the first tick: 1.2 s, within every mark
      assertEquals(1, BitUtil.readField(0, 0));
      assertEquals(12, BitUtil.readField(0, 20));
      assertEquals(2, BitUtil.readByte(0, 192));
   }

   @Test
   public void practicePlaysItselfThroughScriptOneAndRecordsNothing() {
      GameMain.stack[0] = 6;
      GameState.mode = 4;
      int rounds = BitUtil.readField(0, 184);
      GameMain.handleCommand(0, 0);
      // OK closes the script's messages; only its presses (command 11) answer
      for (int i = 0; i < 2000 && GameMain.stackTop > 0; i++) {
         tick(49184);
      }
      assertEquals(0, GameMain.stackTop);
      // Field 184 counts recorded rounds, so an unchanged count shows practice wrote nothing.
      assertEquals(rounds, BitUtil.readField(0, 184));
   }
}
