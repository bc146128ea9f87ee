/*
 * On each timer run, toggles the view's cursor visibility, flags the cursor as dirty and asks the
 * view to repaint.
 */
package prilavel.com;

import java.util.TimerTask;

final class CursorBlinkTask extends TimerTask
{

    public final void run()
    {
        BlinkingView.setCursorShown(view, !BlinkingView.isCursorShown(view));
        BlinkingView.markCursorDirty(view, true);
        view.repaint();
    }

    public CursorBlinkTask(BlinkingView view)
    {
        this.view = view;
    }

    private final BlinkingView view;
}
