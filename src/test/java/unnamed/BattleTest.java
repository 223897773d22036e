/*
 * Plays one whole battle round, started by handleCommand(2, 0), and answers every question from
 * the game's own display state. On each tick it records which sprite ids were visible. When a
 * question comes up in state 4, it counts the visible sprites that match the asked symbol and
 * checks that count against BattleScreen.rightDigit. It then presses that digit, except on the
 * second answer. At the end it checks the stored time and the "2/3 right" result text.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class BattleTest {

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
   }

   @Test
   public void eachAnswerIsTheTimesTheAskedSymbolShowedAndAWrongOneCostsFiveSeconds() {
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      BitUtil.setByte(2, 188, 1);
      GameMain.handleCommand(2, 0);
      boolean[] shown = new boolean[2048];
      String result = null;
      int answers = 0;
      // The 5000-tick bound ends the loop even if the stack never empties.
      for (int i = 0; i < 5000 && GameMain.stackTop > 0; i++) {
         short[] m = GameState.currentShorts;
         int keys = 0;
         if (GameState.state == 4) {
            // A sprite counts when it was shown since the last answer and its word 6 equals the
            // asked icon's word 6.
            int times = 0;
            for (int h = 0; h < shown.length; h++) {
               times += shown[h] && m[h + 6] == m[BattleScreen.rightIcon + 6] ? 1 : 0;
            }
            // The key is 1 << digit. The second answer uses times % 9 + 1, which never equals
            // times: 3 gives 4 and 9 gives 1.
            assertEquals(times, BattleScreen.rightDigit);
            // the second battle is answered wrong
            keys = 1 << (++answers == 2 ? times % 9 + 1 : times);
            shown = new boolean[2048];
         } else if (GameState.state == 11) {
            result = "";
            for (int c = 0; c < TextPrinter.textBuffer.length; c++) {
               result += (char)TextPrinter.textBuffer.charAt(c);
            }
            keys = 49184;
         } else if (GameState.state == 0) {
            keys = 49184;
         }
         tick(keys);
         for (int s = BattleScreen.spriteBase; s < BattleScreen.entityBase + BattleScreen.entityCount; s++) {
            // A record counts as shown when bit 0x2000 of its word 4 is clear; the |= keeps a
            // sprite marked until shown is reset after an answer.
            shown[m[s]] |= (m[m[s] + 4] & 0x2000) == 0;
         }
      }
      assertEquals(0, GameMain.stackTop);
      assertEquals(3, answers);
      // each answer came one tick after its question: 3 x 40 ms and the 5 s of the wrong one
      assertEquals(51, BitUtil.readField(2, 20));
      assertTrue(result, result.endsWith(", 2/3 right"));
   }
}
