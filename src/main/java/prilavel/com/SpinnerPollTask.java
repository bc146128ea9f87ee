package prilavel.com;

import java.util.TimerTask;

/**
 * Timer task that keeps scrolling the page down until the page view reports the page end. It
 * then cancels itself and clears the reader's task reference.
 */
final class SpinnerPollTask extends TimerTask
{

    public final void run()
    {
        if(!ReaderCanvas.getPageView(readerCanvas).endReached)
        {
            ReaderCanvas.scrollDown(readerCanvas);
        } else
        {
            cancel();
            ReaderCanvas.detachAutoPlayTask(readerCanvas, null);
        }
    }

    private SpinnerPollTask(ReaderCanvas canvas, byte unused)
    {
        readerCanvas = canvas;
    }

    SpinnerPollTask(ReaderCanvas canvas)
    {
        this(canvas, (byte)0);
    }

    private final ReaderCanvas readerCanvas;
}
