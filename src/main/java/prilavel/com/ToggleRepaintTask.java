/*
 * Timer task that flips the canvas's cursor-visible flag, requests a full redraw and repaints, so
 * each run toggles the cursor.
 */
package prilavel.com;

import java.util.TimerTask;

final class ToggleRepaintTask extends TimerTask {
    private final TextInputCanvas owner;

    public final void run() {
        TextInputCanvas.setCursorVisible(owner, !TextInputCanvas.isCursorVisible(owner));
        TextInputCanvas.setNeedsFullRedraw(owner, true);
        owner.repaint();
    }

    public ToggleRepaintTask(TextInputCanvas owner) {
        this.owner = owner;
    }
}
