/*
 * Each line holds a first field, then KEY/TICKS steps. A positive key plays that note for TICKS;
 * any other key adds TICKS of rest before the next note. Notes become note-on/note-off pairs with
 * delta times. Every track ends with the end-of-track meta event, and exactly thirteen clips are
 * required.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * /sounds.bin: a pack of 13 clips from data/sounds.txt, each a whole MIDI file (format 0, one
 * track of piano notes), whose first byte 'M' makes SoundPlayer.play choose audio/midi.
 */
public class Sounds {

   public static void write(File data, File out) throws Exception {
      List<byte[]> clips = new ArrayList<>();
      for (String line : Files.readAllLines(new File(data, "sounds.txt").toPath())) {
         String[] fields = line.split("#")[0].trim().split("\\s+");
         // Lines with no step after the first field give no clip.
         if (fields.length < 2) {
            continue;
         }
         Out track = new Out();
         int delta = 0;
         for (int i = 1; i < fields.length; i++) {
            int key = Integer.parseInt(fields[i].split("/")[0]);
            int ticks = Integer.parseInt(fields[i].split("/")[1]);
            if (key > 0) {
               // Pending rest is the delay before the note-on (velocity 100), and the note-off
               // (velocity 64) follows after the note's ticks. "x 0/48 60/96" gives 30 90 3C 64 60
               // 80 3C 40.
               time(track, delta).u8(0x90).u8(key).u8(100);
               time(track, ticks).u8(0x80).u8(key).u8(64);
               delta = 0;
            } else {
               delta += ticks;
            }
         }
         // Any trailing rest becomes the delay before the end-of-track event.
         time(track, delta).u8(0xFF).u8(0x2F).u8(0);
         Out midi = new Out();
         // Header: length 6, format 0, one track, 96 ticks per quarter note.
         midi.bytes("MThd".getBytes()).bytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96}).bytes("MTrk".getBytes());
         int size = track.size();
         // Track length is big-endian 32-bit.
         midi.u8(size >>> 24).u8(size >> 16 & 255).u8(size >> 8 & 255).u8(size & 255).bytes(track.toByteArray());
         clips.add(midi.toByteArray());
      }
      if (clips.size() != 13) {
         throw new IllegalArgumentException("sounds.txt: 13 clips, not " + clips.size());
      }
      Out.save(new File(out, "sounds.bin"), Out.pack(clips));
   }

   /** A MIDI delta time: 7 bits a byte, high group first, the top bit set on all but the last. */
   private static Out time(Out out, int ticks) {
      // Writes a group only once the value reaches it: 200 gives 0x81 0x48, 100 just 0x64.
      for (int shift = 21; shift > 0; shift -= 7) {
         if (ticks >> shift != 0) {
            out.u8(ticks >> shift & 127 | 128);
         }
      }
      return out.u8(ticks & 127);
   }
}
