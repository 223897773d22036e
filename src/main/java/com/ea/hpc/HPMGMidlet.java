/*
 * startApp builds and starts the canvas only on its first call, before showing it. Later calls, as
 * after a pause, show the same canvas again. destroyApp raises the stop flag for the loop, then
 * tells the platform the MIDlet is done.
 */
package com.ea.hpc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameMain;

/**
 * The MIDlet the JAD starts. It hands itself, the display and the full-screen canvas to GameMain
 * and lets the canvas run the game loop.
 */
public class HPMGMidlet extends MIDlet {

   protected void startApp() {
      if (GameMain.canvas == null) {
         GameMain.midlet = this;
         GameMain.display = Display.getDisplay(this);
         GameMain.canvas = new GameCanvas();
         GameMain.canvas.start();
         GameMain.display.setCurrent(GameMain.canvas);
      } else {
         GameMain.display.setCurrent(GameMain.canvas);
      }
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      GameMain.stopRequested = true;
      notifyDestroyed();
   }
}
