/*
 * Tests drive the reader with key presses in the emulator and check bookmarks and marked passages
 * in two ways: by reading the reader's fields through reflection, and by counting screenshot
 * pixels in the highlight or header colours. Key 4 toggles a page bookmark, key 5 starts marking a
 * passage, and '*' changes the font size. The restart test leaves through menu item 8 and resets
 * the statics first, so the values it then checks can only come from the record store. The last
 * two tests call SettingsStore and SortedShortMap directly, without driving the screens.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class BookmarksTest extends AppTestCase {

    private static final byte[] EMPTY = {0, 0, 0, 0};

    /** First-start values: only the record store can bring the saved ones back. */
    private static void clearSettings() {
        AppConfig.displayMode = 1;
        AppConfig.fontSizeIndex = 1;
        AppConfig.savedBookmarks = AppConfig.savedHistoryKeys = AppConfig.savedHistoryValues = EMPTY;
    }


    private void blinking() {
        // Waits for the blinking view to finish its redraw, so the keys that follow reach a
        // settled screen.
        waitFor(() -> emu.current() instanceof BlinkingView && !(Boolean) field(emu.current(), "reDraw"));
    }

    private ReaderCanvas reader() {
        // Waits for a reader whose init has run; every field read goes through this wait.
        waitFor(() -> emu.current() instanceof ReaderCanvas && !(Boolean) field(emu.current(), "needsInit"));
        return (ReaderCanvas) emu.current();
    }


    private Object state(String field) {
        return field(reader(), field);
    }

    private int num(String field) {
        return ((Number) state(field)).intValue();
    }

    /** Pixels of the top rows that are (same) or are not in the colour rgb. */
    private int pixels(int rows, int rgb, boolean same) {
        BufferedImage im = emu.screenshot();
        int n = 0;
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < im.getWidth(); x++)
                if (((im.getRGB(x, y) & 0xffffff) == rgb) == same) n++;
        return n;
    }

    /** The marked passage shown: pixels in the highlight colour. */
    private int highlight() {
        return pixels(AppConfig.screenHeight, AppConfig.colorSelection, true);
    }

    /** The bookmark image: header bar pixels not in the bar's colour. */
    private int headerMarks() {
        // Counts only the rows above the header's last row.
        return pixels(AppConfig.headerHeight - 1, AppConfig.headerColor, false);
    }

    /** Key 5, Enter, a line down, Enter, F1: marks a passage on the page shown. */
    private void markPassage() {
        emu.key(53);
        blinking();
        emu.key(-5);
        emu.key(-2);
        emu.key(-5);
        emu.key(-6);
        reader();
    }

    @Test
    public void bookmarksAddRemoveLimitAndList() {
        registerAndOpenMenu();
        openMenuItem(3);
        // Dialog 3 is the empty-list dialog, because no bookmark exists yet.
        assertEquals(3, num("dialogMode"));
        emu.key(-5);
        openMenuItem(1);
        reader();
        assertEquals(0, headerMarks());
        // Key 4 adds a bookmark to page 1 and a second press removes it again, as the header image
        // shows.
        emu.key(52);
        assertTrue(headerMarks() > 0);
        emu.key(52);
        assertEquals(0, headerMarks());
        emu.key(-6);
        emu.key(-5);
        assertEquals(true, state("hasItem"));
        // Steps right through ten pages and presses key 4 on each one.
        for (int page = 2; page <= 11; page++) {
            emu.key(-4);
            emu.key(52);
        }
        // After the loop the reader shows dialog 1 and holds ten bookmarks; select closes the
        // dialog without adding.
        assertEquals(1, num("dialogMode"));
        emu.key(-5);
        assertEquals(false, state("hasItem"));
        assertEquals(10, ((BookmarkStore) state("bookmarks")).size());
        emu.key(-7);
        openMenuItem(3);
        assertEquals(true, state("listMode"));
        // The list opens on its first entry, and the right key moves pageIndex to 2.
        assertEquals(10, num("maxPage"));
        emu.key(-4);
        assertEquals(2, num("pageIndex"));
        // Key 4 in the list deletes the shown bookmark, so maxPage drops from 10 to 9 and
        // pageIndex moves to 3.
        emu.key(52);
        assertEquals(3, num("pageIndex"));
        assertEquals(9, num("maxPage"));
        assertTrue(emu.errors().isEmpty());
    }

    @Test
    public void removingTheLastListedBookmarkShowsTheEmptyListDialogOnly() {
        registerAndOpenMenu();
        openMenuItem(1);
        reader();
        emu.key(52);
        emu.key(-7);
        openMenuItem(3);
        assertEquals(1, num("maxPage"));
        // Deleting the only entry leaves dialog 3 with no item behind it, and select returns to
        // the menu.
        emu.key(52);
        assertEquals(3, num("dialogMode"));
        assertEquals(false, state("hasItem"));
        emu.key(-5);
        waitForScreen(MenuRenderer.class);
        assertTrue(emu.errors().isEmpty());
    }

    @Test
    public void markedPassageIsStoredHighlightedRemovedAndLimited() {
        registerAndOpenMenu();
        openMenuItem(1);
        reader();
        // Soft key, down and select open the blinking view; the other soft key returns to the
        // reader.
        emu.key(-6);
        emu.key(-2);
        emu.key(-5);
        blinking();
        emu.key(-7);
        reader();
        markPassage();
        assertEquals(true, state("bookmarked"));
        int marked = highlight();
        assertTrue(marked > 0);
        // Leaving the page hides the highlight, and coming back shows exactly the same pixel
        // count.
        emu.key(-4);
        assertEquals(0, highlight());
        emu.key(-3);
        assertEquals(marked, highlight());
        // Key 5 on a marked page removes its passage.
        emu.key(53);
        assertEquals(false, state("bookmarked"));
        assertEquals(0, highlight());
        // Marks ten pages; key 5 on the next page then brings up dialog 1 with the history still
        // at ten.
        for (int page = 1; page <= 10; page++) {
            markPassage();
            emu.key(-4);
        }
        emu.key(53);
        assertEquals(1, num("dialogMode"));
        assertEquals(10, ((SortedShortMap) state("history")).size());
        assertTrue(emu.errors().isEmpty());
    }

    @Test
    public void bookmarksPassagesAndFontSizeSurviveARestart() {
        registerAndOpenMenu();
        openMenuItem(1);
        reader();
        // Two right presses from page 1 reach pageIndex 3, which is the page bookmarked and marked
        // here.
        emu.key(-4);
        emu.key(-4);
        emu.key(52);
        markPassage();
        // '*' raises fontSizeIndex from 1 to 2.
        emu.key(42);
        int marked = highlight();
        assertTrue(marked > 0);
        assertEquals(2, AppConfig.fontSizeIndex);
        emu.key(-7);
        openMenuItem(8);
        waitFor(() -> emu.destroyed());
        clearSettings();
        restartToMenu();
        assertEquals(2, AppConfig.fontSizeIndex);
        openMenuItem(3);
        // A single bookmark on page 3, still marked, with the highlight matching its pixel count
        // from before the exit.
        assertEquals(1, num("maxPage"));
        assertEquals(3, num("pageIndex"));
        assertEquals(true, state("bookmarked"));
        assertEquals(marked, highlight());
        assertTrue(emu.errors().isEmpty());
    }

    @Test
    public void aRecordSavedAsNullIsLoadedAsNull() {
        startApp();
        SettingsStore store = new SettingsStore(book);
        store.load();
        AppConfig.savedBookmarks = null;
        store.save();
        // Load must overwrite this value with the null that was saved, while the history keys stay
        // all zero.
        AppConfig.savedBookmarks = EMPTY;
        store.load();
        store.close();
        assertNull(AppConfig.savedBookmarks);
        assertArrayEquals(EMPTY, AppConfig.savedHistoryKeys);
    }

    @Test
    public void sortedShortMapKeepsPairsByKeyThroughBytes() {
        SortedShortMap m = new SortedShortMap(null);
        m.insert((short) 9, (short) 90, (short) 91);
        m.insert((short) 3, (short) 30, (short) 31);
        m.insert((short) 6, (short) 60, (short) 61);
        // A second insert under key 3 leaves its first pair (30, 31), and removing the absent key
        // 7 changes nothing.
        m.insert((short) 3, (short) 1, (short) 1);
        m.remove((short) 6);
        m.remove((short) 7);
        SortedShortMap n = new SortedShortMap(null);
        n.loadKeys(m.keysToBytes());
        n.loadValues(m.valuesToBytes());
        // Loading the keys {0, 0} after the real ones leaves the size at 2.
        n.loadKeys(new byte[] {0, 0});
        assertEquals(2, n.size());
        assertArrayEquals(new short[] {30, 31}, n.getValuePair((short) 3));
        assertArrayEquals(new short[] {90, 91}, n.getValuePair((short) 9));
        assertArrayEquals(new short[] {-1, -1}, n.getValuePair((short) 6));
        assertTrue(n.containsKey((short) 9));
        assertFalse(n.containsKey((short) 6));
        // An empty map serializes its keys as four zero bytes.
        assertArrayEquals(EMPTY, new SortedShortMap(null).keysToBytes());
    }
}
