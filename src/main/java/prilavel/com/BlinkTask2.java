package prilavel.com;

import java.util.TimerTask;

final class BlinkTask2 extends TimerTask
{

    /**
     * Toggles visibility and marks the screen dirty so each tick redraws the blink.
     */
    public final void run()
    {
        BlinkingView.setCursorShown(detailscreen, !BlinkingView.isCursorShown(detailscreen));
        BlinkingView.markCursorDirty(detailscreen, true);
        detailscreen.repaint();
    }

    public BlinkTask2(BlinkingView detailscreen)
    {
        this.detailscreen = detailscreen;
    }

    private final BlinkingView detailscreen;
}
