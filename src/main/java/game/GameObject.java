package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable frame sets, with a static pool of 90 slots. A poolState of 1 marks a locked
 * slot, which clearUnlocked and freeUnlocked leave alone. create sends type 4 to EffectFactory and
 * other types to PackedFrame, and returns null if construction throws.
 */
public class GameObject {
   protected int paletteCount;
   protected int rowStride;
   protected int rowCount;
   protected short frameCount;
   protected short[] frameXs;
   protected short[] frameYs;
   protected short[] frameWidths;
   protected short[] frameHeights;
   protected int width;
   protected int height;
   protected int clipWidth;
   protected int clipHeight;
   public static GameObject[] pool = new GameObject[90];
   protected static int[] poolState = new int[90];

   protected GameObject() {
   }

    public void paint(Graphics graphics, int x, int y, int frame, int flags, int layer) {
   }

    public static final void clearUnlocked() {
      for(int slot = 0; slot < poolState.length; ++slot) {
         if (poolState[slot] != 1) {
            poolState[slot] = 0;
         }
      }

   }

    public static final void freeUnlocked() {
      for(int slot = 0; slot < poolState.length; ++slot) {
         if (poolState[slot] != 1 && pool[slot] != null) {
            // onRecycle runs before the slot is emptied.
            pool[slot].onRecycle();
            pool[slot] = null;
            poolState[slot] = 0;
         }
      }

   }

    public void onRecycle() {
   }

    /**
     * A slot already at 1 cannot be changed here, so through these methods a lock is permanent.
     */
    public static final void lockSlot(int slot, int state) {
      if (poolState[slot] != 1) {
         poolState[slot] = state;
      }

   }

    public static GameObject create(int type, int param) {
      try {
         if (type != 4) {
            return PackedFrame.create(type, param);
         }
         return EffectFactory.create(type, param);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
}
