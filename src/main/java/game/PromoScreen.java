/*
 * Runs the order, score-sending and game-promotion screens shown over the game as a small state
 * machine on the static state field. dispatchUpdate handles keys and paint draws, and both switch
 * on that same state. Key handlers set pendingAction, then pass this object to an AdBridge order
 * call; onDialogResult reads pendingAction to pick the success or failure state for that flow.
 * showContinueDialog and showConfirmDialog first save GameCanvas.state, and restoreGameState puts
 * it back when the player leaves. The layout methods fill boxBounds and textBounds, which the
 * paint methods then read.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import swordmansms.AdBridge;
import swordmansms.TextPanel;

public final class PromoScreen {
   /**
    * Static, so every PromoScreen uses whichever canvas was passed to the most recent constructor.
    */
   private static GameCanvas canvas;
   /**
    * Public and static, so other code can switch screens. dispatchUpdate handles 0, 1, 3–7 and
    * 100–105; any state that paint does not list is drawn by paintDefault.
    */
   public static int state;
   /**
    * Given its bounds and message by the two layout methods, then painted with the canvas key
    * code.
    */
   private TextPanel panel = new TextPanel();
   /**
    * Title and the two soft-key labels are drawn only by paintDefault; a null entry is simply not
    * drawn.
    */
   private String title;
   private String leftLabel;
   private String rightLabel;
   private int itemIndex;
   private Image promoImage;
   public static Random random = new Random();
   private int savedState = -1;
   /**
    * Static tag naming the flow that made the last AdBridge order call: 0, 1, 100 or 103. -1 means
    * none, and onDialogResult ignores it.
    */
   private static int pendingAction = -1;
   /**
    * Prefix and suffix are joined once, when the class is initialised, to form messages[1].
    */
   private static String scorePrefix = "    您当前的积分为";
   private static String scoreSuffix = "。请发送您的成绩，参加排名，即可赢得每月及季度年度玩家俱乐部大奖。每次1元。不含通讯费。";
   /**
    * onDialogResult uses entry 3 as its success text and entry 2 as its failure text.
    */
   public static final String[] messages = new String[]{
      "    恭喜您通过本关！请购买下一关继续体验精彩的游戏内容,资费1元，不含通讯费。",
      scorePrefix + scoreSuffix,
      "    发送失败！",
      "    发送成功！"
   };
   /**
    * Indexed by promoIndex, like promoTexts and the image that loadPromoImage picks. All three
    * must keep the same count of 3.
    */
   private final String[] downloadUrls = new String[]{
      "http://3g.sina.com.cn/game/w/downspec.php?id=101876&from=602525",
      "http://3g.sina.com.cn/game/w/downspec.php?id=101715&from=602525",
      "http://3g.sina.com.cn/game/w/downspec.php?id=101881&from=602525"
   };
   private final String[] promoTexts = new String[]{
      "美丽野蛮的空姐突然闯入你的生活，在一年的时间会发生怎样的故事呢？",
      "神勇的盟军突击队员深入法西斯军队控制下的城镇及要塞，用鲜血捍卫正义与和平！",
      "盗圣白展堂为了解救风情万种的佟湘玉，不畏艰险与盗神姬无命展开惊天大战！"
   };
   private int promoIndex;
   /**
    * Both arrays hold x, y, width and height at positions indexX to indexH (0 to 3).
    */
   public int[] boxBounds = new int[4];
   public int[] textBounds = new int[4];
   private int indexX = 0;
   private int indexY = 1;
   private int indexW = 2;
   private int indexH = 3;
   /**
    * Margins used only by layoutContinueDialog: textPadding on each side, linePadding above the
    * text.
    */
   int textPadding = 20;
   int linePadding = 10;
   /**
    * labelColor and accentColor keep two int arguments of the show methods and are passed to
    * AdBridge.sendOrderWithCodes. textColor is the colour used for dialog text.
    */
   private int labelColor;
   private int accentColor;
   private int textColor;

   public PromoScreen(GameCanvas c) {
      canvas = c;
   }

   /**
    * Sends input to the handler for the current state. State 2 and any unlisted state get no input
    * handling.
    */
   public final void dispatchUpdate() {
      switch (state) {
         case 0:
            this.updateIntro();
            break;
         case 1:
            this.updateConfirm();
            break;
         case 3:
            this.updatePromoButtons();
            break;
         case 4:
            this.updateDownloadDone();
            break;
         case 5:
            this.updateSent();
            break;
         case 6:
            this.updateMoreGame();
            break;
         case 7:
            this.updateFailed();
            break;
         case 100:
            this.updateOrderDialog();
            break;
         case 101:
            this.updateSendConfirm();
            break;
         case 102:
            this.updateBackToOrder();
            break;
         case 103:
            this.updateConfirmOk();
            break;
         case 104:
            this.updateCancel();
            break;
         case 105:
            this.updateReturn();
      }
   }

   /**
    * The first key code starts an order tagged 0, whose result leads to state 4 or 6. The second
    * skips to the promotion screen, state 3.
    */
   private void updateIntro() {
      switch (canvas.pollKey()) {
         case 262144:
            pendingAction = 0;
            AdBridge.sendOrder(GameMIDlet.getInstance(), this, this.itemIndex);
            break;
         case 524288:
            this.setState(3);
      }
   }

   /**
    * Same order call tagged 1, whose result leads to state 5 or 7. The other key restores the
    * saved game state and resets the canvas.
    */
   private void updateConfirm() {
      switch (canvas.pollKey()) {
         case 262144:
            pendingAction = 1;
            AdBridge.sendOrder(GameMIDlet.getInstance(), this, this.itemIndex);
            break;
         case 524288:
            this.restoreGameState();
            canvas.resetGameState();
      }
   }

   /**
    * Reached after a successful order tagged 1. It restores the game state, loads the next stage
    * and sets AdBridge status 1 and next screen 8. The second key does nothing.
    */
   private void updateSent() {
      switch (canvas.pollKey()) {
         case 262144:
            this.restoreGameState();
            canvas.gotoStageLoading();
            AdBridge.setStatus(1);
            AdBridge.setNextScreen(8);
         case 524288:
      }
   }

   /**
    * Reached after a failed order tagged 1; leaving restores and resets the game.
    */
   private void updateFailed() {
      switch (canvas.pollKey()) {
         case 262144:
            this.restoreGameState();
            canvas.resetGameState();
         case 524288:
      }
   }

   /**
    * Both the failure screen (6) and the success screen (4) of the intro order lead back to the
    * promotion screen.
    */
   private void updateMoreGame() {
      switch (canvas.pollKey()) {
         case 262144:
            this.setState(3);
         case 524288:
      }
   }

   private void updateDownloadDone() {
      switch (canvas.pollKey()) {
         case 262144:
            this.setState(3);
         case 524288:
      }
   }

   /**
    * The first key opens the download page for the promo on screen. The second key leaves the
    * promotion.
    */
   private void updatePromoButtons() {
      switch (canvas.pollKey()) {
         case 262144:
            openWapPage(this.downloadUrls[this.promoIndex]);
            break;
         case 524288:
            // A selectedSlot of 9 or less goes on to the next stage; anything higher goes to the
            // ending.
            if (canvas.selectedSlot <= 9) {
               canvas.gotoStageLoading();
            } else {
               canvas.gotoEnding();
            }

            // Dropping the image lets System.gc reclaim it, and the next visit to state 3 loads a
            // new random promo.
            this.promoImage = null;
            System.gc();
      }
   }

   /**
    * Under MIDP, platformRequest returns true when the MIDlet must exit before the request can be
    * served, so the MIDlet then destroys itself. Errors are only printed.
    */
   public static final void openWapPage(String url) {
      try {
         MIDlet midlet = GameMIDlet.getInstance();
         if (midlet.platformRequest(url)) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         System.out.println("Open Wap Err: " + e);
      }
   }

   public final void setTexts(String title, String leftLabel, String rightLabel) {
      this.title = title;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
   }

   /**
    * Wraps text by growing a buffer one character at a time. When measureOnly is true, nothing is
    * drawn.
    */
   private void drawWrappedText(Graphics g, String text, int x, int y, int width, boolean measureOnly) {
      Font font = g.getFont();
      int len = text.length();
      String temp = text;
      String buf = "";
      int lineIndex = 0;

      for (int i = 0; i < len; i++) {
         buf = buf + temp.substring(i, i + 1);
         // The i == len - 1 test flushes the last partial line. Empty text never enters the loop
         // and draws nothing.
         if (font.stringWidth(buf) > width || i == len - 1) {
            if (!measureOnly) {
               // Anchor 20 is TOP|LEFT, and each line sits font height plus 2 pixels below the one
               // before.
               g.drawString(buf, x, y + lineIndex * (font.getHeight() + 2), 20);
            }

            buf = "";
            lineIndex++;
         }
      }
   }

   /**
    * savedState holds GameCanvas.state while a dialog is up, with -1 meaning nothing saved. A second
    * save before a restore overwrites the saved value with 27, so each save needs exactly one
    * restore.
    */
   public final void saveGameState() {
      this.savedState = GameCanvas.state;
      GameCanvas.state = 27;
   }

   public final void setState(int newState) {
      state = newState;
   }

   /**
    * The -1 sentinel makes a second restore do nothing, and it lets the next save start fresh.
    */
   public final void restoreGameState() {
      if (this.savedState != -1) {
         GameCanvas.state = this.savedState;
         this.savedState = -1;
      }
   }

   /**
    * Routes an order result by pendingAction: 0 goes to 4 or 6, 1 to 5 or 7, 100 to 101 or 102,
    * and 103 to 104 or 105.
    */
   public final void onDialogResult(String title, String msg, String tip, boolean success) {
      switch (pendingAction) {
         case 0:
            if (success) {
               this.setTexts(messages[3], "确定", null);
               state = 4;
            } else {
               this.setTexts(messages[2], "确定", null);
               state = 6;
            }

            return;
         case 1:
            if (success) {
               this.setTexts(messages[3], "确定", null);
               state = 5;
            } else {
               this.setTexts(messages[2], "确定", null);
               state = 7;
            }

            return;
         case 100:
            if (success) {
               state = 101;
               // On success of the continue order only, sets save slot 4 to 1 and writes record 1
               // through syncRecord.
               GameMIDlet.saveData[4] = 1;
               GameMIDlet.syncRecord(1);
            } else {
               state = 102;
            }

            return;
         case 103:
            if (success) {
               state = 104;
            } else {
               state = 105;
            }
         default:
      }
   }

   public final void resetOverlay() {
      AdBridge.setMode(0);
      AdBridge.setNextScreen(-1);
   }

   /**
    * The game world is rendered first, so the dialog covers only the lower part of the screen.
    * Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the two labels to the box's bottom
    * corners, 5 pixels in.
    */
   public final void paintContinueDialog(Graphics g) {
      canvas.world.render(g);
      this.paintDialogFrame(g);
      this.panel.paint(g, canvas.keyCode, this.textColor);
      canvas.drawOutlinedText(g, "继续", this.boxBounds[this.indexX] + 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 36);
      canvas.drawOutlinedText(g, "返回", this.boxBounds[this.indexX] + this.boxBounds[this.indexW] - 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 40);
   }

   /**
    * Resets the clip to the full 240x320 screen, fills the box and draws dividers along its top
    * and 4 pixels above its bottom.
    */
   public final void paintDialogFrame(Graphics g) {
      g.setClip(0, 0, 240, 320);
      this.fillRectColor(g, this.boxBounds[this.indexX], this.boxBounds[this.indexY], this.boxBounds[this.indexW], this.boxBounds[this.indexH], -16768478);
      canvas.drawDivider(g, this.boxBounds[this.indexX], this.boxBounds[this.indexY], this.boxBounds[this.indexW]);
      canvas.drawDivider(g, this.boxBounds[this.indexX], this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 4, this.boxBounds[this.indexW]);
   }

   public final void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   /**
    * The first key sends the coded order tagged 100. The second cancels and puts the game back.
    */
   public final void updateOrderDialog() {
      switch (canvas.pollKey()) {
         case 262144:
            pendingAction = 100;
            AdBridge.sendOrderWithCodes(GameMIDlet.getInstance(), this, this.labelColor, this.accentColor);
            break;
         case 524288:
            this.restoreGameState();
            canvas.resetGameState();
      }
   }

   /**
    * The boxWidth argument is not used, and the layout always uses 240x320. boxHeight becomes
    * labelColor and titleColor becomes accentColor. Saving before setState keeps the game state
    * that was active before the dialog.
    */
   public final void showContinueDialog(String msg, int boxWidth, int boxHeight, int titleColor, Font font, int fillColor) {
      this.saveGameState();
      this.setState(100);
      this.layoutContinueDialog(240, 320, msg, font);
      this.labelColor = boxHeight;
      this.accentColor = titleColor;
      this.textColor = fillColor;
   }

   /**
    * Example for 240x320: box y = 320 / 3 * 2 = 212 and height = 108. The text starts at (20, 222)
    * and is 200 wide, with height 108 minus (font height + 10), so 82 for a 16-pixel font.
    */
   public final void layoutContinueDialog(int boxWidth, int boxHeight, String msg, Font font) {
      this.boxBounds[this.indexX] = 0;
      this.boxBounds[this.indexY] = boxHeight / 3 * 2;
      this.boxBounds[this.indexW] = boxWidth;
      this.boxBounds[this.indexH] = boxHeight - this.boxBounds[this.indexY];
      this.textBounds[this.indexX] = this.boxBounds[this.indexX] + this.textPadding;
      this.textBounds[this.indexY] = this.boxBounds[this.indexY] + this.linePadding;
      this.textBounds[this.indexW] = this.boxBounds[this.indexW] - this.textPadding * 2;
      this.textBounds[this.indexH] = this.boxBounds[this.indexH] - (font.getHeight() + this.linePadding);
      this.panel.setContent(this.textBounds[this.indexX], this.textBounds[this.indexY], this.textBounds[this.indexW], this.textBounds[this.indexH], msg, font);
   }

   /**
    * After a successful continue order, the first key restores the state and restarts the game.
    */
   public final void updateSendConfirm() {
      switch (canvas.pollKey()) {
         case 262144:
            this.restoreGameState();
            canvas.restartGame();
         case 524288:
      }
   }

   /**
    * After a failed continue order, goes back to the order dialog so the player can try again.
    */
   public final void updateBackToOrder() {
      switch (canvas.pollKey()) {
         case 262144:
            state = 100;
         case 524288:
      }
   }

   /**
    * Drawn over the game world, like the continue dialog.
    */
   public final void paintSendSuccess(Graphics g) {
      canvas.world.render(g);
      this.paintDialogFrame(g);
      g.setColor(this.textColor);
      g.drawString("发送成功", this.textBounds[this.indexX], this.textBounds[this.indexY], 20);
      canvas.drawOutlinedText(g, "确定", this.boxBounds[this.indexX] + 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 36);
   }

   public final void paintSendFailure(Graphics g) {
      canvas.world.render(g);
      this.paintDialogFrame(g);
      g.setColor(this.textColor);
      g.drawString("发送失败", this.textBounds[this.indexX], this.textBounds[this.indexY], 20);
      canvas.drawOutlinedText(g, "确定", this.boxBounds[this.indexX] + 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 36);
   }

   /**
    * Same argument mapping as showContinueDialog, but it opens state 103 with a full-screen box.
    */
   public final void showConfirmDialog(String msg, int boxWidth, int boxHeight, int titleColor, Font font, int fillColor) {
      this.saveGameState();
      this.setState(103);
      this.layoutConfirmDialog(240, 320, msg, font);
      this.labelColor = boxHeight;
      this.accentColor = titleColor;
      this.textColor = fillColor;
   }

   /**
    * Example for 240x320: the box covers the screen, and the text sits at (10, 10), 220 wide and
    * 160 minus the font height tall.
    */
   public final void layoutConfirmDialog(int boxWidth, int boxHeight, String msg, Font font) {
      this.boxBounds[this.indexX] = 0;
      this.boxBounds[this.indexY] = 0;
      this.boxBounds[this.indexW] = boxWidth;
      this.boxBounds[this.indexH] = boxHeight;
      this.textBounds[this.indexX] = this.boxBounds[this.indexX] + 10;
      this.textBounds[this.indexY] = this.boxBounds[this.indexY] + 10;
      this.textBounds[this.indexW] = this.boxBounds[this.indexW] - 20;
      this.textBounds[this.indexH] = this.boxBounds[this.indexH] / 2 - font.getHeight();
      this.panel.setContent(this.textBounds[this.indexX], this.textBounds[this.indexY], this.textBounds[this.indexW], this.textBounds[this.indexH], msg, font);
   }

   /**
    * The first key sends the coded order tagged 103. The second restores and resets the game.
    */
   public final void updateConfirmOk() {
      switch (canvas.pollKey()) {
         case 262144:
            pendingAction = 103;
            AdBridge.sendOrderWithCodes(GameMIDlet.getInstance(), this, this.labelColor, this.accentColor);
            break;
         case 524288:
            this.restoreGameState();
            canvas.resetGameState();
      }
   }

   /**
    * After a successful confirm order (104), restores the game state and loads the next stage.
    */
   public final void updateCancel() {
      switch (canvas.pollKey()) {
         case 262144:
            this.restoreGameState();
            canvas.gotoStageLoading();
         case 524288:
      }
   }

   /**
    * After a failed confirm order (105), goes back to the confirm dialog.
    */
   public final void updateReturn() {
      switch (canvas.pollKey()) {
         case 262144:
            state = 103;
         case 524288:
      }
   }

   /**
    * The world is not rendered here because the full-screen box covers it.
    */
   public final void paintContinueConfirm(Graphics g) {
      this.paintDialogFrame(g);
      this.panel.paint(g, canvas.keyCode, this.textColor);
      canvas.drawOutlinedText(g, "继续", this.boxBounds[this.indexX] + 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 36);
      canvas.drawOutlinedText(g, "返回", this.boxBounds[this.indexX] + this.boxBounds[this.indexW] - 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 40);
   }

   public final void paintSuccessConfirm(Graphics g) {
      this.paintDialogFrame(g);
      g.setColor(this.textColor);
      g.drawString("发送成功", this.textBounds[this.indexX], this.textBounds[this.indexY], 20);
      canvas.drawOutlinedText(g, "确定", this.boxBounds[this.indexX] + 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 36);
   }

   public final void paintFailConfirm(Graphics g) {
      this.paintDialogFrame(g);
      g.setColor(this.textColor);
      g.drawString("发送失败", this.textBounds[this.indexX], this.textBounds[this.indexY], 20);
      canvas.drawOutlinedText(g, "确定", this.boxBounds[this.indexX] + 5, this.boxBounds[this.indexY] + this.boxBounds[this.indexH] - 5, -13412018, -8393267, 36);
   }

   /**
    * States 0, 1 and 4–7 fall to paintDefault, which shows the texts set by setTexts.
    */
   public final void paint(Graphics g) {
      switch (state) {
         case 3:
            this.paintPromo(g);
            break;
         case 100:
            this.paintContinueDialog(g);
            break;
         case 101:
            this.paintSendSuccess(g);
            break;
         case 102:
            this.paintSendFailure(g);
            break;
         case 103:
            this.paintContinueConfirm(g);
            break;
         case 104:
            this.paintSuccessConfirm(g);
            break;
         case 105:
            this.paintFailConfirm(g);
            break;
         default:
            this.paintDefault(g);
      }
   }

   /**
    * Clears the screen, then draws the wrapped title at (9, 9) and the labels at the bottom
    * corners.
    */
   private void paintDefault(Graphics g) {
      g.getFont().charWidth('汉');
      canvas.clearScreen(g, 0);
      g.setColor(255, 136, 51);
      if (this.title != null) {
         int height = 0;
         // Wrap width is 222 minus the width of one wide character, which leaves room for the
         // overflowing character the wrap loop draws.
         this.drawWrappedText(g, this.title, 9, 9, 222 - g.getFont().charWidth('汉'), false);
      }

      if (this.leftLabel != null) {
         canvas.drawOutlinedText(g, this.leftLabel, 5, 315, -13412018, -8393267, 36);
      }

      if (this.rightLabel != null) {
         canvas.drawOutlinedText(g, this.rightLabel, 235, 315, -13412018, -8393267, 40);
      }
   }

   /**
    * The frame that loads the image draws nothing; drawing starts on the next paint.
    */
   private void paintPromo(Graphics g) {
      if (this.promoImage == null) {
         this.loadPromoImage();
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         int imgWidth = this.promoImage.getWidth();
         int imgHeight = this.promoImage.getHeight();
         // Centres the image on the 240-pixel screen: a 200-pixel-wide image gives startX = 20.
         int startX = 120 - imgWidth / 2;
         int startY = 0;
         Font font = g.getFont();
         int lineHeight = font.getHeight();
         g.setColor(255, 153, 0);
         // An orange rectangle one pixel larger on every side frames the image placed at y = 10.
         g.fillRect(startX - 1, startY + 9, imgWidth + 2, imgHeight + 2);
         g.drawImage(this.promoImage, startX, startY + 10, 20);
         g.setColor(17, 221, 170);
         // The promo text starts a third of a line height below the image.
         this.drawWrappedText(g, this.promoTexts[this.promoIndex], 8, startY + 10 + imgHeight + lineHeight / 3, 224 - g.getFont().charWidth('汉'), false);
         g.setColor(255, 153, 0);
         g.drawString("下载游戏", 8, 312, 36);
         g.drawString("继续下关", 232, 312, 40);
      }
   }

   private void loadPromoImage() {
      // The unsigned shift clears the sign bit, so the remainder is always 0, 1 or 2. For example,
      // a negative nextInt still gives an index in that range.
      int index = (random.nextInt() >>> 1) % 3;
      this.promoIndex = index;
      this.promoImage = GameMIDlet.loadImage("/res/moreGame.bin", index);
   }
}
