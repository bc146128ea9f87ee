/*
 * Drives the emulated app through its main menu and checks three things. Each menu item opens its
 * screen on Select and goes back to the menu. Keys pressed while the menu is still sliding are
 * queued and applied in order. The startup splash ignores keys until its page transition has
 * finished. Each step waits on waitForScreen or waitFor before pressing the next key, so every key
 * reaches the screen that was just asserted.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

public class MenuTest extends AppTestCase {


    @Test
    public void eachItemOpensItsScreenAndBackReturnsToTheMenu() {
        // The loop enters item 0 without a Down press, so it relies on the menu opening with its
        // first item selected.
        registerAndOpenMenu();
        // item, screen it opens, the key that leaves it again
        Object[][] items = {
            {SelectionCanvas.class, -7}, {ReaderCanvas.class, -7}, {ReaderCanvas.class, -7},
            {ReaderCanvas.class, -5}, {TextInputCanvas.class, -7}, {ListCanvas.class, -7},
            {ListCanvas.class, -7}, {ListCanvas.class, -7}};
        for (int i = 0; i < items.length; i++) {
            // The single Down reaches item i only if the menu keeps the item just left selected
            // after returning; the test expects exactly that.
            if (i > 0) {
                emu.key(-2);
            }
            emu.key(-5);
            waitForScreen((Class<?>) items[i][0]);
            // Items 2 and 3 both open ReaderCanvas, so they are told apart by its state:
            // dialogMode 2 for the page-number dialog and listMode for the bookmark list.
            if (i == 2) {
                assertEquals("go to page asks a number", (byte) 2, field(book.review, "dialogMode"));
            } else if (i == 3) {
                assertTrue("bookmark list", (Boolean) field(book.review, "listMode"));
            } else if (i >= 5) {
                // From item 5 on, the ListCanvas mode equals the item index; for example, item 6
                // opens with screenMode 6.
                assertEquals((byte) i, field(emu.current(), "screenMode"));
            }
            sleep(300);
            // Item 3, the bookmark list, is left with Select (-5); every other item is left with
            // -7.
            emu.key((Integer) items[i][1]);
            waitForScreen(MenuRenderer.class);
            assertEquals(1, AppConfig.screenId);
        }
        // The emulator collects errors across all eight round trips, and none may occur.
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }

    @Test
    public void keysPressedDuringAScrollAreQueued() {
        registerAndOpenMenu();
        final MenuRenderer menu = book.mainMenu;
        // Up at the first item is dropped; three Downs and Select arrive while the first step slides.
        emu.key(-1);
        emu.key(-2);
        emu.key(-2);
        emu.key(-2);
        emu.key(-5);
        // All five keys are sent before the first slide ends, so they can only take effect through
        // the queue.
        assertTrue("still sliding", (Boolean) field(menu, "running"));
        waitForScreen(ReaderCanvas.class);
        assertEquals(3, field(menu, "selected"));
        // The resting position is selected times pitch; for example, item 3 gives 3 × pitch, which
        // shows every queued Down finished its slide.
        assertEquals(3 * (Integer) field(menu, "pitch"), field(menu, "position"));
        assertTrue("item 3, the bookmark list", (Boolean) field(book.review, "listMode"));
    }

    @Test
    public void theSplashTransitionMakesThePageReady() {
        startApp();
        final StartupCanvas splash = (StartupCanvas) emu.current();
        emu.key(-5);
        // The transition is still running here, so the Select is dropped and the page index stays
        // at 0.
        assertEquals("a key during the transition does not advance", (short) 0, field(splash, "pageIndex"));
        waitFor(() -> (Boolean) field(splash, "pageReady"));
        BufferedImage shot = emu.screenshot();
        // The pixel at (5,5), masked to its 24 RGB bits, must no longer be zero, which means the
        // page has been drawn over.
        assertFalse("the fan has uncovered the page", (shot.getRGB(5, 5) & 0xFFFFFF) == 0);
        emu.key(-5);
        assertEquals((short) 1, field(splash, "pageIndex"));
    }
}
