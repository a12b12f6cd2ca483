/*
 * Parses an animation script from a stream into a table of frame ids with x/y offsets and a set of
 * sequences whose entries are keyed by tick and slot. The constructor reads everything once, and
 * after that the object is only queried. findFrame finds a sequence by id, then finds the first
 * entry with the given tick and slot, and copies its fields into a caller's buffer. findOffset
 * does the same for a frame id's offset pair. Parsing stops at the first exception, which is
 * printed.
 */
package game;

import java.io.InputStream;

final class AnimationData {
   int frameCount;
   short[] frameIds;
   short[] frameOffsetX;
   short[] frameOffsetY;
   int seqCount;
   byte[] seqIds;
   byte[] seqFrameCounts;
   short[][][] seqFrames;

   public AnimationData(InputStream stream) {
      this.readData(stream);
   }

   private void readData(InputStream stream) {
      try {
         // The first value is read and dropped, which keeps the frame count at the right position
         // in the stream.
         GameMIDlet.readByte(stream);
         // A count of zero or less leaves the frame arrays null, and findOffset tests frameCount
         // before touching them.
         this.frameCount = GameMIDlet.readByte(stream);
         if (this.frameCount > 0) {
            this.frameIds = new short[this.frameCount];
            this.frameOffsetX = new short[this.frameCount];
            this.frameOffsetY = new short[this.frameCount];

            for(int i = 0; i < this.frameCount; ++i) {
               // Each frame record is three shorts, in the order id, x offset, y offset.
               this.frameIds[i] = GameMIDlet.readShort(stream);
               this.frameOffsetX[i] = GameMIDlet.readShort(stream);
               this.frameOffsetY[i] = GameMIDlet.readShort(stream);
            }
         }

         this.seqCount = GameMIDlet.readByte(stream);
         // This value is read and dropped before the seqCount check, so it is consumed even when
         // there are no sequences.
         GameMIDlet.readByte(stream);
         if (this.seqCount <= 0) {
            return;
         }

         this.seqIds = new byte[this.seqCount];
         this.seqFrameCounts = new byte[this.seqCount];
         this.seqFrames = new short[this.seqCount][][];

         for(int seq = 0; seq < this.seqCount; ++seq) {
            this.seqIds[seq] = GameMIDlet.readByte(stream);
            this.seqFrameCounts[seq] = GameMIDlet.readByte(stream);
            this.seqFrames[seq] = new short[this.seqFrameCounts[seq]][];

            for(int entry = 0; entry < this.seqFrameCounts[seq]; ++entry) {
               // tick, slot, value, offset x, offset y, chain flag, chain params
               this.seqFrames[seq][entry] = new short[8];
               this.seqFrames[seq][entry][0] = GameMIDlet.readShort(stream);
               this.seqFrames[seq][entry][1] = GameMIDlet.readByte(stream);
               this.seqFrames[seq][entry][2] = GameMIDlet.readByte(stream);
               this.seqFrames[seq][entry][3] = GameMIDlet.readShort(stream);
               this.seqFrames[seq][entry][4] = GameMIDlet.readShort(stream);
               this.seqFrames[seq][entry][5] = GameMIDlet.readByte(stream);
               // Fields 6 and 7 are in the stream only when the chain flag is positive; otherwise
               // they stay 0 from the array allocation.
               if (this.seqFrames[seq][entry][5] > 0) {
                  this.seqFrames[seq][entry][6] = GameMIDlet.readByte(stream);
                  this.seqFrames[seq][entry][7] = GameMIDlet.readByte(stream);
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns false when no sequence has seqId or no entry has both tick and slot. out needs at
    * least six elements. out[4] and out[5] are written only when the chain flag is positive, so
    * otherwise they keep what the caller left there.
    */
   public final boolean findFrame(int seqId, int tick, int slot, short[] out) {
      boolean found = false;
      int seq = 0;

      for(; seq < this.seqCount; ++seq) {
         if (this.seqIds[seq] == seqId) {
            found = true;
            break;
         }
      }

      if (!found) {
         return false;
      }

      // seq is declared before the search loop so the matched index is still available here.
      for(int i = 0; i < this.seqFrameCounts[seq]; ++i) {
         short[] entry = this.seqFrames[seq][i];
         if (entry[0] == tick && entry[1] == slot) {
            out[0] = entry[2];
            out[1] = entry[3];
            out[2] = entry[4];
            out[3] = entry[5];
            if (entry[5] > 0) {
               out[4] = entry[6];
               out[5] = entry[7];
            }

            return true;
         }
      }

      return false;
   }

    public final boolean findFrameDefault(int seqId, int tick, short[] out) {
      return this.findFrame(seqId, tick, 4, out);
   }

   /**
    * On a miss out is left unchanged.
    */
   public final boolean findOffset(int id, short[] out) {
      if (this.frameCount <= 0) {
         return false;
      } else {
         for(int i = 0; i < this.frameCount; ++i) {
            if (this.frameIds[i] == id) {
               out[0] = this.frameOffsetX[i];
               out[1] = this.frameOffsetY[i];
               return true;
            }
         }

         return false;
      }
   }
}
