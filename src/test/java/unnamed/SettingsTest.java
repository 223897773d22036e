/*
 * Plays one settings stage by keys: a fire press on the wrong value costs a miss and a 1000 ms
 * penalty without ending the stage, then the arrows walk SettingsScreen.value to its target and
 * fire ends it.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class SettingsTest {

   @Test
   public void aStageIsSetWrongThenRightByTheKeys() throws Exception {
      RoundTest.load();
      GameMain.soundPlayer.vibrateEnabled = false;
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      BitUtil.setByte(6, 188, 1);
      GameMain.handleCommand(6, 0);
      tick(49184);
      assertEquals(0, GameState.state);
      // fire off the number: a wrong setting, a second's penalty, the stage goes on
      tick(16384);
      assertEquals(1, GameState.misses);
      assertEquals(1000, GameState.penaltyTime);
      assertEquals(0, GameState.state);
      // One arrow press per tick moves the value, so the loop ends once value equals target; 2048
      // is pressed below the target and 8192 above it.
      while (SettingsScreen.value != SettingsScreen.target) {
         tick(SettingsScreen.value < SettingsScreen.target ? 2048 : 8192);
      }
      tick(16384);
      assertEquals(1, GameState.counter);
      assertEquals(1, GameState.misses);
      assertEquals(2, GameState.state);
      // the stage's time and penalty join the round's
      assertEquals(GameState.elapsed + 1000, GameState.roundTime);
   }
}
