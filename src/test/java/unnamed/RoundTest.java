/*
 * Drives whole rounds through the real game loop, one 40 ms tick per call, and checks what a round
 * writes into the progress fields read back through BitUtil. tick is shared by the other game
 * tests, and load brings the game up once for them. nextStep plays the tracing board by reading
 * the path records in GameState.currentShorts. The second test calls GameState.endRound directly
 * with made-up marks to check grading, best times, the win and loss counts, and that autoPlay
 * records nothing.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class RoundTest {

   /** One tick of the game loop with keys held. */
   static void tick(int keys) {
      // Every call is one frame of exactly 40 ms, so a round's recorded time is a count of ticks;
      // for example, 25 ticks are 1000 ms.
      Input.pressed = keys;
      GameMain.frameMs = 40;
      GameMain.updateState();
   }

   /** The arrow onto the tile beside the path's end that holds the word's next letter (no decoy). */
   static int nextStep() {
      short[] m = GameState.currentShorts;
      // Records of 14 shorts run from m[54] up to m[55]; the path's end is the one with the
      // largest field 12, and on a tie the earlier record is kept.
      int end = m[54];
      for (int c = m[54]; c < m[55]; c += 14) {
         end = m[c + 12] > m[end + 12] ? c : end;
      }
      int letter = TextPrinter.getCharCode(GameState.currentBytes[GameState.levelPtr + 1], m[m[55] + 10]);
      for (int c = m[54]; c < m[55]; c += 14) {
         int dx = m[c + 8] - m[end + 8], dy = m[c + 9] - m[end + 9];
         // Field 12 of -1 marks a tile not yet on the path; a squared distance of 256 has only the
         // integer solutions (±16, 0) and (0, ±16), so only the four tiles straight beside the end
         // qualify.
         if (m[c + 12] == -1 && m[c + 11] != -1 && m[c + 10] == letter && dx * dx + dy * dy == 256) {
            return dx > 0 ? 2048 : dx < 0 ? 8192 : dy > 0 ? 4096 : 1024;
         }
      }
      // 0 presses nothing when no neighbour fits.
      return 0;
   }

   /** The game as loaded (state 1's steps from 1 on, as step 0 needs the MIDlet), in English. */
   @BeforeClass
   public static void load() throws Exception {
      GameMain.initGame();
      GameMain.soundPlayer = new SoundPlayer();
      Field step = GameMain.class.getDeclaredField("loadStep");
      step.setAccessible(true);
      // loadStep is private, so it is set by reflection; the fourteen idle ticks then run the load
      // from that step.
      step.setInt(null, 1);
      for (int i = 0; i < 14; i++) {
         tick(0);
      }
      GameMain.language = 0;
      GameMain.loadLanguage();
   }

   @Test
   public void aRoundIsPlayedByKeysToItsResultAndRecorded() {
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      BitUtil.setByte(4, 188, 1);
      GameStates.replaying = true;
      GameMain.handleCommand(4, 0);
      String result = null;
      // The 2000-tick cap ends the loop if the round never empties the state stack; the final
      // assertion then reports the failure.
      for (int i = 0; i < 2000 && GameMain.stackTop > 0; i++) {
         if (GameState.state == 11) {
            result = "";
            for (int c = 0; c < TextPrinter.textBuffer.length; c++) {
               // The result screen's text is copied while state 11 shows it, since the buffer is
               // reused after the screen closes.
               result += (char)TextPrinter.textBuffer.charAt(c);
            }
         }
         tick(GameState.state == 3 ? nextStep() : 49184);
      }
      assertEquals(0, GameMain.stackTop);
      // two boards traced without a leftover letter, one tick a step: grade 0
      assertEquals(1, BitUtil.readField(4, 0));
      int time = BitUtil.readField(4, 20);
      assertTrue(time > 0 && time < 40);
      // The time is in tenths of a second; for example, 23 is shown as "2.3s".
      assertEquals("Round complete!|" + time / 10 + "." + time % 10 + "s|Brilliant", result);
      assertEquals(time, BitUtil.readField(4, 58));
      assertEquals(GameMain.mem[4][47], BitUtil.readField(4, 124));
      assertEquals(GameMain.mem[4][52], BitUtil.readField(4, 134));
      assertEquals(1, BitUtil.readByte(4, 187));
      assertEquals(2, BitUtil.readByte(4, 192));
      assertFalse(GameStates.replaying);
   }

   @Test
   public void aRoundsGradeTimeAndMarksAreRecordedUnlessTheGamePlaysItself() {
      int wins = BitUtil.wins;
      int losses = BitUtil.losses;
      GameState.currentShorts = new short[64];
      for (int i = 0; i < 6; i++) {
         // The six marks are 100 to 600 in steps of 100, so they sit in the same units as the
         // recorded time 250 for 25000 ms.
         GameState.currentShorts[47 + i] = (short)(100 * i + 100);
      }
      GameState.gameId = 6;
      GameState.currentLevel = 1;
      GameState.mode = 3;
      GameState.autoPlay = false;
      assertEquals(70, GameState.endRound(25000));
      assertEquals(1, BitUtil.readField(6, 4));
      assertEquals(250, BitUtil.readField(6, 22));
      assertEquals(300, BitUtil.readField(6, 140));
      assertEquals(3, BitUtil.readByte(6, 187));
      assertEquals(2, BitUtil.readByte(6, 186));
      assertEquals(3, BitUtil.readByte(6, 192));
      // slower than all six marks: grade 5, a loss; the best time and grade stay
      assertEquals(69, GameState.endRound(65000));
      assertEquals(1, BitUtil.readField(6, 10));
      assertEquals(250, BitUtil.readField(6, 22));
      assertEquals(250, BitUtil.readField(6, 76));
      assertEquals(650, BitUtil.readField(6, 78));
      assertEquals(3, BitUtil.readByte(6, 187));
      assertEquals(2, BitUtil.readField(6, 184));
      assertEquals(wins + 1, BitUtil.wins);
      assertEquals(losses + 1, BitUtil.losses);
      // With autoPlay set, endRound leaves field 0 at 0 and the round count in field 184 at 2.
      GameState.autoPlay = true;
      GameState.endRound(5000);
      assertEquals(0, BitUtil.readField(6, 0));
      assertEquals(2, BitUtil.readField(6, 184));
   }
}
