package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Text view with a blinking cursor for selecting a passage
public final class BlinkingView extends Canvas {
    /**
     * Text view with a blinking cursor, used to pick a passage from a page. The text is laid out
     * from right to left, so the cursor starts at the right edge. Key handling is ignored until
     * the first paint has laid out the text.
     */
    private MBook book;
    private Object screen;
    private Canvas screenMM;
    private byte screenTitleKey;
    private ScrollBar scrollBar;
	private PopupView popupView;
    private int dispWidth = AppConfig.screenWidth;
    private int dispHeight = AppConfig.screenHeight;
    private int imgWidth = dispWidth; //text box width
    private int imgHeight = dispHeight; //text box height
	private int offsetX = 0; //text box left
	private int offsetY = 0; //text box top
    private boolean reDraw = true;
    private byte cursorStyle = 2;
    private byte[] bytes = null; //current text in bytes
    private boolean alterKeys = false;
    private short[] lineEnds; //line break position array
    private Timer timer = null; //timer
    private CursorBlinkTask tickTask = null;
    private boolean redrawCursor = false;
    private boolean cursorShown = false; //if the blinking cursor is shown
    private Image offScreenImage = null; //offscreen frame
    private Image cursorScreen = null; //the place where the cursor is; offscreen
    private Image dispImage = null;
    private int cursorX = 0; //cursor position on x-axis
    private int cursorY = 0; //cursor position on y-axis
    private int lineIndex = 0; //cursor position inside its line
    private int cursorLinePos = 1; //line of the cursor, starting at 1
    private int lineHeight = 20;
	private TextRenderer nFont = null;
	private boolean blinkPending = true;
    private boolean pending = false;
    private int firstViewLine;
    private int lastViewLine;
    private boolean selecting = false;
    private int selBeg = -1;
    private int selEnd = -1;
	private byte action;
	private byte logoX = 10;
	private short logoY = 10;
	private boolean drawDone = false;
    private byte[] origBytes = null; //original string in bytes
	private boolean popupShown = false;
	private byte popupMode;
	private String selectedText;
	private int pageNumber;
	
    //Constructor
    public BlinkingView(MBook mobi) {
		//Mobile
		book = mobi;
		
		//Member
		nFont = book.nFont;
		
        //Initialize timer
        timer = new Timer();
		
		scrollBar = book.scrollbar;
        
        setFullScreenMode(true);
    }
    
    //Paint
    public final void paint(Graphics g) {
    	//If program is in processing
    	if ( pending ) {
    		//Draw spinner
    		book.loading.paint(g);
    		return;
    	}
    	
    	//Start the blinking cursor
    	if (blinkPending) {
    		// The blink timer starts on the first paint after opening, and again after
    		// freeObjects() or an orientation change sets blinkPending.
    		addTimer();
    		blinkPending = false;
    	}
    	
    	if (reDraw) {
    		pending = true;
    		book.loading.reset(this, 4);
    		// start() replaces origBytes with a copy of its argument, so it is given its own copy
    		// rather than origBytes itself.
    		byte[] copy = new byte[origBytes.length];
    		System.arraycopy(origBytes, 0, copy, 0, copy.length);
			start(copy);
			reDraw = false;
			
			scrollBar.setOutlined(false);
			scrollBar.setPosition(AppConfig.margin + 2, AppConfig.headerHeight);
			scrollBar.setSize(4, AppConfig.screenHeight - AppConfig.footerHeight - AppConfig.headerHeight);
			// The range includes one page minus a line of extra space, so the last line can reach
			// the top. For example, 30 lines with 10 visible give a range of 39.
			int visibleLines = imgHeight / nFont.lineHeight;
			scrollBar.setItems(nFont.lineCount + visibleLines - 1, visibleLines, nFont.lineHeight);
			scrollBar.scrollTo(0);
			
			drawFrame(g);
		}
		
		//Draw the cursor into the offscreen frame
		if ( redrawCursor ) {
			// The cursor is drawn into the offscreen frame. Hiding it means pasting back the
			// pixels saved in cursorScreen at the same spot.
			Graphics cg = offScreenImage.getGraphics();
			
			if ( cursorShown ) {
				cg.setStrokeStyle(Graphics.SOLID);
				cg.setColor(AppConfig.textColor);
				
				// The two styles put the vertical bar and the small 2x2 mark on opposite sides of
				// the 4-pixel cursor cell.
				if ( cursorStyle == 2 ) {
					//Cursor is here
					cg.drawLine(cursorX, cursorY, cursorX, cursorY + lineHeight);
					cg.fillRect(cursorX - 4 + 1, cursorY, 2, 2);
				} else {
					cg.drawLine(cursorX - 4 + 1, cursorY, cursorX - 4 + 1, cursorY + lineHeight);
					cg.fillRect(cursorX - 1, cursorY, 2, 2);
				}
			} else {
				//Restore what was under the cursor
				cg.drawImage(cursorScreen, cursorX - 3, cursorY, 0);
			}
			
			drawFrame(g);
			redrawCursor = false;
		}
		
		//If screen new data arrived, and have not redraw it yet
		if ( alterKeys ) {
			drawFrame(g);
			
			//Set flag to false
			alterKeys = false;
		}
		
		//If there is dialog
		if (popupShown) {
			drawFrame(g);
			popupView.paint(g);
		}
	}
	
	private void drawFrame(Graphics g) {
		// The whole frame is copied first, so the scrollbar and title are always painted over the
		// text.
		g.drawImage(offScreenImage, 0, 0, 0);

		//Draw scrollbar
		scrollBar.paint(g);
		
		book.mainMenu.drawTitle(g, 10);
	}
	
	/**
	 * A null byte array keeps the previous text. screenTitleKey 8 makes the popup close keys go
	 * back to screen.
	 */
	public final void open(Object screen, Canvas screenMM, byte titleKey, byte[] bytes, byte action, int pageNumber) {
		
		this.screenMM = screenMM;
		this.screen = screen;
		screenTitleKey = 8;
		this.action = action;
		this.pageNumber = pageNumber;
		
		//Store user input
		if (bytes != null) {
			this.bytes = bytes;
			origBytes = new byte[this.bytes.length];
			System.arraycopy(this.bytes, 0, origBytes, 0, this.bytes.length);
		}
		
		nFont.stopHighlight();
	}
	
	protected final void sizeChanged(int w, int h) {
		// This only acts when width and height are swapped relative to AppConfig (an orientation
		// flip), this view is showing, and the first layout is done. The cursor, view, selection
		// and blink state all go back to the start of the text.
		if (book.getCurrentDisplay() == this && w == AppConfig.screenHeight && h == AppConfig.screenWidth && !reDraw) {
			//Stop timer
			myStop();
			
			//Set pending true
			pending = true;
			
			//Layout 
			book.mainMenu.resize(w, h, this);
			
			//Initialize flags
			selecting = false;
			blinkPending = true;
			selBeg = -1;
			selEnd = -1;
			lineIndex = 0;
			cursorLinePos = 1;
			firstViewLine = 1;
			scrollBar.scrollTo(0);
			selecting = false;
			
			book.nFont.stopHighlight();
			
			alterKeys = false;
			
			byte[] copy = new byte[origBytes.length];
			System.arraycopy(origBytes, 0, copy, 0, copy.length);
			start(copy);
			
			repaint();
		}
	}
	
	//Lays out the text and prepares the offscreen frame
	private void start(byte[] newBytes) {
		// pending stays true until the end of layout, so paint() shows the spinner and keeps away
		// from the half-built frame.
		pending = true;
		
		book.loading.tick();
	
		//Calculate text box size and position
		int width = AppConfig.screenWidth - ((AppConfig.margin << 1) + 4 + 4);
		int height = AppConfig.screenHeight - AppConfig.footerHeight - AppConfig.headerHeight;
		int left = AppConfig.margin + 4 + 2;
		int top = AppConfig.headerHeight;
		
		//Set proper width and height
		imgWidth = width > 0 ? width : AppConfig.screenWidth;
		imgHeight = height > 0 ? height : AppConfig.screenHeight;
		offsetX = left > 0 ? left : 0;
		offsetY = top > 0 ? top : 0;
		
		book.loading.tick();
		
		//Set width and height, and start point
		nFont.setLineWidth(imgWidth);
		nFont.setViewHeight(imgHeight);
		nFont.setOrigin(offsetX, offsetY);
		boolean compact = nFont.isLargeFont();
		
		offScreenImage = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
		
		book.loading.tick();
		
		Graphics g = offScreenImage.getGraphics();
		
		//Draw text box loading background
		book.mainMenu.drawBackground(g, false);
		
		book.mainMenu.drawSoftKeys(g, (byte) 0, (byte) 5, (byte) 3);
		
		book.loading.tick();
		
		//If there is the original string
		if ( newBytes != null ) {
			bytes = newBytes;
			origBytes = new byte[bytes.length];
			System.arraycopy(bytes, 0, origBytes, 0, bytes.length);
			
			nFont.setText(bytes, 0, bytes.length);
			nFont.resetLayout();
			nFont.clearJustify();
			lineHeight = nFont.lineHeight;
			
			// When the text is longer than one page but now has fewer lines than the old view end,
			// the view window moves up one line.
			if (nFont.lineCount > nFont.linesPerPage && nFont.lineCount < lastViewLine) {
				lastViewLine--;
				firstViewLine--;
			}
			
			//Scroll back to the first visible line
			for (int line = 1; line < firstViewLine; line++) {
				nFont.nextLine();
			}
			
			lineEnds = null;
			lineEnds = nFont.getBreakPositions();
			redraws();
			alterKeys = true;
			repaint();
		}
		
		book.loading.tick();
		
		// The view window always restarts at line 1 here, while the cursor is placed at the start
		// of the text.
		firstViewLine = 1;
		lastViewLine = imgHeight / lineHeight;
		
		System.out.println("lineHeight & textboxY:" + lineHeight + ":" + offsetY + ":" + compact);
		
		//Initialize starting position of the cursor
		cursorX = offsetX + imgWidth;
		// Non-compact fonts draw text 6 pixels lower, so the cursor is moved down to match. The
		// same offset is used in the key handler.
		cursorY = !compact && nFont != null ? offsetY + 6 : offsetY;
		
		// Saves the 4 x (lineHeight + 1) cell under the cursor so it can be erased later.
		cursorScreen = Image.createImage(offScreenImage, cursorX - 3, cursorY, 4, lineHeight + 1, 0);
		
		book.loading.tick();
		
		pending = false;
		repaint();
	}
	
	//Redraws background, soft keys and text into the offscreen frame
	private void redraws() {
		Graphics g = offScreenImage.getGraphics();
		
		book.mainMenu.drawBackground(g, false);
		
		if (AppConfig.showLogo)
			g.drawImage(AppConfig.logo, logoX, logoY, 0);
		
		// The soft keys depend on the state: the selection-in-progress label, the default keys, or
		// after a finished selection a key chosen by action. Any other action shows button
		// 0.
		if (!selecting)
		{
			//Draw buttons
			if (selEnd == -1)
			{
				book.mainMenu.drawSoftKeys(g, (byte) 0, (byte) 5, (byte) 3);
				
			} else
			{
				int btn = 0;
				
				switch ( action ) {
				case 1:
					btn = 12;
					break;
				case 2:
					btn = 10;
					break;
				case 3:
					btn = 11;
					break;
				case 4:
					btn = 15;
					break;
				}

				book.mainMenu.drawSoftKeys(g, (byte) btn, (byte) 5, (byte) 3);
			}
		
		//Selection in progress
		} else
		{
			book.mainMenu.drawSoftKeys(g, (byte) 0, (byte) 5, (byte) 2);
		}
		
		//Display text
		nFont.setLineWidth(imgWidth);
		nFont.setLinesPerPage(imgHeight / nFont.lineHeight);
		nFont.setOrigin(offsetX, offsetY);
		nFont.setGraphics(g);
		nFont.drawPage();
	}
	
	//Moves the cursor by the given number of bytes and finds its line
	private void moveCursor(int delta) {
		int newIndex = lineIndex;
		
		// A cursor line past the last line break is pulled back one line before the offset is
		// worked out.
		if (lineEnds != null && cursorLinePos - 1 > lineEnds.length) {
			cursorLinePos--;
		}
		
		int offset = currentOffset();
		
		if (lineEnds != null) {
			boolean found = false;
			int line = 0;
			while (line < lineEnds.length) {
				// Finds the first line whose break is at or after the target byte. The index
				// within that line is counted from the byte after the previous break.
				if (offset + delta > lineEnds[line]) {
					line++;
					continue;
				}
				cursorLinePos = line + 1;
				if (cursorLinePos == 1) {
					newIndex = offset + delta;
				} else {
					newIndex = offset + delta - (lineEnds[line - 1] + 1);
				}
				found = true;
				break;
			}
			// A target past every break lands on the last line, which follows the final break.
			if (!found) {
				cursorLinePos = lineEnds.length + 1;
				newIndex = offset + delta - (lineEnds[lineEnds.length - 1] + 1);
			}
		} else {
			cursorLinePos = 1;
			newIndex = offset + delta;
		}
		
		// The new position is committed only when the target offset lies in [0, bytes.length).
		// cursorLinePos has already changed by then, even if lineIndex does not.
		if (offset + delta < bytes.length && offset + delta >= 0) {
			lineIndex = newIndex;
		}
	}
	
	//Byte offset of the cursor in the text
	private int currentOffset() {
		int extra = 0;
		if (lineEnds != null && cursorLinePos - 1 > lineEnds.length) {
			// extra is nonzero only when cursorLinePos is beyond the last line.
			extra = bytes.length - 1 - lineEnds[cursorLinePos - 2];
		}
		// For example, with lineEnds {9, 19}, line 2 and lineIndex 3, the line starts at 10 and
		// the result is 13.
		int lineStart = extra + (cursorLinePos <= 1 ? 0 : lineEnds[cursorLinePos - 2] + 1);
		return lineStart + lineIndex;
	}
	
	public final void clearPopup() {
		popupShown = false;
		popupView = null;
		popupMode = 0;
	}
	
	private static String appendSignature(String text, boolean unused) {
		return text + "\n\nhttp://www.bookapp.example";
	}
	
	//Free object
	private void freeObjects() {
		offScreenImage = null;
		cursorScreen = null;
		bytes = null;
		lineIndex = 0;
		myStop();
		blinkPending = true;
	}
	
	//Stop timer
	private void myStop() {
		//if not null
		if ( tickTask != null ) {
			// After a cancelled TimerTask the field is cleared, so addTimer() schedules a new one.
			tickTask.cancel();
			
			//Assign --> null
			tickTask = null;
		}
	}
	
	//Add timer
	private void addTimer() {
		//If timer task is null
		if ( tickTask == null ) {
			// Only one blink task exists at a time. The cursor toggles every 500 ms after a 500 ms
			// delay.
			tickTask = new CursorBlinkTask(this);
			
			//Scheduling --> timer
			timer.schedule(tickTask, 500L, 500L);
		}
	}
	
	//Hide notify
	protected final void hideNotify() {}
	
	//keyPressed event
	protected final void keyPressed(int keyCode) {
		
		// Keys are ignored until the first paint has run start(), since the frame and cursor cell
		// do not exist before that.
		if (reDraw)
			return;
		
		if (popupShown)
		{
			// In mode 1 only the soft keys and select key close the popup. All other keys are
			// swallowed while it shows.
			if (popupMode == 1) {
	            switch (keyCode) {
	            case -21:
	            case -6:
	            case -5:
	            	popupView.stop();
	            	clearPopup();
	            	freeObjects();
	            	
	            	switch (screenTitleKey)
	            	{
	            	case 8:
	            		book.setCurrent((Canvas) screen);
	            		break;
	            	}
	            	break;
	            }
			}
			return;
		}
		
		switch(keyCode)
		{
		case -22:
		case -7:
			//Leave the screen if nothing is being selected
			if (!selecting) {
				if (nFont != null)
					nFont.stopHighlight();
				freeObjects();
				book.setCurrent(screenMM);
				break;
			}
			
			//Cancel selection
			selBeg = -1;
			selEnd = -1;
			selecting = false;
			if (nFont != null) {
				nFont.stopHighlight();
				redraws();
			}
			return;
			
		case -21:
		case -6:
		{
			byte[] selected = null;
			
			if (selEnd != -1) {
				// The ends may have been set in either order. The swap makes selBeg the lower
				// offset before the copy.
				if (selBeg > selEnd) {
					int tmp = selBeg;
					selBeg = selEnd;
					selEnd = tmp;
				}
				
				// Action 4 needs only the offsets, so no bytes are copied.
				if (action != 4) {
					selected = new byte[selEnd - selBeg];
					System.arraycopy(origBytes, selBeg, selected, 0, selEnd - selBeg);
				}
				
				if (nFont != null)
					nFont.stopHighlight();
				
				myStop();
				
				switch (action) {
				case 1:
				{
					freeObjects();
					PassageForm canvas = new PassageForm(book);
					canvas.open(selected, screenMM);
					book.setCurrent(canvas);
					return;
				}
				case 2:
				{
					freeObjects();
					String text = appendSignature(book.utils.toText(selected, true), true);
					MessageCanvas view = new MessageCanvas(book);
					view.open(text, screenMM, false);
					book.setCurrent(view);
					return;
				}
				case 3:
					selectedText = appendSignature(book.utils.toText(selected, true), true);
					// Export runs on its own thread, so file saving does not block the key event.
					new Thread(new ExportTask(this)).start();
					return;
				case 4:
					((ReaderCanvas) screen).restoreBookmark((short) selBeg, (short) selEnd, (short) pageNumber);
					book.setCurrent(screenMM);
					break;
				}
			}
			break;
		}
		
		case -8:
			repaint();
			return;
			
		case -5:
		{
			//Start a selection at the cursor
			if (!selecting) {
				selBeg = currentOffset();
				if (nFont != null)
					nFont.startHighlight(selBeg);
				selecting = true;
				return;
			}
			
			//End the selection at the cursor
			int offset;
			// A selection ends only at a different offset than it started, so an empty selection
			// is never finished.
			if ((offset = currentOffset()) != selBeg) {
				selEnd = offset;
				selecting = false;
				if (nFont != null)
					redraws();
			}
			return;
		}
		
		case -4:
		case -3:
		case -2:
		case -1:
		{
			byte keyDirection = (byte) keyCode;
			
			//Remove the cursor from the offscreen frame
			Graphics g = offScreenImage.getGraphics();
			// The cursor is erased before moving, so no copy of it stays behind in the frame.
			g.drawImage(cursorScreen, cursorX - 3, cursorY, 0);
			
			int offset = currentOffset();
			
			//look at key press direction
			switch ( keyDirection ) { 
			case -4:
			{
				int skipped = 0;
				int pos;
				
				//Bytes in these ranges are skipped together with the character before them
				if ((pos = offset - 1) > 0) {
					do {
						byte ch = bytes[pos--];
						// Bytes of 97 and above, or in 84..91, are stepped over together with the
						// character before them. The scan stops at byte 0.
						if (ch < 97 && (ch < 84 || ch > 91))
							break;
						skipped++;
					} while (pos != 0);
				}
				
				moveCursor(-1 - skipped);
				break;
			}
			case -3:
				moveCursor(1);
				break;
			case -2:	//down
			{
				int lineCount = lineEnds == null ? 1 : lineEnds.length + 1;
				System.out.println("cursorLinePos & count_line: " + cursorLinePos + ":" + lineCount);
				
				// Only moves when a next line exists. If it is narrower than the current column,
				// the cursor goes past its end. Otherwise it takes the first position whose width
				// reaches the current column.
				if (cursorLinePos < lineCount) {
					int begin = lineEnds[cursorLinePos - 1] + 1;
					int end = cursorLinePos == lineEnds.length ? bytes.length - 2 : lineEnds[cursorLinePos];
					int currentStart = cursorLinePos > 1 ? lineEnds[cursorLinePos - 2] + 1 : 0;
					short width = 0;
					short target = 0;
					
					if (nFont != null) {
						width = book.utils.measureWidth(bytes, begin, end);
						target = book.utils.measureWidth(bytes, currentStart, currentStart + lineIndex);
					}
					
					//Find the same column on the next line
					int count = 0;
					if (width < target) {
						count = end - begin + 2;
					} else {
						do {
							if (nFont != null)
								width = book.utils.measureWidth(bytes, begin, begin + count);
							count++;
						} while (width < target);
					}
					
					cursorLinePos++;
					lineIndex = count - 1;
					scrollBar.scrollDown();
				}
				break;
			}
			case -1:	//up
				if (cursorLinePos > 1) {
					// Uses the same column search as moving down, on the previous line. The index
					// is clamped so it never goes below 0.
					int begin = cursorLinePos == 2 ? 0 : lineEnds[cursorLinePos - 3] + 1;
					short end = lineEnds[cursorLinePos - 2];
					int currentStart = end + 1;
					short width = 0;
					short target = 0;
					
					if (nFont != null) {
						width = book.utils.measureWidth(bytes, begin, end);
						target = book.utils.measureWidth(bytes, currentStart, currentStart + lineIndex);
					}
					
					//Find the same column on the previous line
					int count = 0;
					if (width < target) {
						count = end - begin + 2;
					} else {
						do {
							if (nFont != null)
								width = book.utils.measureWidth(bytes, begin, begin + count);
							count++;
						} while (width < target);
					}
					
					cursorLinePos--;
					lineIndex = count < 2 ? 0 : count - 2;
					scrollBar.scrollUp();
				}
				break;
			}
			
			//If something is selected
			if (selecting) {
				// The highlight ends one byte before the cursor.
				int selectionEnd = currentOffset() - 1;
				
				System.out.println("begin & end" + selBeg + ":" + selectionEnd);
				
				//Set to scrolling position
				if (nFont != null) {
					nFont.extendHighlight(selectionEnd);
					redraws();
				}
			}
			
			//Scroll the text if the cursor left the visible lines
			if (cursorLinePos < firstViewLine) {
				if (nFont != null) {
					nFont.prevLine();
					redraws();
				}
				firstViewLine--;
				lastViewLine--;
			} else if (cursorLinePos > lastViewLine) {
				if (nFont != null) {
					nFont.nextLine();
					redraws();
				}
				lastViewLine++;
				firstViewLine++;
			}
			
			int lineStart = 0;
			if (cursorLinePos > 1)
				lineStart = lineEnds[cursorLinePos - 2] + 1;
			
			//New cursor position
			if (nFont != null)
				cursorX = offsetX + imgWidth - book.utils.measureWidth(bytes, lineStart, lineStart + lineIndex);
			// The cursor row is taken relative to the first visible line. The x position is
			// measured leftward from the right edge.
			cursorY = offsetY + (cursorLinePos - firstViewLine) * lineHeight;
			if (nFont != null && !nFont.isLargeFont())
				cursorY += 6;
			
			int clipX = cursorX - 4;
			// Keeps the saved cell inside the image when the cursor is at the left edge.
			if (++clipX < 0)
				clipX = 0;
			
			//Save what is under the cursor
			cursorScreen = Image.createImage(offScreenImage, clipX, cursorY, 4, lineHeight + 1, 0);
			repaint();
			return;
		}
		}
	}
	
	//Pointer pressed
	protected final void pointerPressed(int x, int y) {
		book.pointerManager.pointerPressed(x, y);
	}
	//Pointer release
	protected final void pointerReleased(int x, int y) {
		book.pointerManager.pointerReleased(x, y);
		
		// Pointer buttons 31, 32 and 33 act as the select, fire and back keys.
		switch (book.pointerManager.getGesture()) {
		case GestureDetector.SOFT_LEFT:
			keyPressed(-6);
			return;
		case GestureDetector.SOFT_CENTER:
			keyPressed(-5);
			return;
		case GestureDetector.SOFT_RIGHT:
			keyPressed(-7);
			break;
		}
	}
	

	//Pointer dragged
	protected final void pointerDragged(int x, int y) {
		book.pointerManager.pointerDragged(x, y);	

		// Drag directions 21 to 24 map to the down, right, up and left keys.
		switch (book.pointerManager.getGesture()) {
		case GestureDetector.NEXT:
			keyPressed(-2);
			return;
		case GestureDetector.SWIPE_RIGHT:
			keyPressed(-4);
			return;
		case GestureDetector.PREVIOUS:
			keyPressed(-1);
			break;
		case GestureDetector.SWIPE_LEFT:
			keyPressed(-3);
			return;
		}
	}
	//Key repeated event; hold key
	protected final void keyRepeated(int keyCode) {
		// While a key is held, blinking stops and the cursor stays drawn. keyReleased restarts the
		// blinking.
		cursorShown = true; 	//flag to "show" cursor
		redrawCursor = true;
		myStop();	//cancel blinking cursor timer
		keyPressed(keyCode);
	}

	//Key release event
	protected final void keyReleased(int keyCode) {
		addTimer();
	}


	static String getSelectedText(BlinkingView view) {
		
    	return view.selectedText;
    }

	static int getPageNumber(BlinkingView view) {
		
    	return view.pageNumber;
    }

	static String clearSelectedText(BlinkingView view, String selectedText) {
		view.selectedText = null;
		return null;
	}

	static void showPopup(BlinkingView view, byte type, byte[] message) {
    	view.showPopup(type, message);
    }
	
	//Shows a message popup over the text
	private void showPopup(byte type, byte[] message) {
		// Only mode 1 exists. Blinking stops so the timer does not repaint the cursor over the
		// popup.
		int mode = 1;
		
		//Cancel timer
		myStop();
		
		//Create new popup view
		popupView = new PopupView(book);
		
		//Initialize flag
		popupShown = true;
		
		//Set popup mode
		popupMode = (byte) mode;
		
		//Show popup
		switch ( mode ) {
		case 1:
			popupView.start(this, (byte) 11, message, (byte) 2, (byte) 1, 0);
			break;
		}
	}
	
	static boolean markCursorDirty(BlinkingView view, boolean cursorShown) {
    	view.redrawCursor = true;
    	return true;
    }

	static boolean isCursorShown(BlinkingView view) {
		
		return view.cursorShown;
	}

	static boolean setCursorShown(BlinkingView view, boolean cursorShown) {
		
		return view.cursorShown = cursorShown;
	}

}
