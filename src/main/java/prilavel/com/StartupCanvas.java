/*
 * Shows a series of full-screen pages, then hands over to a loading spinner and to the main menu
 * or a message screen. The first paint measures the canvas, fills AppConfig, builds an off-screen
 * buffer and calls setupPage. setupPage draws the current page into that buffer, sizes a black
 * overlay for the page's transition mode and starts a TransitionThread on this canvas. paint draws
 * the background, the buffer and then the overlay, reading the offset, strip and edge fields that
 * the static accessors at the end let other classes read and change. A key press or tap advances
 * only while pageReady is set, and on the last page it builds the settings, the menu and the next
 * screen.
 */
package prilavel.com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Start-up pages, each revealed by a transition, followed by loading the main menu.

public final class StartupCanvas extends Canvas {

    /**
     * Transition codes compared with transition in paint and setupPage; each one selects one
     * overlay shape and one way of sizing it.
     */
    static int MODE_SHRINK_H = 0;
    static int MODE_SPLIT_H = 1;
    static int MODE_SPLIT_V = 2;
    static int MODE_SPLIT_V_MID = 3;
    static int MODE_SLICE_COLS = 4;
    static int MODE_SLICE_ROWS = 5;
    static int MODE_WIPE_DOWN = 6;
    static int MODE_WIPE_UP = 7;
    static int MODE_UNSET = -1;
    static int MODE_WIPE_RIGHT = 8;
    static int MODE_WIPE_LEFT = 9;
    static int MODE_FAN = 10;
    // Transition of each start-up page, read by MBook: one of the modes above (-1 to 10). MBook
    // replaces secondPageMode, the second page's, with a random mode 1 to 10.
    static int firstPageMode = MODE_FAN;
    static int secondPageMode = MODE_UNSET;
    static int thirdPageMode = MODE_SPLIT_H;
    /**
     * Screen-sized image holding the current page: the page's colour with its image centred. It is
     * rebuilt at each layout and set to null when the loading screen starts.
     */
    private Image buffer;

    /**
     * Canvas size captured at layout; all overlay geometry is computed from these two fields
     * rather than from getWidth at paint time.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Start of the overlay for most modes; for MODE_SPLIT_H and MODE_SPLIT_V_MID it is the start
     * of the second strip instead.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Count of cellSize steps that the overlay spans across (cols) or down (rows); setupPage
     * multiplies it by cellSize to get the strip size.
     */
    private int cols;
    private int rows;
    /**
     * Pitch between successive slices in MODE_SLICE_COLS and MODE_SLICE_ROWS: each slice starts
     * colsTotal (or rowsTotal) pixels after the one before.
     */
    private int colsTotal;
    private int rowsTotal;
    /**
     * Step size in pixels. The wipe modes add one when the screen size is not a multiple of it,
     * and the grown value is kept for later pages.
     */
    private int cellSize = 10;
    /**
     * Current size of each black strip; paint draws a strip only while this is above zero.
     */
    private int stripWidth;
    private int stripHeight;
    /**
     * Number of slices. setupPage adds one when the screen size does not divide evenly, so the
     * extra slice covers the remainder; the field is not reset between pages.
     */
    private int segments = 5;
    /**
     * True until the first paint, and again after sizeChanged while pages are showing; it makes
     * paint redo the screen set-up.
     */
    private boolean needsLayout = true;
    private MBook book;
    /**
     * Read through getSpeed; the constructor replaces the initial 40 with 60.
     */
    private int speed = 40;
    private int phase = 0;
    // -1 means the page is shown without a transition
    private int transition = -1;
    /**
     * Transition code for each page index. modes[0] is read in the constructor and modes[pageIndex
     * + 1] on each page change, so it needs an entry for every page path.
     */
    private int[] modes;
    private boolean useModes = false;
    // fan transition edge positions
    private int edgeTopLeft;
    private int edgeTopRight;
    private int edgeBottomRight;
    private int edgeBottomLeft;
    private int edgeLeftMid;
    private int edgeLeftTop;
    private int edgeRightTop;
    private int edgeRightBottom;
    private short frameTicks = 0;
    // page background colors
    private int[] bgColors;
    /**
     * Resource paths of the pages. Its length decides when a key press ends the series, while
     * setupPage compares pageIndex with modes.length.
     */
    private String[] pagePaths;
    private short pageIndex = 0;
    /**
     * Gate for keyPressed; in this class only the no-transition path of setupPage and setPageReady
     * assign it.
     */
    private boolean pageReady = false;
    /**
     * Set once the last page is left; from then on paint hands over to book.loading and key
     * presses are ignored.
     */
    private boolean loadingScreen = false;
    private Image splashImage;

    /**
     * Keeps the page paths and the per-page modes; modes must hold at least one entry because
     * modes[0] becomes the first transition. Nothing is measured or loaded here; that waits for
     * the first paint.
     */
    public StartupCanvas(
            MBook parent,
            String[] pagePaths,
            int widthHint,
            int heightHint,
            int[] modes) {
        this.book = parent;
        useModes = true;
        this.modes = modes;
        transition = modes[0];
        this.pagePaths = pagePaths;
        cellSize = 10;
        speed = 60;
        setFullScreenMode(true);
        pageIndex = 0;
    }

    /**
     * Background colour for each page index; it must be set before the first paint, which reads
     * bgColors[pageIndex].
     */
    public final void setColors(int[] colors) {
        bgColors = colors;
    }

    protected final void paint(Graphics graphics) {
        // On the first paint and after a resize: reads the canvas size into AppConfig, creates the
        // buffer, rebuilds book.titrFont and runs setupPage again for the current page, which
        // starts a new transition.
        if (needsLayout) {
            pageWidth = getWidth();
            pageHeight = getHeight();
            AppConfig.screenWidth = pageWidth;
            AppConfig.screenHeight = pageHeight;
            AppConfig.touchScreen = hasPointerEvents();
            // Menus use a fixed width on screens taller than 240 pixels; a height of 320 gives
            // true and 220 gives false.
            AppConfig.fixedMenuWidth = AppConfig.screenHeight > 240;
            if (AppConfig.touchScreen) {
                AppConfig.keypadIcon = book.utils.loadImage("/mth.mm/mth.kb");
            }
            buffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
            book.titrFont = new GlyphTextRenderer(book);
            book.titrFont.loadResources((byte) 1);
            setupPage();
            needsLayout = false;
        } else if (loadingScreen) {
            book.loading.paint(graphics);
            return;
        }

        if (useModes) {
            graphics.setColor(bgColors[pageIndex]);
            graphics.fillRect(0, 0, pageWidth, pageHeight);
        } else {
            graphics.setColor(bgColors[pageIndex]);
            graphics.fillRect(0, 0, pageWidth, pageHeight);
        }

        // Centred horizontally and drawn from the top. If buffer is null, as it is after the last
        // key press clears it just before loadingScreen is set, getWidth throws and the catch
        // prints the trace and the flag instead of failing the paint.
        try {
            graphics.drawImage(buffer, (pageWidth - buffer.getWidth()) / 2, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            String str = "" + loadingScreen;
            System.out.println(str);
        }

        // Each mode block below paints, in colour 0, the part of the page still hidden. The sizes
        // come from setupPage and the accessors, so these blocks only draw and change no state.
        if (transition == MODE_SHRINK_H) {
            if (stripWidth > 0) {
                graphics.setColor(0);
                graphics.fillRect(offsetX, offsetY, stripWidth, pageHeight);
            }
        }

        // Two strips of stripWidth, one from the left edge and one from offsetX; on a 240-wide
        // screen with cellSize 10, setupPage gives stripWidth 100 and offsetX 140, covering x 0–99
        // and 140–239.
        if (transition == MODE_SPLIT_H) {
            if (stripWidth > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, stripWidth, pageHeight);
                graphics.fillRect(offsetX, 0, stripWidth, pageHeight);
            }
        }

        // One band of stripHeight from offsetY; a 320-high screen gives offsetY 20 and stripHeight
        // 280, covering y 20–299.
        if (transition == MODE_SPLIT_V) {
            if (stripHeight > 0) {
                graphics.setColor(0);
                graphics.fillRect(offsetX, offsetY, pageWidth, stripHeight);
            }
        }

        // A band from the top and one from offsetY; a 320-high screen gives stripHeight 140 and
        // offsetY 180, covering y 0–139 and 180–319.
        if (transition == MODE_SPLIT_V_MID) {
            if (stripHeight > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, pageWidth, stripHeight);
                graphics.fillRect(0, offsetY, pageWidth, stripHeight);
            }
        }

        // segments strips of stripWidth, spaced colsTotal apart; a 240-wide screen gives five
        // strips 40 wide at x 0, 48, 96, 144 and 192.
        if (transition == MODE_SLICE_COLS && stripWidth > 0) {
            graphics.setColor(0);
            for (int i = 0; i < segments; i++) {
                graphics.fillRect(offsetX + i * colsTotal, 0, stripWidth, pageHeight);
            }
        }

        if (transition == MODE_SLICE_ROWS) {
            drawStripes(graphics);
        }

        // Each wipe mode draws one band: down from offsetY, from the top (MODE_WIPE_UP), from
        // offsetX, or from the left edge (MODE_WIPE_LEFT). What stays hidden depends only on how
        // the accessors change that offset and size.
        if (transition == MODE_WIPE_DOWN) {
            if (stripHeight > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, offsetY, pageWidth, stripHeight);
            }
        }

        if (transition == MODE_WIPE_UP) {
            if (stripHeight > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, pageWidth, stripHeight);
            }
        }

        if (transition == MODE_WIPE_RIGHT) {
            if (stripWidth > 0) {
                graphics.setColor(0);
                graphics.fillRect(offsetX, 0, stripWidth, pageHeight);
            }
        }

        if (transition == MODE_WIPE_LEFT) {
            if (stripWidth > 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, stripWidth, pageHeight);
            }
        }

        // Eight triangles share the canvas centre as a vertex; each also has a fixed corner or
        // mid-edge point and one moving edge point. With the starting values from setupPage,
        // together they cover the whole canvas.
        if (transition == MODE_FAN) {
            graphics.setColor(0);

            // Every edge must stay within its limit; once any one passes its bound (edgeLeftTop
            // reaching 0, say, since its test is > 0), no triangle is drawn and the page shows in
            // full. The mix of & and && gives the same result because every operand is a plain
            // comparison.
            if (edgeTopLeft <= pageWidth / 2 && edgeTopRight <= pageWidth && (edgeBottomRight >= pageWidth / 2 & edgeBottomLeft >= 0 & edgeLeftMid >= pageHeight / 2) && edgeLeftTop > 0 && (edgeRightTop <= pageHeight / 2 & edgeRightBottom <= pageHeight)) {
                // Top edge: the left triangle spans x from edgeTopLeft to the middle, so adding to
                // edgeTopLeft narrows it; the right triangle spans edgeTopRight to the right
                // corner.
                graphics.fillTriangle(
                        pageWidth / 2, 0,
                        pageWidth / 2, pageHeight / 2,
                        edgeTopLeft, 0);
                graphics.fillTriangle(
                        pageWidth, 0,
                        pageWidth / 2, pageHeight / 2,
                        edgeTopRight, 0);
                // Bottom edge: spans from the middle to edgeBottomRight and from the left corner
                // to edgeBottomLeft, so subtracting from either narrows its triangle.
                graphics.fillTriangle(
                        pageWidth / 2, pageHeight,
                        pageWidth / 2, pageHeight / 2,
                        edgeBottomRight, pageHeight);
                graphics.fillTriangle(0, pageHeight,
                        pageWidth / 2, pageHeight / 2,
                        edgeBottomLeft, pageHeight);
                // Left edge: y from the middle to edgeLeftMid and from the top to edgeLeftTop;
                // both narrow as the sub accessors lower them.
                graphics.fillTriangle(
                        0, edgeLeftMid,
                        pageWidth / 2, pageHeight / 2,
                        0, pageHeight / 2);
                graphics.fillTriangle(
                        0, 0,
                        pageWidth / 2, pageHeight / 2,
                        0, edgeLeftTop);
                // Right edge: from edgeRightTop down to the middle and from edgeRightBottom down
                // to the corner; the add accessors narrow both.
                graphics.fillTriangle(
                        pageWidth, edgeRightTop,
                        pageWidth / 2, pageHeight / 2,
                        pageWidth, pageHeight / 2);
                graphics.fillTriangle(
                        pageWidth, edgeRightBottom,
                        pageWidth / 2, pageHeight / 2,
                        pageWidth, pageHeight);
            }
        }
    }

    /**
     * Resets the shared geometry, renders the current page into buffer, then sizes the overlay for
     * transition and starts one TransitionThread. It needs buffer, bgColors and pagePaths in
     * place, so paint calls it only after creating the buffer, and keyPressed only after moving
     * pageIndex and transition on.
     */
    private void setupPage() {
        offsetX = 0;
        offsetY = 0;
        cols = 0;
        rows = 0;
        colsTotal = 0;
        rows = 0;

        Image image = null;
        // Any exception while loading or drawing the page is printed, and the transition set-up
        // below still runs on whatever the buffer holds.
        try {
            if (pageIndex == modes.length - 1) {
                image = book.utils.loadImage(pagePaths[pageIndex]);
                int imageX = (buffer.getWidth() - image.getWidth()) / 2;
                int imageY = (buffer.getHeight() - image.getHeight()) / 2;

                Graphics g = buffer.getGraphics();
                g.setColor(bgColors[pageIndex]);
                g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
                g.drawImage(image, imageX, imageY, 0);
            } else {
                image = book.utils.loadImage(pagePaths[pageIndex]);

                int imageX = (buffer.getWidth() - image.getWidth()) / 2;
                int imageY = (buffer.getHeight() - image.getHeight()) / 2;

                Graphics g = buffer.getGraphics();
                g.setColor(bgColors[pageIndex]);
                g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
                g.drawImage(image, imageX, imageY, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No animation: the page is ready at once and no thread starts. A value outside -1 to 10
        // matches none of the blocks below, so it starts no thread either but leaves pageReady as
        // it was.
        if (transition == -1) {
            pageReady = true;
            repaint();
            return;
        }

        if (transition == MODE_SHRINK_H) {
            // Precedence makes this pageWidth / ((cellSize + 1) << 1) and the next line pageWidth
            // % ((cellSize * cols) << 1). For width 240: cols 10, offsetX 240 % 200 = 40, halved
            // to 20, stripWidth 200, a strip from x 20 to 219. Widths under 22 leave cols 0 and
            // the % throws ArithmeticException.
            cols = pageWidth / (cellSize + 1 << 1);
            offsetX = pageWidth % (cellSize * cols << 1);
            offsetX /= 2;

            offsetY = 0;
            stripWidth = 2 * cols * cellSize;

            new TransitionThread(this).start();
        }

        if (transition == MODE_SPLIT_H) {
            cols = pageWidth / (cellSize + 1 << 1);
            offsetX = pageWidth % (cellSize * cols << 1);
            // Moves offsetX to the second strip: (240 - 40) / 2 + 40 = 140 on a 240-wide screen,
            // with stripWidth half that of MODE_SHRINK_H.
            offsetX = (pageWidth - offsetX) / 2 + offsetX;

            offsetY = 0;
            stripWidth = cols * cellSize;

            new TransitionThread(this).start();
        }

        if (transition == MODE_SPLIT_V) {
            // Same arithmetic as MODE_SHRINK_H applied to the height: 320 gives rows 14, offsetY
            // 40 / 2 = 20 and stripHeight 280.
            rows = pageHeight / (cellSize + 1 << 1);
            offsetY = pageHeight % (cellSize * rows << 1);
            offsetY /= 2;

            offsetX = 0;
            stripHeight = 2 * rows * cellSize;

            new TransitionThread(this).start();
        }

        if (transition == MODE_SPLIT_V_MID) {
            rows = pageHeight / (cellSize + 1 << 1);
            offsetY = pageHeight % (cellSize * rows << 1);
            // (320 - 40) / 2 + 40 = 180 on a 320-high screen, with stripHeight 140.
            offsetY = (pageHeight - offsetY) / 2 + offsetY;

            offsetX = 0;
            stripHeight = rows * cellSize;

            new TransitionThread(this).start();
        }

        if (transition == MODE_SLICE_COLS) {
            offsetX = 0;
            // cols starts as the slice pitch. With segments at 5 and width 176, 176 / 5 = 35
            // leaves 1 over, so segments becomes 6 and six slices at pitch 35 reach x 175. The
            // pitch goes to colsTotal, and cols becomes the whole cells that fit in it, 3, giving
            // stripWidth 30.
            cols = pageWidth / segments;

            if (pageWidth % segments != 0) {
                segments++;
            }

            colsTotal = cols;
            cols = cols / cellSize;
            offsetY = 0;
            stripWidth = cols * cellSize;
            new TransitionThread(this).start();
        }

        if (transition == MODE_SLICE_ROWS) {
            // Same as MODE_SLICE_COLS on the height, drawn by drawStripes; 320 / 5 = 64 gives five
            // bands 60 high at y 0, 64, 128, 192 and 256.
            rows = pageHeight / segments;

            if (pageHeight % segments != 0) {
                segments++;
            }

            rowsTotal = rows;
            rows = rows / cellSize;
            offsetX = 0;
            stripHeight = rows * cellSize;
            new TransitionThread(this).start();
        }

        if (transition == MODE_WIPE_DOWN) {
            // If the height is not a multiple of cellSize, cellSize grows by one so that rows
            // steps reach the bottom: height 208 gives rows 20, cellSize 11 and stripHeight 220.
            rows = pageHeight / cellSize;

            if (pageHeight % cellSize != 0) {
                cellSize++;
            }

            offsetX = 0;
            stripHeight = rows * cellSize;
            new TransitionThread(this).start();
        }

        if (transition == MODE_WIPE_UP) {
            rows = pageHeight / cellSize;

            if (pageHeight % cellSize != 0) {
                cellSize++;
            }

            offsetX = 0;
            stripHeight = rows * cellSize;
            new TransitionThread(this).start();
        }

        if (transition == MODE_WIPE_RIGHT) {
            offsetX = 0;
            // Width 176 gives cols 17, cellSize 11 and stripWidth 187, wider than the page.
            cols = pageWidth / cellSize;

            if (pageWidth % cellSize != 0) {
                cellSize++;
            }

            offsetY = 0;
            stripWidth = cols * cellSize;
            new TransitionThread(this).start();
        }

        if (transition == MODE_WIPE_LEFT) {
            cols = pageWidth / cellSize;

            if (pageWidth % cellSize != 0) {
                cellSize++;
            }

            offsetY = 0;
            stripWidth = cols * cellSize;
            new TransitionThread(this).start();
        }

        if (transition == MODE_FAN) {
            // The edges start where each of the eight triangles covers its full share of the
            // canvas.
            cols = pageWidth / 2 / cellSize;
            rows = pageHeight / 2 / cellSize;

            edgeTopLeft = 0;
            edgeTopRight = pageWidth / 2;
            edgeBottomRight = pageWidth;
            edgeBottomLeft = pageWidth / 2;
            edgeLeftMid = pageHeight;
            edgeLeftTop = pageHeight / 2;
            edgeRightTop = 0;
            edgeRightBottom = pageHeight / 2;
            new TransitionThread(this).start();
        }
    }

    /**
     * Row version of the MODE_SLICE_COLS loop: segments bands of stripHeight, rowsTotal apart,
     * starting at offsetY.
     */
    private void drawStripes(Graphics graphics) {
        if (stripHeight > 0) {
            graphics.setColor(0);

            for (int i = 0; i < segments; i++) {
                graphics.fillRect(0, offsetY + i * rowsTotal, pageWidth, stripHeight);
            }
        }
    }

    /**
     * keyCode is never read, so every key, and a tap through pointerPressed, has the same effect.
     * Until pageReady is set, a press is dropped.
     */
    protected final void keyPressed(int keyCode) {
        if (loadingScreen) {
            return;
        }

        if (pageIndex + 1 < pagePaths.length && pageReady) {
            if (useModes) {
                // The next page's mode; modes needs at least as many entries as pagePaths here, or
                // this throws ArrayIndexOutOfBoundsException.
                transition = modes[pageIndex + 1];
            }

            pageIndex++;
            setupPage();
            return;
        }

        // This runs only once. loadingScreen is set here and makes later key presses return at
        // once, so folderName gets the name appended a single time.
        if (pageIndex + 1 == pagePaths.length && pageReady) {
            splashImage = book.utils.loadImage("/mth.mm/mth.od");
            buffer = null;
            loadingScreen = true;
            // book.loading is assigned before the settings and the menu are built, so any paint
            // from here on draws the spinner with the splash image.
            book.loading = new LoadingSpinner(this, book, 8);
            book.loading.setImage(
                    splashImage,
                    AppConfig.colorRed,
                    AppConfig.colorGreen,
                    AppConfig.colorBlue);
            // The store is opened, loaded and closed within this call, before the menu is created.
            SettingsStore settings = new SettingsStore(book);
            settings.load();
            settings.close();
            book.mainMenu = new MenuRenderer(book);
            book.mainMenu.init();

            // Falls back to "MBook" when the descriptor has no MIDlet-Name; the result both
            // extends folderName and goes into the message text.
            String appName = book.getAppProperty("MIDlet-Name");
            if (appName == null) {
                appName = "MBook";
            }

            AppConfig.folderName = AppConfig.folderName + appName;

            // When displayMode is 1, the SMS screen is shown first with a message such as
            // "MBookVer1_MBook@" followed by the platform property, which reads "null" if the
            // property is absent. Otherwise the main menu is shown directly.
            if (AppConfig.displayMode == 1) {
                String platform = System.getProperty("microedition.platform");
                MessageCanvas smsScreen = new MessageCanvas(book);
                String message = "MBookVer1_" + appName + "@" + platform;

                smsScreen.open(message, this, true);
                book.setCurrent(smsScreen);
            } else {
                book.setCurrent(book.mainMenu);
            }
            return;
        }
    }

    /**
     * Ignored unless this canvas is current. While pages show, the next paint does a full layout,
     * redrawing the current page and starting its transition again; during loading only the
     * spinner is told the new size.
     */
    protected final void sizeChanged(int width, int height) {
        if (book.getCurrentDisplay() == this) {
            if (loadingScreen) {
                book.loading.setScreenSize(width, height);
            } else {
                AppConfig.screenHeight = height;
                AppConfig.screenWidth = width;
                needsLayout = true;
            }

            repaint();
        }
    }

    protected final void pointerPressed(int pointerX, int pointerY) {
        // Any tap counts as a key press; the code 60 is never examined.
        keyPressed(60);
    }

    /**
     * Package-level static accessors read and change the private fields of the canvas passed in;
     * setters return the value they stored, and the add and sub accessors return the new value.
     */
    static int getCellSize(StartupCanvas bar) {
        return bar.cellSize;
    }

    /**
     * Outside the no-transition path, this is the only way in this class that pageReady is set,
     * letting keyPressed advance.
     */
    static boolean setPageReady(StartupCanvas bar, boolean value) {
        bar.pageReady = value;
        return value;
    }

    static int getSpeed(StartupCanvas bar) {
        return bar.speed;
    }

    static int getTransition(StartupCanvas bar) {
        return bar.transition;
    }

    static int addOffsetX(StartupCanvas bar, int delta) {
        return bar.offsetX += delta;
    }

    static int getCols(StartupCanvas bar) {
        return bar.cols;
    }

    static int setStripWidth(StartupCanvas bar, int value) {
        bar.stripWidth = value;
        return value;
    }

    static int getOffsetX(StartupCanvas bar) {
        return bar.offsetX;
    }

    static int getPageHeight(StartupCanvas bar) {
        return bar.pageHeight;
    }

    static int getPageWidth(StartupCanvas bar) {
        return bar.pageWidth;
    }

    static int getStripWidth(StartupCanvas bar) {
        return bar.stripWidth;
    }

    static int getRows(StartupCanvas bar) {
        return bar.rows;
    }

    static int getOffsetY(StartupCanvas bar) {
        return bar.offsetY;
    }

    static int getStripHeight(StartupCanvas bar) {
        return bar.stripHeight;
    }

    static int getSegments(StartupCanvas bar) {
        return bar.segments;
    }

    static int getColsTotal(StartupCanvas bar) {
        return bar.colsTotal;
    }

    static int getRowsTotal(StartupCanvas bar) {
        return bar.rowsTotal;
    }

    static int addOffsetY(StartupCanvas bar, int delta) {
        return bar.offsetY += delta;
    }

    static int setStripHeight(StartupCanvas bar, int value) {
        bar.stripHeight = value;
        return value;
    }

    /**
     * Edge movers for MODE_FAN: the add accessors move edgeTopLeft, edgeTopRight, edgeRightTop and
     * edgeRightBottom forward and the sub accessors move the other four back; with positive deltas
     * each move narrows its triangle in paint.
     */
    static int addEdgeTopLeft(StartupCanvas bar, int delta) {
        return bar.edgeTopLeft += delta;
    }

    static int addEdgeTopRight(StartupCanvas bar, int delta) {
        return bar.edgeTopRight += delta;
    }

    static int subEdgeBottomRight(StartupCanvas bar, int delta) {
        return bar.edgeBottomRight -= delta;
    }

    static int subEdgeBottomLeft(StartupCanvas bar, int delta) {
        return bar.edgeBottomLeft -= delta;
    }

    static int subEdgeLeftMid(StartupCanvas bar, int delta) {
        return bar.edgeLeftMid -= delta;
    }

    static int subEdgeLeftTop(StartupCanvas bar, int delta) {
        return bar.edgeLeftTop -= delta;
    }

    static int addEdgeRightTop(StartupCanvas bar, int delta) {
        return bar.edgeRightTop += delta;
    }

    static int addEdgeRightBottom(StartupCanvas bar, int delta) {
        return bar.edgeRightBottom += delta;
    }
}
