/*
 * makeSymbol writes a symbol record at writePos and adds it to GameState's list. Each tick
 * GameState.walk passes the record to update, which works out the position from the start point,
 * the velocity and the ms flown, refreshes the bounds and hides the record once it is off the
 * bottom.
 */
package unnamed;

/**
 * BattleScreen's symbols: records of kind 36, 16 words. +5 -32768 and +6 the symbol's layer-6
 * frame (the first of its 2 bytes in the table), +7 the symbol, +8 and +9 where it starts, +10 and
 * +11 its velocity in 1/4096 pixel a ms, +12 and +13 where it is, +14 the ms it has flown, +15 1
 * while it flies.
 */
public final class Collision {


   /** A symbol's record at x, y, at rest. */
   public static short makeSymbol(int symbol, int x, int y) {
      short[] m = GameState.currentShorts;
      int rec = GameState.writePos;
      // -32732 is 0x8024 as a short: kind 36 with the top bit set, a bit that walk's 0x1FFF mask
      // drops.
      m[rec + 4] = -32732;
      m[rec + 5] = -32768;
      m[rec + 6] = GameState.currentBytes[BattleScreen.symbolTable + (symbol << 1)];
      m[rec + 7] = (short)symbol;
      m[rec + 8] = m[rec + 12] = (short)x;
      m[rec + 9] = m[rec + 13] = (short)y;
      m[rec + 14] = m[rec + 15] = 0;
      Canvas.layoutSprite(m, rec, 6, m[rec + 6], x, y);
      return GameState.makeHandle(16);
   }

   public static void setTick(int a) {
   }

   /**
    * Moves a flying symbol by GameMain.frameMs. It falls by 40/64 of 1/4096 pixel a ms each ms
    * (BattleScreen aims it so that it reaches y 240 in flightMs ms) and hides once it is below
    * the screen.
    */
   public static void update(int rec) {
      short[] m = GameState.currentShorts;
      if (m[rec + 15] != 0) {
         int t = m[rec + 14] += GameMain.frameMs;
         m[rec + 12] = (short)(m[rec + 8] + (m[rec + 10] * t >> 12));
         // The t * t term adds 20 t² / 64 in 1/4096 pixel. Example: a symbol starting at rest has
         // fallen (20 * 640 * 640 >> 6) >> 12 = 31 pixels after 640 ms.
         m[rec + 13] = (short)(m[rec + 9] + (m[rec + 11] * t + (20 * t * t >> 6) >> 12));
         Canvas.layoutSprite(m, rec, 6, m[rec + 6], m[rec + 12], m[rec + 13]);
         // Word 1 is the top of the new bounds, so the record hides only once the whole frame lies
         // below y 240.
         if (m[rec + 1] >= 240) {
            GameState.hideNode(rec);
         }
      }
   }
}
