/*
 * Draws sprite frames whose pixels are stored as 4-bit palette indices, two to a byte, in one
 * sheet per resource entry. create reads an entry of t.bin or t1.bin into per-frame rectangles,
 * palette rows and the packed sheet, and keeps it in pool[objectId]. paint takes a frame from the
 * low 12 bits of frameInfo and expands its rows through a palette into the shared rowBuffer as
 * 4444 ARGB shorts. It applies the static GameCanvas tint and clip settings and passes the buffer
 * to DirectGraphics.drawPixels with flip and rotation taken from the upper bits. onRecycle nulls
 * the arrays, so paint needs a frame that has not been recycled.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class PackedFrame extends GameObject {
  /**
   * Each palettes[p] holds paletteRow times 16 colours in 4444 ARGB; a frame's paletteIndex entry
   * selects which 16-colour row the nibbles index.
   */
  private short[][] palettes;
  private byte[] pixelData;
  public static int bufferSize = 4900;
  /**
   * Shared by every frame: paint writes width times height entries from index 0, so a frame fits
   * only if that product is at most bufferSize, e.g. 70 by 70 is exactly 4900.
   */
  private static short[] rowBuffer = new short[bufferSize];
  private byte[] paletteIndex;

  private PackedFrame() {
  }

  public final void paint(Graphics graphics, int x, int y, int frameInfo, int palette, int effect) {
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

    int transform = 0;
    // Flip is bit 31 XOR bit 15 (vertical: bit 30 XOR bit 14), so setting both bits of a pair
    // cancels out and draws unflipped.
    if (((frameInfo >> 31) & 1 ^ (frameInfo >> 15) & 1) != 0)
      transform |= DirectGraphics.FLIP_HORIZONTAL;
    if (((frameInfo >> 30) & 1 ^ (frameInfo >> 14) & 1) != 0)
      transform |= DirectGraphics.FLIP_VERTICAL;

    int cellIndex = frameInfo;
    int frameIndex = frameInfo & 0xFFF;
    short spriteWidth = frameWidths[frameIndex];
    short spriteHeight = frameHeights[frameIndex];

    // Bits 12 and 13 pick the rotation; 90 and 270 degrees swap width and height so the anchoring
    // and culling below use the on-screen footprint.
    switch (cellIndex & 0x3000) {
      case 4096:
        transform |= DirectGraphics.ROTATE_90;
        spriteWidth = frameHeights[frameIndex];
        spriteHeight = frameWidths[frameIndex];
        break;
      case 8192:
        transform |= DirectGraphics.ROTATE_180;
        break;
      case 12288:
        transform |= DirectGraphics.ROTATE_270;
        spriteWidth = frameHeights[frameIndex];
        spriteHeight = frameWidths[frameIndex];
        break;
      default:
        break;
    }

    // Only bit 31 is tested here, not the XOR, and the shift uses the rotated width, so the frame
    // ends at x instead of starting there.
    if ((cellIndex & Integer.MIN_VALUE) != 0)
      x -= spriteWidth;
    if ((cellIndex & 1073741824) != 0)
      y -= spriteHeight;

    if ((x + spriteWidth < 0) || (x > 240) || (y + spriteHeight < 0) || (y > 320))
      return;

    int bufferIndex = 0;

    // Shifted by 4 because each palette row has 16 entries, one per nibble value.
    int paletteOffset = this.paletteIndex[frameIndex] << 4;
    // pixels are packed two per byte, so odd edges take a single nibble
    boolean leadingNibble = frameXs[frameIndex] % 2 == 1;
    // True when the frame's last column falls on a high nibble, e.g. x 3 and width 4 cover columns
    // 3 to 6, and column 6 is the high half of byte 3.
    boolean trailingNibble = ((frameWidths[frameIndex] - frameXs[frameIndex] % 2) % 2 == 1);
    int endTileX = frameWidths[frameIndex] / 2;
    int startTileX = frameXs[frameIndex] / 2;
    // An odd start with an odd width needs one more byte: x 3, width 5 gives startTileX 1 and
    // endTileX 3, so the leading nibble supplies column 3 and bytes 2 and 3 supply columns 4 to 7.
    if (leadingNibble && !trailingNibble) {
      endTileX++;
    }

    for (int pixelRow = frameYs[frameIndex]; pixelRow < frameYs[frameIndex]
        + frameHeights[frameIndex]; pixelRow++) {
      int tileX = 0;

      // An odd start column is the low nibble of its byte, since each byte holds an even column in
      // its high nibble and the next odd column in its low one.
      if (leadingNibble) {
        // rowStride is read as the sheet width and halved at load: two pixels to a byte.
        rowBuffer[bufferIndex] = palettes[palette][paletteOffset
            + (pixelData[pixelRow * rowStride + startTileX] & 0xF)];
        // Transparent zero entries stay untouched; tintColor replaces the 12 RGB bits while 61440
        // keeps the alpha nibble, and tintAlpha then replaces that alpha nibble.
        if ((rowBuffer[bufferIndex] != 0) && GameCanvas.tintAndClipEnabled) {
          if (GameCanvas.tintColor != -1) {
            rowBuffer[bufferIndex] = (short) (rowBuffer[bufferIndex] & 61440
                | GameCanvas.tintColor & 4095);
          }
          if (GameCanvas.tintAlpha != -1) {
            rowBuffer[bufferIndex] &= 4095;
            rowBuffer[bufferIndex] |= GameCanvas.tintAlpha << 12;
          }
        }
        bufferIndex++;
        tileX++;
      }

      for (; tileX < endTileX; tileX++) {

        rowBuffer[bufferIndex] = palettes[palette][paletteOffset
            + (pixelData[pixelRow * rowStride + tileX + startTileX] >> 4 & 0xF)];
        if ((rowBuffer[bufferIndex] != 0) && GameCanvas.tintAndClipEnabled) {
          if (GameCanvas.tintColor != -1) {
            rowBuffer[bufferIndex] = (short) (rowBuffer[bufferIndex] & 61440
                | GameCanvas.tintColor & 4095);
          }
          if (GameCanvas.tintAlpha != -1) {
            rowBuffer[bufferIndex] &= 4095;
            rowBuffer[bufferIndex] |= GameCanvas.tintAlpha << 12;
          }
        }
        bufferIndex++;

        rowBuffer[bufferIndex] = palettes[palette][paletteOffset
            + (pixelData[pixelRow * rowStride + tileX + startTileX] & 0xF)];
        if ((rowBuffer[bufferIndex] != 0) && GameCanvas.tintAndClipEnabled) {
          if (GameCanvas.tintColor != -1) {
            rowBuffer[bufferIndex] = (short) (rowBuffer[bufferIndex] & 61440
                | GameCanvas.tintColor & 4095);
          }
          if (GameCanvas.tintAlpha != -1) {
            rowBuffer[bufferIndex] &= 4095;
            rowBuffer[bufferIndex] |= GameCanvas.tintAlpha << 12;
          }
        }
        bufferIndex++;
      }

      if (trailingNibble) {

        rowBuffer[bufferIndex] = palettes[palette][paletteOffset
            + (pixelData[pixelRow * rowStride + tileX + startTileX] >> 4 & 0xF)];
        if ((rowBuffer[bufferIndex] != 0) && GameCanvas.tintAndClipEnabled) {
          if (GameCanvas.tintColor != -1) {
            rowBuffer[bufferIndex] = (short) (rowBuffer[bufferIndex] & 61440
                | GameCanvas.tintColor & 4095);
          }
          if (GameCanvas.tintAlpha != -1) {
            rowBuffer[bufferIndex] &= 4095;
            rowBuffer[bufferIndex] |= GameCanvas.tintAlpha << 12;
          }
        }
        bufferIndex++;
      }
    }

    // The unrotated frame size is used because rowBuffer holds the rows as stored; drawPixels
    // applies the rotation itself.
    int outWidth = frameWidths[frameIndex];
    int outHeight = frameHeights[frameIndex];
    int drawX = x;
    int drawY = y;
    // Only the vertical range is trimmed to the clip rectangle; horizontally the frame is either
    // drawn whole or rejected.
    if (GameCanvas.tintAndClipEnabled) {
      if (GameCanvas.drawClipX != -1) {
        // Example: y 10, clip top 30, clip height 100 and frame height 40 give drawY 30 and
        // outHeight 20, which is under the limit of 130 minus 30.
        drawY = y > GameCanvas.drawClipY ? y : GameCanvas.drawClipY;
        outHeight -= drawY - y;
        outHeight = outHeight > GameCanvas.drawClipY + GameCanvas.drawClipHeight - drawY
            ? GameCanvas.drawClipY + GameCanvas.drawClipHeight - drawY
            : outHeight;
        if ((drawX > GameCanvas.drawClipX + GameCanvas.drawClipWidth)
            || (drawX + outWidth < GameCanvas.drawClipX)
            || (drawY > GameCanvas.drawClipY + GameCanvas.drawClipHeight)
            || (drawY + outHeight < GameCanvas.drawClipY)) {
          return;
        }
      }
    }

    // The offset skips the rows trimmed from the top, 20 rows of outWidth shorts in the example
    // above; the scan length is outWidth because the rows are packed without padding.
    directGraphics.drawPixels(rowBuffer, true, Math.abs(drawY - y) * outWidth,
        outWidth, drawX, drawY, outWidth, outHeight, transform,
        DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  public final void onRecycle() {
    frameXs = null;
    frameYs = null;
    frameWidths = null;
    frameHeights = null;
    paletteIndex = null;
    pixelData = null;

    for (int j = 0; j < paletteCount; j++) {
      palettes[j] = null;
    }
    palettes = null;
  }

  /**
   * Returns the pooled frame, locking its slot with lockState, when one exists. Ids below 80 read
   * from t.bin and the rest from t1.bin minus 80, so id 85 reads entry 5.
   */
  public static final GameObject create(int objectId, int lockState) {
    PackedFrame packedFrame;

    // A cached frame is returned without reading the resource again; only its slot's lock state is
    // updated.
    if (pool[objectId] != null) {
      lockSlot(objectId, lockState);
      return pool[objectId];
    }

    packedFrame = new PackedFrame();
    try {
      InputStream inputStream;

      if (objectId < 80)
        inputStream = GameMIDlet.openResource("/res/t.bin", objectId);
      else
        inputStream = GameMIDlet.openResource("/res/t1.bin", objectId - 80);

      GameMIDlet.readByte(inputStream);
      packedFrame.frameCount = GameMIDlet.readShort(inputStream);
      packedFrame.frameXs = new short[packedFrame.frameCount];
      packedFrame.frameYs = new short[packedFrame.frameCount];
      packedFrame.frameWidths = new short[packedFrame.frameCount];
      packedFrame.frameHeights = new short[packedFrame.frameCount];
      packedFrame.paletteIndex = new byte[packedFrame.frameCount];
      int frameIndex;
      for (frameIndex = 0; frameIndex < packedFrame.frameCount; frameIndex++) {
        packedFrame.paletteIndex[frameIndex] = GameMIDlet.readByte(inputStream);

        packedFrame.frameXs[frameIndex] = GameMIDlet.readShort(inputStream);
        packedFrame.frameYs[frameIndex] = GameMIDlet.readShort(inputStream);

        // Sizes are stored as unsigned bytes, so a read of -56 becomes 200.
        packedFrame.frameWidths[frameIndex] = GameMIDlet.readByte(inputStream);
        if (packedFrame.frameWidths[frameIndex] < 0) {
          packedFrame.frameWidths[frameIndex] += 256;
        }

        packedFrame.frameHeights[frameIndex] = GameMIDlet.readByte(inputStream);
        if (packedFrame.frameHeights[frameIndex] < 0) {
          packedFrame.frameHeights[frameIndex] += 256;
        }
      }

      packedFrame.paletteCount = GameMIDlet.readByte(inputStream);

      byte paletteRow = GameMIDlet.readByte(inputStream);
      packedFrame.palettes = new short[packedFrame.paletteCount][paletteRow << 4];

      for (frameIndex = 0; frameIndex < packedFrame.paletteCount; frameIndex++) {
        for (int k = 0; k < (paletteRow << 4); k++) {
          packedFrame.palettes[frameIndex][k] = GameMIDlet.readShort(inputStream);
        }
      }

      packedFrame.rowStride = GameMIDlet.readShort(inputStream);

      packedFrame.rowCount = GameMIDlet.readShort(inputStream);
      packedFrame.rowStride /= 2;

      packedFrame.pixelData = new byte[packedFrame.rowStride * packedFrame.rowCount];

      inputStream.read(packedFrame.pixelData);

      // The frame enters the pool only after every field has been read, with lockState as its slot
      // state.
      pool[objectId] = packedFrame;
      poolState[objectId] = lockState;

      inputStream.close();
    } catch (Exception exception) {
    }

    return packedFrame;
  }
}
