/*
 * start sets the game up before the loop thread runs. Each pass of the loop measures frameMs since
 * the previous pass, updates the state, paints and waits for the paint to finish, then sleeps for
 * the rest of loopDelay. Key events arrive on the lcdui event thread and write Input.pressed,
 * which the loop reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen lcdui canvas: runs the game loop (update, paint, wait) on its own thread and
 * turns key events into Input bits.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

   public GameCanvas() {
      setFullScreenMode(true);
   }

   /** Sets the game up, then runs its loop on a thread of its own. */
   public void start() {
      GameMain.initGame();
      new Thread(this).start();
   }

   public void run() {
      long last = System.currentTimeMillis();
      while (!GameMain.stopRequested) {
         long now = System.currentTimeMillis();
         // On the first pass last was set just before, so frameMs is close to 0.
         GameMain.frameMs = (int)(now - last);
         last = now;
         // A true from updateState ends the application and the thread.
         if (GameMain.updateState()) {
            GameMain.midlet.destroyApp(true);
            return;
         }
         repaint();
         // serviceRepaints waits until paint has run, so renderFrame never overlaps the next
         // update.
         serviceRepaints();
         long wait = GameMain.loopDelay - (System.currentTimeMillis() - now);
         try {
            // Always sleeps at least 1 ms, even when a frame took longer than loopDelay.
            Thread.sleep(wait > 1 ? wait : 1);
         } catch (InterruptedException e) {
         }
      }
   }

   protected void paint(Graphics g) {
      Canvas.graphics = g;
      GameMain.renderFrame();
   }

   /** The Input bit of a key code: digits 0-9 bits 0-9, arrows, fire, the soft keys, * and #. */
   private int keyBit(int keyCode) {
      if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return 1 << (keyCode - KEY_NUM0);
      }
      switch (keyCode) {
      case -6:
         return 32768;
      case -7:
         return 65536;
      case KEY_STAR:
         return 131072;
      case KEY_POUND:
         return 262144;
      }
      // Digit keys have already returned above, so key 2 yields bit 2, not up; Canvas.keyMasks
      // therefore joins both bits.
      switch (getGameAction(keyCode)) {
      case UP:
         return 1024;
      case RIGHT:
         return 2048;
      case DOWN:
         return 4096;
      case LEFT:
         return 8192;
      case FIRE:
         return 16384;
      }
      return 0;
   }

   protected void keyPressed(int keyCode) {
      Input.pressed |= keyBit(keyCode);
   }

   protected void keyReleased(int keyCode) {
      // Only this key's bit is cleared; other keys held down stay set.
      Input.pressed &= ~keyBit(keyCode);
   }
}
