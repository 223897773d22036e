/*
 * Tests sprite animation timing and the drawing of a layer frame against layers read from
 * /mfa.bin. loadLayers puts the private load sequence at step 3 and runs that single step through
 * reflection. A sprite is a short[] in GameState.currentShorts, which SpriteFactory.update
 * advances by GameMain.frameMs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class SpritesTest {

   /** Reads /mfa.bin as the game does, in load step 3. */
   @BeforeClass
   public static void loadLayers() throws Exception {
      Field step = GameMain.class.getDeclaredField("loadStep");
      step.setAccessible(true);
      // Both loadStep and advanceLoadStage are private, hence the reflection.
      step.setInt(null, 3);
      Method advance = GameMain.class.getDeclaredMethod("advanceLoadStage");
      advance.setAccessible(true);
      advance.invoke(null);
      Strings.initImages(0);
   }

   /** Layer 12's animation 5 has four steps of 500 ms: frames 107 to 110, 40 x 40 above-left. */
   private static short[] sprite(boolean loop) {
      GameState.currentShorts = new short[12];
      // The buffer holds one 12-short sprite at index 0; this field is seeded before moveTo and
      // setAnim fill the rest.
      GameState.currentShorts[4] = -32767;
      SpriteFactory.moveTo(0, 280, 170);
      SpriteFactory.setAnim(0, 12, 5, 0, loop);
      return GameState.currentShorts;
   }

   private static void run(int ms) {
      GameMain.frameMs = ms;
      SpriteFactory.update(0);
   }

   @Test
   public void oneShotAnimationStepsWithTheTicksAndEndsOnItsLastFrame() {
      short[] s = sprite(false);
      run(499);
      assertEquals(0, s[6]);
      run(1);
      // The step flips at exactly 500 ms (499 + 1); field 7 then holds 12.
      assertEquals(1, s[6]);
      assertEquals(12, s[7]);
      run(1000);
      assertEquals(3, s[6]);
      // The first four shorts are the bounds: 280 - 40 = 240 and 170 - 40 = 130, anchored
      // above-left of the point.
      assertArrayEquals(new short[] {240, 130, 280, 170}, java.util.Arrays.copyOf(s, 4));
      run(500);
      assertEquals(-32768, s[5]);
      // After four steps of 500 ms a one-shot animation sets field 5 to -32768 and leaves field 6
      // on frame 110, as the extra 5000 ms shows.
      assertEquals(110, s[6]);
      run(5000);
      assertEquals(110, s[6]);
   }

   @Test
   public void loopingAnimationStartsOver() {
      short[] s = sprite(true);
      run(2100);
      assertEquals(5, s[5]);
      assertEquals(0, s[6]);
      // 2100 ms is four full steps of 500 ms (2000 ms) plus 100 ms, so the loop is back on frame 0
      // with 100 ms carried in field 9.
      assertEquals(100, s[9]);
   }

   /** Panel 58 is 300 x 210 around its centre; the drawn pixels fill exactly its bounds. */
   @Test
   public void frameDrawnAtAPointCoversItsBounds() {
      short[] bounds = new short[4];
      Background.getFrameBounds(12, 58, 160, 100, bounds);
      // Bounds are half the size either side of (160, 100): 160 - 150 = 10, 100 - 105 = -5, 160 +
      // 150 = 310 and 100 + 105 = 205; the right and bottom edges are exclusive.
      assertArrayEquals(new short[] {10, -5, 310, 205}, bounds);
      Image screen = Image.createImage(320, 240);
      Canvas.graphics = screen.getGraphics();
      Canvas.graphics.setColor(0);
      Canvas.graphics.fillRect(0, 0, 320, 240);
      Background.drawLayer(12, 58, 160, 100);
      int[] row = new int[320];
      // Row 204 and column 309 are the last drawn lines, so reading them checks both sides of each
      // edge; the top lies above the screen, so column[0] is drawn.
      screen.getRGB(row, 0, 320, 0, 204, 320, 1);
      int[] column = new int[240];
      screen.getRGB(column, 0, 1, 309, 0, 1, 240);
      assertEquals(0xFF000000, row[9]);
      assertNotEquals(0xFF000000, row[10]);
      assertEquals(row[10], row[309]);
      assertEquals(0xFF000000, row[310]);
      assertEquals(row[10], column[0]);
      assertEquals(0xFF000000, column[205]);
   }
}
