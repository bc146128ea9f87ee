/*
 * Timer task that flips the owner field's cursor visibility on each run and repaints its canvas to
 * show the change.
 */
package prilavel.com;

import java.util.TimerTask;

final class BlinkTask extends TimerTask {

  private final MultiTapTextField owner;

  BlinkTask(MultiTapTextField owner) {
    this.owner = owner;
  }

  public final void run() {
    MultiTapTextField.setCursorOn(this.owner, !MultiTapTextField.isCursorOn(this.owner));
    MultiTapTextField.getCanvas(this.owner).repaint();
  }
}
