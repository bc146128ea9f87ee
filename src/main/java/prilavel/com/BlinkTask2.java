package prilavel.com;

import java.util.TimerTask;

final class BlinkTask2 extends TimerTask
{

    /**
     * Toggles visibility and marks the screen dirty so each tick redraws the blink.
     */
    public final void run()
    {
        DetailScreen.setVisible(detailscreen, !DetailScreen.isVisible(detailscreen));
        DetailScreen.setDirty(detailscreen, true);
        detailscreen.repaint();
    }

    public BlinkTask2(DetailScreen detailscreen)
    {
        this.detailscreen = detailscreen;
    }

    private final DetailScreen detailscreen;
}
