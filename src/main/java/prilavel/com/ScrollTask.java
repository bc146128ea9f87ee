/*
 * Timer task that moves an offset by 2 pixels per run, upward in right-to-left mode and downward
 * otherwise, and resets it to 0 once it has moved limit pixels. Each run marks the owner changed
 * and repaints its canvas at once through serviceRepaints. The owner sets buffer, offset and limit
 * through the static setters and reads them back through the getters.
 */
package prilavel.com;

import java.util.TimerTask;

final class ScrollTask extends TimerTask {

  private int offset;
  private int limit;
  private byte[] buffer;

  private final PagedListView owner;

  public final void run() {
    PagedListView.markChanged(this.owner, true);
    if (AppConfig.rightToLeft) {
      // Example with limit 50: 0, 2, ... 48, then 50 wraps to 0; in left-to-right mode 0, -2, ...
      // -48, then -50 wraps to 0.
      this.offset += 2;
      if (this.offset >= this.limit) {
        this.offset = 0;
      }
    } else {
      this.offset -= 2;
      if (-this.offset >= this.limit) {
        this.offset = 0;
      }
    }

    PagedListView.getCanvas(this.owner).repaint();
    PagedListView.getCanvas(this.owner).serviceRepaints();
  }

  public ScrollTask(PagedListView owner) {
    this.owner = owner;
    this.offset = 0;
    this.buffer = null;
  }

  public final byte[] getBuffer() {
    return this.buffer;
  }

  public final int getLimit() {
    return this.limit;
  }

  public final int getOffset() {
    return this.offset;
  }

  static byte[] bufferOf(ScrollTask task) {
    return task.buffer;
  }

  static int offsetOf(ScrollTask task) {
    return task.offset;
  }

  /**
   * Each static setter returns the value it stored.
   */
  static byte[] setBuffer(ScrollTask task, byte[] buffer) {
    task.buffer = buffer;
    return buffer;
  }

  static int setOffset(ScrollTask task, int offset) {
    task.offset = offset;
    return offset;
  }

  static int setLimit(ScrollTask task, int limit) {
    task.limit = limit;
    return limit;
  }
}
