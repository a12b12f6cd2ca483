// Stand-in for the SMS billing SDK's TextCache: only keeps whether it is started and running.
package swordmansms;

public class TextCache {
  public boolean started;
  public boolean running;

  public void start() {
    started = true;
    running = true;
  }

  public void pause() {
    running = false;
  }

  public void resume() {
    running = started;
  }
}
