/*
 * Animates a MenuRenderer's scroll from a timer: each run moves the position one step toward the
 * target and repaints. On arrival it snaps the position to the target, clears the scroll and busy
 * flags, calls finishScroll and starts the next queued scroll. All the state lives in the renderer
 * and is reached through its static accessors, so this task holds only the renderer reference.
 */
package prilavel.com;

import java.util.TimerTask;

final class AnimationTask extends TimerTask
{
    public AnimationTask(MenuRenderer mainmenu)
    {
        this.mainmenu = mainmenu;
    }

    /**
     * Handles at most one queued command per call: 0 starts scrollUp, 1 starts scrollDown, and any
     * other value is dropped. The pending request is flushed only when the queue was empty on
     * entry, so queued scrolls are taken before it.
     */
    private void processQueue()
    {
        boolean queueEmpty = true;
        if(MenuRenderer.getQueue(mainmenu) != null && MenuRenderer.getQueue(mainmenu).size() > 0)
        {
            queueEmpty = false;
            // The head is read before it is removed; the queue holds Integer boxes.
            int j = ((Integer)MenuRenderer.getQueue(mainmenu).elementAt(0)).intValue();
            MenuRenderer.getQueue(mainmenu).removeElementAt(0);
            if(j == 0)
                MenuRenderer.scrollUp(mainmenu);
            else
            if(j == 1)
                MenuRenderer.scrollDown(mainmenu);
        }
        if(MenuRenderer.hasPendingRequest(mainmenu) && queueEmpty)
        {
            MenuRenderer.setRunning(mainmenu, false);
            MenuRenderer.flushPending(mainmenu);
        }
    }

    public final void run()
    {
        if(MenuRenderer.isScrollingUp(mainmenu))
        {
            int i;
            // The step comes from stepToward on the remaining distance (target minus position). A
            // zero step becomes -1, so the position still moves and the animation can reach its
            // end test.
            if((i = MenuRenderer.stepToward(mainmenu, MenuRenderer.getTarget(mainmenu) - MenuRenderer.getPosition(mainmenu), 2)) == 0)
                i--;
            MenuRenderer.setPositionUp(mainmenu, i);
            // The step may overshoot, so any position at or past the target ends the animation and
            // snapPosition puts it back on the target exactly.
            if(MenuRenderer.getPosition(mainmenu) <= MenuRenderer.getTarget(mainmenu))
            {
                MenuRenderer.snapPosition(mainmenu, MenuRenderer.getTarget(mainmenu));
                // The final frame is repainted and serviced before the flags are cleared, so it is
                // drawn before the next queued scroll can start.
                mainmenu.repaint();
                mainmenu.serviceRepaints();
                MenuRenderer.setScrollingUp(mainmenu, false);
                MenuRenderer.setBusy(mainmenu, false);
                MenuRenderer.finishScroll(mainmenu);
                processQueue();
                return;
            } else
            {
                mainmenu.repaint();
                mainmenu.serviceRepaints();
                return;
            }
        }
        if(MenuRenderer.isScrollingDown(mainmenu))
        {
            int j;
            // Mirror of the upward case, with the distance taken as position minus target and the
            // end reached once the position is at or above the target.
            if((j = MenuRenderer.stepToward(mainmenu, MenuRenderer.getPosition(mainmenu) - MenuRenderer.getTarget(mainmenu), 2)) == 0)
                j--;
            MenuRenderer.setPositionDown(mainmenu, j);
            if(MenuRenderer.getPosition(mainmenu) >= MenuRenderer.getTarget(mainmenu))
            {
                MenuRenderer.snapPosition(mainmenu, MenuRenderer.getTarget(mainmenu));
                mainmenu.repaint();
                mainmenu.serviceRepaints();
                MenuRenderer.setScrollingDown(mainmenu, false);
                MenuRenderer.setBusy(mainmenu, false);
                MenuRenderer.finishScroll(mainmenu);
                processQueue();
                return;
            } else
            {
                mainmenu.repaint();
                mainmenu.serviceRepaints();
                return;
            }
        } else
        {
           // No scroll is active, so the tick does nothing.
           return;
        }
    }

    private final MenuRenderer mainmenu;
}
