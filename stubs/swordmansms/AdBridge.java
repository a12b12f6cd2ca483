// Stand-in for the SMS billing SDK's order bridge: no message is sent and every order answers unpaid.
package swordmansms;

import game.PromoScreen;
import javax.microedition.midlet.MIDlet;

public class AdBridge {
  /** Only a test sets this, to have orders answer paid. */
  public static boolean testAnswerPaid;
  public static int triggered;
  public static int status;
  public static int nextScreen;
  public static int mode;

  public static void sendOrder(MIDlet midlet, PromoScreen screen, int item) {
    answer(screen);
  }

  public static void sendOrderWithCodes(MIDlet midlet, PromoScreen screen, int code1, int code2) {
    answer(screen);
  }

  private static void answer(PromoScreen screen) {
    if (testAnswerPaid) {
      screen.onDialogResult("发送成功", "发送成功", "", true);
    } else {
      screen.onDialogResult("发送失败", "发送失败", "", false);
    }
  }

  public static void trigger(int value) {
    triggered = value;
  }

  public static void setStatus(int value) {
    status = value;
  }

  public static void setNextScreen(int value) {
    nextScreen = value;
  }

  public static void setMode(int value) {
    mode = value;
  }
}
