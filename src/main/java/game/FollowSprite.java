package game;

public final class FollowSprite extends Sprite {
  // follow state
  public boolean followLeader = false;
  public int offsetX;
  public int offsetY;

  public FollowSprite(int type, SpriteData spriteData) {
    super(type, spriteData);
  }

  /**
   * Kind 1 removes itself on its frame's last tick. Kind 6, when touching the player while the
   * player's hp is nonzero, adds 10 to it, capped at 20, then plays frame 1 once and removes
   * itself. Kind 33 tracks the player at a fixed-point offset.
   */
  public final void think() {
    switch (kind) {
      case 1:
        if (frameTick == (frameLength - 1)) {
          remove();
          return;
        }
        break;
      case 6:
        if (frameIndex == 0) {
          Sprite player = stage.getPlayer();
          if (player.hp != 0 && collidesWithBox(player, 0)) {
            player.hp += 10;
            if (player.hp > 20) {
              player.hp = 20;
            }
            setFrame(1);
            loops = false;
          }
        } else if ((frameIndex == 1) && isFrameEnded()) {
          remove();
        }
        break;
      case 33:
        if (followLeader) {
          Engine engine = Engine.getInstance();
          Sprite leader = engine.getPlayer();
          if (leader != null) {
            xPos = leader.xPos + offsetX;
            yPos = leader.yPos + offsetY;
          }
        }
    }
  }

  /**
   * Animates only; velocity is ignored.
   */
  public final void update() {
    advanceFrame();
  }

  /**
   * Overrides the base masses, so kind 6 here weighs 30.
   */
  public final int getMass() {
    return 30;
  }
}
