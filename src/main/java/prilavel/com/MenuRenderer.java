package prilavel.com;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu screen. init builds the objects every screen shares; the item list slides through a
 * fixed selection band, one item per step, driven by AnimationTask. It also holds the off-screen
 * image and the header, footer and frame drawing that the other screens use.
 */
public final class MenuRenderer extends Canvas
{

    public MenuRenderer(MBook book)
    {
        setFullScreenMode(true);
        this.book = book;
        queue = new Vector();
        // selected is the item in the band now; goal is where it will be once the queued steps
        // have run.
        selected = goal = 0;
        position = target = 0;
        busy = running = pending = false;
    }

    /**
     * Runs inside StartupCanvas.keyPressed while the spinner shows; each tick redraws it. The
     * order follows the constructors: PagedListView copies scrollbar, ReaderCanvas copies nFont
     * and selectOption, SelectionCanvas copies selectOption.
     */
    public final void init()
    {
        book.scrollbar = new ScrollBar(book);
        book.loading.tick();
        book.pointerManager = new GestureDetector();
        setupPointer(AppConfig.screenWidth, AppConfig.screenHeight);
        book.loading.tick();
        book.nFont = new TextRenderer(book);
        book.nFont.setFontSize(AppConfig.fontSizeIndex);
        book.loading.tick();
        book.numFont = new BitmapTextRenderer(book);
        book.selectOption = new PagedListView(book);
        book.loading.tick();
        book.virtualKeypad = new VirtualKeypad(book);
        book.dataReader = new DataReader(book);
        book.loading.tick();
        book.review = new ReaderCanvas(book);
        book.loading.tick();
        book.category = new SelectionCanvas(book);
        backBuffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        // One row is the title font line and 6 pixels of padding.
        pitch = book.titrFont.textHeight + 6;
        book.loading.tick();
        // The task is idle unless a scroll flag is set, so it runs for the menu's lifetime.
        new Timer().schedule(new AnimationTask(this), 50L, 50L);
        new GarbageCollectorThread().start();
        book.loading.tick();
    }

    /**
     * Soft-key bands are a quarter of the width each, the same bands drawSoftKeys marks.
     */
    private void setupPointer(int w, int h)
    {
        book.pointerManager.setTopBound(AppConfig.headerHeight);
        book.pointerManager.setBottomBound(AppConfig.footerHeight);
        book.pointerManager.setArea(w, h);
        book.pointerManager.updateSwipeLength(w, h);
        // Edge zones are a quarter of the width each, the same bands drawSoftKeys marks.
        book.pointerManager.setEdgeZones(w / 4, w / 4);
        book.pointerManager.setFlickThreshold(4);
    }

    /**
     * Called from a screen's sizeChanged on a rotation: w and h become the portrait size, the
     * spinner moves to the caller, and the shared image and touch areas follow the new size.
     */
    public final void resize(int w, int h, Canvas caller)
    {
        book.loading.setScreenSize(w, h);
        book.loading.reset(caller, 4);
        backBuffer = Image.createImage(w, h);
        setupPointer(w, h);
        drawMenu(backBuffer.getGraphics());
    }

    /**
     * Page background and the frame around the text. Landscape is the upright page before
     * rotation, screenHeight wide and screenWidth high, without header and footer.
     */
    public final void drawBackground(Graphics g, boolean landscape)
    {
        int w = landscape ? AppConfig.screenHeight : AppConfig.screenWidth;
        int h = landscape ? AppConfig.screenWidth : AppConfig.screenHeight;
        int top = landscape ? 0 : AppConfig.headerHeight;
        int bottom = landscape ? h : h - AppConfig.footerHeight;
        g.setColor(AppConfig.backgroundColor);
        g.fillRect(0, 0, w, h);
        g.setColor(AppConfig.colorFrame);
        // drawRect covers width + 1 by height + 1 pixels, so the -1 keeps the frame's right and
        // bottom edges on the page.
        g.drawRect(0, top, w - 1, bottom - top - 1);
    }

    /**
     * Header bar; titleId is not drawn, so every title is the plain bar.
     */
    public final void drawTitle(Graphics g, int titleId)
    {
        g.setColor(AppConfig.headerColor);
        g.fillRect(0, 0, AppConfig.screenWidth, AppConfig.headerHeight);
        g.setColor(AppConfig.headerBorderColor);
        g.drawLine(0, AppConfig.headerHeight - 1, AppConfig.screenWidth, AppConfig.headerHeight - 1);
    }

    /**
     * Footer bar with a marker in each soft-key band whose label id is not 0 (left, center and
     * right are the keys -6, -5 and -7).
     */
    public final void drawSoftKeys(Graphics g, byte left, byte center, byte right)
    {
        int w = AppConfig.screenWidth;
        int y = AppConfig.screenHeight - AppConfig.footerHeight;
        // Each band is a quarter of the width. At 240 pixels, band is 60 and the left marker runs
        // from x 4 to 56.
        int band = w / 4;
        g.setColor(AppConfig.barBackground);
        g.fillRect(0, y, w, AppConfig.footerHeight);
        g.setColor(AppConfig.headerBorderColor);
        g.drawLine(0, y, w, y);
        g.setColor(AppConfig.barFill);
        if(left != 0)
            g.fillRoundRect(4, y + 4, band - 8, AppConfig.footerHeight - 8, 6, 6);
        if(center != 0)
            g.fillRoundRect((w - band) / 2 + 4, y + 4, band - 8, AppConfig.footerHeight - 8, 6, 6);
        if(right != 0)
            g.fillRoundRect(w - band + 4, y + 4, band - 8, AppConfig.footerHeight - 8, 6, 6);
    }

    /**
     * Arrows on both sides of the page number centred in the footer; previous is the left one.
     */
    public final void drawPageArrows(Graphics g, boolean showPrev, boolean showNext)
    {
        int cx = AppConfig.screenWidth / 2;
        int cy = AppConfig.screenHeight - AppConfig.footerHeight / 2;
        g.setColor(AppConfig.barFill);
        if(showPrev)
            g.fillTriangle(cx - 40, cy, cx - 34, cy - 5, cx - 34, cy + 5);
        if(showNext)
            g.fillTriangle(cx + 40, cy, cx + 34, cy - 5, cx + 34, cy + 5);
    }

    /**
     * The whole menu into g: items slide through the selection band in the middle of the body,
     * row i sitting in the band when position is i * pitch.
     */
    private void drawMenu(Graphics g)
    {
        int top = AppConfig.headerHeight;
        int body = AppConfig.screenHeight - top - AppConfig.footerHeight;
        // The band is centred in the body. With a 320 screen, header and footer of 30 and a pitch
        // of 26, the body is 260 and the band starts at 30 + 117 = 147.
        int band = top + (body - pitch) / 2;
        int width = AppConfig.screenWidth - (AppConfig.margin << 1);
        drawBackground(g, false);
        // Sliding rows are clipped to the body, so they never cover the header and footer, which
        // are drawn after the clip is reset.
        g.setClip(0, top, AppConfig.screenWidth, body);
        g.setColor(AppConfig.colorSelection);
        g.fillRect(AppConfig.margin, band, width, pitch);
        for(int i = 0; i < labels.length; i++)
        {
            // Row i sits in the band when position equals i * pitch.
            int y = band + i * pitch - position;
            g.setColor(AppConfig.colorFrame);
            // Insetting by 2 and using width - 5 allows for drawRect's extra pixel, so the box
            // stays 2 pixels inside the row on each side.
            g.drawRect(AppConfig.margin + 2, y + 2, width - 5, pitch - 5);
            if(labels[i].length > 0)
            {
                short w = book.utils.textWidth(labels[i], 0, labels[i].length);
                book.titrFont.setGraphics(g);
                book.titrFont.setTextBuffer(labels[i], 0, labels[i].length);
                book.titrFont.reset();
                book.titrFont.setLineWidth(w);
                // Centres the label across the screen and centres the font line within the row.
                book.titrFont.setOrigin((AppConfig.screenWidth - w) / 2, y + (pitch - book.titrFont.textHeight) / 2);
                book.titrFont.drawText();
            }
        }
        g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        drawTitle(g, 2);
        drawSoftKeys(g, (byte)5, (byte)0, (byte)0);
    }

    protected final void paint(Graphics g)
    {
        // While a step slides, the list is drawn again at the current position.
        if(busy)
            drawMenu(backBuffer.getGraphics());
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Other screens draw into backBuffer and may leave it rotated or replaced, so it is made
     * again at the portrait size when it does not fit, and the menu is drawn again.
     */
    protected final void showNotify()
    {
        if(backBuffer == null || backBuffer.getWidth() != AppConfig.screenWidth || backBuffer.getHeight() != AppConfig.screenHeight)
            backBuffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        drawMenu(backBuffer.getGraphics());
    }

    protected final void sizeChanged(int w, int h)
    {
        // Reacts only while this screen is shown and only to a swap of the stored sizes, which is
        // a rotation.
        if(book.getCurrentDisplay() == this && w == AppConfig.screenHeight && h == AppConfig.screenWidth)
        {
            resize(w, h, this);
            repaint();
        }
    }

    /**
     * Up and down start a step, or are queued while a step sequence runs; goal is the item the
     * queue will end on, so keys past the first or last item are dropped. Select waits for the
     * sequence to end.
     */
    protected final void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            case -1:
                if(goal > 0)
                {
                    goal--;
                    command(0);
                }
                break;
            case -2:
                // The bounds check goal, not selected, so queued steps can never carry the list
                // past either end.
                if(goal < labels.length - 1)
                {
                    goal++;
                    command(1);
                }
                break;
            case -5:
            case -6:
            case -21:
                if(running)
                    pending = true;
                else
                    open(selected);
                break;
        }
    }

    private void command(int c)
    {
        if(running)
            queue.addElement(new Integer(c));
        else
        if(c == 0)
            scrollUp(this);
        else
            scrollDown(this);
    }

    protected final void pointerPressed(int x, int y)
    {
        // Cleared on each press, so a swipe suppresses only its own release.
        dragged = false;
        book.pointerManager.pointerPressed(x, y);
    }

    /**
     * A tap on the item in the band selects it; a tap on another item moves it into the band.
     * The release after a swipe is not a tap.
     */
    protected final void pointerReleased(int x, int y)
    {
        book.pointerManager.pointerReleased(x, y);
        switch(book.pointerManager.getGesture())
        {
            case GestureDetector.TOUCH:
                if(dragged)
                    break;
                int top = AppConfig.headerHeight;
                int band = top + (AppConfig.screenHeight - top - AppConfig.footerHeight - pitch) / 2;
                int row = y - band + position;
                // Integer division truncates toward zero. A point 10 pixels above the band would
                // give row 0, so negatives become -1 first.
                row = row < 0 ? -1 : row / pitch;
                if(row == selected)
                    keyPressed(-5);
                else
                if(row >= 0 && row < labels.length)
                    for(int i = row - goal; i != 0; i += i > 0 ? -1 : 1)
                        keyPressed(i > 0 ? -2 : -1);
                break;
            case GestureDetector.SOFT_LEFT:
                keyPressed(-6);
                break;
            case GestureDetector.SOFT_CENTER:
                keyPressed(-5);
                break;
            case GestureDetector.SOFT_RIGHT:
                keyPressed(-7);
                break;
        }
    }

    protected final void pointerDragged(int x, int y)
    {
        book.pointerManager.pointerDragged(x, y);
        switch(book.pointerManager.getGesture())
        {
            case GestureDetector.NEXT:
                dragged = true;
                // Each NEXT or PREVIOUS report moves one item.
                keyPressed(-2);
                break;
            case GestureDetector.PREVIOUS:
                dragged = true;
                keyPressed(-1);
                break;
        }
    }

    /**
     * Opens item i; every screen opened here comes back to the menu.
     */
    private void open(int i)
    {
        switch(i)
        {
            case 0:
                book.category.enter(this, AppConfig.startSection);
                book.setCurrent(book.category);
                break;
            case 1:
                book.review.openAtPage((short)1, AppConfig.recordTotal, (short)1, this);
                book.setCurrent(book.review);
                break;
            case 2:
                book.review.openFromMenu(AppConfig.recordTotal, (short)1, this);
                book.setCurrent(book.review);
                break;
            case 3:
                book.review.openList(this);
                book.setCurrent(book.review);
                break;
            case 4:
                TextInputCanvas search = new TextInputCanvas(book);
                search.setup(this, (short)1, AppConfig.recordTotal);
                book.setCurrent(search);
                break;
            case 5:
            case 6:
            case 7:
                // A new list screen is built on each open, so no state carries over between
                // visits.
                ListCanvas list = new ListCanvas(book, this, (byte)i);
                // Mode 5 pages through the two records of extraPath; modes 6 and 7 show one
                // text read as it is, mode 7 with its chooser open over it.
                if(i == 5)
                    list.start(1, 2, 1, AppConfig.extraPath, true);
                else
                    list.start(1, 1, 1, "/mth.da/2/2", false);
                book.setCurrent(list);
                break;
            case 8:
                book.saveAndExit();
                break;
        }
    }

    /**
     * Static accessors for AnimationTask. Command 0 steps to the previous item (position falls),
     * command 1 to the next one (position rises). Setters return the value set.
     */
    static Vector getQueue(MenuRenderer m)
    {
        return m.queue;
    }

    static void scrollUp(MenuRenderer m)
    {
        m.selected--;
        // The target is set from the current position and not from selected * pitch, so each step
        // moves exactly one pitch from where the list stands.
        m.target = m.position - m.pitch;
        // busy makes paint redraw the list, and running sends later keys to the queue.
        m.scrollingUp = m.busy = m.running = true;
    }

    static void scrollDown(MenuRenderer m)
    {
        m.selected++;
        m.target = m.position + m.pitch;
        m.scrollingDown = m.busy = m.running = true;
    }

    static boolean hasPendingRequest(MenuRenderer m)
    {
        return m.pending;
    }

    static void flushPending(MenuRenderer m)
    {
        m.pending = false;
        // pending is cleared before open runs, so one select opens the item only once.
        m.open(m.selected);
    }

    static boolean setRunning(MenuRenderer m, boolean value)
    {
        return m.running = value;
    }

    static boolean isScrollingUp(MenuRenderer m)
    {
        return m.scrollingUp;
    }

    static boolean isScrollingDown(MenuRenderer m)
    {
        return m.scrollingDown;
    }

    static boolean setScrollingUp(MenuRenderer m, boolean value)
    {
        return m.scrollingUp = value;
    }

    static boolean setScrollingDown(MenuRenderer m, boolean value)
    {
        return m.scrollingDown = value;
    }

    /**
     * Ease-out: each tick covers distance / divisor of what is left.
     */
    static int stepToward(MenuRenderer m, int distance, int divisor)
    {
        // m is not used. Integer division returns 0 once distance is below divisor, for example 2
        // / 3.
        return distance / divisor;
    }

    static int getPosition(MenuRenderer m)
    {
        return m.position;
    }

    static int getTarget(MenuRenderer m)
    {
        return m.target;
    }

    static int setPositionUp(MenuRenderer m, int step)
    {
        return m.position += step;
    }

    static int setPositionDown(MenuRenderer m, int step)
    {
        return m.position -= step;
    }

    static int snapPosition(MenuRenderer m, int target)
    {
        return m.position = target;
    }

    static boolean setBusy(MenuRenderer m, boolean value)
    {
        return m.busy = value;
    }

    /**
     * The step has ended: the sequence goes on only while keys are queued or a select waits, and
     * the menu image is drawn at rest.
     */
    static void finishScroll(MenuRenderer m)
    {
        // running stays true while keys are queued or a select waits, so later keys keep going to
        // the queue.
        m.running = m.queue.size() > 0 || m.pending;
        m.drawMenu(m.backBuffer.getGraphics());
    }

    public Image backBuffer;
    private MBook book;
    /**
     * Item labels in glyph codes, one per item of open(): table of contents, start reading, go
     * to page, bookmarks, search, text 5, text 6, chooser, exit. All are empty, so each row is
     * a plain box.
     */
    private final byte[][] labels = {
        {}, {}, {}, {}, {}, {}, {}, {}, {}
    };
    private Vector queue;
    private int selected;
    private int goal;
    /**
     * This stays 0 until init sets it from the title font.
     */
    private int pitch;
    private int position;
    private int target;
    private boolean scrollingUp;
    private boolean scrollingDown;
    private boolean busy;
    private boolean running;
    private boolean pending;
    private boolean dragged;
}
