/*
 * Shows one text resource as scrollable pages on a full-screen canvas, with a page counter, a
 * two-item option menu and an orientation toggle. In mode 7 it instead opens as a selection list
 * that returns to the calling screen. start must run first, because it sets the page range,
 * resource path, metrics and menu. The first paint then shows a loading indicator while
 * updateScrollbar loads the bytes into the shared renderer and renderPage draws into
 * book.mainMenu.backBuffer. Later paints only copy that buffer. Key presses and pointer gestures
 * both end in keyPressed, and every layout change goes through updateScrollbar then renderPage, so
 * the renderer, scrollbar and buffer stay in step.
 */
package prilavel.com;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListCanvas extends Canvas {

    private MBook book;
    private PagedListView optionMenu;
    /**
     * Stays true until the first paint has loaded and drawn the page. Until then keyPressed and
     * sizeChanged ignore input, since the renderer has no text yet.
     */
    private boolean showingLoading = true;
    private boolean menuOpen = false;
    /**
     * Set for the duration of the first-paint load, so any paint that arrives meanwhile only draws
     * the loading indicator instead of starting the load a second time.
     */
    private boolean paintingLoading = false;
    private MenuRenderer returnScreen;
    /**
     * Modes 5 and 6 show a page that the back key leaves. Mode 7 opens with the menu showing and
     * returns once an item is chosen.
     */
    private byte screenMode;
    private int contentTop = 0;
    private int bottomMargin = 0;
    private int viewportHeight;
    private int lineWidth;
    private int bodySpan;
    private TextRenderer pageRenderer;
    /**
     * currentPage is kept within firstPage..lastPage by previousPage and nextPage; the three
     * values also drive the arrows and counter in renderPage.
     */
    private int lastPage;
    private int firstPage;
    private int currentPage;
    private String resourcePath;
    /**
     * Chooses between book.dataReader, which is given currentPage, and reading resourcePath
     * directly as a class resource.
     */
    private boolean useDataReader = false;

    /**
     * Only stores references. Metrics and menu items are set later by start, which must be called
     * before the canvas is shown.
     */
    public ListCanvas(MBook book, MenuRenderer returnScreen, byte screenMode) {
        setFullScreenMode(true);
        this.book = book;
        this.returnScreen = returnScreen;
        this.pageRenderer = this.book.nFont;
        this.screenMode = screenMode;
        optionMenu = this.book.selectOption;
    }

    /**
     * Acts only when this canvas is on screen, loading has finished, and the new size is the
     * stored size swapped, for example 320 by 240 against 240 by 320. Setting landscape true just
     * before toggleOrientation makes the toggle always end in the unrotated layout, whatever the
     * earlier state.
     */
    protected final void sizeChanged(int width, int height) {
        if (book.getCurrentDisplay() == this
                && width == AppConfig.screenHeight
                && height == AppConfig.screenWidth
                && !showingLoading) {
            book.mainMenu.resize(width, height, this);
            computeMetrics();
            setupOptionMenu();
            book.loading.tick();
            paintingLoading = false;
            AppConfig.landscape = true;
            toggleOrientation();
        }
    }

    public final void paint(Graphics graphics) {
        if (showingLoading) {
            if (paintingLoading) {
                book.loading.paint(graphics);
                return;
            }
            paintingLoading = true;
            // The first paint does the whole load inside the paint call, ticking the indicator
            // between steps. The final repaint plus serviceRepaints makes the finished page appear
            // at once rather than waiting for the next event.
            book.loading.reset(this, 4);
            book.loading.tick();
            updateScrollbar();
            book.loading.tick();
            renderPage();
            book.loading.tick();
            paintingLoading = false;
            showingLoading = false;
            repaint();
            serviceRepaints();
        } else {
            if (optionMenu.isChanged()) {
                optionMenu.drawHighlight(graphics);
            } else {
                // The page is pre-rendered into backBuffer by renderPage; paint only copies it to
                // the screen.
                graphics.drawImage(book.mainMenu.backBuffer, 0, 0, 0);
                if (menuOpen) {
                    optionMenu.paint(graphics);
                }
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        if (showingLoading) {
            return;
        }
        // Codes 35 and 42 are the MIDP KEY_POUND and KEY_STAR values. They act whether or not the
        // menu is open, and they clear menuOpen first, so the switch below takes its closed-menu
        // branch and ignores them.
        if (keyCode >= 35 && keyCode <= 57 ) {
            switch (keyCode) {
            case 35:
                menuOpen = false;
                toggleOrientation();
                break;
            case 42:
                menuOpen = false;
                refreshWithCursor();
                break;
            }
        }

        if (menuOpen) {
            switch (keyCode) {
            case -1:
                optionMenu.moveUp();
                repaint();
                break;
            case -2:
                optionMenu.moveDown();
                repaint();
                break;
            // Select keys: in mode 7 the row is stored in AppConfig.listSelection and control
            // returns. Otherwise item 0 cycles the font size and item 1 toggles orientation.
            case -5:
            case -6:
            case -21:
                short selected = optionMenu.getSelected();
                optionMenu.cancelTask();
                menuOpen = false;
                if (screenMode != 7) {
                    switch (selected) {
                    case 0:
                        refreshWithCursor();
                        break;
                    case 1:
                        toggleOrientation();
                        break;
                    }
                } else {
                    AppConfig.listSelection = (byte) selected;
                    book.setCurrent(returnScreen);
                }
                break;
            // Any other key dismisses the menu. In mode 7 that also leaves the screen, because the
            // list is the screen's only content.
            default:
                optionMenu.cancelTask();
                if (screenMode == 7) {
                    book.setCurrent(returnScreen);
                } else {
                    menuOpen = false;
                    renderPage();
                    repaint();
                }
                break;
            }
        } else {
            switch (keyCode) {
            case -5:
            case -6:
            case -21:
                if (!menuOpen) {
                    menuOpen = true;
                    renderPage();
                    repaint();
                }
                break;
            // In landscape the page is drawn rotated, so up/down turn pages and left/right scroll
            // lines. In portrait it is the other way round.
            case -1:
                if (AppConfig.landscape) {
                    previousPage();
                } else {
                    scrollLineUp();
                }
                break;
            case -2:
                if (AppConfig.landscape) {
                    nextPage();
                } else {
                    scrollLineDown();
                }
                break;
            case -3:
                if (AppConfig.landscape) {
                    scrollLineDown();
                } else {
                    previousPage();
                }
                break;
            case -4:
                if (AppConfig.landscape) {
                    scrollLineUp();
                } else {
                    nextPage();
                }
                break;
            case -7:
            case -22:
                if (!menuOpen) {
                    optionMenu.cancelTask();
                    switch (screenMode) {
                    case 6:
                        book.setCurrent(returnScreen);
                        break;
                    case 5:
                        book.setCurrent(returnScreen);
                        break;
                    }
                } else {
                    menuOpen = false;
                    repaint();
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reads the whole resource, sized by available(), into one array and hands it to the renderer.
     * A missing or empty resource is replaced by a built-in byte string, so the page never shows
     * blank. Returns the byte count.
     */
    private int loadData() {
        byte[] data = null;

        if (useDataReader) {
            data = book.dataReader.read(currentPage, resourcePath);
        } else {
            InputStream stream = null;
            try {
                stream = getClass().getResourceAsStream(
                        resourcePath);
                if ((stream != null) && (stream.available() > 0)) {
                    data = new byte[stream.available()];
                    new DataInputStream(stream).readFully(data);
                    stream.close();
                } else {
                    if (stream != null) {
                        stream.close();
                    }
                    byte[] fallbackText = { 2, 13, 0, 30, -33, 0, 32, 112, -33,
                            24, 13, 20, -33, 0, 18, 62, 0, 12, -33, 21, 81,
                            110, 37, 31, -33, 10, 12, -33, 24, 17, 13, -33,
                            106, 13, 18, 6, 113, -33, 24, 69, 11, 28, -33, 0,
                            15, 41, -33, -51 };
                    data = new byte[fallbackText.length];
                    System.arraycopy(fallbackText, 0, data, 0, data.length);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    stream.close();
                } catch (Exception closeError) {
                    closeError.printStackTrace();
                }
            }
        }

        pageRenderer.setText(data, 0, data.length);
        return data.length;
    }

    /**
     * The page-start offset is captured before cycleFontSize, because updateScrollbar reflows the
     * text and resets the layout. utils.setPosition then restores the same text position, and the
     * scrollbar is moved to the page counter that results.
     */
    private void refreshWithCursor() {
        int cursor = pageRenderer.getPageStart();

        pageRenderer.cycleFontSize();

        updateScrollbar();
        book.utils.setPosition(cursor);
        book.scrollbar.scrollTo(pageRenderer.pageCounter);
        renderPage();
        repaint();
    }

    /**
     * Reloads the text on every call, so page changes pick up the new currentPage. Visible lines
     * are viewportHeight / lineHeight. In portrait the bar sits at x (5 - 4) / 2 + 3 = 3, below
     * the header, and is bodySpan tall. In landscape it starts at y = margin and is screenWidth -
     * 10 = 230 long.
     */
    private void updateScrollbar() {
        pageRenderer.setLineWidth(lineWidth);
        pageRenderer.setViewHeight(viewportHeight);
        loadData();
        pageRenderer.resetLayout();
        pageRenderer.setLinesPerPage(pageRenderer.linesPerPage);
        book.scrollbar.scrollTo(0);

        if (AppConfig.landscape) {
            book.scrollbar.setFillColor(AppConfig.colorFrame);
            book.scrollbar.setOutlined(false);
            book.scrollbar.setPosition(0, AppConfig.margin);
            book.scrollbar.setSize(4, AppConfig.screenWidth
                    - (AppConfig.margin << 1));
            book.scrollbar.setItems(pageRenderer.lineCount, viewportHeight
                    / pageRenderer.lineHeight, pageRenderer.lineHeight);
            book.scrollbar.scrollTo(pageRenderer.pageCounter);
        } else {
            book.scrollbar.setFillColor(AppConfig.colorFrame);
            book.scrollbar.setOutlined(false);
            book.scrollbar.setPosition((AppConfig.margin - 4) / 2 + 3,
                    AppConfig.headerHeight);
            book.scrollbar.setSize(4, bodySpan);
            book.scrollbar.setItems(pageRenderer.lineCount, viewportHeight
                    / pageRenderer.lineHeight, pageRenderer.lineHeight);
            book.scrollbar.scrollTo(pageRenderer.pageCounter);
        }
    }

    /**
     * Same cursor capture as refreshWithCursor. layoutForOrientation must run before
     * updateScrollbar, because the reflow uses the new lineWidth and viewportHeight.
     */
    private void toggleOrientation() {
        int cursor = pageRenderer.getPageStart();

        AppConfig.landscape =
            !AppConfig.landscape;
        layoutForOrientation();

        updateScrollbar();
        book.utils.setPosition(cursor);
        book.scrollbar.scrollTo(pageRenderer.pageCounter);
        renderPage();
        repaint();
    }

    private void layoutForOrientation() {
        if (AppConfig.landscape) {
            lineWidth = bodySpan + contentTop - 4 - 5;
            viewportHeight = AppConfig.screenWidth - (AppConfig.margin << 1);
        } else {
            lineWidth = AppConfig.screenWidth - (AppConfig.margin << 1) - 4;
            viewportHeight = bodySpan;
        }
        book.mainMenu.backBuffer = null;
        if (AppConfig.landscape) {
            book.mainMenu.backBuffer = Image.createImage(
                AppConfig.screenHeight,
                AppConfig.screenWidth);
        }
        else {
            book.mainMenu.backBuffer = Image.createImage(
                AppConfig.screenWidth,
                AppConfig.screenHeight);
        }
    }

    private void renderPage() {
        // With the small font, text is moved up by half the difference between the large and small
        // line heights for the current fontSizeIndex.
        int offsetY = 0;
        if (!pageRenderer.isLargeFont()) {
            offsetY = (pageRenderer.largeLineHeights[AppConfig.fontSizeIndex] -
                pageRenderer.smallLineHeights[AppConfig.fontSizeIndex]) / 2;
        }

        // A fresh unrotated image is needed each time, because the previous backBuffer was
        // replaced by the rotated result.
        if (AppConfig.landscape) {
          book.mainMenu.backBuffer = Image.createImage(
                AppConfig.screenHeight,
                AppConfig.screenWidth);
        }

        Graphics g = book.mainMenu.backBuffer.getGraphics();

        book.mainMenu.drawBackground(g, AppConfig.landscape);
        if (AppConfig.landscape) {
          // The x of 5 in landscape matches the 5 subtracted from the landscape lineWidth.
          pageRenderer.setOrigin(
                5,
                AppConfig.margin - offsetY);
        }
        else {
          pageRenderer.setOrigin(
                AppConfig.margin,
                contentTop - offsetY);
        }

        book.scrollbar.paint(g);
        pageRenderer.setGraphics(g);
        pageRenderer.drawPage();

        // In landscape the page is drawn upright and then rotated
        if (AppConfig.landscape) {
          book.mainMenu.backBuffer = AppUtils.rotateImage(book.mainMenu.backBuffer, 5);
        }

        // Graphics is taken again because the rotation replaced backBuffer. The title and soft
        // keys are drawn after rotation, so they are never rotated; the title appears only in
        // portrait.
        g = book.mainMenu.backBuffer.getGraphics();

        if (!AppConfig.landscape) {
          switch (screenMode) {
          case 7:
              book.mainMenu.drawTitle(g, 9);
              break;
          case 6:
              book.mainMenu.drawTitle(g, 5);
              break;
          case 5:
              book.mainMenu.drawTitle(g, 4);
              break;
         }
        }

        // The soft-key set changes to 5 while the menu is open and always in mode 7, because there
        // the menu is the screen's main content.
        if (screenMode != 7 && !menuOpen) {
          book.mainMenu.drawSoftKeys(g, (byte) 4, (byte) 0, (byte) 3);
        }
        else {
          book.mainMenu.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 3);
        }

        // A one-page range shows no arrows or counter. Otherwise, with firstPage 10, lastPage 14
        // and currentPage 12, the label is "3/5", with a left arrow only on the last page and a
        // right arrow only on the first.
        if (firstPage != lastPage) {
          if (currentPage == firstPage) {
            book.mainMenu.drawPageArrows(g, false, true);
          }
          else if (currentPage == lastPage) {
            book.mainMenu.drawPageArrows(g, true, false);
          }
          else {
            book.mainMenu.drawPageArrows(g, true, true);
          }

          String pageStr = new StringBuffer()
                    .append(currentPage - firstPage + 1).append("/")
                .append(lastPage - firstPage + 1).toString();
          int pageStrWidth = BitmapTextRenderer.measureText(pageStr);
          int pageStrX = (AppConfig.screenWidth - pageStrWidth) / 2;
          // Centres an 11-pixel-tall label in the footer: 320 - (20 - 11) / 2 - 11 = 320 - 4 - 11
          // = 305.
          int pageStrY = AppConfig.screenHeight
                    - (AppConfig.footerHeight - 11) / 2 - 11;

          if (AppConfig.pageNumberDefaultStyle) {
            book.numFont.drawText(g, pageStr, pageStrX, pageStrY,
                (byte) 1, (byte) 0);
          }
          else {
            book.numFont.drawText(g, pageStr, pageStrX, pageStrY,
                (byte) 1, (byte) 2);
          }
        }
    }

    /**
     * Does nothing at the range ends, so repeated presses on the first or last page cost no
     * reload.
     */
    private void previousPage() {
        if (currentPage > firstPage) {
            --currentPage;
            updateScrollbar();
            renderPage();
            repaint();
        }
    }

    private void nextPage() {
        if (currentPage < lastPage) {
            ++currentPage;
            updateScrollbar();
            renderPage();
            repaint();
        }
    }

    /**
     * The renderer and scrollbar each move one line, which keeps the bar in step with the text
     * without a full updateScrollbar.
     */
    private void scrollLineUp() {
        pageRenderer.prevLine();
        book.scrollbar.scrollUp();
        renderPage();
        repaint();
    }

    private void scrollLineDown() {
        pageRenderer.nextLine();
        book.scrollbar.scrollDown();
        renderPage();
        repaint();
    }

    /**
     * Holding a key repeats its action, so scrolling and paging continue while the key is held.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        book.pointerManager.pointerPressed(x, y);
    }

    /**
     * Taps on the soft-key areas become the matching key codes. A tap on the menu row that is
     * already selected confirms it like the select key; a tap on any other row only repaints.
     */
    protected final void pointerReleased(int x, int y) {
        book.pointerManager.pointerReleased(x, y);
        switch (book.pointerManager.getGesture()) {
        case GestureDetector.SOFT_CENTER:
            keyPressed(-5);
            break;
        case GestureDetector.SOFT_LEFT:
            keyPressed(-6);
            break;
        case GestureDetector.SOFT_RIGHT:
            keyPressed(-7);
            break;
        case GestureDetector.TOUCH:
            if (menuOpen) {
                short selected = optionMenu.getSelected();
                int clicked = optionMenu.itemAt(x, y);
                if (clicked != -1) {
                    if (clicked == selected) {
                        keyPressed(-5);
                    } else {
                        repaint();
                    }
                }
            }
            break;
        }
    }

    /**
     * Swipes become the same arrow codes as the keys, so they follow the landscape remapping in
     * keyPressed.
     */
    protected final void pointerDragged(int x, int y) {
        book.pointerManager.pointerDragged(x, y);
        switch (book.pointerManager.getGesture()) {
        case GestureDetector.NEXT:
            keyPressed(-2);
            break;
        case GestureDetector.SWIPE_LEFT:
            keyPressed(-3);
            break;
        case GestureDetector.PREVIOUS:
            keyPressed(-1);
            break;
        case GestureDetector.SWIPE_RIGHT:
            keyPressed(-4);
            break;
        }
    }

    private void computeMetrics() {
      contentTop = AppConfig.headerHeight;
      bottomMargin = AppConfig.footerHeight;
      // With the defaults, 320 - 20 - 20 = 280, the portrait text height.
      bodySpan = AppConfig.screenHeight - contentTop - bottomMargin;
      layoutForOrientation();
    }

    private void setupOptionMenu() {
        optionMenu.setHighlightColor(AppConfig.colorSelection);
        optionMenu.setBorderColor(AppConfig.colorTitle);
        // The menu is centred on screen: with the 180 width it starts at x (240 - 180) / 2 = 30
        // and y (320 - 90) / 2 = 115.
        short menuWidth = AppConfig.fixedMenuWidth
            ? (short) 180
            : (short) (AppConfig.screenWidth
                - (AppConfig.margin << 1));
        optionMenu.layout(this, (short) ((AppConfig.screenWidth - menuWidth) / 2),
            (short) ((AppConfig.screenHeight - 90) / 2),
            menuWidth,
            (short) 90, false, true);
        optionMenu.resetSelection();
        // Mode 7 restores the last chosen row and updates the row offset after setSelected, so a
        // row further down opens in view.
        if (screenMode == 7) {
          byte[][] menuItems = {
            { 24, 27, 102, 33, 1 },
            { 15, 27, 24, 31, -33, 0, 12, 32, 103, 66, 27, 23 }
          };
          optionMenu.setTextItems(menuItems);
          optionMenu.setSelected(AppConfig.listSelection);
          optionMenu.updateRowOffset();
        }
        else {
          byte[][] menuItems = {
            {
                5, 92, 33, 33, 13, -33, 18, 27, 24, 41, -33, -57, -56, -58,
            }, {
                50, 13, 9, 16, -33, 21, 6, 112, -33, -57, -63, -58
            }
          };
          optionMenu.setTextItems(menuItems);
        }
    }

    public final void start(int currentPage, int lastPage, int firstPage,
            String resourcePath, boolean useDataReader) {
        this.useDataReader = useDataReader;
        this.currentPage = currentPage;
        this.lastPage = lastPage;
        this.firstPage = firstPage;
        this.resourcePath = resourcePath;
        computeMetrics();
        setupOptionMenu();
        // Mode 7 opens straight into the list, so the first key press already acts on the menu.
        if (screenMode == 7) {
            menuOpen = true;
        }
    }
}
