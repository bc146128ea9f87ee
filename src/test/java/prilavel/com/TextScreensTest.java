/*
 * Drives the app through the emulator to check the text list screens: key scrolling and page
 * turns, font size and orientation changes that keep the reading position, the built-in text shown
 * for a missing path, and the chooser whose selection is stored across a restart. The helpers read
 * the screen's internal fields by name through field and wait for each new screen to finish
 * loading before any assertion reads it.
 */
package prilavel.com;

import static org.junit.Assert.*;


import org.junit.Test;

public class TextScreensTest extends AppTestCase {


    /**
     * Waits until the current screen is a ListCanvas whose showingLoading flag is false, so later
     * field reads see a loaded page and not a loading one.
     */
    private ListCanvas list() {
        waitFor(() -> emu.current() instanceof ListCanvas && !(Boolean) field(emu.current(), "showingLoading"));
        return (ListCanvas) emu.current();
    }


    private int page() {
        return (Integer) field(list(), "currentPage");
    }

    /** True when the text offset is on the first line shown. */
    private boolean onFirstLine(int offset) {
        // A byte of -32 or -10 anywhere from the page start up to the offset means the offset lies
        // past the first shown line; an offset before the page start gives false, since the loop
        // never runs and the final check fails.
        byte[] text = book.nFont.getText();
        for (int i = book.nFont.getPageStart(); i < offset; i++) {
            if (text[i] == -32 || text[i] == -10) return false;
        }
        return book.nFont.getPageStart() <= offset;
    }

    private int thumb() {
        return (Integer) field(book.scrollbar, "thumbOffset");
    }

    @Test
    public void textScreensScrollTurnPagesResizeRotateAndReturn() {
        registerAndOpenMenu();
        openMenuItem(5);
        list();
        // The alpha byte is masked off so the pixel compares as plain RGB with headerColor.
        assertEquals(AppConfig.headerColor, emu.screenshot().getRGB(120, 5) & 0xffffff);
        emu.key(-2);
        emu.key(-2);
        assertEquals(2, book.nFont.pageCounter);
        assertTrue(thumb() > 0);
        // Two -2 presses move pageCounter to 2 and the scrollbar thumb off zero; -1 steps back
        // one.
        emu.key(-1);
        assertEquals(1, book.nFont.pageCounter);
        // Key -4 changes the page and resets pageCounter to 0; a second -4 leaves the page at 2,
        // and -3 returns to page 1.
        emu.key(-4);
        assertEquals(2, page());
        assertEquals(0, book.nFont.pageCounter);
        emu.key(-4);
        assertEquals(2, page());
        emu.key(-3);
        assertEquals(1, page());
        emu.key(-2);
        emu.key(-2);
        emu.key(-2);
        // The first shown byte is remembered so that after the font change (key 42) and each
        // rotation (key 35) it must still be on the first line.
        int at = book.nFont.getPageStart();
        emu.key(42);
        assertEquals(2, AppConfig.fontSizeIndex);
        assertTrue(onFirstLine(at));
        emu.key(35);
        assertTrue(AppConfig.landscape);
        assertTrue(onFirstLine(at));
        emu.key(35);
        assertFalse(AppConfig.landscape);
        // Key -6 opens the menu and -5 picks its first item, raising fontSizeIndex to 3; reopened,
        // -2 then -5 picks the next item, which turns on landscape.
        emu.key(-6);
        assertTrue((Boolean) field(list(), "menuOpen"));
        emu.key(-5);
        assertEquals(3, AppConfig.fontSizeIndex);
        emu.key(-6);
        emu.key(-2);
        emu.key(-5);
        assertTrue(AppConfig.landscape);
        emu.key(35);
        emu.key(-7);
        openMenuItem(6);
        list();
        assertEquals(6, ((Number) field(list(), "screenMode")).intValue());
        // Longer than 48 bytes, so this is real content and not the 48-byte built-in text of the
        // next test.
        assertTrue(book.nFont.getText().length > 48);
        emu.key(-7);
        waitForScreen(MenuRenderer.class);
        assertTrue(emu.errors().isEmpty());
    }

    @Test
    public void missingTextShowsTheBuiltInText() {
        registerAndOpenMenu();
        // The screen is built on the display thread through callSerially, with a path expected not
        // to exist, so the loader must fall back to the built-in text.
        book.getDisplay().callSerially(() -> {
            ListCanvas l = new ListCanvas(book, book.mainMenu, (byte) 6);
            l.start(1, 1, 1, "/mth.da/2/missing", false);
            book.setCurrent(l);
        });
        list();
        assertEquals(48, book.nFont.getText().length);
        assertEquals(-51, book.nFont.getText()[47]);
    }

    @Test
    public void chooserRowIsTheSearchKeypadAndSurvivesARestart() {
        registerAndOpenMenu();
        openMenuItem(7);
        assertTrue((Boolean) field(list(), "menuOpen"));
        assertEquals(0, book.selectOption.getSelected());
        emu.key(-2);
        emu.key(-5);
        waitForScreen(MenuRenderer.class);
        assertEquals(1, AppConfig.listSelection);
        openMenuItem(4);
        waitFor(() -> emu.current() instanceof TextInputCanvas && !(Boolean) field(emu.current(), "initializing"));
        assertEquals(1, ((Number) field(emu.current(), "charSet")).intValue());
        emu.key(-7);
        // Item 8 ends the app; listSelection is zeroed in memory before the restart, so reading 1
        // afterwards shows the value was kept across the restart and not left over in the field.
        openMenuItem(8);
        waitFor(() -> emu.destroyed());
        AppConfig.listSelection = 0;
        restartToMenu();
        assertEquals(1, AppConfig.listSelection);
        openMenuItem(7);
        list();
        assertEquals(1, book.selectOption.getSelected());
    }

    @Test
    public void chooserLeftWithoutSelectStoresNothing() {
        registerAndOpenMenu();
        // For each leaving key the chooser moves to option 1 but is never confirmed with -5, so
        // listSelection must stay 0.
        for (int key : new int[] {-7, -3, 50}) {
            openMenuItem(7);
            list();
            emu.key(-2);
            assertEquals(1, book.selectOption.getSelected());
            emu.key(key);
            waitForScreen(MenuRenderer.class);
            assertEquals(0, AppConfig.listSelection);
        }
    }
}
