package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress, kept in one record of the RMS record store "progress": a page of
 * PAGE bytes per game (grade counts, best times and their dates, graph points, grade marks,
 * the tutorial-seen flag 188, calendar grades 189+, unlocked levels 192), then the totals, the
 * calendar variant and the options (sound, vibration, language).
 */
public final class BitUtil {

   private static final int PAGE = 193;

   private static byte[] pages;

   public static int bitPos;
   public static byte[] bitTable;
   public static int[] counts;
   public static long elapsed;
   public static int losses;
   public static int timeLeft;
   public static int wins;

   /** The calendar's save point: the same record is written. */
   public static void clear() {
      saveProgress();
   }

   /** A new player has level 0 of every game open; a saved record replaces it. */
   public static void init() {
      pages = new byte[8 * PAGE];
      bitTable = new byte[16];
      counts = new int[10];
      for (int page = 0; page < 8; page++) {
         setBits(page, 192, 1);
      }
      GameMain.gLevel = -1;
      try {
         RecordStore store = RecordStore.openRecordStore("progress", true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            in.readFully(pages);
            in.readFully(bitTable);
            for (int i = 0; i < counts.length; i++) {
               counts[i] = in.readInt();
            }
            elapsed = in.readLong();
            wins = in.readInt();
            losses = in.readInt();
            GameMain.mainMenu.loopEnabled = in.readBoolean();
            GameMain.mainMenu.vibrateEnabled = in.readBoolean();
            GameMain.gLevel = in.readByte();
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /** The language chosen at start-up is kept. */
   public static void nextBits() {
      saveProgress();
   }

   /** A 16-bit field of a game's page. */
   public static int readField(int page, int offset) {
      return readValue(page, offset) | readValue(page, offset + 1) << 8;
   }

   /** A byte of a game's page. */
   public static int readValue(int page, int offset) {
      return pages[page * PAGE + offset] & 255;
   }

   public static void resetBits(int ignored) {
   }

   public static void saveProgress() {
      try {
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
         out.writeBoolean(GameMain.mainMenu.loopEnabled);
         out.writeBoolean(GameMain.mainMenu.vibrateEnabled);
         out.writeByte(GameMain.gLevel);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("progress", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static void setBits(int page, int offset, int value) {
      pages[page * PAGE + offset] = (byte)value;
   }

   public static void unlockLevel(int a) {
      throw new UnsupportedOperationException();
   }
}
