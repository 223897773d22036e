/*
 * Holds progress as eight PAGE-byte pages plus bitTable, counts and totals, all read and written
 * as one DataStream record. init must run first: it allocates the arrays and sets defaults, then
 * overwrites them from record 1 if the store has a record. recordRound updates the played game's
 * page from GameState and saves. saveCalendar and saveLanguage rewrite the same whole record.
 * Every store error is swallowed, so a failed load keeps the defaults and a failed save leaves the
 * change only in memory.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress, kept in one record of the RMS record store "progress": a page of
 * PAGE bytes per game (grade counts, best times and their dates, graph points, grade marks,
 * the tutorial-seen flag 188, calendar grades 189+, unlocked levels 192), then the totals, the
 * calendar's figure and the options (sound, vibration, language), last the calendar's place.
 */
public final class BitUtil {

   /**
    * The highest page offset used, 192, is the last byte of a page.
    */
   private static final int PAGE = 193;

   /**
    * The pages end to end: page p, offset o is index p * PAGE + o.
    */
   private static byte[] pages;

   public static int bitPos;
   public static byte[] bitTable;
   public static int[] counts;
   public static long elapsed;
   public static int losses;
   public static int timeLeft;
   public static int wins;

   /** The calendar's save point: the same record is written, with the calendar's figure. */
   public static void saveCalendar() {
      // The figure is kept in bitTable[13], which init reads back into CalendarGame.figure.
      bitTable[13] = CalendarGame.figure;
      saveProgress();
   }

   /**
    * A new player has level 0 of every game open and no calendar pending; a saved record
    * replaces it.
    */
   public static void init() {
      pages = new byte[8 * PAGE];
      bitTable = new byte[16];
      counts = new int[10];
      for (int page = 0; page < 8; page++) {
         // Byte 192 counts a game's open levels, so 1 means only level 0.
         setByte(page, 192, 1);
      }
      // -1 means no language chosen yet.
      GameMain.language = -1;
      CalendarGame.currentIndex = CalendarGame.extraIndex = -1;
      try {
         RecordStore store = RecordStore.openRecordStore("progress", true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Fields are read in the order saveProgress writes them; changing either order breaks
            // records already saved.
            in.readFully(pages);
            in.readFully(bitTable);
            for (int i = 0; i < counts.length; i++) {
               counts[i] = in.readInt();
            }
            elapsed = in.readLong();
            wins = in.readInt();
            losses = in.readInt();
            GameMain.soundPlayer.soundEnabled = in.readBoolean();
            GameMain.soundPlayer.vibrateEnabled = in.readBoolean();
            GameMain.language = in.readByte();
            CalendarGame.figure = bitTable[13];
            // counts[9] holds the calendar's best rank; saveProgress copies it back before
            // writing.
            CalendarGame.bestRank = counts[9];
            readCalendar(in);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /** The language chosen at start-up is kept. */
   public static void saveLanguage() {
      saveProgress();
   }

   /** A 16-bit field of a game's page. */
   public static int readField(int page, int offset) {
      // Little-endian: low byte at offset and high byte at offset + 1, each unsigned, so 0..65535.
      return readByte(page, offset) | readByte(page, offset + 1) << 8;
   }

   /** A byte of a game's page. */
   public static int readByte(int page, int offset) {
      // The mask makes the byte unsigned, 0..255.
      return pages[page * PAGE + offset] & 255;
   }

   public static void resetBits(int ignored) {
   }

   public static void saveProgress() {
      try {
         // counts[9] is refreshed from CalendarGame.bestRank so the written record holds the
         // current rank.
         counts[9] = CalendarGame.bestRank;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.write(pages);
         out.write(bitTable);
         for (int i = 0; i < counts.length; i++) {
            out.writeInt(counts[i]);
         }
         out.writeLong(elapsed);
         out.writeInt(wins);
         out.writeInt(losses);
         out.writeBoolean(GameMain.soundPlayer.soundEnabled);
         out.writeBoolean(GameMain.soundPlayer.vibrateEnabled);
         out.writeByte(GameMain.language);
         writeCalendar(out);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("progress", true);
         // Record 1 is overwritten when present; otherwise the record is added, and as the store's
         // first record it gets id 1.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static void setByte(int page, int offset, int value) {
      pages[page * PAGE + offset] = (byte)value;
   }

   /** Opens the next level of the game played (up to level 3) after grade band 0..2 on its level. */
   public static void unlockLevel(int band) {
      int page = GameState.gameId;
      // Level 1 passed with band 2 raises byte 192 to 3 when it is lower, opening level 2; band 3
      // and above opens nothing.
      if (band < 3 && readByte(page, 192) < Math.min(GameState.currentLevel + 2, 4)) {
         setByte(page, 192, GameState.currentLevel + 2);
      }
   }

   /** Writes a 16-bit field of a game's page. */
   public static void setField(int page, int offset, int value) {
      setByte(page, offset, value);
      // The byte cast keeps only bits 8..15 of value >> 8.
      setByte(page, offset + 1, value >> 8);
   }

   /**
    * Records a finished round of the game and level played, of grade band and ms: its grade
    * count, the level's best time (tenths) and its date, the level's graph (the last ten times,
    * the newest last, and the round's six grade marks), the game's rounds (184) and best grade
    * (187, + 1), the calendar's grade of the day (189 + level) or of the bonus round (186), the
    * next level per the band, the time played, a win (grade 0..2) or a loss; then saves.
    */
   public static void recordRound(int band, int ms) {
      int page = GameState.gameId;
      int level = GameState.currentLevel;
      // Times are kept in tenths of a second: 12345 ms gives 123.
      int time = ms / 100;
      // Grade counts are 16-bit fields at 2 * band: band 3's is at offset 6.
      setField(page, band << 1, readField(page, band << 1) + 1);
      int best = readField(page, 20 + (level << 1));
      // A best time of 0 means none yet, so the first round always sets it.
      if (best == 0 || time < best) {
         setField(page, 20 + (level << 1), time);
         Calendar now = Calendar.getInstance();
         setByte(page, 28 + level, now.get(Calendar.DAY_OF_MONTH));
         setByte(page, 32 + level, now.get(Calendar.MONTH));
         // The day and Calendar's 0-based month are stored as they are; the year is stored minus
         // 2000 in one byte.
         setByte(page, 36 + level, now.get(Calendar.YEAR) - 2000);
      }
      // Each level has ten 16-bit slots at 40 + 20 * level: slots 1..9 move down one, dropping the
      // oldest, and the new time goes last.
      int graph = 40 + 20 * level;
      for (int i = 0; i < 18; i += 2) {
         setField(page, graph + i, readField(page, graph + i + 2));
      }
      setField(page, graph + 18, time);
      for (int i = 0; i < 6; i++) {
         // Six grade marks come from GameState.currentShorts[47..52], two bytes each, at 124 + 12
         // * level.
         setField(page, 124 + 12 * level + (i << 1), GameState.currentShorts[47 + i]);
      }
      setField(page, 184, readField(page, 184) + 1);
      // Byte 187 holds band + 1, so 0 means no round yet; a lower band replaces a higher one.
      if (readByte(page, 187) == 0 || readByte(page, 187) > band + 1) {
         setByte(page, 187, band + 1);
      }
      // Mode 1 stores the band as the level's day grade and mode 3 at 186; other modes store
      // neither.
      if (GameState.mode == 1) {
         setByte(page, 189 + level, band);
      } else if (GameState.mode == 3) {
         setByte(page, 186, band);
      }
      unlockLevel(band);
      elapsed += ms;
      // Bands 0..2 count as wins, the same bound unlockLevel uses.
      if (band < 3) {
         wins++;
      } else {
         losses++;
      }
      saveProgress();
   }

   /** The calendar's place at the record's end: the level, the extra, the round and the score. */
   private static void readCalendar(DataInputStream in) throws Exception {
      CalendarGame.currentIndex = in.readInt();
      CalendarGame.extraIndex = in.readInt();
      CalendarGame.totalWeight = in.readInt();
      CalendarGame.totalScore = in.readInt();
   }

   private static void writeCalendar(DataOutputStream out) throws Exception {
      out.writeInt(CalendarGame.currentIndex);
      out.writeInt(CalendarGame.extraIndex);
      out.writeInt(CalendarGame.totalWeight);
      out.writeInt(CalendarGame.totalScore);
   }
}
