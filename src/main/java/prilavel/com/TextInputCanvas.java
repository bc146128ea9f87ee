/*
 * Runs a search screen where text is typed by multi-tap keys (Latin, Persian or numeric mode) or
 * by the touch virtual keypad, above a list of options or results. Typed characters go into a
 * StringBuffer and are mirrored into a byte array that is drawn with the title font into
 * mainMenu.backBuffer. paint copies that buffer to the screen and draws the cursor, the
 * pending-character bar, the keypad, an alert and the progress overlay on top of it. One Timer
 * runs three tasks: a 500 ms cursor blink, a one-second commit for a pending multi-tap key, and
 * the background PageSearchTask. Those tasks, and the review screen, read and write this canvas's
 * state through the static accessors at the end. The select key reuses the shared list as a popup
 * action menu; a chosen action either changes the input language, starts a search, or opens a
 * result in book.review.
 */
package prilavel.com;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextInputCanvas extends Canvas {
    private PopupView alert;
    private Canvas previousEntry;
    private MBook book;
    private ToggleRepaintTask blinkTask;
    private RepaintTask keyCommitTask;
    private PageSearchTask searchTask;
    /**
     * When set, the next paint copies the whole backBuffer to the screen. Every routine that draws
     * into backBuffer sets it.
     */
    private boolean needsClear;
    private boolean alertShown;
    private boolean keyPending;
    private boolean keyboardOpen;
    /**
     * Set by keyRepeated and through setNeedsFullRedraw; paint draws or erases the cursor once and
     * then clears it.
     */
    private boolean needsFullRedraw;
    private boolean cursorVisible;
    private GlyphTextRenderer titleFont;
    /**
     * The type of the current alert (1 to 3) as passed to showAlert, which decides the keys that
     * act on it; 0 means no alert.
     */
    private byte statusState;
    private Font defaultFont;
    private ProgressBar overlay;
    private short inputWidth;
    private Image inputFieldImage;
    private Image cursorIndicator;
    private short cursorX;
    private short cursorY;
    private StringBuffer text;
    /**
     * The text as one byte per character plus one trailing byte that is left at 0, so an empty
     * text still has length 1.
     */
    private byte[] textBytes;
    /**
     * textLength and scrollStart describe the part of textBytes that is drawn: from scrollStart up
     * to textLength.
     */
    private int textLength;
    private int cursorPos;
    /**
     * Position within the current key's character list. Multi-tap presses step it, and the virtual
     * keypad sets it directly.
     */
    private int keyIndex;
    private int scrollStart;
    /**
     * The key code whose character is waiting to be committed; Integer.MAX_VALUE when none, which
     * never equals a real key code.
     */
    private int pendingKey;
    /**
     * Picks PERSIAN_KEY_MAP (0) or ALT_PERSIAN_KEY_MAP (1) for Persian input; it starts from
     * AppConfig.listSelection.
     */
    private byte charSet;
    /**
     * 0 is Latin, 1 is numeric and 2 is Persian, matching the "En", "123" and "Fa" labels drawn in
     * drawTextField.
     */
    private byte language;
    /**
     * The language in use before the virtual keypad switched to numeric; -1 when no language is
     * saved.
     */
    private int savedLanguage;
    private ByteSearcher byteSearcher;
    private byte[][] reviewData;
    private short firstRecord;
    private short limit;
    private byte pagesPerRow;
    private byte columnCount;
    /**
     * Search result rows; selectEntry returns column 0 of a row, and a null or empty array means
     * there are no results.
     */
    private short[][] optionData;
    /**
     * Both are set by confirmSelection. reloadSkip lets one paint pass unchanged; the paint after
     * that, or after clearReloadSkip, rebuilds the list at the saved position.
     */
    private boolean pendingReload;
    private boolean reloadSkip;
    /**
     * The list selection and top row saved before the action menu or the review screen replaces
     * the list, and restored later by restoreList.
     */
    private short selectedIndex;
    private short selectedOffset;
    private PagedListView optionList;
    private Timer timer;
    private WordBreaker wordBreaker;
    /**
     * The y position of the keypad icon, set only on touch screens; pointerPressed also uses it
     * for the icon hit test.
     */
    private short msgGap;
    private boolean loading;
    /**
     * Set by the action menu: 0 for the single-word search entry, 1 for the first of the two
     * multi-word entries, 2 for the second; -1 before any choice.
     */
    private byte selectedAction;
    private boolean selectModeActive;
    private boolean initializing;
    /**
     * True while the search progress overlay is up; clearing it tells the running search to stop.
     */
    private boolean hasOverlay;
    private boolean symbolMode;

    public TextInputCanvas(MBook book) {
        // Made here, not in the first paint: a key released before that paint schedules on it.
        this.timer = new Timer();
        this.initializing = true;
        this.loading = false;
        this.alertShown = false;
        this.needsFullRedraw = false;
        this.keyPending = false;
        this.keyboardOpen = false;
        this.hasOverlay = false;
        this.cursorVisible = false;
        this.symbolMode = false;
        this.needsClear = true;
        this.selectModeActive = false;
        this.statusState = 0;
        this.inputFieldImage = null;
        this.cursorIndicator = null;
        this.textBytes = null;
        this.textLength = 0;
        this.cursorPos = 0;
        this.keyIndex = 0;
        this.scrollStart = 0;
        // No multi-tap key is pending yet.
        this.pendingKey = Integer.MAX_VALUE;
        this.charSet = AppConfig.listSelection;
        // Input starts in Persian.
        this.language = 2;
        this.savedLanguage = -1;
        this.selectedAction = -1;
        this.reviewData = null;
        this.optionData = null;
        this.pendingReload = false;
        this.reloadSkip = false;
        this.book = book;
        this.titleFont = this.book.titrFont;
        this.setFullScreenMode(true);
    }

    /**
     * Stores the screen to return to and the upper bound read back through getLimit; firstRecord
     * is set to 1.
     */
    public final void setup(Canvas previous, short first, short last) {
        this.previousEntry = previous;
        this.firstRecord = 1;
        this.limit = last;
    }

    protected final void sizeChanged(int width, int height) {
        // Rebuilds only on an orientation flip (width and height swapped) while this canvas is
        // showing and after the first-paint setup.
        if (this.book.getCurrentDisplay() == this
                && width == AppConfig.screenHeight
                && height == AppConfig.screenWidth
                && !this.initializing) {
            this.book.mainMenu.resize(width, height, this);
            this.loading = true;
            // The input field must be re-measured before redrawAll paints it into the resized back
            // buffer.
            this.prepareInputField();
            this.book.loading.tick();
            this.layoutList();
            this.redrawAll();
            this.book.loading.tick();
            this.loading = false;
            this.scheduleRepaint();
            this.drawList();
            this.repaint();
        }
    }

    /**
     * entry is 1-based: entry 3 selects row 2 and returns optionData[2][0]. A value outside
     * 1..optionData.length throws ArrayIndexOutOfBoundsException.
     */
    public final short selectEntry(short entry) {
        this.selectedIndex = (short) (entry - 1);
        return this.optionData[this.selectedIndex][0];
    }

    public final void clearReloadSkip() {
        this.reloadSkip = false;
    }

    public final void dismissAlert() {
        this.alertShown = false;
        this.alert = null;
        this.statusState = 0;
    }

    /**
     * Handles a key from the touch keypad: bs[0] is the key value and bs[1] the 1-based position
     * of the character on that key. Some negative values are control keys; any other value inserts
     * a character at once, with no multi-tap wait.
     */
    public final void onVirtualKey(byte[] bs) {
        final byte savedCharSet = this.charSet;
        switch (bs[0]) {
            // These codes do nothing on this screen.
            case -128:
            case -4:
            case -3:
            case -2:
            case -1:
                return;
            case -127: {
                // Toggles between symbol mode (-127) and the keypad layout for the current
                // language.
                if (this.symbolMode) {
                    this.book.virtualKeypad.setMode(this.language);
                } else {
                    this.book.virtualKeypad.setMode((byte) -127);
                }
                this.symbolMode = !this.symbolMode;
                this.repaint();
                return;
            }
            case -8: {
                this.deleteChar();
                this.repaint();
                return;
            }
            case 1: {
                // This key with bs[1] == -1 toggles numeric input: the first press saves the
                // current language and switches to 1, and the next press restores the saved one.
                if (bs[1] == -1) {
                    if (this.savedLanguage == -1) {
                        this.savedLanguage = this.language;
                        this.setLanguage((byte) 1);
                    } else {
                        this.language = (byte) this.savedLanguage;
                        this.setLanguage(this.language);
                        this.savedLanguage = -1;
                    }
                    this.repaint();
                    return;
                }
                break;
            }
            case 35: {
                // Swaps only between Latin and Persian; in numeric mode this key changes nothing.
                if (this.language == 0) {
                    this.setLanguage((byte) 2);
                } else if (this.language == 2) {
                    this.setLanguage((byte) 0);
                }
                this.repaint();
                return;
            }
            default:
                break;
        }

        // Turns the keypad value into the key code a hardware digit would send: bs = {2, 3} gives
        // key 50 ('2') with keyIndex 2, the third character on that key.
        final int key = bs[0] + 48;
        this.keyIndex = bs[1] - 1;
        // Picking a character leaves symbol mode, so the keypad returns to the current language.
        if (this.symbolMode) {
            this.symbolMode = false;
            this.book.virtualKeypad.setMode(this.language);
        }
        // Characters from the keypad always come from the first Persian map; the user's charSet is
        // restored right after the insert.
        this.charSet = 0;
        this.insertKeyChar(key, true);
        this.charSet = savedCharSet;
        this.repaint();
    }

    protected final void paint(Graphics g) {
        // The first paint does the heavy setup instead of the constructor. Any paint that arrives
        // while it is still running draws only the loading indicator.
        if (this.initializing) {
            if (this.loading) {
                this.book.loading.paint(g);
                return;
            }
            this.loading = true;
            this.book.loading.reset(this, 3);
            this.book.loading.tick();
            this.text = new StringBuffer();
            this.wordBreaker = new WordBreaker();
            // The list view is shared with the rest of the app through book.selectOption; it is
            // not created here.
            this.optionList = this.book.selectOption;
            this.byteSearcher = new ByteSearcher();
            this.book.loading.tick();
            this.prepareInputField();
            this.book.loading.tick();
            this.layoutList();
            // These are the default list items shown before any search has run; the same row is
            // the label set before each page number of the result rows.
            final byte[][] asByte = new byte[][] { { 21, 27, 12, 10, -33} };
            this.optionList.setFragments(asByte);
            this.optionList.setTextItems(asByte);
            this.defaultFont = Font.getDefaultFont();
            // defaultFont has to exist before redrawAll, because drawTextField measures with it on
            // non-touch devices.
            this.redrawAll();
            this.scheduleRepaint();
            this.book.loading.tick();
            this.loading = false;
            this.initializing = false;
            this.repaint();
            this.serviceRepaints();
            return;
        }

        if (this.loading) {
            this.book.loading.paint(g);
            return;
        }

        // Runs when the canvas is shown again after the review screen, and puts the list back
        // where the user left it.
        if (this.pendingReload) {
            if (this.reloadSkip) {
                this.reloadSkip = false;
                return;
            }

            this.pendingReload = false;
            this.restoreList();
            this.optionList.scrollTo(this.selectedIndex);
            this.redrawAll();
            this.scheduleRepaint();
        }

        // When only the list highlight moved, just the highlight is repainted and the rest of the
        // frame is left as it is.
        if (this.optionList.isChanged()) {
            this.optionList.drawHighlight(g);
            return;
        }

        if (this.needsClear) {
            g.drawImage(this.book.mainMenu.backBuffer, 0, 0, 0);
            this.needsClear = false;
        }

        // In select mode the action menu is painted over the copied buffer together with its own
        // soft keys.
        if (this.selectModeActive) {
            this.optionList.paint(g);
            this.book.mainMenu.drawSoftKeys(g, (byte) 5, (byte) 0, (byte) 2);
        }

        // The cursor is drawn as a 22-pixel line when cursorVisible is set. Otherwise the saved image
        // strip taken at the cursor position is drawn.
        if (this.needsFullRedraw) {
            if (this.cursorVisible) {
                g.setStrokeStyle(0);
                g.setColor(AppConfig.textColor);
                g.drawLine(this.cursorX,
                		this.cursorY,
                		this.cursorX,
                		this.cursorY + 21);
            } else {
                g.drawImage(this.cursorIndicator,
                		this.cursorX,
                		this.cursorY, 0);
            }

            // Cleared so the cursor line or its erasing strip is drawn once per toggle.
            this.needsFullRedraw = false;
        }

        // Shows the bar of characters for the key that is still waiting to be committed.
        if (this.keyPending) {
            this.drawCharacterBar(g, this.pendingKey);
        }

        if (this.keyboardOpen) {
            this.book.virtualKeypad.paint(g);
        }

        if (this.alertShown) {
            this.alert.paint(g);
        }

        if (this.hasOverlay && this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    /**
     * Handles keys while the action menu is open. Up and down move the highlight, the select keys
     * run the chosen action, and any other key closes the menu.
     */
    private void handleKey(final int key) {
        if (key == -1) {
            this.optionList.moveUp();
            this.repaint();
            return;
        }
        if (key == -2) {
            this.optionList.moveDown();
            this.repaint();
            return;
        }
        if (key == -5
                || key == -6
                || key == -21) {
            int optionIndex = this.optionList.getSelected();
            // The menu is closed first; each action below then rebuilds the list or opens the
            // review screen.
            this.optionList.cancelTask();

            this.selectModeActive = false;

            boolean hasText = false;
            boolean multiWord = false;
            boolean hasResults = false;
            // Length above 1 means at least one real character, because of the trailing byte.
            if (this.textBytes != null && this.textBytes.length > 1) {
                hasText = true;
                multiWord = TextInputCanvas.foundByte(this.textBytes, (byte) -33);
            }

            if (this.optionData != null
            		&& this.optionData.length > 0) {
                hasResults = true;
            }

            // The leading menu entries depend on the current state; map the
            // chosen position to a fixed action number.
            if (hasText && hasResults) {
                if (!multiWord && optionIndex > 1) {
                    optionIndex++;
                }
            } else if (!hasText && !hasResults) {
                optionIndex += 3;
            } else if (!hasText) {
                if (optionIndex > 0) {
                    optionIndex += 2;
                }
            } else if (multiWord) {
                optionIndex++;
            } else {
                optionIndex = optionIndex == 0 ? optionIndex + 1 : optionIndex + 2;
            }

            // Stays 2 for action 2; action 1 overwrites it below.
            this.selectedAction = 2;

            switch (optionIndex) {
                case 0: {
                    System.out.println("SELECT");
                    // The list is restored first so that confirmSelection reads the saved
                    // selection and top row.
                    this.restoreList();
                    this.confirmSelection();
                    return;
                }
                case 1: {
                    if (multiWord) {
                        this.selectedAction = 1;
                    } else {
                        this.selectedAction = 0;
                    }
                    break;
                }
                case 2:
                    break;
                case 3: {
                    System.out.println("FA");
                    // The three fixed entries, in order, set Persian, Latin and numeric input.
                    this.setLanguage((byte) 2);
                    this.restoreList();
                    this.drawTextField();
                    this.scheduleRepaint();
                    this.repaint();
                    return;
                }
                case 4: {
                    System.out.println("EN");
                    this.setLanguage((byte) 0);
                    this.restoreList();
                    this.drawTextField();
                    this.scheduleRepaint();
                    this.repaint();
                    return;
                }
                case 5: {
                    System.out.println("NUM");
                    this.setLanguage((byte) 1);
                    this.restoreList();
                    this.drawTextField();
                    this.scheduleRepaint();
                    this.repaint();
                    return;
                }
                default:
                    return;
            }

            // Start the search in the background.
            if (this.text != null
                    && this.text.length() > 0) {
                this.layoutList();
                this.hasOverlay = true;

                // Any earlier search task is cancelled, so only one is scheduled at a time; the 10
                // ms delay moves the search onto the timer thread.
                this.cancelSearch();
                if (this.searchTask == null) {
                    this.searchTask = new PageSearchTask(this);
                    this.timer.schedule(this.searchTask, 10L);
                }
            }
            return;
        }

        // Any other key closes the menu and brings back the list and the cursor blink.
        this.selectModeActive = false;
        this.restoreList();
        this.scheduleRepaint();
        this.needsClear = true;
        this.repaint();
    }

    /**
     * Puts the list back in its full-screen position with the saved selection, top row and result
     * items.
     */
    private void restoreList() {
        this.layoutList();
        this.optionList.setSelected(this.selectedIndex);
        this.optionList.setTopIndex(this.selectedOffset);
        this.optionList.updateRowOffset();
        this.optionList.setNumericItems(this.optionData);
    }

    /**
     * Keys go first to an open alert, then to the action menu, and only then to text input and
     * list navigation.
     */
    protected final void keyPressed(final int key) {
        if (this.initializing) {
            return;
        }

        if (this.alertShown) {
            switch (this.statusState) {
                // During a type-1 alert only the left soft key acts; every other key is swallowed.
                case 1: {
                    switch (key) {
                        case -21:
                        case -6: {
                            this.hasOverlay = false;
                            // The search loop sees the cleared flag, closes the reader and finishes on its own.
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                // Alerts of type 2 and 3 close on any select key, which then brings back the
                // list's task, the cursor blink and the normal soft keys.
                case 2:
                case 3: {
                    switch (key) {
                        case -21:
                        case -6:
                        case -5: {
                            this.alert.stop();
                            this.dismissAlert();
                            this.optionList.restoreTask();
                            this.scheduleRepaint();
                            this.drawCommandBar();
                            return;
                        }
                        default:
                            return;
                    }
                }
                default:
                    break;
            }
            return;
        }

        if (this.selectModeActive) {
            this.handleKey(key);
            return;
        }

        switch (key) {
            case -22:
            case -7: {
                if (!this.selectModeActive) {
                    this.cancelRepaintTask();
                    this.cancelSearch();
                    this.cancelKeyHold();
                    this.optionList.cancelTask();
                    this.book.setCurrent(this.previousEntry);
                }
                return;
            }
            case -21:
            case -6:
            case -5: {
                // The menu will not open while a multi-tap character is still pending, so the
                // pending character is committed first.
                if (!this.selectModeActive && !this.keyPending) {
                    this.selectModeActive = true;
                    this.keyboardOpen = false;
                    this.needsClear = true;
                    this.cancelRepaintTask();
                    this.optionList.cancelTask();

                    this.selectedIndex = this.optionList.getSelected();
                    this.selectedOffset = this.optionList.getTopIndex();

                    // The three fixed language entries are always present; a results entry and one
                    // or two search entries are added depending on state.
                    int optionCount = 3;
                    boolean hasText = false;
                    boolean multiWord = false;
                    boolean hasResults = false;

                    if (this.textBytes != null
                    		&& this.textBytes.length > 1) {

                        hasText = true;
                        ++optionCount;

                        multiWord = foundByte(this.textBytes, (byte) -33);
                        if (multiWord) {
                            ++optionCount;
                        }
                    }

                    if (this.optionData != null
                    		&& this.optionData.length > 0) {

                        hasResults = true;
                        ++optionCount;
                    }

                    final byte[][] asByte = new byte[optionCount][];

                    if (hasResults) {
                        asByte[0] = new byte[]{0, 24, 6, 58, 1, 35};
                    }
                    if (hasText) {
                        if (multiWord) {
                            final byte[] allWordsEntry = new byte[]{8, 66, 6, 47, 27, -33, -57, 26, -58};
                            final byte[] anyWordEntry = new byte[]{8, 66, 6, 47, 27, -33, -57, 32, 1, -58};
                            if (hasResults) {
                                asByte[1] = allWordsEntry;
                                asByte[2] = anyWordEntry;
                            } else {
                                asByte[0] = allWordsEntry;
                                asByte[1] = anyWordEntry;
                            }
                        }
                        else {
                            final byte[] searchEntry = new byte[]{8, 66, 6, 47, 27};
                            if (hasResults) {
                                asByte[1] = searchEntry;
                            }
                            else {
                                asByte[0] = searchEntry;
                            }
                        }
                    }

                    // Append the fixed entries at the end.
                    final byte[][] fixedEntries = new byte[][]{
                            { 72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 18, 1, 12, 15, 31 },
                            { 72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 0, 24, 107, 110, 33, 66, 31 },
                            { 72, 95, 55, 113, -33, 102, 110, 33, 11, -33, 87, 11, 10, 30 },
                            };
                    // The fixed entries always take the last three slots, whatever comes before
                    // them.
                    System.arraycopy(fixedEntries,
                            0,
                            asByte,
                            asByte.length - 3, fixedEntries.length);

                    // At most 4 rows are visible, 40 pixels each. With 6 entries the popup is 160
                    // pixels tall and, on a 320-pixel screen, starts at y = (320 - 160) / 2 = 80.
                    final byte rowCount = asByte.length > 4 ? 4 : (byte) asByte.length;

                    // The width is 170 pixels when AppConfig.fixedMenuWidth is set, otherwise the
                    // screen width less a margin on each side.
                    final short popupWidth = AppConfig.fixedMenuWidth ? (short) 170
                    		: (short) (AppConfig.screenWidth - (AppConfig.margin << 1));

                    final short popupHeight = (short) (rowCount * 40);
                    this.optionList.setHighlightColor(AppConfig.colorSelection);
                    this.optionList.setBorderColor(AppConfig.colorTitle);
                    this.optionList.layout(
                    		this,
                    		(short) ((AppConfig.screenWidth - popupWidth) / 2),
                    		(short) ((AppConfig.screenHeight - popupHeight) / 2),
                    		popupWidth,
                    		popupHeight,
                    		false, true);
                    this.optionList.resetSelection();
                    this.optionList.setTextItems(asByte);
                    this.repaint();
                }
                return;
            }
            case -8: {
                this.deleteChar();
                break;
            }
            case -2: {
                this.optionList.moveDown();
                this.drawList();
                this.repaint();
                return;
            }
            case -1: {
                this.optionList.moveUp();
                this.drawList();
                this.repaint();
                return;
            }
            case 35: {
                // -1 steps the language in a cycle: Latin to numeric, numeric to Persian, Persian
                // to Latin.
                this.setLanguage((byte) -1);
                this.drawTextField();
                break;
            }
            default: {
                final byte digit = (byte) (key - 48);
                // Only the digit keys '0' to '9' type text; any other code is ignored here.
                if (digit < 0 || digit > 9) {
                    return;
                }

                this.optionList.saveTask();
                // In numeric mode each press inserts at once, taking a fixed entry from the key's
                // Persian map (index 1 for '0', index 7 for '1' in the first map, otherwise the
                // last entry), so nothing is left pending.
                if (this.language != 2
                		&& this.language != 0) {

                    if (this.language == 1) {
                        switch (this.charSet) {
                            case 0: {
                                if (digit == 0) {
                                    this.keyIndex = 1;
                                } else if (digit == 1) {
                                    this.keyIndex = 7;
                                } else {
                                    this.keyIndex = AppConfig.PERSIAN_KEY_MAP[digit].length - 1;
                                }
                                break;
                            }
                            case 1: {
                                if (digit == 0) {
                                    this.keyIndex = 1;
                                } else {
                                    this.keyIndex = AppConfig.ALT_PERSIAN_KEY_MAP[digit].length - 1;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        this.insertKeyChar(key, false);
                        this.keyIndex = 0;
                        this.pendingKey = Integer.MAX_VALUE;
                    }
                    break;
                }

                // Multi-tap: pressing the same key again moves to the next character and wraps, so
                // a key with 4 characters gives 0, 1, 2, 3, 0. A different key first commits the
                // pending character, then starts at index 0 on the new key.
                if (this.keyPending) {
                    if (this.pendingKey == key) {
                        final byte charCount = this.charCountForKey(digit);
                        this.keyIndex = this.keyIndex < charCount - 1 ? this.keyIndex + 1 : 0;
                    } else {
                        this.insertKeyChar(this.pendingKey, false);
                        this.keyIndex = 0;
                        this.pendingKey = key;
                    }
                } else {
                    this.keyIndex = 0;
                    this.pendingKey = key;
                }

                // Each press cancels the old commit task and schedules a new one, so the
                // one-second wait starts again from the latest press.
                this.cancelKeyHold();

                if (this.keyCommitTask == null) {
                    this.keyCommitTask = new RepaintTask(this);
                    this.timer.schedule(this.keyCommitTask, 1000L);
                }
                this.keyPending = true;
                break;
            }
        }

        this.repaint();
    }

    /**
     * Holding any key shows the cursor as a solid line and stops the blink. Only delete, down and
     * up repeat as presses.
     */
    protected final void keyRepeated(int key) {
        this.cursorVisible = true;
        this.needsFullRedraw = true;
        this.cancelRepaintTask();
        switch (key) {
            case -8:
            case -2:
            case -1: {
                this.keyPressed(key);
                break;
            }
        }
    }

    /**
     * Releasing a key restarts the cursor blink unless the search overlay or the action menu is
     * up.
     */
    protected final void keyReleased(final int n) {
        if (!this.hasOverlay) {
            if (!this.selectModeActive) {
                this.scheduleRepaint();
            }
        }
    }

    protected final void pointerPressed(int x, int y) {
        this.book.pointerManager.pointerPressed(x, y);
        // A tap on the keypad icon at x = 4, y = msgGap opens or closes the virtual keypad and
        // forces a full copy of the back buffer.
        if (x > 4 && y > this.msgGap && x < 4 + AppConfig.keypadIcon.getWidth()
                && y < this.msgGap + AppConfig.keypadIcon.getHeight()) {
            this.keyboardOpen = !this.keyboardOpen;
            this.needsClear = true;
            this.repaint();
        }
        // While the keypad is open, taps are passed on to it too, including the tap that just
        // opened it.
        if (this.keyboardOpen) this.book.virtualKeypad.pointerPressed(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        int selected = 0;
        this.book.pointerManager.pointerReleased(x, y);
        // Gestures become key codes so they take the same paths as hardware keys.
        switch (this.book.pointerManager.getGesture()) {
            case 33:
                this.keyPressed(-7);
                break;
            case 20:
                selected = this.optionList.getSelected();
                int hit;
                if ((hit = this.optionList.itemAt(x, y)) != -1) {
                    // A tap on the item that was already selected acts like the select key: it
                    // runs the menu action, or opens the result when the menu is closed.
                    if (hit == selected) {
                        if (this.selectModeActive) this.handleKey(-5);
                        else this.confirmSelection();
                    } else {
                        if (!this.selectModeActive) this.drawList();
                        this.repaint();
                    }
                }
                break;
            case 32:
                this.keyPressed(-5);
                break;
            case 31:
                this.keyPressed(-6);
                break;
        }
        if (this.keyboardOpen) this.book.virtualKeypad.pointerReleased(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        this.book.pointerManager.pointerDragged(x, y);
        switch (this.book.pointerManager.getGesture()) {
            case 21:
                this.keyPressed(-2);
                break;
            case 22:
                this.keyPressed(-4);
                break;
            case 23:
                this.keyPressed(-1);
                break;
            case 24:
                this.keyPressed(-3);
                break;
        }
    }

    /**
     * Draws the characters of the pending key as a row of cells centred on the screen, in reverse
     * order, with the current character highlighted. Each cell is as wide as glyph 70 plus 5
     * pixels. When the row is too long for the screen it shows a window that keeps keyIndex
     * visible.
     */
    private void drawCharacterBar(final Graphics g, final int key) {

        final byte digit = (byte) (key - 48), charCount = this.charCountForKey(digit);
        final byte[] sampleGlyph = new byte[]{ 70 };
        final byte baseCharSpacing = (byte) (this.book.utils.textWidth(sampleGlyph, 0, 1) + 5);
        final short availableWidth = (short) (AppConfig.screenWidth - (AppConfig.margin << 1));
        final short barHeight = (short) this.titleFont.glyphRowHeight[0];
        final short barYPosition = (short) ((AppConfig.screenHeight - barHeight) / 2);
        byte workingMaxChars = (byte) (availableWidth / baseCharSpacing);
        // Because the order is reversed, cell i shows character charCount - 1 - i; with 4
        // characters and keyIndex 1 the highlight falls on cell 2.
        byte startingCharIndex = (byte) (charCount - (this.keyIndex + 1));
        byte firstCharOffset = 0;

        // When not all characters fit, scroll the window so the current one stays visible.
        if (charCount > workingMaxChars) {
            startingCharIndex = (byte) (workingMaxChars - (this.keyIndex + 1));
            if (startingCharIndex <= 0) {
                firstCharOffset = (byte) (Math.abs(startingCharIndex) + 1);
                if (firstCharOffset + workingMaxChars > charCount) {
                    firstCharOffset--;
                    startingCharIndex = 0;
                } else {
                    startingCharIndex = 1;
                }
            }
        } else {
            workingMaxChars = charCount;
        }
        final short totalBarWidth = (short) (baseCharSpacing * workingMaxChars);

        final short centerXOffset = (short) ((AppConfig.screenWidth - totalBarWidth) / 2);
        short charIndex = 0;
        g.setStrokeStyle(0);
        for (int i = 0; i < workingMaxChars; i++) {
            final int currentX = centerXOffset + i * baseCharSpacing;
            final int index = workingMaxChars - (i + 1) + firstCharOffset;
            if (i == startingCharIndex) {
                g.setColor(AppConfig.colorSelection);
            } else {
                g.setColor(AppConfig.cellColor);
            }
            g.fillRect(currentX, barYPosition, baseCharSpacing, barHeight);
            g.setColor(AppConfig.cellBorderColor);
            g.drawRect(currentX, barYPosition, baseCharSpacing, barHeight);
            if (this.language == 2) {
                switch (this.charSet) {
                    case 0:
                        charIndex = AppConfig.PERSIAN_KEY_MAP[digit][index];
                        break;
                    case 1:
                        charIndex = AppConfig.ALT_PERSIAN_KEY_MAP[digit][index];
                        break;
                }
            } else {
                charIndex = AppConfig.LATIN_KEY_MAP[digit][index];
            }
            // A negative byte is turned into its unsigned value so it can index the glyph offset
            // table.
            if (charIndex < 0) charIndex += 256;
            // Glyph x positions in the font strip image: this glyph spans from its offset to the
            // next one.
            final short glyphX = this.titleFont.glyphOffsets[charIndex];
            final int glyphWidth = this.titleFont.glyphOffsets[charIndex + 1] - glyphX;
            final int freeSpace = baseCharSpacing - glyphWidth;
            // The clip keeps just this glyph's slice of the strip, centred in its cell; the full
            // clip is restored for the next cell.
            g.clipRect(currentX + freeSpace / 2, barYPosition, glyphWidth, barHeight);
            g.drawImage(this.titleFont.currentImage, currentX + freeSpace / 2 - glyphX, barYPosition, 0);
            g.setClip(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);
        }
    }

    /**
     * Sizes the input box so that it fills the width left of the title label, less 4 pixels, and
     * renders its 25-pixel-high background image. The cursor starts 3 pixels from the box's right
     * edge, because text is laid out from the right.
     */
    private void prepareInputField() {
        // The back buffer belongs to mainMenu and is shared with other screens; it is created here
        // only when it does not exist yet.
        if (this.book.mainMenu.backBuffer == null) {
        	this.book.mainMenu.backBuffer = Image.createImage(AppConfig.screenWidth, AppConfig.screenHeight);
        }
        final Image image = this.book.utils.loadImage("/mth.cn/mth.tbt");
        image.getWidth();
        final int frameHeight = image.getHeight();
        final byte[] byteString = new byte[]{ 8, 66, 6, 47, 27 };

        final short width = this.book.utils.textWidth(byteString, 0, byteString.length);
        this.inputWidth = (short) (AppConfig.screenWidth - (width + 4));
        this.cursorX = (short) (this.inputWidth - 3);
        this.cursorY = 3;
        this.inputFieldImage = Image.createImage(this.inputWidth, 25);
        final Graphics graphics = this.inputFieldImage.getGraphics();
        graphics.setColor(AppConfig.inputBackgroundColor);
        graphics.fillRect(0, 0, this.inputWidth, 25);
        AppUtils.fillWithImage(graphics, image, this.inputWidth, frameHeight, 0, 0);
    }

    /**
     * Redraws the 27-pixel header in the back buffer: the title label at the right edge, the input
     * box, the keypad icon or language label, and the visible part of the text.
     */
    private void drawTextField() {
        final Graphics graphics = this.book.mainMenu.backBuffer.getGraphics();

        graphics.setColor(AppConfig.headerBorderColor);
        graphics.setStrokeStyle(0);
        graphics.drawRect(0, 0, AppConfig.screenWidth, 27);
        graphics.setColor(AppConfig.headerColor);
        graphics.fillRect(0, 0, AppConfig.screenWidth, 27);


        final byte[] byteString = new byte[]{ 8, 66, 6, 47, 27 };
        final short width = this.book.utils.textWidth(byteString, 0, byteString.length);
        final int labelX = AppConfig.screenWidth - width;
        final int labelY = (AppConfig.headerHeight - this.book.titrFont.textHeight) / 2 - 4;

        this.book.titrFont.setGraphics(graphics);
        this.book.titrFont.setSegmentCount(1);
        this.book.titrFont.setTextBuffer(byteString, 0, byteString.length);
        this.book.titrFont.setLineWidth(width);
        this.book.titrFont.setOrigin(labelX, labelY);

        this.book.titrFont.setActive(AppConfig.rightToLeft);
        this.book.titrFont.drawText();
        if (!AppConfig.rightToLeft) {
            this.book.titrFont.setActive(!AppConfig.rightToLeft);
        }

        graphics.drawImage(this.inputFieldImage, 1, 1, 0);

        // On touch screens the keypad icon is centred vertically in the 25-pixel box, and its
        // position is kept for the tap test in pointerPressed.
        if (AppConfig.touchScreen) {
            this.msgGap = (short) ((25 - AppConfig.keypadIcon.getHeight()) / 2);
            graphics.drawImage(AppConfig.keypadIcon, 4, this.msgGap, 0);
        } else {
            final int height = this.defaultFont.getHeight();
            String str = "";
            switch (this.language) {
                case 0: {
                    str = "En";
                    break;
                }
                case 1: {
                    str = "123";
                    break;
                }
                case 2: {
                    str = "Fa";
                    break;
                }
            }

            graphics.setColor(AppConfig.textColor);
            graphics.drawString(str, 4, (25 - height) / 2, 0);
        }

        if (this.textBytes != null && this.textBytes.length > 0) {
            this.titleFont.setGraphics(graphics);
            this.titleFont.setLineWidth(this.inputWidth);
            // Only the tail from scrollStart is drawn, so the end of a long text stays visible.
            this.titleFont.setTextBuffer(this.textBytes, this.scrollStart, this.textLength);
            this.titleFont.setOrigin(0, this.cursorY - 10);
            this.titleFont.drawText();
        }

        this.needsClear = true;
    }

    private void redrawAll() {
        final Graphics graphics = this.book.mainMenu.backBuffer.getGraphics();

        graphics.setColor(AppConfig.backgroundColor);
        graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);

        this.drawTextField();

        // Only during the first-paint setup is a 1 by 22 strip of the empty box at the cursor
        // position saved; paint draws it later to erase the cursor line.
        if (this.initializing) {
            this.cursorIndicator = Image.createImage(this.book.mainMenu.backBuffer, this.cursorX, this.cursorY, 1, 22, 0);
        }

        // The list and command bar are drawn after the text field, so they end up on top of it in
        // the back buffer.
        this.drawList();
        this.drawCommandBar();
    }

    private void drawCommandBar() {
        final Graphics graphics = this.book.mainMenu.backBuffer.getGraphics();

        if (this.hasOverlay) {
            this.book.mainMenu.drawSoftKeys(graphics, (byte) 7, (byte) 0, (byte) 0);
        } else {
            this.book.mainMenu.drawSoftKeys(graphics, (byte) 4, (byte) 0, (byte) 3);
        }

        this.needsClear = true;
    }

    private void drawList() {
        final Graphics graphics = this.book.mainMenu.backBuffer.getGraphics();

        final short[] listRegion = this.optionList.getBounds();

        // The clip keeps the full-screen fill inside the list's bounds, so the header and soft
        // keys are left as they are.
        graphics.clipRect(listRegion[0], listRegion[1], listRegion[2], listRegion[3]);

        graphics.setColor(AppConfig.backgroundColor);
        graphics.fillRect(0, 0, AppConfig.screenWidth, AppConfig.screenHeight);

        this.optionList.paint(graphics);

        graphics.setClip(0, 0,
        		this.book.mainMenu.backBuffer.getWidth(),
        		this.book.mainMenu.backBuffer.getHeight());

        this.needsClear = true;
    }

    private void layoutList() {
        final short width = (short) AppConfig.screenWidth;

        // The list fills the space between the 29-pixel header and the footer.
        final short height = (short) (AppConfig.screenHeight - (29 + AppConfig.footerHeight));

        this.optionList.setHighlightColor(AppConfig.listBackgroundColor);

        this.optionList.setBorderColor(AppConfig.colorTitle);
        this.optionList.layout(this, (short) 0, (short) (29), width, height, true, false);
    }

    // True when the text holds a word, a gap of -33 bytes and another word; the last byte is ignored.
    private static boolean foundByte(byte[] bytes, byte b) {

        boolean seenWord = false;
        boolean seenGap = false;

        // {a, -33, b, 0} returns true; {-33, a, -33, 0} returns false, because no word follows the
        // gap.
        for (int index = 0; index < bytes.length - 1; index++) {
            byte value = bytes[index];

            if (!seenWord
                    && value != -33) {
                seenWord = true;
            } else if (seenWord
                    && value == -33) {
                seenGap = true;
            } else if (seenGap
                    && value != -33) {
                return true;
            }
        }

        return false;
    }

    private void cancelRepaintTask() {

        if (this.blinkTask != null) {
        	this.blinkTask.cancel();
            this.blinkTask = null;
        }
    }

    private void scheduleRepaint() {

    	// Cancelling first keeps at most one blink task on the timer.
    	this.cancelRepaintTask();

        if (this.blinkTask == null) {

        	this.blinkTask = new ToggleRepaintTask(this);
            // Fires every 500 ms after a 500 ms delay.
            this.timer.schedule(this.blinkTask, 
            		500L, 500L);
        }
    }

    private void cancelKeyHold() {

        if (this.keyCommitTask != null) {
        	
        	this.keyCommitTask.cancel();
            this.keyCommitTask = null;
        }
    }

    private void cancelSearch() {

        if (this.searchTask != null) {
        	this.searchTask.cancel();
            this.searchTask = null;
        }
    }

    /**
     * Opens the selected result in the review screen; without results it does nothing.
     */
    private void confirmSelection() {

        if (this.optionData != null
                && this.optionData.length > 0) {

        	this.cancelRepaintTask();
            this.cancelSearch();
            this.cancelKeyHold();

            this.optionList.cancelTask();
            // Makes paint restore the list once this canvas is shown again after the review
            // screen.
            this.pendingReload = true;
            this.reloadSkip = true;

            this.selectedIndex = this.optionList.getSelected();
            this.selectedOffset = this.optionList.getTopIndex();

            // The review screen gets a 1-based row number, the item count and the result data,
            // plus this canvas so it can return here.
            this.book.review.openPage((short) (this.selectedIndex + 1), this.optionList.getItemCount(),
                    (short) 1, this.reviewData, this);

            this.book.setCurrent(this.book.review);
        }
    }

    /**
     * Removes the character before the cursor. A pending multi-tap character is dropped, not
     * committed.
     */
    private void deleteChar() {

        this.keyPending = false;
        this.cancelKeyHold();

        if (this.cursorPos != 0) {
            this.text.deleteCharAt(
            		this.cursorPos - 1);
            this.textBytes = null;
            // textBytes and the visible window are rebuilt before the cursor moves back, so the
            // layout matches the shortened text.
            this.textBytes = this.textToBytes();
            this.updateTextLayout();
            this.cursorPos--;
        }

        this.keyIndex = 0;
        this.pendingKey = Integer.MAX_VALUE;
        this.drawTextField();
    }

    private void setLanguage(byte by) {

        // A pending character is committed first, so it comes from the map of the language that
        // was active when it was typed.
        if (this.keyPending) {
            this.insertKeyChar(this.pendingKey, false);
            this.keyPending = false;
            this.cancelKeyHold();
        }

        // -1 steps through the languages; 0, 1 and 2 set one directly; any other value leaves the
        // language as it is.
        if (by == -1) {
            switch (this.language) {
                case 0: {
                    this.language = 1;
                    break;
                }
                case 1: {
                    this.language = 2;
                    break;
                }
                case 2: {
                    this.language = 0;
                    break;
                }
            }
        } else if (by == 0
        		|| by == 2
        		|| by == 1) {
            this.language = by;
        }

        if (AppConfig.touchScreen) {
            this.book.virtualKeypad.setMode(this.language);
        }

        this.keyIndex = 0;
        this.pendingKey = Integer.MAX_VALUE;
    }

    /**
     * Looks up the character for key and keyIndex in the map for the current language and inserts
     * it at the cursor. Keypad input in numeric mode reads the Latin map, while hardware keys in
     * numeric mode read the Persian maps.
     */
    private void insertKeyChar(final int key, boolean fromKeypad) {
        final byte digit = (byte) (key - 48);
        char ch = ' ';

        int position = 0;

        // Once the cursor is past position 1023, new characters are ignored, which caps the text
        // at 1024 characters.
        if (((position = this.cursorPos) > 1023)) {
            return;
        }
        if (this.language == 2 || (!fromKeypad && this.language == 1)) {
            switch (this.charSet) {
                case 0: {
                    ch = (char) AppConfig.PERSIAN_KEY_MAP[digit][this.keyIndex];
                    break;
                }
                case 1: {
                    ch = (char) AppConfig.ALT_PERSIAN_KEY_MAP[digit][this.keyIndex];
                    break;
                }
            }
        } else if (this.language == 0
                || (fromKeypad && this.language == 1)) {

            System.out.println("currentKeyinMap: " + this.keyIndex);

            // English
            ch = (char) AppConfig.LATIN_KEY_MAP[digit][this.keyIndex];
        }
        // A character whose low byte is -32 is not inserted; it only triggers a full redraw.
        if ((byte) ch == -32) {
            this.needsClear = true;
            this.repaint();
        } else {

            this.text.insert(position, ch);
            this.textBytes = null;

            this.textBytes = this.textToBytes();
            this.updateTextLayout();
            this.drawTextField();

            ++this.cursorPos;
        }
    }

    /**
     * Chooses the first character to draw so that the rest of the text fits the box, and places
     * the cursor just left of the visible text. The room left for the keypad icon, or for the
     * width of " NUM ", is subtracted from the box width.
     */
    private void updateTextLayout() {
        if (this.text != null
                && this.text.length() > 0) {

            this.textLength = this.text.length();
            this.scrollStart = 0;
            short visibleWidth = 0;
            final short fieldWidth = this.inputWidth;
            int maxWidth;
            if (AppConfig.touchScreen) {
                maxWidth = fieldWidth - (AppConfig.keypadIcon.getWidth() + 10);
            } else {
                maxWidth = fieldWidth - this.defaultFont.stringWidth(" NUM ");
            }

            // The text is shaped before it is measured, so the widths below belong to the shaped
            // text.
            this.wordBreaker.shape(this.textBytes, this.textLength);
            // Find the first character from which the tail still fits the field.
            for (int start = this.textLength; start > 0; --start) {
                if ((visibleWidth = this.book.utils.textWidth(this.textBytes, start - 1, this.textLength)) > maxWidth) {
                    visibleWidth = this.book.utils.textWidth(this.textBytes, start, this.textLength);
                    this.scrollStart = start;
                    break;
                }
            }

            this.cursorX = (short) (this.inputWidth - visibleWidth - 3);
        } else {
            this.cursorX = (short) (this.inputWidth - 3);
            this.textLength = 0;
            this.scrollStart = 0;
        }
    }

    /**
     * Each char is cut to its low 8 bits; the extra last element stays 0.
     */
    private byte[] textToBytes() {
        final int size = this.text.length();
        final byte[] array = new byte[size + 1];
        for (int i = 0; i < size; ++i) {
            array[i] = (byte) this.text.charAt(i);
        }
        return array;
    }

    /**
     * Persian uses the selected Persian map; both Latin and numeric mode count from the Latin map.
     */
    private byte charCountForKey(final byte b) {
        int length = 0;
        if (this.language == 2) {
            switch (this.charSet) {
                case 0: {
                    length = AppConfig.PERSIAN_KEY_MAP[b].length;
                    break;
                }
                case 1: {
                    length = AppConfig.ALT_PERSIAN_KEY_MAP[b].length;
                    break;
                }
            }
        } else {
            length = AppConfig.LATIN_KEY_MAP[b].length;
        }

        return (byte) length;
    }

    static boolean setCursorVisible(TextInputCanvas canvas, boolean value) {
        canvas.cursorVisible = value;
        return value;
    }

    static boolean isCursorVisible(TextInputCanvas canvas) {
        return canvas.cursorVisible;
    }

    static boolean setNeedsFullRedraw(TextInputCanvas canvas, boolean value) {
        canvas.needsFullRedraw = true;
        return true;
    }

    static boolean setKeyPending(TextInputCanvas canvas, boolean value) {
        canvas.keyPending = false;
        return false;
    }

    static int getPendingKey(TextInputCanvas canvas) {
        return canvas.pendingKey;
    }

    static void commitKey(TextInputCanvas canvas, int key, boolean fromKeypad) {
        canvas.insertKeyChar(key, false);
    }

    static PagedListView getOptionList(TextInputCanvas canvas) {
        return canvas.optionList;
    }

    static int resetKeyIndex(TextInputCanvas canvas, int value) {
        canvas.keyIndex = 0;
        return 0;
    }

    static byte[][] setReviewData(TextInputCanvas canvas, byte[][] reviewData) {
        canvas.reviewData = reviewData;
        return reviewData;
    }

    static byte[] getTextBytes(TextInputCanvas canvas) {
        return canvas.textBytes;
    }

    // Splits the text at -33 bytes into words; the last byte is ignored.
    static byte[][] splitWords(TextInputCanvas canvas, byte[] bytes) {
        int wordCount = 0;
        boolean atGap = true;
        final int end = bytes.length - 1;
        for (int i = 0; i < end; i++) {
            byte value;
            if ((value = bytes[i]) != -33 && atGap) {
                wordCount++;
                atGap = false;
            } else if (value == -33) {
                atGap = true;
            }
        }
        final byte[][] words = new byte[wordCount][];
        int index = 0;
        for (int i = 0; i < end; i++) {
            if (bytes[i] != -33) {
                final int start = i;
                for (; i < end && bytes[i] != -33; i++) {}
                words[index] = new byte[i - start];
                System.arraycopy(bytes, start, words[index], 0, i - start);
                index++;
            }
        }
        return words;
    }

    static short getFirstRecord(TextInputCanvas canvas) {
        return canvas.firstRecord;
    }

    static short getLimit(TextInputCanvas canvas) {
        return canvas.limit;
    }

    /**
     * Creates and starts an alert of the given type, and records the type so keyPressed knows
     * which keys close it. For a type outside 1 to 3 the alert is created and flagged as shown but
     * never started.
     */
    static void showAlert(TextInputCanvas canvas, byte type, byte[] message) {
        canvas.alert = new PopupView(canvas.book);
        canvas.alertShown = true;
        canvas.statusState = type;
        switch (type) {
            case 1: {
                canvas.alert.setPadding(20);
                canvas.alert.start(canvas, (byte) 3, message, (byte) 2, (byte) 0, 0);
                return;
            }
            case 2: {
                canvas.alert.start(canvas, (byte) 3, message, (byte) 2, (byte) 1, 0);
                return;
            }
            case 3: {
                canvas.alert.start(canvas, (byte) 3, message, (byte) 1, (byte) 1, 0);
                break;
            }
            default:
                break;
        }
    }

    static void redrawCommandBar(TextInputCanvas canvas) {
        canvas.drawCommandBar();
    }

    static byte setPagesPerRow(TextInputCanvas canvas, byte value) {
        canvas.pagesPerRow = 1;
        return 1;
    }

    static byte setColumnCount(TextInputCanvas canvas, byte value) {
        canvas.columnCount = 1;
        return 1;
    }

    static ProgressBar setOverlay(TextInputCanvas canvas, ProgressBar overlay) {
        canvas.overlay = overlay;
        return overlay;
    }

    static MBook getBook(TextInputCanvas canvas) {
        return canvas.book;
    }

    static PopupView getAlert(TextInputCanvas canvas) {
        return canvas.alert;
    }

    static ProgressBar getOverlay(TextInputCanvas canvas) {
        return canvas.overlay;
    }

    static boolean isOverlayShown(TextInputCanvas canvas) {
        return canvas.hasOverlay;
    }

    static byte getSelectedAction(TextInputCanvas canvas) {
        return canvas.selectedAction;
    }

    static byte[][] getReviewData(TextInputCanvas canvas) {
        return canvas.reviewData;
    }

    static ByteSearcher getByteSearcher(TextInputCanvas canvas) {
        return canvas.byteSearcher;
    }

    static byte getPagesPerRow(TextInputCanvas canvas) {
        return canvas.pagesPerRow;
    }

    static short[][] getOptionData(TextInputCanvas canvas) {
        return canvas.optionData;
    }

    static void redrawList(TextInputCanvas canvas) {
        canvas.drawList();
    }

    static short[][] setOptionData(TextInputCanvas canvas, short[][] optionData) {
        canvas.optionData = optionData;
        return optionData;
    }

    static byte getColumnCount(TextInputCanvas canvas) {
        return canvas.columnCount;
    }

    static boolean setOverlayShown(TextInputCanvas canvas, boolean value) {
        canvas.hasOverlay = false;
        return false;
    }
}
