package prilavel.com;

import java.util.TimerTask;

final class ToggleRepaintTask extends TimerTask {
    private final MainCanvas owner;

    public final void run() {
        // Every tick flips the cursor highlight and marks it dirty so the repaint redraws it.
        MainCanvas.setCursorHighlight(owner, !MainCanvas.isCursorHighlight(owner));
        MainCanvas.markCursorDirty(owner, true);
        owner.repaint();
    }

    public ToggleRepaintTask(MainCanvas owner) {
        this.owner = owner;
    }
}
