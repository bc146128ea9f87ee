package prilavel.com;

import java.util.TimerTask;

/**
 * Timer task that keeps scrolling the page down until the page view reports an input field. It
 * then cancels itself and clears the reader's task reference.
 */
final class SpinnerPollTask extends TimerTask
{

    public final void run()
    {
        if(!BookCanvas.getPageView(readerCanvas).inputField)
        {
            BookCanvas.scrollPageDownFrom(readerCanvas);
        } else
        {
            cancel();
            BookCanvas.clearAutoPlayTask(readerCanvas, null);
        }
    }

    private SpinnerPollTask(BookCanvas readerCanvas1, byte byte0)
    {
        readerCanvas = readerCanvas1;
    }

    SpinnerPollTask(BookCanvas readerCanvas1)
    {
        this(readerCanvas1, (byte)0);
    }

    private final BookCanvas readerCanvas;
}
