/*
 * Drives the calendar, pushed as state 15, through a finished level, a demo round, the intro and
 * the rank formula. CalendarGame's private month and cursorDay are read by reflection. MidpRunner
 * gives the class one record store, so the first test deletes "progress" at its end. Later tests
 * reset stackTop and the tutorial bytes themselves.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class CalendarTest {

   /**
    * Reads a static int field by name past private access; it throws if the field is missing or
    * not an int.
    */
   private static int get(String name) throws Exception {
      Field field = CalendarGame.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getInt(null);
   }

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
   }

   @Test
   public void aFinishedLevelShowsTheNextDayAndIsKeptForAContinue() throws Exception {
      GameMain.stack[0] = 6;
      BitUtil.setByte(4, 188, 1);
      GameMain.pushState((byte)15);
      // level 4: Word Trail level 0 on 14 March, of weight 5; level 5 is on 4 April
      CalendarGame.currentIndex = 4;
      CalendarGame.totalScore = CalendarGame.totalWeight = 0;
      CalendarGame.startLevel();
      for (int i = 0; i < 3000 && CalendarGame.currentIndex == 4; i++) {
         // While the pushed game 10 is in state 3, RoundTest.nextStep supplies the moves;
         // otherwise 49184 moves on through the other screens.
         tick(GameMain.stack[GameMain.stackTop] == 10 && GameState.state == 3 ? RoundTest.nextStep() : 49184);
      }
      // Then idles with no key until only the calendar is above the base entry and it is back in
      // state 3.
      for (int i = 0; i < 500 && (GameMain.stackTop != 1 || GameState.state != 3); i++) {
         tick(0);
      }
      assertEquals(15, GameMain.stack[1]);
      assertEquals(3, GameState.state);
      assertEquals(5, CalendarGame.currentIndex);
      assertEquals(3, get("month"));
      assertEquals(4, get("cursorDay"));
      // grade 0 at weight 5 scores 10
      assertEquals(5, CalendarGame.totalWeight);
      assertEquals(10, CalendarGame.totalScore);
      // Clearing currentIndex and then running BitUtil.init shows that the index and score come
      // back from the saved record, not from memory.
      CalendarGame.currentIndex = -1;
      BitUtil.init();
      assertEquals(5, CalendarGame.currentIndex);
      assertEquals(10, CalendarGame.totalScore);
      // the next test class starts with a new player
      RecordStore.deleteRecordStore("progress");
   }

   @Test
   public void aDemosRoundLeavesTheDayAndMarksTheTutorialSeen() {
      GameMain.stack[0] = 6;
      // Starts from a stack of one entry, whatever an earlier test left behind.
      GameMain.stackTop = 0;
      // Byte 188 at 0 makes the day start as a demo, and byte 189 is set to 5; afterwards 188 must
      // be 1 and 189 still 5.
      BitUtil.setByte(4, 188, 0);
      BitUtil.setByte(4, 189, 5);
      GameMain.pushState((byte)15);
      CalendarGame.currentIndex = 4;
      CalendarGame.totalScore = CalendarGame.totalWeight = 0;
      CalendarGame.startLevel();
      playDay();
      assertTrue(GameState.autoPlay);
      // Pressing 49184 only while a message waits for input lets the demo play through on its own.
      for (int i = 0; i < 3000 && GameMain.stackTop > 1; i++) {
         tick(SequencePlayer.waitingInput ? 49184 : 0);
      }
      assertEquals(15, GameMain.stack[GameMain.stackTop]);
      assertEquals(4, CalendarGame.currentIndex);
      assertEquals(0, CalendarGame.totalScore);
      assertEquals(5, BitUtil.readByte(4, 189));
      assertEquals(1, BitUtil.readByte(4, 188));
      // the player's round next
      playDay();
      assertFalse(GameState.autoPlay);
      GameMain.popState();
      GameMain.popState();
   }

   /** From the calendar page to the day's game. */
   private static void playDay() {
      // Presses 49184 until something is pushed over the calendar, which must be the day's game,
      // state 10.
      for (int i = 0; i < 500 && GameMain.stackTop == 1; i++) {
         tick(49184);
      }
      assertEquals(10, GameMain.stack[GameMain.stackTop]);
   }

   @Test
   public void theIntroShowsTheFiguresWithoutAPick() {
      GameMain.stack[0] = 6;
      GameMain.stackTop = 0;
      GameMain.pushState((byte)15);
      CalendarGame.startGame();
      // During the intro, neither key 2048 nor key 8192 may change the selected figure.
      int figure = Display2.getSelection();
      tick(2048);
      assertEquals(figure, Display2.getSelection());
      tick(8192);
      assertEquals(figure, Display2.getSelection());
      GameMain.popState();
   }

   @Test
   public void theRankWeighsTheScoresAgainstTheWeights() {
      // With weight 240, scores of 0, 360 and 401 give ranks 20, 10 and 1, so a higher score
      // against the same weight gives a lower rank number.
      CalendarGame.totalWeight = 240;
      CalendarGame.totalScore = 0;
      assertEquals(20, CalendarGame.getRank());
      CalendarGame.totalScore = 360;
      assertEquals(10, CalendarGame.getRank());
      CalendarGame.totalScore = 401;
      assertEquals(1, CalendarGame.getRank());
   }
}
