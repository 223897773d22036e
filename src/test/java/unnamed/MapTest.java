/*
 * Plays map rounds of game 1 by key. A breadth-first search over the map bytes gives the move
 * toward the flag. A second stage is failed by walking into the edge. Demo and practice modes must
 * play themselves and leave the records alone. The map is read from GameState.currentBytes at
 * MapScreen.map, and the figure's place is MapScreen.col and row. The class-wide setup puts the
 * stack's base at 6 and turns vibration off.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class MapTest {

   /** The arrow one step along the shortest way from the figure to the flag. */
   private static int nextStep() {
      byte[] b = GameState.currentBytes;
      // Width and height are the first two bytes at MapScreen.map; the cells start 8 bytes later,
      // row by row.
      int w = b[MapScreen.map], h = b[MapScreen.map + 1], cells = MapScreen.map + 8;
      int[] far = new int[w * h];
      int[] queue = new int[w * h];
      int n = 0;
      // Every cell of value 3 is a source at distance 1. n grows only for sources, so other
      // indexes written into queue[n] are overwritten and the queue starts with just the sources.
      for (int i = 0; i < w * h; i++) {
         far[i] = b[cells + i] == 3 ? 1 : 0;
         queue[n] = i;
         n += far[i];
      }
      int[] keys = {8192, 2048, 1024, 4096};
      // The search spreads out from the flag. When it first reaches the figure from (x, y), the
      // figure must step back toward x, y: via nx = x + 1, keys[0] (8192) moves it one column
      // toward smaller x.
      for (int q = 0; q < n; q++) {
         int x = queue[q] % w, y = queue[q] / w;
         for (int k = 0; k < 4; k++) {
            int nx = x + (k == 0 ? 1 : k == 1 ? -1 : 0), ny = y + (k == 2 ? 1 : k == 3 ? -1 : 0);
            // Cells of value 1 block the way, and a far of 0 marks a cell not yet visited.
            if (nx >= 0 && ny >= 0 && nx < w && ny < h && b[cells + ny * w + nx] != 1 && far[ny * w + nx] == 0) {
               far[ny * w + nx] = far[queue[q]] + 1;
               queue[n++] = ny * w + nx;
               if (nx == MapScreen.col && ny == MapScreen.row) {
                  return keys[k];
               }
            }
         }
      }
      // When the figure can't be reached it returns 0, a tick with no key.
      return 0;
   }

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
      GameMain.stack[0] = 6;
      GameMain.soundPlayer.vibrateEnabled = false;
   }

   @Test
   public void aStageIsSolvedAndOneFailedByKeysThenTheRoundIsRecorded() {
      GameState.mode = 0;
      BitUtil.setByte(1, 188, 1);
      GameMain.handleCommand(1, 0);
      // One 49184 press leaves the opening screen; play then runs in state 2.
      tick(49184);
      for (int i = 0; i < 100 && GameState.state == 2; i++) {
         tick(nextStep());
      }
      // solved without a miss in well under the first mark: its grade passes by
      assertEquals(3, GameState.state);
      assertEquals(1, GameState.solvedCount);
      assertEquals(0, GameState.misses);
      assertEquals(86, GameState.currentShorts[GameState.gradeWindow + 12]);
      int solved = GameState.roundTime;
      while (GameState.state == 3) {
         tick(0);
      }
      // the next map: off its edge from the corner start, a second each, until the last mark
      int key = MapScreen.row == 0 ? 1024 : 4096;
      int bumps = 0;
      for (; bumps < 100 && GameState.state == 2; bumps++) {
         tick(key);
      }
      assertEquals(3, GameState.state);
      assertEquals(1, GameState.solvedCount);
      // Each tick against the edge counts one miss.
      assertEquals(bumps, GameState.misses);
      assertEquals(100, GameState.currentShorts[GameState.gradeWindow + 12]);
      // The extra time beyond the first stage must exceed the time bar's word 12 × 100; a value of
      // 30 would need more than 3000.
      assertTrue(GameState.roundTime - solved > GameState.currentShorts[GameState.timeBar + 12] * 100);
      int losses = BitUtil.losses;
      for (int i = 0; i < 500 && GameMain.stackTop > 0; i++) {
         tick(GameState.state == 4 ? 49184 : 0);
      }
      assertEquals(0, GameMain.stackTop);
      // The failed stage makes the round count as one loss.
      assertEquals(losses + 1, BitUtil.losses);
      // The best time is stored as roundTime / 100, so 12345 would be kept as 123.
      assertEquals(GameState.roundTime / 100, BitUtil.readField(1, 20));
   }

   @Test
   public void practicePlaysItselfToTheResultAndRecordsNothing() {
      GameState.mode = 4;
      // Field 184 of game 1 is read before and after, and practice must leave it unchanged.
      int rounds = BitUtil.readField(1, 184);
      GameMain.handleCommand(1, 0);
      for (int i = 0; i < 3000 && GameMain.stackTop > 0; i++) {
         tick(SequencePlayer.waitingInput ? 49184 : 0);
      }
      assertEquals(0, GameMain.stackTop);
      assertEquals(2, GameState.solvedCount);
      assertEquals(rounds, BitUtil.readField(1, 184));
   }

   @Test
   public void aPlayersKeyPausesTheDemoOkGoesOnAndBackLeaves() {
      GameState.mode = 4;
      BitUtil.setByte(1, 188, 0);
      GameMain.handleCommand(1, 0);
      // Two messages come before play; each is waited for, then confirmed with 49184.
      for (int message = 0; message < 2; message++) {
         for (int i = 0; i < 200 && !SequencePlayer.waitingInput; i++) {
            tick(0);
         }
         tick(49184);
      }
      int place = 0, misses = 0;
      // Place and misses are taken before each 4096 press, so they hold what the demo showed when
      // that press paused it.
      for (int i = 0; i < 20 && !SequencePlayer.pauseFlag; i++) {
         place = MapScreen.row * 100 + MapScreen.col;
         misses = GameState.misses;
         tick(4096);
      }
      assertTrue(SequencePlayer.pauseFlag);
      // While paused, alternating 4096 and no key must neither move the figure nor add misses.
      for (int i = 0; i < 30; i++) {
         tick(i % 2 * 4096);
      }
      assertEquals(place, MapScreen.row * 100 + MapScreen.col);
      assertEquals(misses, GameState.misses);
      tick(49184);
      assertFalse(SequencePlayer.pauseFlag);
      for (int i = 0; i < 100 && place == MapScreen.row * 100 + MapScreen.col; i++) {
         tick(0);
      }
      assertNotEquals(place, MapScreen.row * 100 + MapScreen.col);
      // 65536 leaves at once, and the demo has still set byte 188 to 1.
      tick(65536);
      assertEquals(0, GameMain.stackTop);
      assertEquals(1, BitUtil.readByte(1, 188));
   }
}
