/*
 * When the timer fires, it clears the screen's pending-key flag, passes its pending key to
 * commitKey, calls restoreTask on its option list, resets its key index to 0 and repaints it.
 */
package prilavel.com;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {

    private final TextInputCanvas screen;

    public final void run() {
        TextInputCanvas.setKeyPending(screen, false);
        TextInputCanvas.commitKey(screen, TextInputCanvas.getPendingKey(screen), false);
        TextInputCanvas.getOptionList(screen).restoreTask();
        TextInputCanvas.resetKeyIndex(screen, 0);
        screen.repaint();
    }

    public RepaintTask(TextInputCanvas screen) {
        this.screen = screen;
    }
}
