package game;

/**
 * Makes the type 4 sheet (panel corners, arrows, HUD pieces) that the canvas and the engine paint
 * straight from GameObject.pool[4].
 */
public final class EffectFactory {
  /**
   * The sheet is entry 4 of /res/t.bin in the PackedFrame layout; PackedFrame.create puts it in
   * pool[type] with slot state lockState.
   */
  public static final GameObject create(int type, int lockState) {
    // All work is in PackedFrame.create; type and lockState pass through unchanged.
    return PackedFrame.create(type, lockState);
  }
}
