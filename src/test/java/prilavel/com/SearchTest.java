/*
 * Tests the search canvas on menu item 4 through the emulator, and directly tests the helpers it
 * uses: splitWords, foundByte, ByteSearcher and WordBreaker. Canvas tests type multi-tap key
 * sequences and open the Select popup, whose entries change with state. They then run a search and
 * read page numbers from optionData; statusState 2 means a search ended with results and 3 means
 * no match. Screen checks count pixels of known colours instead of comparing whole images.
 */
package prilavel.com;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TestName;

/** Menu item 4, the search canvas: typing, searching, opening results; then the rules under them. */
public class SearchTest extends AppTestCase {
    /**
     * The app's byte codes for two search words, with the key presses that type each one in En
     * mode.
     */
    static final byte[] ZEBRA = {-86, -107, -110, -94, -111}, QUARTZ = {-95, -91, -111, -94, -92, -86};
    static final String ZEBRA_KEYS = "999933227772", QUARTZ_KEYS = "7788277789999";
    @Rule public TestName name = new TestName();
    private TextInputCanvas s;

    protected boolean touch() {
        // Returns true only for methods named with a "touch" prefix, so among these tests only the
        // keypad test runs that way.
        return name.getMethodName().startsWith("touch");
    }

    @After
    public void resetBookSize() {
        // The long-book search raises recordTotal to 32000; this puts it back to 12 for later
        // tests.
        AppConfig.recordTotal = 12;
    }


    private void start() {
        registerAndOpenMenu();
        openMenuItem(4);
        shown();
    }

    private void shown() {
        waitForScreen(TextInputCanvas.class);
        s = (TextInputCanvas) emu.current();
        waitFor(() -> !(Boolean) field(s, "initializing"));
    }

    private void keys(int... codes) { for (int c : codes) emu.key(c); }

    /**
     * The 1.3 s pause is longer than the one-second commit delay, so the last pending letter is
     * committed before the test goes on.
     */
    private void type(String keys) { for (char c : keys.toCharArray()) emu.key(c); sleep(1300); emu.sync(); }

    private byte[] text() {
        byte[] t = (byte[]) field(s, "textBytes");
        // The stored text ends with one terminator byte, which is dropped; null reads as an empty
        // text.
        return t == null ? new byte[0] : Arrays.copyOf(t, t.length - 1);
    }

    /**
     * Select opens the popup; the count is its number of entries.
     */
    private int popup() { emu.key(-5); return TextInputCanvas.getOptionList(s).getItemCount(); }

    private void search(int entry) {
        popup();
        for (int i = 0; i < entry; i++) emu.key(-2);
        emu.key(-5);
        // statusState reaches 2 or more only once the search has finished.
        waitFor(() -> (Byte) field(s, "statusState") >= 2);
    }

    private List<Integer> results() {
        List<Integer> r = new ArrayList<Integer>();
        short[][] rows = (short[][]) field(s, "optionData");
        // The first column of each result row is its page number.
        for (int i = 0; rows != null && i < rows.length; i++) r.add((int) rows[i][0]);
        return r;
    }

    private static int count(BufferedImage im, int rgb, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < im.getWidth(); x++) if ((im.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    /**
     * Counts cell-border pixels between rows 100 and 220, where the key bar is drawn while a
     * letter is pending.
     */
    private int bar() { return count(emu.screenshot(), AppConfig.cellBorderColor, 100, 220); }

    /**
     * The input-mode label is read as a 40×24 pixel block from (1,1).
     */
    private int[] label() { return emu.screenshot().getRGB(1, 1, 40, 24, null, 0, 40); }

    @Test
    public void typingCyclesModesShowsTheKeyBarCommitsDeletesAndScrolls() {
        start();
        int[] fa = label();
        emu.key(35);
        int[] en = label();
        emu.key(35);
        int[] num = label();
        emu.key(35);
        assertArrayEquals("# cycles Fa En 123", fa, label());
        assertFalse(Arrays.equals(fa, en) || Arrays.equals(en, num) || Arrays.equals(num, fa));
        // A fourth '#' leaves the canvas in En mode for the typing below.
        emu.key(35);
        int none = bar();
        keys('2', '2');
        assertTrue("character bar", bar() > none);
        // The pending letter is not in the text yet; it commits only after the pause, when the key
        // bar also disappears.
        assertEquals(0, text().length);
        sleep(1300);
        assertEquals(none, bar());
        assertArrayEquals(new byte[] {-110}, text());
        emu.key(-8);
        assertEquals(0, text().length);
        type("2323232323232323232323232323232323232323");
        // Forty presses alternating between keys 2 and 3 each commit at once, which gives 40
        // letters and forces the field to scroll.
        assertEquals(40, text().length);
        assertTrue("scrolled", (Integer) field(s, "scrollStart") > 0);
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void searchOffersFittingEntriesShowsProgressStopsOnF1AndReportsNoMatch() {
        start();
        // With no text, the popup offers only the three input modes.
        assertEquals("three input modes", 3, popup());
        keys(-7, 35);
        type("999977"); // "zq" is nowhere
        // With text, the popup adds a search entry, which gives 4.
        assertEquals(4, popup());
        emu.key(-7);
        search(0);
        assertEquals("no match", 3, ((Byte) field(s, "statusState")).intValue());
        assertEquals(0, results().size());
        keys(-5, -7); // to the menu, and again over a long book
        waitForScreen(MenuRenderer.class);
        AppConfig.recordTotal = 32000;
        // The key is held through the screen's start and released after it is shown, which reopens
        // the search canvas over a 32000-record book.
        emu.keyPress(-5);
        shown();
        emu.keyRelease(-5);
        emu.key(35);
        type(ZEBRA_KEYS);
        keys(-5, -5);
        waitFor(() -> results().size() == 1);
        ProgressBar progress = TextInputCanvas.getOverlay(s);
        // The progress bar counts as drawn once more than 100 bar-background pixels appear in rows
        // 190–200 within 2 s.
        assertTrue("progress bar", emu.waitFor(() -> count(emu.screenshot(), AppConfig.barBackground, 190, 200) > 100, 2000));
        emu.key(-6);
        waitFor(() -> (Byte) field(s, "statusState") == 2);
        // F1 stops the long search with the progress value below 50, keeping the one result found
        // so far.
        assertTrue("F1 stops early", (Byte) field(progress, "value") < 50);
        assertEquals(Arrays.asList(5), results());
        emu.key(-5);
        assertEquals(1, TextInputCanvas.getOptionList(s).getItemCount());
        assertEquals("results entry", 5, popup());
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void openingAResultShowsItsPageHighlightedAndStepsThroughTheResults() {
        start();
        emu.key(35);
        type(QUARTZ_KEYS);
        search(0);
        // QUARTZ occurs on pages 3 and 9.
        assertEquals(Arrays.asList(3, 9), results());
        keys(-5, -2, -5, -5); // the results entry
        waitForScreen(ReaderCanvas.class);
        ReaderCanvas r = (ReaderCanvas) emu.current();
        assertEquals(Arrays.asList(true, (short) 9), Arrays.asList(field(r, "searchMode"), field(r, "pageIndex")));
        byte[] t = book.nFont.getText();
        int[][] marks = (int[][]) field(book.nFont, "highlightRanges");
        // highlightIndex is the last used index, so the number of marks is one more.
        int n = (Short) field(book.nFont, "highlightIndex") + 1;
        assertTrue("highlighted", n > 0);
        for (int i = 0; i < n; i++)
            assertArrayEquals(QUARTZ, Arrays.copyOfRange(t, marks[i][0], marks[i][0] + 6));
        emu.key(-3);
        // -3 and -4 step between result pages, from 9 back to 3 and on to 9 again.
        assertEquals((short) 3, field(r, "pageIndex"));
        emu.key(-4);
        assertEquals((short) 9, field(r, "pageIndex"));
        emu.key(-7);
        waitForScreen(TextInputCanvas.class);
        sleep(300);
        // Returning from the reader restores the popup selection (1) and the result list.
        assertEquals(1, TextInputCanvas.getOptionList(s).getSelected());
        assertEquals(Arrays.asList(3, 9), results());
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void multiTapCyclesCommitsOnAnotherKeyOrAfterAPauseAndBackspaceDropsIt() {
        start();
        emu.key(35);
        for (int i = 0; i < 5; i++) emu.key('2'); // a b c 2 a: the cycle wraps
        emu.key('3'); // another key commits at once
        // After five presses of '2', the committed letter is byte -111.
        assertArrayEquals(new byte[] {-111}, text());
        sleep(400);
        assertEquals("not before a second", 1, text().length);
        sleep(1000);
        // Once the pause passes one second, the pending '3' letter commits as -108.
        assertArrayEquals(new byte[] {-111, -108}, text());
        emu.key('4');
        sleep(700);
        emu.key('4'); // each press restarts the timer
        sleep(700);
        assertEquals(2, text().length);
        sleep(700);
        // The second '4' press commits only 700 ms after it was made, giving -104.
        assertArrayEquals(new byte[] {-111, -108, -104}, text());
        keys('5', -8); // drops the pending letter and deletes one
        sleep(1300);
        keys('6', 35); // commits the pending letter, then 123
        sleep(1300);
        emu.key('7'); // 123 inserts the key's digit at once
        assertArrayEquals(new byte[] {-111, -108, -99, -78}, text());
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void anyWordKeepsPagesWithOneWordAllWordsPagesWithEvery() {
        start();
        emu.key(35);
        type(QUARTZ_KEYS + "0" + ZEBRA_KEYS);
        search(1); // [all, any, Fa, En, 123]
        // Any-word search over both words matches pages 3, 5 and 9; the all-words search that
        // follows finds none.
        assertEquals(Arrays.asList(3, 5, 9), results());
        emu.key(-5);
        search(1); // [results, all, any, ...]
        assertEquals(3, ((Byte) field(s, "statusState")).intValue());
        assertEquals(0, results().size());
        keys(-5, -8, -8, -8, -8, -8);
        // Five backspaces clear the field before the new word is typed.
        type("55526683377766"); // lantern, on every page
        search(0);
        assertEquals(Arrays.asList(3, 9), results());
    }

    @Test
    public void splitWordsAndTheMultiWordTestSkipEveryGapAndTheEndByte() throws Exception {
        byte g = -33;
        byte[][] w = TextInputCanvas.splitWords(null, new byte[] {g, 1, 2, g, g, 3, g, 0});
        // Leading, repeated and trailing gaps and the final end byte are skipped, which leaves
        // {1,2} and {3}.
        assertEquals(2, w.length);
        assertArrayEquals(new byte[] {1, 2}, w[0]);
        assertArrayEquals(new byte[] {3}, w[1]);
        // Text made only of gaps gives no words.
        assertEquals(0, TextInputCanvas.splitWords(null, new byte[] {g, g, 0}).length);
        // foundByte is private and static, so it is reached by reflection with a null target.
        Method multi = TextInputCanvas.class.getDeclaredMethod("foundByte", byte[].class, byte.class);
        multi.setAccessible(true);
        assertEquals(true, multi.invoke(null, new byte[] {g, 1, g, g, 2, 0}, g));
        // The cases show it is true when a gap lies between two words, and false for gaps only at
        // the edges or with a single word.
        assertEquals(false, multi.invoke(null, new byte[] {g, 1, 2, g, 0}, g));
        assertEquals(false, multi.invoke(null, new byte[] {1, g, 2}, g)); // the end byte is no text
    }

    @Test
    public void byteSearcherMatchesByLetterClassSkipsMarksAndMisses() {
        ByteSearcher b = new ByteSearcher();
        byte[] text = {5, -33, 2, 38, -20, 4, -33, 35, 38, 4, -33, 35, 38};
        b.setText(text, 0, text.length);
        b.setPattern(new byte[] {36, 39, 41}); // classes 35 38 4
        b.resetPosition();
        // The first match at 2 spans the -20 byte, which is skipped; the next is at 7.
        assertEquals(2, b.indexOfPattern());
        assertEquals(7, b.indexOfPattern());
        // A third match starting at 11 would need bytes past the end, so it returns -1.
        assertEquals("cut short by the end", -1, b.indexOfPattern());
        b.setPattern(new byte[] {35, 38, 7});
        b.resetPosition();
        // A pattern whose last class never follows 35, 38 finds nothing.
        assertEquals(-1, b.indexOfPattern());
        b.setPattern(ZEBRA);
        b.setText(new byte[] {-33, -86, -107, -110, -94, -111}, 0, 6);
        b.resetPosition();
        // ZEBRA is found at 1, after the leading gap byte.
        assertEquals(1, b.indexOfPattern());
    }

    @Test
    public void wordBreakerShapesAJoinedRunAndBreaksItAtNonJoiningGlyphsAndGaps() {
        byte[] run = {35, 35, 35, 0}, broken = {35, 10, 35, -33, 35, 35, 0}, outside = {35, 120, 35, 35, 120, 0};
        // The second argument is the text length without the end byte.
        new WordBreaker().shape(run, 3);
        new WordBreaker().shape(broken, 6);
        new WordBreaker().shape(outside, 5);
        assertArrayEquals(new byte[] {2, 37, 36, 0}, run);
        // Byte 10 and the gap -33 split the runs, so each piece is shaped on its own.
        assertArrayEquals(new byte[] {2, 11, 35, -33, 2, 36, 0}, broken);
        assertArrayEquals("codes past the table keep their value", new byte[] {35, 120, 2, 36, 120, 0}, outside);
    }

    @Test
    public void touchKeypadKeepsTheInputModeAfterSymbols() {
        start();
        VirtualKeypad k = book.virtualKeypad;
        // Tapping the keypad icon, placed below msgGap, opens the on-screen keypad.
        emu.tap(4 + AppConfig.keypadIcon.getWidth() / 2, (Short) field(s, "msgGap") + AppConfig.keypadIcon.getHeight() / 2);
        tapKey(35, 0); // Fa -> En
        tapKey(-127, 0); // symbols on and off
        tapKey(-127, 0);
        assertSame("Latin letters", AppConfig.LATIN_KEY_MAP, field(k, "letterMap"));
        tapKey(-127, 0);
        tapKey(1, 0); // a symbol
        assertSame("Latin letters", AppConfig.LATIN_KEY_MAP, field(k, "letterMap"));
        // The glyph shown on key 2 in Latin mode is the letter that tapping it types, after the
        // symbol at text()[0].
        byte shown = ((byte[]) field(k, "keyGlyph"))[0];
        tapKey(2, 0);
        assertEquals(shown, text()[1]);
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

}
