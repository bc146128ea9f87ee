package prilavel.com;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test base: the MIDlet in MicroEmulator over a record store and file root of the test's own, with
 * the SMS centre stand-in writing to an outbox of the test's own. Tests begin behind the
 * registration check: registerAndOpenMenu() marks the service paid through the stand-in's test call.
 */
public abstract class AppTestCase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Emulator emu;
    protected MBook book;
    protected File outbox;

    protected boolean touch() {
        return false;
    }

    @Before
    public void setUpEmulator() throws Exception {
        outbox = new File(tmp.getRoot(), "sms-outbox.txt");
        System.setProperty("sms.outbox", outbox.getAbsolutePath());
        // The paid flag is static and outlives a test, so each test starts unpaid.
        org.microemu.cldc.sms.Connection.markPaid(false);
        // One JVM runs a test class: the settings a start changes get back their first-start values.
        AppConfig.displayMode = 1;
        AppConfig.folderName = "";
        AppConfig.driveType = 0;
        AppConfig.fontSizeIndex = 1;
        AppConfig.listSelection = 0;
        AppConfig.landscape = false;
        AppConfig.savedBookmarks = new byte[4];
        AppConfig.savedHistoryKeys = new byte[4];
        AppConfig.savedHistoryValues = new byte[4];
        // Subclasses override touch() to get a device with pointer events and the virtual keypad.
        emu = new Emulator(tmp.getRoot(), 240, 320, touch());
    }

    @After
    public void tearDownEmulator() {
        org.microemu.cldc.sms.Connection.markPaid(false);
        if (!emu.destroyed()) {
            emu.stop();
        }
    }

    /** Starts (or restarts) the program over this test's record store. */
    protected MBook startApp() {
        book = (MBook) emu.start("prilavel.com.MBook");
        return book;
    }

    /** Presses Select through the splash pages until the first screen after them shows. */
    protected void passSplash() {
        // At most 200 presses, 100 ms apart, so about 20 s before giving up on the splash pages.
        for (int i = 0; i < 200 && emu.current() instanceof StartupCanvas; i++) {
            emu.key(-5);
            sleep(100);
        }
    }

    /** A first start: the paid registration SMS is sent from its dialog and the menu opens. */
    protected void registerAndOpenMenu() {
        startApp();
        passSplash();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return emu.current() instanceof MessageCanvas;
            }
        });
        // Paid only for the registration SMS sent by soft key -6, then unpaid again for the rest
        // of the test.
        org.microemu.cldc.sms.Connection.markPaid(true);
        emu.key(-6);
        waitForScreen(MenuRenderer.class);
        org.microemu.cldc.sms.Connection.markPaid(false);
    }

    /** A later start (registration done): the splash pages lead to the menu. */
    protected void restartToMenu() {
        startApp();
        passSplash();
        waitForScreen(MenuRenderer.class);
    }

    /** Opens the main menu's item (0 contents, 1 read, 2 go to page, 3 bookmarks, 4 search, 5 and 6 texts, 7 chooser, 8 exit). */
    protected void openMenuItem(int item) {
        waitForScreen(MenuRenderer.class);
        // Steps from the menu's goal item towards item, one down or up key at a time, 150 ms
        // apart.
        for (int at = (Integer) field(emu.current(), "goal"); at != item; at += at < item ? 1 : -1) {
            emu.key(at < item ? -2 : -1);
            sleep(150);
        }
        sleep(300);
        emu.key(-5);
        emu.sync();
    }

    /** A field of one of the program's objects, as the tests read its state. */
    protected static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the virtual keypad's key with this code (and position, unless 0); returns its glyph. */
    protected byte tapKey(int code, int pos) {
        VirtualKeypad k = book.virtualKeypad;
        byte[] codes = (byte[]) field(k, "keyCode");
        byte[] positions = (byte[]) field(k, "keyPos");
        int i = 0;
        // The key must be in the keypad's current layout. Otherwise the scan runs past the filled
        // slots and throws.
        while (codes[i] != code || (pos != 0 && positions[i] != pos)) {
            i++;
        }
        int cols = (Integer) field(k, "columns"), w = (Integer) field(k, "keyWidth"), h = (Integer) field(k, "keyHeight");
        // The tap goes to the key's centre, from the layout values the keypad's last place()
        // stored.
        emu.tap((Integer) field(k, "left") + i % cols * w + w / 2, (Integer) field(k, "top") + i / cols * h + h / 2);
        return ((byte[]) field(k, "keyGlyph"))[i];
    }

    protected void waitForScreen(final Class<?> screen) {
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return screen.isInstance(emu.current());
            }
        });
    }

    protected void waitFor(BooleanSupplier condition) {
        if (!emu.waitFor(condition, 15000)) {
            throw new AssertionError("timed out; screen " + emu.current() + ", errors " + emu.errors());
        }
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
