/*
 * Runs the app with touch input and checks that taps, swipes and the on-screen keypad reach the
 * same actions as keys: the soft-key bands at the bottom of the 240x320 screen, gesture
 * classification by zone and direction, line scrolling and page turns in the reader, and keypad
 * entry of a page number, a search word and a phone number. Keypad checks first tap the keypad
 * icon at the position the screen keeps in its fields, then tap keys through tapKey.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class TouchTest extends AppTestCase {

    @Override
    protected boolean touch() {
        return true;
    }


    private static int num(Object o, String name) {
        return ((Number) field(o, name)).intValue();
    }

    /**
     * One drag straight to the end point, then release there, so only the start and end points
     * shape the gesture.
     */
    private void swipe(int x0, int y0, int x1, int y1) {
        emu.pointerPress(x0, y0);
        emu.pointerDrag(x1, y1);
        emu.pointerRelease(x1, y1);
    }

    private void tapIcon(int x, int y) {
        // Taps the centre of the keypad icon whose top-left corner is at x, y, using the icon's
        // own size.
        emu.tap(x + AppConfig.keypadIcon.getWidth() / 2, y + AppConfig.keypadIcon.getHeight() / 2);
    }

    @Test
    public void tapsOnTheSoftKeyBandsActAsSoftKeys() {
        registerAndOpenMenu();
        // At y 310 in the footer band, x 10 acts as the left soft key and opens a SelectionCanvas;
        // x 230 acts as the right one and returns to the menu.
        emu.tap(10, 310);
        waitForScreen(SelectionCanvas.class);
        sleep(300);
        emu.tap(230, 310);
        waitForScreen(MenuRenderer.class);
    }

    @Test
    public void gesturesAreClassifiedByZoneAndDirection() {
        registerAndOpenMenu();
        GestureDetector g = book.pointerManager;
        // press x, y, release x, y, gesture on the 240x320 screen with 20-pixel header and footer
        int[][] cases = {
            {120, 160, 120, 160, GestureDetector.TOUCH}, {120, 10, 120, 10, GestureDetector.TOP_TAP},
            {2, 160, 2, 160, GestureDetector.EDGE_TAP}, {130, 160, 140, 175, GestureDetector.TOUCH},
            {10, 310, 10, 310, GestureDetector.SOFT_LEFT}, {120, 310, 120, 310, GestureDetector.SOFT_CENTER},
            {230, 310, 230, 310, GestureDetector.SOFT_RIGHT}, {70, 310, 70, 310, GestureDetector.SOFT_NONE},
            {10, 305, 230, 305, GestureDetector.SOFT_NONE}, {120, 160, 120, 310, 0},
            {120, 100, 120, 200, GestureDetector.NEXT}, {120, 200, 120, 100, GestureDetector.PREVIOUS},
            {40, 150, 200, 150, GestureDetector.SWIPE_RIGHT}, {200, 150, 40, 150, GestureDetector.SWIPE_LEFT},
            {50, 100, 150, 200, GestureDetector.DIAGONAL}};
        // Press and release go straight to the detector with no drag; each case row is the
        // assertion message, so a failure names the row. A 10 by 15 move still counts as a touch,
        // a press in the body released in the footer gives 0, and a footer press and release far
        // apart gives SOFT_NONE.
        for (int[] c : cases) {
            g.pointerPressed(c[0], c[1]);
            g.pointerReleased(c[2], c[3]);
            assertEquals(java.util.Arrays.toString(c), c[4], g.getGesture());
        }
    }

    @Test
    public void swipesScrollAndTurnPages() {
        registerAndOpenMenu();
        openMenuItem(1);
        waitForScreen(ReaderCanvas.class);
        sleep(300);
        // The reader's pageView renderer holds the line counter that vertical swipes change.
        TextRenderer view = (TextRenderer) field(book.review, "pageView");
        swipe(120, 100, 120, 200);
        assertEquals("a swipe down scrolls a line down", 1, view.pageCounter);
        swipe(120, 200, 120, 100);
        assertEquals(0, view.pageCounter);
        swipe(40, 150, 200, 150);
        assertEquals("swipe right turns to the next page", 2, num(book.review, "currentPage"));
        swipe(200, 150, 40, 150);
        assertEquals(1, num(book.review, "currentPage"));
    }

    @Test
    public void keypadEntersAPageNumber() {
        registerAndOpenMenu();
        openMenuItem(2);
        waitForScreen(ReaderCanvas.class);
        sleep(300);
        // After the icon, key 7 and a tap on the centre soft band (x 120) confirm the number, so
        // the reader moves to page 7.
        tapIcon(num(book.review, "keypadX"), num(book.review, "keypadY"));
        tapKey(7, 0);
        emu.tap(120, 310);
        waitFor(() -> num(book.review, "currentPage") == 7);
        tapKey(4, 0); // where the keypad's key 4 was: the closed keypad takes no tap
        assertEquals(false, field(book.review, "hasItem"));
        assertTrue(emu.current() instanceof ReaderCanvas);
    }

    @Test
    public void keypadEntersASearchWord() {
        registerAndOpenMenu();
        openMenuItem(4);
        waitForScreen(TextInputCanvas.class);
        final TextInputCanvas search = (TextInputCanvas) emu.current();
        sleep(300);
        // Key 35 switches the keypad's letters before the word is typed.
        tapIcon(4, num(search, "msgGap"));
        tapKey(35, 0); // Fa -> En
        // Each pair goes to tapKey as the key and its second argument, typing five characters.
        int[][] zebra = {{9, 4}, {3, 2}, {2, 2}, {7, 3}, {2, 1}};
        for (int[] k : zebra) {
            tapKey(k[0], k[1]);
        }
        emu.key(-5);
        emu.key(-5);
        // Two -5 presses start the search; optionData then holds one hit whose first value is 5.
        waitFor(() -> num(search, "statusState") > 1); // the search has ended with its count
        short[][] hits = (short[][]) field(search, "optionData");
        assertEquals(1, hits.length);
        assertEquals(5, hits[0][0]);
        // Back from the hit's page, the keypad keeps the Latin letters the field types.
        emu.key(-5);
        // Three -5 presses open the hit's page in the reader and -7 comes back to the search
        // screen.
        emu.key(-5);
        emu.key(-5);
        waitForScreen(ReaderCanvas.class);
        sleep(300);
        emu.key(-7);
        waitForScreen(TextInputCanvas.class);
        sleep(300);
        tapIcon(4, num(search, "msgGap"));
        // One more tap must append a sixth character equal to the byte tapKey reports as shown.
        byte shown = tapKey(2, 1);
        StringBuffer text = (StringBuffer) field(search, "text");
        assertEquals(6, text.length());
        assertEquals(shown, (byte) text.charAt(5));
    }

    @Test
    public void keypadEntersAPhoneNumber() throws Exception {
        registerAndOpenMenu();
        openMenuItem(1);
        waitForScreen(ReaderCanvas.class);
        sleep(300);
        emu.key(55); // 7: pick a passage to send by SMS
        waitForScreen(BlinkingView.class);
        sleep(300);
        // This key sequence on the BlinkingView ends on the MessageCanvas where the number is
        // entered.
        emu.key(-5);
        emu.key(-3);
        emu.key(-3);
        emu.key(-5);
        emu.key(-6);
        waitForScreen(MessageCanvas.class);
        MessageCanvas sms = (MessageCanvas) emu.current();
        sleep(300);
        tapIcon(num(sms, "buttonX"), num(sms, "buttonY"));
        for (char c : "09123456789".toCharArray()) {
            // Each digit character minus '0' gives the keypad key to tap.
            tapKey(c - '0', 0);
        }
        // Two taps on the left soft band send the message.
        emu.tap(10, 310);
        emu.tap(10, 310);
        waitFor(() -> outbox.exists());
        // exists() can turn true before the appended text is complete, so the pause lets the write
        // finish before the file is read.
        sleep(500);
        String sent = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
        assertTrue(sent, sent.contains("09123456789"));
    }
}
