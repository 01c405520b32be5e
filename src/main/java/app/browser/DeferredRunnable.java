/*
 * Wraps another Runnable and passes run() straight to it; delayMillis is kept alongside it as a
 * public field.
 */
package app.browser;

public final class DeferredRunnable implements Runnable {
  public final Runnable task;
  public final int delayMillis;

  public DeferredRunnable(Runnable task, int delayMillis) {
    this.task = task;
    this.delayMillis = delayMillis;
  }

  @Override
  public final void run() {
    task.run();
  }
}
