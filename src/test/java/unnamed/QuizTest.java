/*
 * Plays the quiz of game 7 at level 0 with its tutorial marked seen. It checks wrong answers, a
 * question left to time out, the demo's question order and the quit prompt. start() resets the
 * stack and passes the game's name screen, leaving the first question in state 3. Answers go
 * through PageSequence's cursor: currentSlot is the highlighted row and rightRow the right one.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.RoundTest.tick;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class QuizTest {

   @BeforeClass
   public static void load() throws Exception {
      RoundTest.load();
   }

   /** A level of the quiz (game 7) from the menu, the tutorial seen, past the game's name. */
   private static void start() {
      GameMain.stackTop = 0;
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      // Byte 188 at 1 skips the tutorial; handleCommand's second argument is the level, as the
      // demo test's level 1 shows.
      BitUtil.setByte(7, 188, 1);
      GameMain.handleCommand(7, 0);
      tick(49184);
      tick(0);
      assertEquals(3, GameState.state);
   }

   @Test
   public void eachQuestionIsAnsweredRightAfterOneWrongTryToTheRoundsResult() {
      start();
      int questions = 0;
      int total = 0;
      for (int i = 0; i < 500 && GameMain.stackTop > 0; i++) {
         if (GameState.state != 3) {
            tick(GameState.state == 11 ? 49184 : 0);
            continue;
         }
         questions++;
         int right = PageSequence.rightRow;
         // When the cursor starts on the right row, key 4352 moves it off first, so the first
         // confirm is always a miss.
         if (PageSequence.currentSlot == right) {
            tick(4352);
         }
         int wrong = PageSequence.currentSlot;
         tick(49184);
         // a miss: the row is marked and tried, a second is added, the cursor leaves the row
         assertEquals(3, GameState.state);
         assertEquals(1, GameState.misses);
         assertEquals(1 << wrong, PageSequence.usedMask);
         assertEquals(0, GameState.currentShorts[PageSequence.labelsStart + wrong * 12 + 4] & 0x2000);
         assertEquals(1000, GameState.penaltyTime);
         // At most four 1028 presses bring the cursor to the right row, and it must never land on
         // the missed row.
         for (int k = 0; k < 4 && PageSequence.currentSlot != right; k++) {
            tick(1028);
            assertTrue(PageSequence.currentSlot != wrong);
         }
         tick(49184);
         assertEquals(4, GameState.state);
         // A question's time is elapsed plus the 1000 ms penalty; three of these summed and
         // divided by 100 give the stored best time.
         total += GameState.elapsed + 1000;
      }
      assertEquals(3, questions);
      assertEquals(0, GameMain.stackTop);
      // the round's time, its penalties in, recorded as level 0's best time
      assertEquals(total / 100, BitUtil.readField(7, 20));
   }

   @Test
   public void theDemoAsksAGroupsQuestionsInTheirOrder() {
      GameMain.stackTop = 0;
      GameMain.stack[0] = 6;
      GameState.mode = 0;
      BitUtil.setByte(7, 188, 0);
      GameMain.handleCommand(7, 1);
      int[] right = {-1, -1};
      // rightRow is read on every tick, so each entryIndex keeps the last value seen before the
      // next question.
      for (int i = 0; i < 2000 && PageSequence.entryIndex < 2; i++) {
         right[PageSequence.entryIndex] = PageSequence.rightRow;
         tick(SequencePlayer.waitingInput ? 49184 : 0);
      }
      // level 1 asks group 0's first two questions, right at the third answer and at the first
      assertEquals(2, right[0]);
      assertEquals(0, right[1]);
      // 65536 leaves the demo at once.
      tick(65536);
      assertEquals(0, GameMain.stackTop);
   }

   @Test
   public void aQuestionLeftAloneCountsItsSixthMarkAndShowsTheRightAnswer() {
      start();
      while (GameState.state == 3) {
         tick(0);
      }
      // The question's clock stops at 10000 ms while the round is charged 14000.
      assertEquals(10000, GameState.elapsed);
      // the first question is of group 0, whose sixth mark is 14 s
      assertEquals(14000, GameState.roundTime);
      // Each row has two slot records of 12 shorts, and the marker is the second: right row 2
      // gives slotsStart + 60, shown when bit 0x2000 is clear.
      int marker = PageSequence.slotsStart + (PageSequence.rightRow * 2 + 1) * 12;
      assertEquals(0, GameState.currentShorts[marker + 4] & 0x2000);
   }

   @Test
   public void theQuitQuestionStopsTheClocksNoGoesOnWithTheSameTimeAndYesLeaves() {
      start();
      // One tick of play comes first, so the clock has run before 65536 opens the quit question in
      // state 6.
      tick(0);
      tick(65536);
      assertEquals(6, GameState.state);
      int elapsed = GameState.elapsed;
      int clock = GameState.clockTime;
      // 300 idle ticks must leave both elapsed and clockTime unchanged.
      for (int i = 0; i < 300; i++) {
         tick(0);
      }
      assertEquals(elapsed, GameState.elapsed);
      assertEquals(clock, GameState.clockTime);
      tick(65536);
      assertEquals(3, GameState.state);
      assertEquals(elapsed, GameState.elapsed);
      tick(0);
      // After No, one tick adds exactly GameMain.frameMs.
      assertEquals(elapsed + GameMain.frameMs, GameState.elapsed);
      tick(65536);
      // 65536 asks again and 32768 answers yes, which empties the stack.
      tick(32768);
      assertEquals(0, GameMain.stackTop);
   }
}
