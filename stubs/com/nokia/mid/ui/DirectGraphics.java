// Stand-in for the Nokia UI API's DirectGraphics: draws ARGB 4444 pixels through MIDP drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
  public static final int TYPE_USHORT_4444_ARGB = 4444;
  public static final int FLIP_HORIZONTAL = 8192;
  public static final int FLIP_VERTICAL = 16384;
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_180 = 180;
  public static final int ROTATE_270 = 270;

  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  /**
   * Draws a width x height block read from pixels (ARGB 4444; alpha 0 is transparent). The flips
   * are applied first, then the counter-clockwise turn; x, y is the top-left of the turned
   * block, which is height x width for a 90 or 270 degree turn. Only TYPE_USHORT_4444_ARGB is
   * drawn.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
      int x, int y, int width, int height, int manipulation, int format) {
    if (width <= 0 || height <= 0) {
      return;
    }
    boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
    boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
    int turn = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
    boolean quarter = turn == ROTATE_90 || turn == ROTATE_270;
    int outWidth = quarter ? height : width;
    int[] out = new int[width * height];

    for (int sy = 0; sy < height; sy++) {
      for (int sx = 0; sx < width; sx++) {
        // The transparency and format arguments are never read: every block is taken as ARGB 4444
        // with its alpha kept, unlike the Nokia API, where format picks the pixel layout.
        int p = pixels[offset + sy * scanlength + sx] & 0xFFFF;
        int a = p >> 12 & 0xF;
        int argb = a == 0 ? 0
            : (a * 17) << 24 | (p >> 8 & 0xF) * 17 << 16 | (p >> 4 & 0xF) * 17 << 8 | (p & 0xF) * 17;
        int fx = flipX ? width - 1 - sx : sx;
        int fy = flipY ? height - 1 - sy : sy;
        int dx;
        int dy;
        if (turn == ROTATE_90) {
          dx = fy;
          dy = width - 1 - fx;
        } else if (turn == ROTATE_180) {
          dx = width - 1 - fx;
          dy = height - 1 - fy;
        } else if (turn == ROTATE_270) {
          dx = height - 1 - fy;
          dy = fx;
        } else {
          dx = fx;
          dy = fy;
        }
        out[dy * outWidth + dx] = argb;
      }
    }

    // The host's drawRGB takes no block that leaves the surface, so only the part inside the clip
    // is handed on.
    int outHeight = quarter ? width : height;
    int left = Math.max(x, g.getClipX());
    int top = Math.max(y, g.getClipY());
    int right = Math.min(x + outWidth, g.getClipX() + g.getClipWidth());
    int bottom = Math.min(y + outHeight, g.getClipY() + g.getClipHeight());
    if (left < right && top < bottom) {
      g.drawRGB(out, (top - y) * outWidth + left - x, outWidth, left, top, right - left,
          bottom - top, true);
    }
  }
}
