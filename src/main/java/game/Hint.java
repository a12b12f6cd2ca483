package game;

/**
 * The one-time key hint that Player.tickLanding checks: done once the player presses requiredKey.
 */
final class Hint {
  /**
   * Both fields are static, so the hint state is shared by every Player and outlives a restart of
   * the stage.
   */
  static boolean done;
  static int requiredKey;
}
