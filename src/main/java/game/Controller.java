package game;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map. Its data is entry mapIndex of /res/m.bin: s16 width and s16 height in tiles, then
 * width * height tile codes row by row (0 empty, 1 solid, 2 to 4 track tiles). Tiles are 16 by 16
 * pixels and every lookup takes pixel coordinates.
 */
public final class Controller {
  /** Fill colour per tile code; code 0 is the sky painted behind everything. */
  private static final int[] colors = {0x80C0F0, 0x806040, 0x40A040, 0xD0A020, 0xA04040};
  public int tileWidth = 16;
  public int tileHeight = 16;
  private int viewWidth;
  private int viewHeight;
  private int cameraX;
  private int cameraY;
  private int columns;
  private int rows;
  private byte[] tiles;

  public Controller(int viewW, int viewH) {
    viewWidth = viewW;
    viewHeight = viewH;
  }

  /**
   * Step 0 loads the map; the later steps have nothing left to do.
   */
  public final void setupLayer(int mapIndex, int viewY, int viewScale, int viewFlags, int step) {
    if (step == 0) {
      // Only step 0 reads data; the other arguments are not used here.
      tiles = GameMIDlet.readResource("/res/m.bin", mapIndex);
      columns = GameMIDlet.readInt(tiles, 0, 2);
      rows = GameMIDlet.readInt(tiles, 2, 2);
    }
  }

  /**
   * Outside the map the sides read solid, so nothing walks off, and above and below read empty,
   * so a fall through the bottom leaves the map.
   */
  public final int tileAt(int px, int py) {
    if (px < 0 || px >= columns * tileWidth) {
      return 1;
    }
    if (py < 0 || py >= rows * tileHeight) {
      return 0;
    }
    // Skips the 4-byte header. On map 0 (40 columns), px 100 and py 680 read row 42, column 6,
    // byte 1690.
    return tiles[4 + py / tileHeight * columns + px / tileWidth];
  }

  public final int pixelWidth() {
    return columns * tileWidth;
  }

  public final int pixelHeight() {
    return rows * tileHeight;
  }

  /** Camera top-left in pixels. */
  public final void setCenter(int px, int py) {
    cameraX = px;
    cameraY = py;
  }

  public final void update() {
  }

  /**
   * Paints the whole view with the sky first, as nothing is drawn under the map.
   */
  public final void draw(Graphics g) {
    g.setColor(colors[0]);
    g.fillRect(0, 0, viewWidth, viewHeight);
    // Clamped to the map, so a camera past its edges draws only existing tiles and shows sky
    // elsewhere.
    int firstColumn = Math.max(cameraX / tileWidth, 0);
    int firstRow = Math.max(cameraY / tileHeight, 0);
    int lastColumn = Math.min((cameraX + viewWidth - 1) / tileWidth, columns - 1);
    int lastRow = Math.min((cameraY + viewHeight - 1) / tileHeight, rows - 1);
    for (int row = firstRow; row <= lastRow; row++) {
      for (int column = firstColumn; column <= lastColumn; column++) {
        int code = tiles[4 + row * columns + column];
        if (code != 0) {
          // Tile codes index colors, so they must stay in 0 to 4.
          g.setColor(colors[code]);
          g.fillRect(column * tileWidth - cameraX, row * tileHeight - cameraY, tileWidth, tileHeight);
        }
      }
    }
  }

  public final void dispose() {
    // tileAt and draw need setupLayer step 0 again after this.
    tiles = null;
  }
}
