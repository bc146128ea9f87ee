/*
 * Screen for a hierarchical list of options. The first paint starts a worker thread that builds
 * the PageIndex, lays out the PagedListView and pre-renders the whole screen into
 * mainMenu.backBuffer, while paint shows the loading spinner. Choosing an item pushes value,
 * selection and top row onto history, then either loads the child list for the item's value or,
 * above 10000, opens the review at a page. Back pops history or, when it is empty, returns to
 * previousCanvas. Touch gestures from book.pointerManager are turned into the same key codes.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectionCanvas extends Canvas
{

    public SelectionCanvas(MBook book)
    {
        previousCanvas = null;
        values = null;
        historyIndex = -1;
        currentValue = 0;
        firstRun = true;
        needsLoad = true;
        loading = false;
        restoring = false;
        setFullScreenMode(true);
        this.book = book;
        options = book.selectOption;
    }

    public final void enter(Canvas canvas, short newCurrentValue)
    {
        // The next paint runs initialization again; because restoring is false, it starts at the
        // root with a fresh history and selection 0.
        previousCanvas = canvas;
        selectedIndex = 0;
        restoring = false;
        needsLoad = true;
    }

    
    protected final void sizeChanged(int w, int h)
    {
        // Ignored while another screen is shown or before the first initialization has run.
        if(book.getCurrentDisplay() != this || firstRun)
            return;
        // While loading is true, keys are ignored and paint shows the spinner.
        loading = true;
        // The selection is saved before the list is reloaded and restored afterwards, since
        // loadOptions replaces the items.
        selectedIndex = options.getSelected();
        book.mainMenu.resize(w, h, this);
        layoutOptions();
        loadOptions(currentValue);
        book.loading.tick();
        options.setSelected(selectedIndex);
        options.updateRowOffset();
        rebuildMenuImage();
        book.loading.tick();
        loading = false;
        repaint();
    }

    public final void paint(Graphics gc)
    {
        if(needsLoad)
        {
            if(!loading)
            {
                // loading is set before the thread starts, so later paints during setup only draw
                // the spinner instead of starting another worker.
                loading = true;
                book.loading.reset(this, 4);
                Thread thread = new Thread(new CanvasInitRunnable(this));
                thread.start();
            }
            else
                book.loading.paint(gc);
        } else
        if(loading)
            book.loading.paint(gc);
        else
        {
            // A normal frame is the pre-rendered buffer, plus the highlight when the list reports
            // a change.
            gc.drawImage(book.mainMenu.backBuffer, 0, 0, 0);
            if(options.isChanged())
                options.drawHighlight(gc);
        }
    }

    protected final void keyPressed(int keyCode)
    {
        if(loading)
            return;
        switch(keyCode)
        {
        case -1: // up key
            options.moveUp();
            rebuildMenuImage();
            repaint();
            return;

        case -2: // down key
            options.moveDown();
            rebuildMenuImage();
            repaint();
            return;

        // -22 and -7 go back; -21, -6 and -5 choose the selected item.
        case -22:
        case -7:
            goBack();
            return;

        case -21:
        case -6:
        case -5:
            short oldSelectedIndex = options.getSelected();
            short oldTopIndex = options.getTopIndex();
            // each history entry holds value, selected index and top index
            historyIndex++;
            history[historyIndex * 3] = currentValue;
            history[historyIndex * 3 + 1] = oldSelectedIndex;
            history[historyIndex * 3 + 2] = oldTopIndex;
            // values above 10000 point to a review page
            if(values[oldSelectedIndex] > 10000)
            {
                options.cancelTask();
                restoring = true;
                needsLoad = true;		 
                book.review.openAtPage((short)(values[oldSelectedIndex] - 10000), AppConfig.recordTotal, (short)1, this);
                book.setCurrent(book.review);
                return;
            }
            options.resetSelection();
            // The item's value becomes the new level, and its list is fetched from the PageIndex.
            currentValue = values[oldSelectedIndex];
            loadOptions(currentValue);
            rebuildMenuImage();
            repaint();
            break;
        }
    }

    protected final void keyReleased(int i)
    {
    }

    protected final void keyRepeated(int keyCode)
    {
            // Only up and down repeat, so holding back or select does not fire repeatedly.
            switch(keyCode)
            {
                case -1:    // up key
                case -2:    // down key
                	keyPressed(keyCode);
            }
    }

    protected final void pointerDragged(int x, int y)
    {
        book.pointerManager.pointerDragged(x,y);
        // -3 and -4 have no case in keyPressed, so horizontal swipes change nothing here.
        switch(book.pointerManager.getGesture())
        {

        case GestureDetector.NEXT:
            keyPressed(-2);		// down key
            break;

        case GestureDetector.SWIPE_RIGHT:
            keyPressed(-4);		// right key
            break;

        case GestureDetector.PREVIOUS:
            keyPressed(-1);		// up key
            break;

        case GestureDetector.SWIPE_LEFT:
            keyPressed(-3);		// left key
            break;
        }
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.pointerPressed(x,y);
    }

    protected final void pointerReleased(int x, int y)	{
        book.pointerManager.pointerReleased(x,y);

        switch(book.pointerManager.getGesture())
        {

        case GestureDetector.TOUCH:
            short oldSelectedIndex = options.getSelected();
            // A tap on the item that was already selected activates it; a tap on another item only
            // redraws.
            x = options.itemAt(x,y);
            if (x != -1)
            {
                if (x == oldSelectedIndex)
                    keyPressed(-5);		// go to the selected page
                else {
                    rebuildMenuImage();
                    repaint();
                }
            }
            break;

        // left soft key
        case GestureDetector.SOFT_LEFT:
            keyPressed(-6);
            break;

        // center soft key
        case GestureDetector.SOFT_CENTER:
            keyPressed(-5);
           	break;
        // right soft key
        case GestureDetector.SOFT_RIGHT:
            keyPressed(-7);
            break;
        }
    }
    
    private void layoutOptions()
    {
        final short width = (short)AppConfig.screenWidth;
        // The list fills the screen between header and footer.
        final short menuEnd = (short)(AppConfig.screenHeight - (AppConfig.headerHeight + AppConfig.footerHeight));
        options.setHighlightColor(AppConfig.listBackgroundColor);
        options.setBorderColor(AppConfig.colorTitle);
        options.layout(this, (short)0, (short)AppConfig.headerHeight, width, menuEnd, true, false);
    }

    private void loadOptions(int value)
    {
        values = null;
        // values[i] is the target value for item i of the loaded page, taken from the loader's
        // offsets after getPage.
        byte fragments[][] = levelLoader.getPage(value);
        values = levelLoader.getOffsets();
        options.setTextItems(fragments);
    }

    private void rebuildMenuImage()
    {
        // A new full-screen image is built each call: background, title, soft-key labels 5, 0 and
        // 3, then the list.
        book.mainMenu.backBuffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        Graphics gc = book.mainMenu.backBuffer.getGraphics();
        book.mainMenu.drawBackground(gc, false);
        book.mainMenu.drawTitle(gc, 0);
        byte leftLabel = 5;
        byte centerLabel = 0;
        byte rightLabel = 3;
        book.mainMenu.drawSoftKeys(gc, leftLabel, centerLabel, rightLabel);
        options.paint(gc);
    }

    private void goBack()
    {
        if(historyIndex >= 0)
        {
            options.setSelected((short)history[historyIndex * 3 + 1]);
            options.setTopIndex((short)history[historyIndex * 3 + 2]);
            currentValue = history[historyIndex * 3];
            loadOptions(currentValue);
            // The row offset is recomputed after loading, so it matches the restored selection and
            // top row.
            options.updateRowOffset();
            historyIndex--;
            rebuildMenuImage();
            repaint();

        } else
        {
            // Leaving the screen drops the history and sets needsLoad, so returning later rebuilds
            // everything.
            values = null;
            history = null;
            options.cancelTask();
            needsLoad = true;
            book.setCurrent(previousCanvas);
        }
    }

    /**
     * Runs on the worker thread from CanvasInitRunnable. PageIndex is created only the first
     * time.
     */
    static void initialize(SelectionCanvas canvas)
    {
        if(canvas.firstRun)
            canvas.levelLoader = new PageIndex(canvas.book);
        canvas.layoutOptions();
        canvas.options.resetSelection();
        // A new history is made only on a fresh entry; restoring after the review reuses the
        // existing one.
        if(!canvas.restoring)
        {
            canvas.history = new int[300];	// 100 * 3

            canvas.currentValue = 0;
            canvas.historyIndex = -1;
            canvas.loadOptions(canvas.currentValue);
            canvas.options.setSelected(canvas.selectedIndex);
            canvas.rebuildMenuImage();
            
        } else
        {
            canvas.goBack();
            canvas.restoring = false;
        }
        // The flags are cleared only after the menu image is ready, so paint goes straight from
        // the spinner to the finished buffer.
        canvas.needsLoad = false;
        canvas.firstRun = false;
        canvas.loading = false;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private MBook book;
    private PagedListView options;
    private PageIndex levelLoader;
    private Canvas previousCanvas;
    private int values[];
    private int history[];
    private short historyIndex;
    private int currentValue;
    private short selectedIndex;
    private boolean firstRun;
    private boolean needsLoad;
    private boolean loading;
    private boolean restoring;
}
