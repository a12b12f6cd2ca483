/*
 * Short-lived sprite bound to the current scene, which it keeps as a TerrainWalker in parent.
 * Frames 3 and 4 are its live phase. In that phase it deals 2 damage, and when it touches the
 * parent while over the parent's surface tile it reports the hit through parent.onCollide and
 * switches to frame 2. Frames 0 to 2 only wait for their animation to end and then remove the
 * sprite.
 */
package game;

public final class Carrier extends Sprite {

    private TerrainWalker parent = null;

    public Carrier(int pos, SpriteData data) {
        super(pos, data);
    }

    protected boolean load(byte[] data) {
        super.load(data);

        // stage.scene is cast to TerrainWalker, so any other scene type throws
        // ClassCastException.
        parent = (TerrainWalker)stage.scene;

        loops = false;

        return false;
    }
    
    protected boolean onInit(int x, int y, int animation) {
        xPos = x;
        yPos = y;
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        loops = false;

        // Read again on every init, so parent matches the scene current at that moment.
        parent = (TerrainWalker)stage.scene;

        setFrame(animation);

        return true;
    }

    /**
     * Only the live frames 3 and 4 hurt; frame 2, reached after a hit, deals 0.
     */
    protected int getDamage() {
        switch (frameIndex) {
            case 3:
            case 4:
                return 2;
        }
        return 0;
    }

    public void think() {
        switch (frameIndex) {
            case 0:
            case 1:
            case 2:
                if (isFrameEnded()) {
                    remove();
                }
                break;
            case 3:
            case 4:
                if(collidesWithBox(parent, 0)) {

                    int x = xPos >> 10;
                    int y = yPos >> 10;
                    int surfaceTile = parent.getSurfaceTile();
                    // Coordinates >> 10 give pixels. Only a hit on the parent's surface tile
                    // triggers it, and frame 2 then ends in removal.
                    if (tileMap.tileAt(x, y) == surfaceTile){

                        parent.onCollide(this);

                        setFrame(2);
                    }
                }
                break;
        }

        return;
    }
}
