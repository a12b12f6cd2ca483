package game;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMIDlet once in MicroEmulator (memory record store, system class loader) with a
 * display that never paints, stops the canvas thread, and lets tests paint frames and press keys
 * on the one GameCanvas themselves.
 */
final class Midp {
  /**
   * Static and shared by every test in the JVM: each test starts from whatever state the one
   * before it left.
   */
  static GameCanvas canvas;
  private static Graphics screen;
  /** What the game prints to System.err: paint and the loader catch and print their exceptions. */
  private static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

  /** Starts the MIDlet on first call; returns its canvas, still in the state the start left. */
  static GameCanvas start() throws Exception {
    // The MIDlet is started only once per JVM, so later calls return the same canvas in whatever
    // state the last test left it.
    if (canvas != null) {
      return canvas;
    }
    Common emulator = new Common(new EmulatorContext() {
      // Repaint requests go nowhere and there is no display image, so only frame() ever paints.
      final DisplayComponent display = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
          return null;
        }

        public void repaintRequest(int x, int y, int w, int h) {
        }
      };
      final InputMethod input = new J2SEInputMethod();
      final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() {
        return display;
      }

      public InputMethod getDeviceInputMethod() {
        return input;
      }

      public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager() {
        return fonts;
      }

      public java.io.InputStream getResourceAsStream(String name) {
        // Resources come from the test class path.
        return Midp.class.getResourceAsStream(name);
      }

      public boolean platformRequest(String url) {
        return false;
      }
    });
    // With memory record stores, saves last only for this JVM. The system class loader makes the
    // game classes the same ones the tests see, so static fields such as GameCanvas.state are
    // shared with the running MIDlet.
    emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
        "game.GameMIDlet")), new DeviceEntry("Default device", null,
        "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    emulator.initMIDlet(true);
    // Waits at most 1000 x 10 ms = 10 s for the MIDlet to show its canvas.
    for (int i = 0; i < 1000 && canvas == null; i++) {
      Thread.sleep(10);
      if (GameMIDlet.getInstance() != null) {
        canvas = (GameCanvas) Display.getDisplay(GameMIDlet.getInstance()).getCurrent();
      }
    }
    if (canvas == null) {
      throw new AssertionError("GameMIDlet showed no GameCanvas");
    }
    // The thread is read before stopThread, so this same thread is interrupted even if stopThread
    // changes the field. The interrupt ends any sleep or wait it is in, and from then on only
    // frame() advances the game.
    Thread thread = canvas.gameThread;
    canvas.stopThread();
    thread.interrupt();
    screen = Image.createImage(240, 320).getGraphics();
    // Redirected only after the start, so only errors printed from here on fail a frame. Autoflush
    // puts each print into the buffer at once.
    System.setErr(new PrintStream(errors, true));
    return canvas;
  }

  static void paint(int frames) {
    for (int i = 0; i < frames; i++) {
      frame();
    }
  }

  /** Paints until GameCanvas.state is state, at most max frames; true when it got there. */
  static boolean paintUntil(int state, int max) {
    for (int i = 0; i < max && GameCanvas.state != state; i++) {
      frame();
    }
    return GameCanvas.state == state;
  }

  /** One frame; an exception the game caught and printed fails the test. */
  private static void frame() {
    // With the thread stopped, each paint is one game tick.
    canvas.paint(screen);
    if (errors.size() > 0) {
      String text = errors.toString();
      // Reset before throwing, so the next test does not fail on the same text.
      errors.reset();
      throw new AssertionError("frame in state " + GameCanvas.state + " threw: " + text);
    }
  }

  static void press(int key) {
    // Press and release both happen before the next paint, so the game only sees the key if
    // keyPressed records it.
    canvas.keyPressed(key);
    canvas.keyReleased(key);
  }

  /**
   * To the main menu: from a fresh start through intro, sound prompt (answered yes), loading and
   * title slide; from play through the game's way back (state 25).
   */
  static void toMenu() throws Exception {
    start();
    if (GameCanvas.state == 0) {
      paintUntil(19, 20);
      // -6 answers the sound prompt with yes (StartTest checks saveData[1] is 1).
      press(-6);
    } else if (GameCanvas.state != 2) {
      // From play or any other screen, this goes back through the game's own way out.
      canvas.resetGameState();
    }
    paintUntil(2, 200);
  }

  static Player play(int stage) throws Exception {
    return (Player) enter(stage);
  }

  /** Loads stage through state 3 as the game does, plays it, and closes the story page. */
  static DrawableEntity enter(int stage) throws Exception {
    toMenu();
    // Set directly, so gotoStageLoading loads this stage instead of the one the menu would choose.
    canvas.stageIndex = stage;
    canvas.gotoStageLoading();
    paintUntil(4, 100);
    // At most 30 story pages, each closed with -5 and given 10 frames.
    for (int i = 0; i < 30 && GameCanvas.inDialog; i++) {
      press(-5);
      paint(10);
    }
    return Engine.getInstance().getPlayer();
  }
}
