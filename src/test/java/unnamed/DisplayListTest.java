/*
 * Tests the display list in GameState.currentShorts, the key bits in Input and the shuffled draws
 * in Canvas, without loading the game. draw() walks every record from offset 50 into a new 320×240
 * image. One pixel then shows whether a record was drawn.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class DisplayListTest {

   private static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Alpha is masked off so colours compare as 0xRRGGBB.
      return rgb[0] & 0xFFFFFF;
   }

   /** Draws the list from 50 on a new (white) image and returns it. */
   private static Image draw() {
      Image image = Image.createImage(320, 240);
      Canvas.graphics = image.getGraphics();
      // writePos is reset to the list start before all itemCount records are walked with drawing
      // on.
      GameState.writePos = 50;
      GameState.walk(50, GameState.itemCount, true);
      return image;
   }

   @Test
   public void buildsAndDrawsTheShownRecords() {
      GameState.currentShorts = new short[200];
      GameState.writePos = 50;
      GameState.itemCount = 0;
      // a text record with no text yet, then a container holding a 2x2 warp picture
      assertEquals(50, SpriteOps.createSprite(0, 0, 100, 20, 1, 12, 0, -32768));
      short box = GameState.writePos;
      // The container's word 4 is 2, and its word 6 points at the child, which starts 7 shorts
      // later.
      GameState.currentShorts[box + 4] = 2;
      GameState.writePos += 7;
      GameState.currentShorts[box + 6] = GameState.writePos;
      GameState.currentShorts[GameState.writePos + 4] = 37;
      Canvas.setBounds(GameState.currentShorts, GameState.writePos, 10, 20, 2, 2);
      GameState.makeHandle(6);
      int size = GameState.writePos - box;
      // Rewinding writePos to box and passing the measured size registers the container with its
      // child inside, as the second item.
      GameState.writePos = box;
      GameState.currentShorts[box + 5] = 1;
      GameState.itemCount = 1;
      assertEquals(box, GameState.makeHandle(size));
      assertEquals(2, GameState.itemCount);
      assertEquals(14, GameState.currentShorts[16]);
      // The picture's pixels are red, so red at (11, 21) means the 2×2 picture at (10, 20) was
      // drawn, while (12, 21) lies just outside it and stays white.
      Canvas.fillBuffer(GameState.pixels, 0xFFFF0000);

      assertEquals(0xFF0000, pixel(draw(), 11, 21));
      assertEquals(0xFFFFFF, pixel(draw(), 12, 21));
      // Hiding the container hides its child; showing it again brings the red pixel back.
      GameState.hideNode(box);
      assertEquals(0xFFFFFF, pixel(draw(), 11, 21));
      GameState.showNode(box);
      assertEquals(0xFF0000, pixel(draw(), 11, 21));
   }

   @Test
   public void keysSetAndClearTheirBits() {
      GameCanvas canvas = new GameCanvas();
      Input.pressed = 0;
      canvas.keyPressed(GameCanvas.KEY_NUM7);
      canvas.keyPressed(-7);
      // isDown holds when any bit of the mask is down: 65536 from key -7 satisfies 65536 | 1,
      // while neither 32768 nor 1 is down.
      assertTrue(Input.isDown(65536 | 1));
      assertFalse(Input.isDown(32768 | 1));
      assertEquals(7, Input.lowestDigit());
      canvas.keyReleased(GameCanvas.KEY_NUM7);
      // 1023 covers bits 0-9, where digits sit as 1 << digit (the BattleTest answers press them
      // the same way), so releasing 7 leaves none of them down.
      assertFalse(Input.isDown(1023));
      assertTrue(Input.isDown(65536));
   }

   @Test
   public void shuffledDrawsAreDistinctAndRunOut() {
      Canvas.rng = new Random();
      // deal(5) makes cards 0-4 and discard(3) takes out card 3, so four draws give 0, 1, 2 and 4,
      // which is bits 0x17; a fifth draw returns -1.
      Canvas.deal(5);
      Canvas.discard(3);
      int seen = 0;
      for (int i = 0; i < 4; i++) {
         seen |= 1 << Canvas.nextShuffled();
      }
      assertEquals(0x17, seen);
      assertEquals(-1, Canvas.nextShuffled());
   }
}
