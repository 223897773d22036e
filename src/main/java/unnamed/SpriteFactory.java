/*
 * Makes and updates 12-short sprite records in currentShorts. makeSprite writes the anchor and
 * kind, then goes through setAnim, which ends in layout, so a new record already has its bounds
 * and changed flag. moveTo and setAnim both call layout as well. update relays out only when
 * Background.advance has changed the animation or its step.
 */
package unnamed;

/**
 * Sprites: 12-short records made at GameState.writePos. Words 0-3 bounds, 4 kind 1 | 0x8000
 * (0x2000 hidden, 0x4000 changed), 5 animation (-32768: word 6 is a static frame; a one-shot
 * animation sets it when it ends), 6 step of the animation or the static frame, 7 layer, 8 loop
 * (1) or one-shot (0), 9 ms spent in the step, 10 and 11 the anchor x, y.
 */
public final class SpriteFactory {

   public static short makeSprite(int layer, int anim, int frame, boolean loop, int x, int y) {
      short[] mem = GameState.currentShorts;
      int rec = GameState.writePos;
      // -32767 is 0x8001, kind 1 with the top bit set and neither the hidden nor the changed flag.
      mem[rec + 4] = -32767;
      mem[rec + 10] = (short)x;
      mem[rec + 11] = (short)y;
      // The anchor is written before setAnim, because layout places the frame at it.
      setAnim(rec, layer, anim, frame, loop);
      return GameState.makeHandle(12);
   }

   public static void moveTo(int rec, int x, int y) {
      GameState.currentShorts[rec + 10] = (short)x;
      GameState.currentShorts[rec + 11] = (short)y;
      layout(rec);
   }

   public static void setAnim(int rec, int layer, int anim, int frame, boolean loop) {
      short[] mem = GameState.currentShorts;
      mem[rec + 5] = (short)anim;
      mem[rec + 6] = (short)frame;
      mem[rec + 7] = (short)layer;
      mem[rec + 8] = (short)(loop ? 1 : 0);
      // The time in the step restarts at 0, so a new animation starts a full step.
      mem[rec + 9] = 0;
      layout(rec);
   }

   public static void setTick(int a) {
   }

   public static short spawnAt(int layer, int anim, int frame, int x, int y) {
      return makeSprite(layer, anim, frame, false, x, y);
   }

   /** Steps the animation by GameMain.frameMs; the list walk calls it once a tick. */
   public static void update(int rec) {
      short[] mem = GameState.currentShorts;
      int anim = mem[rec + 5];
      int step = mem[rec + 6];
      // Words 5 and 6 are saved first, so a change made by advance can be detected afterwards.
      Background.advance(mem[rec + 7], rec, mem[rec + 8] != 0, 9);
      if (mem[rec + 5] != anim || mem[rec + 6] != step) {
         layout(rec);
      }
   }

   /** Draws the sprite's frame on Canvas.graphics. */
   public static void draw(int rec) {
      short[] mem = GameState.currentShorts;
      Background.drawLayer(mem[rec + 7], Background.frameAt(mem[rec + 7], mem[rec + 5], mem[rec + 6]), mem[rec + 10], mem[rec + 11]);
   }

   /** Marks the sprite changed and puts the bounds of its frame at its anchor into words 0-3. */
   private static void layout(int rec) {
      short[] mem = GameState.currentShorts;
      // The changed bit is set on each layout, even when the bounds stay the same.
      mem[rec + 4] |= 0x4000;
      Canvas.layoutSprite(mem, rec, mem[rec + 7], Background.frameAt(mem[rec + 7], mem[rec + 5], mem[rec + 6]), mem[rec + 10], mem[rec + 11]);
   }
}
