/*
 * Exercises the reader and contents screens: moving through contents levels and back history,
 * scrolling lines, turning pages, changing font size and orientation, going to a page, auto-play,
 * and device rotation. Helpers read private state by reflection: the current page, the first shown
 * line and the contents values. footer() measures the page-number strip from a screenshot. Tests
 * that relay out the text check that the new page start equals lineStart of the old one, because
 * layout can only begin at a line boundary.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class ReadingTest extends AppTestCase {

    @Before
    public void resetAutoPlay() { // the base class resets the other settings a start changes
        // Each test starts with a 3-second auto-play period; the auto-play test lowers it to 1
        // once the menu is open.
        AppConfig.autoPlaySeconds = 3;
    }


    private int page() { return (Short) field(book.review, "currentPage"); }

    /**
     * Counts the lines scrolled on the current page: 0 at the top and 1 after one Down.
     */
    private int line() { return book.nFont.pageCounter; }

    private int selected() { return book.selectOption.getSelected(); }

    private int[] values() { return (int[]) field(book.category, "values"); }

    private static boolean flag(Object o, String name) { return (Boolean) field(o, name); }

    private void keys(int... codes) { for (int c : codes) emu.key(c); }

    private void openReader(int item) { openMenuItem(item); awaitReader(); }

    private void awaitReader() {
        waitFor(() -> emu.current() == book.review && !flag(book.review, "needsInit"));
    }

    private void awaitContents() {
        waitFor(() -> emu.current() == book.category && !flag(book.category, "needsLoad"));
    }

    /** Offset where the line holding offset s starts in the laid-out page text. */
    private int lineStart(int s) {
        byte[] t = book.nFont.getText();
        while (s > 0 && t[s - 1] != -32 && t[s - 1] != -10) s--;
        return s;
    }

    /** Footer: the pixel width of the page number n/m, then whether the previous and next arrows show. */
    private String footer() {
        BufferedImage im = emu.screenshot();
        // The footer is sampled on its middle row: w counts the non-background pixels within 33
        // pixels of the centre, and the arrows are tested at 37 pixels to either side.
        int cx = AppConfig.screenWidth / 2, y = AppConfig.screenHeight - AppConfig.footerHeight / 2, w = 0;
        for (int x = cx - 33; x < cx + 33; x++) w += (im.getRGB(x, y) & 0xffffff) != AppConfig.barBackground ? 1 : 0;
        // For example, "28 false true" means a 28-pixel number with no previous arrow and a next
        // arrow.
        return w + " " + ((im.getRGB(cx - 37, y) & 0xffffff) == AppConfig.barFill) + " "
                + ((im.getRGB(cx + 37, y) & 0xffffff) == AppConfig.barFill);
    }

    /** Turns the device: the display takes the new size and the screen gets sizeChanged on the event thread. */
    private void rotate(int w, int h) {
        DeviceDisplayImpl dd = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        // Both the display and paintable rectangles must take the new size before the screen is
        // told.
        dd.setDisplayRectangle(new Rectangle(0, 0, w, h));
        dd.setDisplayPaintable(new Rectangle(0, 0, w, h));
        final DisplayAccess d = MIDletBridge.getMIDletAccess(book).getDisplayAccess();
        // sizeChanged runs through callSerially on the display's event thread, and sync waits for
        // it, so the assertion sees the finished relayout.
        d.getDisplay().callSerially(() -> d.sizeChanged());
        emu.sync();
        assertEquals(w + "x" + h, AppConfig.screenWidth + "x" + AppConfig.screenHeight);
    }

    @Test
    public void contentsOpenLevelsAndPagesAndComeBack() {
        registerAndOpenMenu();
        openMenuItem(0);
        awaitContents();
        // The top contents level holds values 1, 2, 3; Down then Select enters the second entry,
        // whose level holds 10005 to 10008.
        assertArrayEquals(new int[] {1, 2, 3}, values());
        keys(-2, -5);
        assertArrayEquals(new int[] {10005, 10006, 10007, 10008}, values());
        keys(-7);
        // Back returns to the top level with the entry that was entered still selected.
        assertEquals(1, selected());
        keys(-5, -2, -2, -5);
        awaitReader();
        assertEquals(7, page());
        keys(-7);
        awaitContents();
        assertArrayEquals(new int[] {10005, 10006, 10007, 10008}, values());
        // Leaving the reader returns to the level it was opened from, with the opened entry (index
        // 2) selected.
        assertEquals(2, selected());
    }

    @Test
    public void readingScrollsTurnsPagesAndShowsThePageNumber() {
        registerAndOpenMenu();
        openReader(1);
        assertEquals("28 false true", footer()); // "1/12"
        keys(-2);
        assertEquals(1, line());
        // One Down moves the scroll position up by one line height, to -lineHeight; Up brings it
        // back to 0.
        assertEquals(-book.nFont.lineHeight, field(book.scrollbar, "scrollPos"));
        keys(-1);
        assertEquals(0, field(book.scrollbar, "scrollPos"));
        keys(51);
        assertEquals(book.nFont.linesPerPage, line());
        keys(49);
        assertEquals(0, line());
        // -4 turns to the next page and -3 to the previous one; page 2 shows both footer arrows.
        keys(-4);
        assertEquals(2, page());
        assertEquals("28 true true", footer());
        keys(-3);
        assertEquals(1, page());
    }

    @Test
    public void fontSizeAndLandscapeKeepTheReadingPosition() {
        registerAndOpenMenu();
        openReader(1);
        keys(51, -2);
        int pos = book.nFont.getPageStart(), size = AppConfig.fontSizeIndex;
        for (int i = 1; i <= 4; i++) {
            // Key '*' steps the font size index modulo 4, so four presses go round once; for
            // example, 1 becomes 2, 3, 0, then 1.
            keys(42);
            assertEquals((size + i) % 4, AppConfig.fontSizeIndex);
            // After each relayout the page starts at the line that holds the saved offset.
            assertEquals(lineStart(pos), book.nFont.getPageStart());
        }
        keys(-5, -2, -2, -2, -2, -5); // the options menu's font size row
        assertEquals((size + 1) % 4, AppConfig.fontSizeIndex);
        keys(35);
        // Key '#' switches to landscape, where the header colour no longer appears at (5,5).
        assertTrue(AppConfig.landscape);
        assertEquals(lineStart(pos), book.nFont.getPageStart());
        assertNotEquals(AppConfig.headerColor, emu.screenshot().getRGB(5, 5) & 0xffffff);
        int l = line();
        // In landscape, -3 scrolls one line and -2 turns the page, unlike in portrait.
        keys(-3);
        assertEquals(l + 1, line());
        keys(-2);
        assertEquals(2, page());
        keys(35, -2);
        assertFalse(AppConfig.landscape);
        assertEquals(AppConfig.headerColor, emu.screenshot().getRGB(5, 5) & 0xffffff);
        assertEquals(2, page());
        assertEquals(1, line());
    }

    @Test
    public void goToPageOpensTheTypedPage() {
        registerAndOpenMenu();
        openReader(1);
        // Key '6' opens the page-number dialog, '9' types 9, and Select opens page 9.
        keys(54, 57, -5);
        assertEquals(9, page());
        keys(-7);
        openReader(2);
        // Menu item 2 opens the reader with the page-number dialog already active, and -7 there
        // leads back to the menu.
        assertTrue(flag(book.review, "dialogActive"));
        keys(-7);
        waitForScreen(MenuRenderer.class);
    }

    @Test
    public void autoPlayScrollsALineEachPeriodUntilStopped() {
        registerAndOpenMenu();
        AppConfig.autoPlaySeconds = 1;
        openReader(1);
        // Key '2' starts auto-play; after at least two lines have passed, a second '2' stops it,
        // and 1.6 s with no change proves it stopped.
        keys(50);
        waitFor(() -> line() >= 2);
        keys(50);
        int l = line();
        sleep(1600);
        assertEquals(l, line());
        // Six '3' presses and two Ups put the reader near the end before '2' restarts auto-play,
        // which must stop by itself at the end and clear autoPlayTask.
        keys(51, 51, 51, 51, 51, 51, -1, -1, 50);
        waitFor(() -> book.nFont.endReached && field(book.review, "autoPlayTask") == null);
    }

    @Test
    public void rotationRelaysOutScreensKeepingTheirState() {
        registerAndOpenMenu();
        openReader(1);
        keys(-4, 51, -2);
        int pos = book.nFont.getPageStart(), lines = book.nFont.linesPerPage;
        rotate(320, 240);
        assertEquals(2, page());
        // The 320×240 landscape fits fewer lines, yet the page number and the line holding the old
        // start are kept.
        assertTrue(book.nFont.linesPerPage < lines);
        assertEquals(lineStart(pos), book.nFont.getPageStart());
        rotate(240, 320);
        assertEquals(lines, book.nFont.linesPerPage);
        keys(-7);
        openMenuItem(0);
        awaitContents();
        keys(-2, -2);
        rotate(320, 240);
        // The menu's back buffer is resized too, even though the contents screen is the one shown.
        assertEquals(320, book.mainMenu.backBuffer.getWidth());
        assertEquals(2, selected());
        // Both the selection and the row offset of the contents list survive the rotation.
        assertEquals((short) 2, field(book.selectOption, "rowOffset"));
        rotate(240, 320);
        keys(-7);
        openMenuItem(5);
        waitFor(() -> emu.current() instanceof ListCanvas && !flag(emu.current(), "showingLoading"));
        keys(-4, -2, -2);
        pos = book.nFont.getPageStart();
        rotate(320, 240);
        // The ListCanvas screen from item 5 keeps its page and reading position through the
        // rotation in the same way.
        assertEquals(2, field(emu.current(), "currentPage"));
        assertTrue(book.nFont.linesPerPage < lines);
        assertEquals(lineStart(pos), book.nFont.getPageStart());
        rotate(240, 320);
        keys(-7);
        openMenuItem(4);
        waitForScreen(TextInputCanvas.class);
        sleep(1000);
        // Two presses of '9' make one multi-tap letter, and the 1.3 s pause lets it commit, which
        // gives textLength 1.
        keys(57, 57);
        sleep(1300);
        short width = (Short) field(emu.current(), "inputWidth");
        rotate(320, 240);
        // The input field widens by exactly the 80 pixels the screen gained.
        assertEquals(width + 80, (short) (Short) field(emu.current(), "inputWidth"));
        assertEquals(1, field(emu.current(), "textLength"));
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void thePassagePickerTurnedShowsItsTextFromTheStartWhereItsCursorIs() {
        registerAndOpenMenu();
        openReader(1);
        keys(55);
        waitFor(() -> emu.current() instanceof BlinkingView && !flag(emu.current(), "reDraw"));
        // Twenty Downs move the picker's view past the page start.
        for (int i = 0; i < 20; i++) keys(-2);
        assertTrue(book.nFont.getPageStart() > 0);
        rotate(320, 240);
        assertEquals(1, field(emu.current(), "cursorLinePos"));
        assertEquals(0, book.nFont.getPageStart());
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void pageNumberIsClampedAndFirstAndLastPagesStop() {
        registerAndOpenMenu();
        openReader(1);
        keys(-3, -1, 49);
        assertEquals(1, page());
        assertEquals(0, field(book.scrollbar, "scrollPos"));
        MultiTapTextField input = (MultiTapTextField) field(book.review, "inputField");
        // Key '6' opens the page-number dialog; Select on an empty field leaves it open.
        keys(54, -5); // an empty entry does nothing
        assertTrue(flag(book.review, "dialogActive"));
        // Keys '0', '#' and '*' add nothing to the empty field, and '9', '9' shows as "12", the
        // last page.
        keys(48, 35, 42);
        assertEquals("", input.getFieldText(0));
        keys(57, 57);
        assertEquals("12", input.getFieldText(0));
        keys(-5, -4);
        try {
            ((java.util.Timer) field(input, "timer")).schedule(new java.util.TimerTask() { public void run() {} }, 1000);
            fail("the cursor's blink timer runs on after the dialog closed");
        } catch (IllegalStateException expected) {
        }
        assertEquals(12, page());
        assertEquals("35 true false", footer()); // "12/12"
        // Ten presses of '3' and a Down reach the end; the first shown line then stops at
        // lineCount minus linesPerPage.
        keys(51, 51, 51, 51, 51, 51, 51, 51, 51, 51, -2);
        assertTrue(book.nFont.endReached);
        assertEquals(book.nFont.lineCount - book.nFont.linesPerPage, line());
    }

    @Test
    public void contentsBackHistoryReturnsLevelByLevelAndStartsAfreshFromTheMenu() {
        registerAndOpenMenu();
        openMenuItem(0);
        awaitContents();
        // The path enters the third top entry, then opens the fourth entry below it, which is page
        // 12.
        keys(-2, -2, -5, -2, -2, -2, -5);
        awaitReader();
        assertEquals(12, page());
        keys(-7);
        awaitContents();
        keys(-7);
        assertEquals(2, selected());
        // Each Back climbs one level: the top level reselects entry 2, and currentValue returns to
        // 0.
        assertEquals(0, field(book.category, "currentValue"));
        keys(-7);
        openMenuItem(0);
        awaitContents();
        // Reopening from the menu starts afresh, at entry 0.
        assertEquals(0, selected());
        keys(-7);
        waitForScreen(MenuRenderer.class);
    }
}
