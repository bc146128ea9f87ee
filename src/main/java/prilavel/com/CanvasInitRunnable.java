/*
 * Runnable that runs SelectionCanvas.initialize on whichever thread starts it.
 */
package prilavel.com;

final class CanvasInitRunnable
    implements Runnable
{

    CanvasInitRunnable(SelectionCanvas canvas)
    {
        this.canvas = canvas;
    }

    public final void run()
    {
        SelectionCanvas.initialize(canvas);
    }

    private final SelectionCanvas canvas;
}
