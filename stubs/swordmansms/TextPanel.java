// Stand-in for the SMS billing SDK's TextPanel: draws a text wrapped to the width of its box.
package swordmansms;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPanel {
  private int x;
  private int y;
  private int w;
  private int h;
  private Font font;
  private Vector lines = new Vector();
  private int top;

  /** Breaks text into lines no wider than w and scrolls back to the first line. */
  public void setContent(int x, int y, int w, int h, String text, Font font) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.font = font;
    top = 0;
    lines.removeAllElements();
    int start = 0;
    for (int i = 1; i <= text.length(); i++) {
      if (i == text.length() || font.stringWidth(text.substring(start, i + 1)) > w) {
        lines.addElement(text.substring(start, i));
        start = i;
      }
    }
  }

  /**
   * Draws the lines that fit in the box in color. A held up key (4) or down key (8) scrolls one
   * line per paint when the text is taller than the box.
   */
  public void paint(Graphics g, int keyCode, int color) {
    if (font == null) {
      return;
    }
    int lineHeight = font.getHeight();
    int visible = h / lineHeight;
    if (keyCode == 4 && top > 0) {
      top--;
    } else if (keyCode == 8 && top + visible < lines.size()) {
      top++;
    }
    g.setFont(font);
    g.setColor(color);
    for (int i = 0; i < visible && top + i < lines.size(); i++) {
      g.drawString((String) lines.elementAt(top + i), x, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
  }
}
