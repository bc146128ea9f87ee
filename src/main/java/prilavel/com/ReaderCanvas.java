/*
 * Displays a book one page at a time on a full-screen canvas. Each page is drawn into the main
 * menu's shared back buffer, and paint copies that buffer to the screen. The open methods set the
 * page range and the mode (plain pages, the bookmark list or search results) and mark the canvas
 * for initialization. The first paint then lays out the screen, loads the page text into the
 * shared text renderer and draws it, ticking the loading screen between steps. Key and pointer
 * events scroll lines, change pages, open the option menu or dialogs, and toggle bookmarks, marked
 * ranges, font size, landscape and autoplay. Leaving stores bookmarks and history in AppConfig,
 * saves settings and shows the stored canvas.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderCanvas extends Canvas {

	private MBook book;
	private PagedListView optionMenu;
	private PopupView dialog;
	private MultiTapTextField inputField;
	/**
	 * The book's shared renderer (nFont), so the NUM1 and NUM3 branches that use book.nFont move
	 * the same lines as pageView.
	 */
	private TextRenderer pageView;
	/**
	 * Pages toggled by addOrRemoveItem, capped at 10 by its size check; in list mode each page
	 * slot is one entry of this store.
	 */
	private BookmarkStore bookmarks;
	/**
	 * Maps a page index to a marked (start, end) range; also capped at 10 entries by
	 * openBookmarkDialog.
	 */
	private SortedShortMap history;

	private Image headerImage = null;

	/**
	 * While true, keyPressed ignores every key and the next paint runs the full layout; init and
	 * the BlinkingView openers set it so that returning to this canvas rebuilds the page.
	 */
	private boolean needsInit = true;
	private boolean optionsOpen = false;
	/**
	 * While true, paint shows only the loading screen; it also keeps a paint that arrives during
	 * initialization from starting the initialization again.
	 */
	private boolean resizing = false;

	//store the previous canvas to back to it
	private Canvas returnCanvas;

	private boolean keypadVisible = false;
	private short keypadX;
	private short keypadY;

	private boolean dialogActive = false;
	/**
	 * 1 is the limit notice, 2 the page-number input and 3 the empty-list notice; keyPressed and
	 * pointerPressed branch on it.
	 */
	private byte dialogMode;
	private int dialogHeight;
	private int dialogWidth;

	private int headerHeight = 0;
	private int footerHeight = 0;
	private int viewHeight;
	/**
	 * Used as the text line width passed to setLineWidth, while availableHeight is the text area
	 * height; both are set by computeLayout.
	 */
	private int viewOffset;
	private int availableHeight;

	/**
	 * Smallest highlight start found in search mode, where the view first opens.
	 */
	private int lastIndex;
	/**
	 * Page start that loadPageContent jumps back to while needsRestore is set.
	 */
	private int savedPosition = -1;
	/**
	 * pageCounter saved when the option menu opens, restored when it is dismissed.
	 */
	private int savedScroll = 0;

	/**
	 * Maps each option menu row to the action code switched on in keyPressed.
	 */
	private byte[] keyActions;

	private boolean needsRestore = false;
	/**
	 * Index passed to the data reader; it equals currentPage only in plain mode, since list and
	 * search mode map slots to pages in changePage.
	 */
	private short pageIndex;
	/**
	 * True when the current page is in bookmarks; it drives the header marker and the first option
	 * row.
	 */
	private boolean hasItem = false;
	/**
	 * True when the current page has a marked range in history, which loadPageContent highlights.
	 */
	private boolean bookmarked = false;
	private boolean listMode = false;

	private SpinnerPollTask autoPlayTask;
	private boolean autoPlaying = false;
	private Timer timer;

	private short maxPage;
	private short minPage;
	/**
	 * Kept between minPage and maxPage and shown as currentPage - minPage + 1 of maxPage - minPage
	 * + 1.
	 */
	private short currentPage;

	/**
	 * Set by openFromMenu; shows the back-to-menu title, and cancelling the page dialog then
	 * leaves the reader.
	 */
	private boolean fromMenu;

	//search mode changes the option menu items and the page lookup
	private boolean searchMode;
	// patterns highlighted in search mode
	private byte[][] searchResults;

	/**
	 * Takes the renderer and option menu from the book, rebuilds bookmarks and history from the
	 * byte arrays in AppConfig and prepares one numeric input field; layout waits for the first
	 * paint.
	 */
	public ReaderCanvas(MBook book) {
		setFullScreenMode(true);
		timer = new Timer();

		this.book = book;

		pageView = this.book.nFont;
		optionMenu = this.book.selectOption;

		bookmarks = new BookmarkStore(this.book);
		bookmarks.load(AppConfig.savedBookmarks);

		history = new SortedShortMap(this.book);

		history.loadKeys(AppConfig.savedHistoryKeys);
		history.loadValues(AppConfig.savedHistoryValues);

		// instantiating text input dialog
		inputField = new MultiTapTextField(this.book);
		inputField.setCanvas(this);
		// number only
		inputField.resetFields(1);

		//image drawn in the header for marked pages
		headerImage = optionMenu.getSelectedMarker();
	}

	protected final void sizeChanged(int w, int h) {
		// Acts only when this canvas is shown, already initialized, and the new size equals the
		// stored screen size with width and height swapped.
		if (this.book.getCurrentDisplay() == this && h == AppConfig.screenWidth
				&& w == AppConfig.screenHeight && !needsInit) {

			resizing = true;

			//re-draw loading screen and main menu
			book.mainMenu.resize(w, h, this);

			// if the dialog of input number is in showing state restore state(screen size changed!)
			if (dialogActive) {
				// Rebuilds an open dialog so its geometry follows the new size; a mode 1 notice is
				// not rebuilt.
				switch (dialogMode) {
				case 2:
					askPageNumber();

					break;
				case 3:
					showDialog((byte) 3, new byte[] {});
					break;
				}
			}

			computeMetrics();
			layoutOptions();

			// update loading screen progress bar
			book.loading.tick();

			// mark as landscape and toggle back to portrait, then repaint
			AppConfig.landscape = true;
			// Setting landscape to true first makes toggleLandscape flip it to false, so after a
			// resize the page is always laid out again in portrait with a new back buffer.
			toggleLandscape();
			book.loading.tick();

			resizing = false;
			repaint();
		}
	}

	public final void paint(Graphics gc) {

		// Metrics come before layout because computeLayout reads viewHeight and headerHeight,
		// layout comes before loading because the line width and height come from it, and loading
		// comes before the redraw.
		if (needsInit) {

			if (resizing) {
				book.loading.paint(gc);
				return;
			}

			resizing = true;

			//draw loading and continue initializing proccess
			book.loading.reset(this, 3);

			computeMetrics();
			layoutOptions();
			book.loading.tick();

			computeLayout();
			book.loading.tick();

			loadPageContent();
			book.loading.tick();

			//draw current screen to backbuffer
			redrawPage();
			book.loading.tick();

			needsInit = false;
			resizing = false;
			// Repainting and servicing at once replaces the loading screen with the fresh buffer
			// without waiting for the next event.
			repaint();
			serviceRepaints();
			return;
		}

		//draw loading screen when repaint was called from keypressed sizeChanged and ...
		if (resizing) {
			book.loading.paint(gc);
			return;
		}

		// When the menu reports a change, only its highlight is drawn, over what is already on
		// screen, and the full buffer copy is skipped.
		if (optionMenu.isChanged()) {
			optionMenu.drawHighlight(gc);
			return;
		}

		//draw backbuffer that prepared in mainMenu
		gc.drawImage(book.mainMenu.backBuffer, 0, 0, 0);

		//draw headers image
		if (hasItem) {
			// The rotated landscape page puts the marker near the left margin; in portrait it sits
			// 40 px from the right edge, centred in the header, e.g. header 30 and image 10 give y
			// 10.
			if (AppConfig.landscape) {
				gc
						.drawImage(headerImage, AppConfig.margin + 2, 2,
								0);
			} else {
				gc
						.drawImage(
								headerImage,
								AppConfig.screenWidth
										- headerImage.getWidth() - 40,
								(AppConfig.headerHeight - headerImage
										.getHeight()) / 2, 0);
			}
		}

		if (optionsOpen)
			optionMenu.paint(gc);

		if (dialogActive) {
			dialog.paint(gc);
			// The keypad button and keypad belong only to the page-number dialog on touch screens.
			if (dialogMode == 2) {
				inputField.paint(gc);

				//if KeypadButton is enabled
				if (AppConfig.touchScreen) {
					gc.drawImage(AppConfig.keypadIcon, keypadX, keypadY,
							0);
					if (keypadVisible) {
						this.book.virtualKeypad.paint(gc);
					}
				}
			}
		}
	}

	// when the dialog closed define after the drawing
	public final void resetDialog() {
		dialogActive = false;
		dialog = null;
		dialogMode = 0;
		keypadVisible = false;
	}

	//handle a key code passed in as data
	public final void handleInput(byte[] data) {
		// data must hold at least one byte and only the first is read; adding 48 turns byte 5 into
		// 53, Canvas.KEY_NUM5, while (byte) 0xf8, which is -8 as a signed byte, is passed on as
		// key code -8.
		if (data[0] != (byte) 0xf8)
			keyPressed(data[0] + 48);
		else
			keyPressed(data[0]);
	}

	private void showDialog(byte mode, byte[] text) {
		// Each call builds a new PopupView, so sizeChanged can rebuild an open dialog by calling
		// this again.
		dialog = new PopupView(book);
		dialogActive = true;
		dialogMode = mode;

		switch (mode) {
		case 2:

			String h = "";
			// The box is as wide as a row of eights two longer than the page count's digits, e.g.
			// 250 pages give 3 digits, so "88888" is measured and 10 px of padding are added.
			int len = Integer.toString(maxPage - minPage + 1).length();
			for (int i = 0; i < len + 2; i++)
				h += "8";

			dialogHeight = 21;

			// calculate the width of dialog and saved in dialogWidth variable
			dialogWidth = BitmapTextRenderer.measureText(h) + 5 + 5;

			// add width of keypad button image to dialog width
			if (AppConfig.touchScreen)
				dialogWidth += AppConfig.keypadIcon.getWidth();

			keypadX = (short) (AppConfig.screenWidth / 2 + 5);

			// The keypad button sits right of centre and below the middle; the field's y of
			// keypadY - 5 puts it on the same row.
			keypadY = (short) (dialogHeight + AppConfig.screenHeight / 2 + 10);

			dialog.setPadding(160);

			dialog.resetWidth(dialogHeight);

			dialog.start(this, (byte) 0x08, text, (byte) 0, (byte) 3, 0);

			//value,x,y,width,height,inputLength,mode
			inputField.setFieldRect(1, (AppConfig.screenWidth - dialogWidth)
					/ 2, keypadY - 5, dialogWidth, dialogHeight, len, 1);
			inputField.startCursorBlink();
			break;
		case 1:

			dialog.start(this, (byte) 0x08, text, (byte) 2, (byte) 1, 0);
			break;
		case 3:

			dialog.start(this, (byte) 0x08, text, (byte) 2, (byte) 1, 0);
			break;

		}
	}

	private void toggleAutoPlay() {
		// Enabling schedules a new task that first runs after autoPlaySeconds and then repeats at
		// that period, e.g. 3 gives 3000 ms; disabling cancels the task.
		autoPlaying = !autoPlaying;
		if (autoPlaying) {
			autoPlayTask = new SpinnerPollTask(this);
			timer.schedule(autoPlayTask, AppConfig.autoPlaySeconds * 1000,
					AppConfig.autoPlaySeconds * 1000);
		} else
			cancelAutoPlay();

		repaint();
	}

	// ask for a page number to jump to
	private void askPageNumber() {

		byte[] data = new byte[] {};
		// The dialog text is the page count as bytes, e.g. range 1..250 gives 250; the empty data
		// prefix adds nothing.
		byte[] page = AppUtils.numberToBytes(maxPage - minPage + 1);

		byte[] text = new byte[data.length + page.length];
		System.arraycopy(data, 0, text, 0, data.length);
		System.arraycopy(page, 0, text, data.length, page.length);

		showDialog((byte) 2, text);

	}

	private void openMessageDialog() {
		// needsInit and the saved position make the first paint after returning rebuild the page
		// and jump back to where the reader was; the three sender openers differ only in the mode
		// byte given to BlinkingView.
		needsInit = true;
		savePosition();

		byte[] text = book.dataReader.getPageData(pageIndex);

		BlinkingView sender = new BlinkingView(book);
		sender.open(this, this, (byte) 0x08, text, (byte) 2, pageIndex);
		book.setCurrent(sender);
	}

	private void openShareDialog() {
		needsInit = true;
		savePosition();

		byte[] text = book.dataReader.getPageData(pageIndex);

		BlinkingView sender = new BlinkingView(book);
		sender.open(this, this, (byte) 0x08, text, (byte) 1, pageIndex);

		book.setCurrent(sender);
	}

	private void openExportDialog() {
		needsInit = true;
		savePosition();

		byte[] text = book.dataReader.getPageData(pageIndex);

		BlinkingView sender = new BlinkingView(book);
		sender.open(this, this, (byte) 0x08, text, (byte) 3, pageIndex);

		book.setCurrent(sender);
	}

	private void addOrRemoveItem() {
		// Adding is refused with the mode 1 notice once 10 bookmarks exist.
		if (hasItem) {
			bookmarks.remove(pageIndex);
		} else if (bookmarks.size() >= 10) {
			showLimitWarning();
			return;
		} else {
			bookmarks.add(pageIndex);
		}
		// In list mode a removal shrinks the range: with 3 bookmarks, removing the third gives
		// maxPage 2, and since currentPage 3 is past it, previousPage shows the second; an empty
		// list shows the mode 3 notice, whose confirm keys leave the reader.
		if (listMode) {
			maxPage = (short) bookmarks.size();

			if (maxPage == 0) {
				minPage = 0;
				currentPage = 0;
				hasItem = false;
				showDialog((byte) 3, new byte[] {});
			} else if (currentPage <= maxPage)
				changePage();
			else
				previousPage();

		} else {
			// Only the header marker changes, and paint draws it, so the page buffer is not
			// redrawn.
			hasItem = !hasItem;
			repaint();
		}
	}

	private void openBookmarkDialog() {
		// An existing range is deleted and the page redrawn without highlight; otherwise, below
		// the limit of 10, the page text opens in BlinkingView mode 4 after saving the position.
		if (bookmarked) {
			history.remove(pageIndex);
			pageView.stopHighlight();
			bookmarked = false;

			redrawPage();
			repaint();

			return;
		}

		if (history.size() >= 10) {
			showLimitWarning();
			return;
		}

		needsInit = true;
		savePosition();

		byte[] text = book.dataReader.getPageData(pageIndex);

		BlinkingView sender = new BlinkingView(book);
		sender.open(this, this, (byte) 0x08, text, (byte) 4, pageIndex);
		book.setCurrent(sender);
	}

	private void showLimitWarning() {
		showDialog((byte) 1, new byte[] {});
	}

	//stores the marked range of the current page
	public final void restoreBookmark(short start, short end, short type) {
		history.insert(type, start, end);
		savedPosition = start;
		bookmarked = true;
	}

	private void reloadView() {
		// The page start taken before the font changes is set again after reflow, so reading
		// continues at the same text.
		int state = pageView.getPageStart();
		pageView.cycleFontSize();
		loadPageContent();
		book.utils.setPosition(state);
		book.scrollbar.scrollTo(pageView.pageCounter);
		redrawPage();
		repaint();
	}

	private void loadPageContent() {
		// Resets and refills the renderer, applies search highlights, picks the start position,
		// sets lines per page, highlights a marked range and configures the scrollbar.
		pageView.clearHighlights(-1);
		pageView.setLineWidth(viewOffset);
		pageView.setViewHeight(availableHeight);

		byte[] data = book.dataReader.getPageData(pageIndex);
		pageView.setText(data, 0, data.length);

		int len = data.length;

		if (searchMode) {
			//highlight every occurrence of each search pattern
			byte[] text = pageView.getText();
			ByteSearcher searcher = new ByteSearcher();
			searcher.setText(text, 0, text.length);

			// Each pattern gets its id from findOffset, and every match becomes a highlight of the
			// pattern's length; the loop ends when indexOfPattern returns -1.
			for (int i = 0; i < searchResults.length; i++) {
				searcher.setPattern(searchResults[i]);
				searcher.resetPosition();

				short id = book.utils.findOffset(searchResults[i], 0,
						searchResults[i].length);

				int idx;
				while ((idx = searcher.indexOfPattern()) != -1) {
					pageView.addHighlight(idx, id, searchResults[i].length);
				}
			}

			// After reflow the view starts at the first highlighted match.
			pageView.relayout();
			lastIndex = pageView.getMinHighlightStart();
			book.utils.setPosition(lastIndex);

		} else {
			pageView.resetLayout();
			book.utils.setPosition(0);
		}

		// go to the last position when back to reader
		if (needsRestore) {
			book.utils.setPosition(savedPosition);
			needsRestore = false;
		}

		// Truncating division, e.g. height 200 and line height 18 give 11 lines.
		pageView.setLinesPerPage((byte) (availableHeight / pageView.lineHeight));

		// A marked range highlight is applied over any other; search highlights are kept when the
		// page has no range.
		if (bookmarked) {
			short[] range = history.getValuePair(pageIndex);
			pageView.startHighlight(range[0]);
			pageView.extendHighlight(range[1]);
		} else if (!searchMode) {
			pageView.stopHighlight();
		}

		book.scrollbar.scrollTo(pageView.pageCounter);

		// In landscape the bar runs along the long side of the unrotated buffer, from (0, margin)
		// with length screenWidth - 2 * margin; in portrait it sits in the left margin, e.g.
		// margin 12 gives x 7, and is viewHeight long.
		if (AppConfig.landscape) {
			book.scrollbar.setFillColor(AppConfig.colorFrame);
			book.scrollbar.setOutlined(false);
			book.scrollbar.setPosition(0, AppConfig.margin);
			book.scrollbar
					.setSize(4, AppConfig.screenWidth
							- (AppConfig.margin << 1));
			book.scrollbar.setItems(pageView.lineCount,
					pageView.linesPerPage, pageView.lineHeight);
			book.scrollbar.scrollTo(pageView.pageCounter);
		} else {
			book.scrollbar.setFillColor(AppConfig.colorFrame);
			book.scrollbar.setOutlined(false);
			book.scrollbar.setPosition((AppConfig.margin - 4) / 2 + 3,
					AppConfig.headerHeight);
			book.scrollbar.setSize(4, viewHeight);
			book.scrollbar.setItems(pageView.lineCount,
					pageView.linesPerPage, pageView.lineHeight);
			book.scrollbar.scrollTo(pageView.pageCounter);
		}
	}

	private void savePosition() {
		// Paired with loadPageContent, which consumes and clears needsRestore.
		needsRestore = true;
		savedPosition = pageView.getPageStart();
	}

	private void toggleLandscape() {
		//save old state and restore after toggle landscape
		int start = pageView.getPageStart();
		// portrait <-> landscape
		AppConfig.landscape = !AppConfig.landscape;
		computeLayout();
		loadPageContent();
		book.utils.setPosition(start);
		book.scrollbar.scrollTo(pageView.pageCounter - 1);
		redrawPage();
		repaint();
	}

	private void computeLayout() {

		if (AppConfig.landscape) {
			viewOffset = viewHeight + headerHeight - 4 - 5;
			availableHeight = AppConfig.screenWidth
					- (AppConfig.margin << 1);
		} else {
			viewOffset = AppConfig.screenWidth
					- (AppConfig.margin << 1) - 4;
			availableHeight = viewHeight;
		}

		//re-create back buffer for this canvas
		book.mainMenu.backBuffer = null;

		// The landscape buffer is screenHeight wide and screenWidth tall because redrawPage draws
		// it unrotated and then rotates it.
		if (AppConfig.landscape) {

			book.mainMenu.backBuffer = Image.createImage(
					AppConfig.screenHeight, AppConfig.screenWidth);

		} else {

			book.mainMenu.backBuffer = Image.createImage(
					AppConfig.screenWidth, AppConfig.screenHeight);

		}

	}

	private void redrawPage() {

		int offsetY = 0;
		// A small font moves the text up by half the gap between the large and small line heights,
		// e.g. 20 and 14 give 3 px.
		if (!pageView.isLargeFont())
			offsetY = (pageView.largeLineHeights[AppConfig.fontSizeIndex] - pageView.smallLineHeights[AppConfig.fontSizeIndex]) / 2;

		//re-create backbuffer in landscape, it is replaced by its rotated copy below
		if (AppConfig.landscape) {

			// The earlier redraw replaced the buffer with a rotated, portrait-shaped copy, so a
			// landscape-shaped one is made again before drawing.
			book.mainMenu.backBuffer = Image.createImage(
					AppConfig.screenHeight, AppConfig.screenWidth);

		}

		Graphics g = book.mainMenu.backBuffer.getGraphics();

		//draw frame and space between text and frame
		book.mainMenu.drawBackground(g, AppConfig.landscape);

		int startX, startY;

		if (AppConfig.landscape) {
			startY = AppConfig.margin - offsetY;

			startX = 5;

			pageView.setOrigin(startX, startY);
		} else {

			startY = headerHeight - offsetY;

			startX = AppConfig.margin;

			pageView.setOrigin(startX, startY);
		}

		book.scrollbar.paint(g);

		pageView.setGraphics(g);
		// The clip stops page text at the footer; it is reset to the full buffer right after.
		g.clipRect(0, startY, book.mainMenu.backBuffer
				.getWidth(), book.mainMenu.backBuffer.getHeight()
				- footerHeight - offsetY);
		pageView.drawPage();
		g.setClip(0, 0, book.mainMenu.backBuffer.getWidth(),
				book.mainMenu.backBuffer.getHeight());

		// rotate the landscape page by 90 degrees
		if (AppConfig.landscape)
			book.mainMenu.backBuffer = AppUtils.rotateImage(
					book.mainMenu.backBuffer, 5);

		// The graphics are fetched again because the buffer may now be the rotated copy, so the
		// title and soft keys are drawn upright.
		g = book.mainMenu.backBuffer.getGraphics();

		if (!AppConfig.landscape)
			if (fromMenu)
				//showing back to menu button in the headers when you not in landscape mode
				book.mainMenu.drawTitle(g, 3);
			else
				book.mainMenu.drawTitle(g, 1);

		//drawing button and separator in footer
		if (optionsOpen)
			book.mainMenu.drawSoftKeys(g, (byte) 5, (byte) 0,
					(byte) 3);
		else
			book.mainMenu.drawSoftKeys(g, (byte) 4, (byte) 0,
					(byte) 3);

		// draw the number of the page
		String display = "";

		// The counter and arrows appear only when the range has more than one page; at the first
		// page the first arrow flag is false, at the last page the second.
		if (minPage != maxPage) {
			display = (currentPage - minPage + 1) + "/"
					+ (maxPage - minPage + 1);

			if (currentPage == minPage)
				book.mainMenu.drawPageArrows(g, false, true);
			else if (currentPage == maxPage)
				book.mainMenu.drawPageArrows(g, true, false);
			else
				book.mainMenu.drawPageArrows(g, true, true);

			int w = BitmapTextRenderer.measureText(display);

			int startXNumber = (AppConfig.screenWidth - w) / 2;
			// Centres an 11 px tall number in the footer, e.g. height 320 and footer 31 give y
			// 299.
			int startYNumber = AppConfig.screenHeight
					- (AppConfig.footerHeight - 11) / 2 - 11;

			if (AppConfig.pageNumberDefaultStyle)
				book.numFont.drawText(g, display, startXNumber,
						startYNumber, (byte) 1, (byte) 0);
			else
				book.numFont.drawText(g, display, startXNumber,
						startYNumber, (byte) 1, (byte) 2);
		}
	}

	private boolean previousPage() {
		// Returns whether the page changed; nothing happens at either end of the range.
		boolean changed = false;

		if (currentPage > minPage) {
			currentPage--;
			changed = true;
			changePage();
		}

		return changed;
	}

	private boolean nextPage() {
		boolean changed = false;

		if (currentPage < maxPage) {
			currentPage++;
			changed = true;
			changePage();
		}

		return changed;
	}

	private void changePage() {
		// Maps the slot to a page per mode; search mode never consults history, so bookmarked
		// stays false there.
		hasItem = false;
		bookmarked = false;

		if (searchMode) {
			pageIndex = ((TextInputCanvas) returnCanvas)
					.selectEntry(currentPage);
			hasItem = bookmarks.contains(pageIndex);
		} else if (listMode) {
			pageIndex = bookmarks.getAt(currentPage);
			hasItem = true;
			bookmarked = history.containsKey(pageIndex);
		} else {
			pageIndex = currentPage;
			hasItem = bookmarks.contains(pageIndex);
			bookmarked = history.containsKey(pageIndex);
		}

		loadPageContent();
		redrawPage();
		repaint();
	}

	private void scrollPageUp() {
		// Moves one line and stops at pageCounter 0; scrollPageDown stops when endReached is set.
		if (pageView.pageCounter != 0) {
			pageView.prevLine();
			book.scrollbar.scrollUp();
			redrawPage();
			repaint();
		}
	}

	private void scrollPageDown() {
		if (!pageView.endReached) {
			pageView.nextLine();
			book.scrollbar.scrollDown();
			redrawPage();
			repaint();
		}
	}

	// save state and return to the previous canvas
	private void exitToMenu() {

		// Does nothing while the option menu is open; otherwise it persists bookmarks, history and
		// settings before switching canvas.
		if (!optionsOpen) {
			optionMenu.cancelTask();

			if (searchMode)
				((TextInputCanvas) returnCanvas).clearReloadSkip();

			AppConfig.savedBookmarks = bookmarks.getState();
			AppConfig.savedHistoryKeys = history.keysToBytes();
			AppConfig.savedHistoryValues = history.valuesToBytes();

			//save all properties in setting that declare in AppConfig
			(new SettingsStore(book)).save();

			pageView.stopHighlight();
			book.setCurrent(returnCanvas);
		}
	}

	protected final void keyPressed(int keyCode) {

		if (needsInit)
			return;

		//when options menu is open... keypad control
		if (optionsOpen) {
			// move the selection in the option menu
			if (keyCode == -1) {
				optionMenu.moveUp();
				repaint();
				return;
			}
			if (keyCode == -2) {
				optionMenu.moveDown();
				repaint();
				return;
			}

			// The menu is closed and the page redrawn before the action runs, so the action draws
			// over a footer without the options state; codes 0 and 1 both toggle a bookmark, 2 and
			// 3 a marked range, and differ only in their label row.
			if (keyCode == -6 || keyCode == -5 || keyCode == -21) {
				short selected = optionMenu.getSelected();

				optionMenu.cancelTask();
				optionMenu.resetSelection();
				optionsOpen = false;

				//redraw the footer without the options state
				redrawPage();

				//keyActions[selected]...
				switch (keyActions[selected]) {
				case 0:
					// adding a bookmark
					addOrRemoveItem();
					break;
				case 1:
					// removing a bookmark
					addOrRemoveItem();
					break;
				case 2:
					// adding a marked range
					openBookmarkDialog();
					break;
				case 3:
					// removing a marked range
					openBookmarkDialog();
					break;
				case 4:
					// ask for a page number
					askPageNumber();
					break;
				case 5:
					// change the font size
					reloadView();
					break;
				case 6:
					// horizontal display
					toggleLandscape();
					break;
				case 7:
					// send with mode 2
					openMessageDialog();
					break;
				case 8:
					// send with mode 3
					openExportDialog();
					break;
				case 9:
					// send with mode 1
					openShareDialog();
					break;
				case 10:
					// autoplay
					toggleAutoPlay();
					break;
				}
			} else {
				//the pageview state return to save and repaint
				optionsOpen = false;
				optionMenu.cancelTask();
				book.scrollbar.scrollTo(savedScroll);
				redrawPage();
				repaint();
			}
			return;
		}

		if (dialogActive) {
			// Selects by dialog mode; a mode 1 notice closes on any key.
			switch (dialogMode) {
			// notice dialog: any key closes it
			case -21:
			case -6:
			case -5:
			case 1:
				dialog.stop();
				resetDialog();
				repaint();
				break;
			// input of a page number
			case 2:
				switch (keyCode) {
				// back to the book
				case -7:
				case -22: {
					inputField.stopCursorBlink();
					inputField.setFieldText("", inputField.getFocusIndex());
					dialog.stop();
					resetDialog();
					// Opened from the menu, no page was chosen yet, so cancelling also leaves the
					// reader.
					if (fromMenu)
						exitToMenu();
					break;
				}
				case -5:
				case -6:
				case -21: {

					String input = inputField.getFieldText(inputField.getFocusIndex());

					//clear text field
					inputField.setFieldText("", inputField.getFocusIndex());

					//change pageno page
					if (input.length() > 0) {
						// Empty input keeps the dialog open; the default branch keeps typed values
						// within 1 and the page count, e.g. 300 of 250 pages becomes 250 and a 0
						// is cleared.
						currentPage = (short) Integer.parseInt(input);
						inputField.stopCursorBlink();
						dialog.stop();
						resetDialog();
						changePage();
					}

					break;
				}
				default:
					inputField.handleKey(keyCode);
					int i = inputField.getFocusIndex();
					String input = inputField.getFieldText(i);

					if (input.length() > 0) {
						int v = Integer.parseInt(input);
						short max = (short) (maxPage - minPage + 1);

						switch (i) {
						case 0:
							if (v > max)
								//typed number more than all page number
								inputField.setFieldText(Integer
										.toString(max), i);
							else if (v == 0)
								inputField.setFieldText("", i);
							break;

						}
					}

					repaint();
					break;
				}
				break;
			case 3:
				// Only confirm keys close the empty-list notice, and they leave the reader.
				switch (keyCode) {
				case -6:
				case -21:
				case -5: {
					dialog.stop();
					resetDialog();
					// there is no item, leave the reader
					exitToMenu();
					break;
				}
				}
				break;
			}
			return;

		}

		// The range 35..57 also covers codes that no case below handles; those do nothing.
		if (keyCode >= Canvas.KEY_POUND && keyCode <= Canvas.KEY_NUM9) {
			//clear option menu when show
			optionsOpen = false;

			switch (keyCode) {
			case Canvas.KEY_POUND:
				// horizontal display
				toggleLandscape();
				break;
			case Canvas.KEY_STAR:
				// change the font size
				reloadView();
				break;
			case Canvas.KEY_NUM1: {
				// previous page: move back up to one page of lines
				TextRenderer font = book.nFont;
				boolean moved = false;
				// Steps back up to one page of lines, stopping early when prevLine returns false;
				// at pageCounter 1 or less the scrollbar goes to 0.
				for (int i = 0; i < font.linesPerPage && font.prevLine(); i++)
					moved = true;
				if (moved) {
					if (pageView.pageCounter > 1) {
						book.scrollbar.scrollTo(pageView.pageCounter - 1);
						redrawPage();
						repaint();
						break;
					}
					book.scrollbar.scrollTo(0);
					redrawPage();
					repaint();
				}
				break;
			}
			case Canvas.KEY_NUM2:
				//toggle autoplay
				toggleAutoPlay();
				break;
			case Canvas.KEY_NUM3: {
				// next page: move forward up to one page of lines
				TextRenderer font = book.nFont;
				boolean moved = false;
				for (int i = 0; i < font.linesPerPage && font.nextLine(); i++)
					moved = true;
				if (moved) {
					book.scrollbar.scrollTo(pageView.pageCounter - 1);
					redrawPage();
					repaint();
				}
				break;
			}
			case Canvas.KEY_NUM4:
				// adding a bookmark
				addOrRemoveItem();
				break;
			case Canvas.KEY_NUM5:
				// adding a marked range
				openBookmarkDialog();
				break;
			case Canvas.KEY_NUM6:

				// The page jump is not offered in search mode.
				if (!searchMode) {
					askPageNumber();
				}
				break;
			case Canvas.KEY_NUM7:
				openMessageDialog();
				break;
			case Canvas.KEY_NUM8:
				openExportDialog();
				break;
			case Canvas.KEY_NUM9:
				openShareDialog();
				break;
			}
		}
		switch (keyCode) {
		// leaving reader
		case -7:
		case -22:
			exitToMenu();
			break;
		case -21:
		case -5:
		// Opening the menu stops autoplay, remembers pageCounter, redraws with the options soft
		// keys and builds the rows.
		case -6: {
			if (!optionsOpen) {
				// pausing auto-play
				cancelAutoPlay();

				autoPlaying = false;
				optionsOpen = true;
				savedScroll = pageView.pageCounter;

				redrawPage();

				byte[][] labels = new byte[11][0]; // no label glyphs exist: one empty row per action
				int count;

				//first item view condition
				if (searchMode) {
					count = 6;
					keyActions = new byte[6];
					keyActions[0] = hasItem ? (byte) 1 : (byte) 0;
				} else if (listMode) {
					count = 9;
					keyActions = new byte[9];
					keyActions[0] = 1;
					keyActions[1] = bookmarked ? (byte) 3 : 2;
					keyActions[2] = 4;
					keyActions[3] = 10;
				} else {
					count = 9;
					keyActions = new byte[9];
					keyActions[0] = hasItem ? (byte) 1 : (byte) 0;
					keyActions[1] = bookmarked ? (byte) 3 : 2;
					keyActions[2] = 4;
					keyActions[3] = 10;
				}

				// The five shared actions fill the last rows: 6 - 5 gives row 1 in search mode, 9
				// - 5 row 4 otherwise.
				int next = count - 5;

				keyActions[next++] = 5;
				keyActions[next++] = 6;
				keyActions[next++] = 7;
				keyActions[next++] = 8;
				keyActions[next++] = 9;

				byte[][] listData = new byte[count][];
				for (int i = 0; i < count; i++)
					listData[i] = labels[keyActions[i]];

				optionMenu.setTextItems(listData);
				repaint();
			}
			break;
		}

		case -3: {
			// The landscape page is rotated, so left and right scroll lines while up and down
			// change pages; portrait swaps them.
			if (AppConfig.landscape)
				scrollPageDown();
			else
				previousPage();
			break;
		}
		case -4: {
			if (AppConfig.landscape)
				scrollPageUp();
			else
				nextPage();
			break;
		}

		case -1: {
			if (AppConfig.landscape)
				previousPage();
			else
				scrollPageUp();
			break;
		}

		case -2: {
			if (AppConfig.landscape)
				nextPage();
			else
				scrollPageDown();
			break;
		}
		}
	}

	private void cancelAutoPlay() {
		// Leaves autoPlaying unchanged; callers set it themselves.
		if (autoPlayTask != null) {
			autoPlayTask.cancel();
			autoPlayTask = null;
		}
	}

	protected final void keyRepeated(int keyCode) {
		// Holding a key repeats its action, e.g. continuous scrolling.
		keyPressed(keyCode);
	}

	protected final void pointerPressed(int x, int y) {
		book.pointerManager.pointerPressed(x, y);

		if (keypadVisible)
			book.virtualKeypad.pointerPressed(x, y);

		//if user pressed KeypadButton
		if (dialogMode == 2 && x > keypadX && y > keypadY
				&& x < keypadX + AppConfig.keypadIcon.getWidth()
				&& y < keypadY + AppConfig.keypadIcon.getHeight()) {
			keypadVisible = !keypadVisible;

			repaint();
		}
	}

	protected final void pointerReleased(int x, int y) {
		book.pointerManager.pointerReleased(x, y);
		byte event = book.pointerManager.getGesture();

		switch (event) {
		// A tap on the already selected menu row confirms it; a tap on another row only repaints.
		case 20:
			if (optionsOpen) {
				short selected = optionMenu.getSelected();
				int idx = optionMenu.itemAt(x, y);

				if (idx != -1) {
					if (idx == selected)
						keyPressed(-5);
					else
						repaint();
				}
			}

			break;
		// Gestures 31, 32 and 33 become the soft keys -6, -5 and -7.
		case 31:
			keyPressed(-6);
			break;
		case 32:
			keyPressed(-5);
			break;
		case 33:
			keyPressed(-7);
			break;
		}

		if (keypadVisible)
			book.virtualKeypad.pointerReleased(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		book.pointerManager.pointerDragged(x, y);
		byte event = book.pointerManager.getGesture();

		// Drags become arrow key codes, so their effect follows keyPressed's landscape rules.
		switch (event) {
		case 21:
			keyPressed(-2);
			break;
		case 22:
			keyPressed(-4);
			break;
		case 23:
			keyPressed(-1);
			break;
		case 24:
			keyPressed(-3);
			break;
		}
	}

	private void computeMetrics() {
		headerHeight = AppConfig.headerHeight;
		footerHeight = AppConfig.footerHeight;
		// Text height left between header and footer, e.g. 320 - 30 - 30 = 260.
		viewHeight = AppConfig.screenHeight - headerHeight - footerHeight;
	}

	private void layoutOptions() {
		// The menu is 170 wide when fixed, else the screen less both margins, 160 tall and
		// centred, e.g. 240 wide with margin 10 gives width 220 and x 10.
		short w = AppConfig.fixedMenuWidth ? (short) 170 : (short) (AppConfig.screenWidth - (AppConfig.margin << 1));
		short h = 160;
		short x = (short) ((AppConfig.screenWidth - w) / 2);
		short y = (short) ((AppConfig.screenHeight - h) / 2);

		optionMenu.setHighlightColor(AppConfig.colorSelection);
		optionMenu.setBorderColor(AppConfig.colorTitle);

		optionMenu.layout(this,x, y,w,h,false,true);
	}

	private void init(short currPage, short max, short min,Canvas returnCanvas) {
		// Clears every mode flag and forces a new layout on the next paint; callers set their mode
		// flags afterwards.
		needsInit = true;
		searchMode = listMode = fromMenu = hasItem = bookmarked = false;
		currentPage = currPage;
		maxPage = max;
		minPage = min;
		this.returnCanvas = returnCanvas;
		pageIndex = currPage;
	}

	public final void openFromMenu(short count, short unused, Canvas returnCanvas) {
		// The range is 1..count, but currentPage 0 shows nothing meaningful until a number is
		// confirmed; the second parameter is ignored.
		init((short) 0, count, (short) 1, returnCanvas);
		fromMenu = true;
		askPageNumber();
	}

	public final void openAtPage(short currPage, short max, short unused,Canvas returnCanvas) {
		init(currPage, max, (short) 1, returnCanvas);
		hasItem = bookmarks.contains(pageIndex);
		bookmarked = history.containsKey(pageIndex);
	}

	public final void openList(Canvas returnCanvas) {
		// Pages are bookmark slots 1..size; an empty store shows the mode 3 notice at once.
		short max = (short) bookmarks.size();
		init((short) 1, max, (short) 1, returnCanvas);
		listMode = true;
		hasItem = true;
		if (max == 0) {
			hasItem = false;
			currentPage = pageIndex = 0;
			showDialog((byte) 3, new byte[] {});
		} else {
			pageIndex = bookmarks.getAt(currentPage);
			bookmarked = history.containsKey(pageIndex);
		}
	}

	public final void openPage(short currPage, short max, short unused,byte[][] results, Canvas returnCanvas) {
		init(currPage, max, (short) 1, returnCanvas);
		searchMode = true;
		searchResults = results;
		// returnCanvas must be a TextInputCanvas, which maps the slot to a page index.
		pageIndex = ((TextInputCanvas) this.returnCanvas).selectEntry(currentPage);
		hasItem = bookmarks.contains(pageIndex);
	}

	// helpers for the autoplay task
	static TextRenderer getPageView(ReaderCanvas canvas) {
		return canvas.pageView;
	}

	static void scrollDown(ReaderCanvas canvas) {
		canvas.scrollPageDown();
	}

	static SpinnerPollTask detachAutoPlayTask(ReaderCanvas canvas, SpinnerPollTask task) {
		// Clears the stored task reference, ignores the task argument and always returns null.
		canvas.autoPlayTask = null;
		return null;
	}
}
