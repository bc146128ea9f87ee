package prilavel.com;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * Test helper: runs a MIDlet in MicroEmulator 2.0.4 in this JVM, headless, set up the way
 * org.microemu.app.Headless does it (no-UI display component, J2SE device), on a resizable device
 * of 240x320 by default. Record stores live in dir/rms (they survive stop() and a new start()),
 * JSR-75 FileConnection has its root at dir/fs, where file:///c:/ is the folder dir/fs/c: and
 * file:///e:/ is dir/fs/e:. The MIDlet is loaded by the system class loader, so test code sees the
 * same classes (current() instanceof ReaderCanvas works) and the same statics, which keep their
 * values over stop()/start() within one JVM.
 */
public class Emulator {

    private static Throwable lastError;
    private static String lastErrorText;

    private static final List<Throwable> errors = new Vector<Throwable>();
    private static volatile boolean eventThreadDied;

    static {
        // Must be set before any AWT class loads, which is why it is in the static block.
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        // Keeps the last error MicroEmulator reports, so start() can say why a MIDlet did not
        // start.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (level == MessageListener.ERROR) {
                    lastErrorText = title + ": " + text;
                    lastError = t;
                }
            }
        });
        // The previous handler is chained, so uncaught exceptions are still printed as before.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                errors.add(e);
                if (EventDispatcher.EVENT_DISPATCHER_NAME.equals(t.getName())) {
                    // After this, sync() stops waiting, because the latch it queues would never be
                    // counted down.
                    eventThreadDied = true;
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                } else {
                    System.err.print("Exception in thread \"" + t.getName() + "\" ");
                    e.printStackTrace();
                }
            }
        });
    }

    private final File rmsDir;
    private final File fsRoot;
    private final int width;
    private final int height;
    private final boolean touch;
    private EmulatorContext context;
    private MIDlet midlet;

    /**
     * A width x height device (the size full-screen canvases get; a canvas that is not full screen
     * keeps the device's 176x176 area); touch false makes hasPointerEvents() false (a keys-only phone).
     */
    public Emulator(File dir, int width, int height, boolean touch) {
        this.rmsDir = new File(dir, "rms");
        this.fsRoot = new File(dir, "fs");
        this.width = width;
        this.height = height;
        this.touch = touch;
        rmsDir.mkdirs();
        // Both drive folders exist before the MIDlet lists the file system roots.
        new File(fsRoot, "c:").mkdirs();
        new File(fsRoot, "e:").mkdirs();
    }

    /** Stops a running MIDlet, starts a new instance of midletClass and returns it once startApp has returned. */
    public MIDlet start(String midletClass) {
        stop();
        context = new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the MIDlet's own class, which the system class loader
                // loaded.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context) {
            // Common would start its launcher MIDlet once the MIDlet has ended; here the test decides
            // what runs next, so only the MIDlet is destroyed.
            protected void startLauncher(MIDletContext ended) {
                if (ended != null && ended.getMIDletAccess() != null) {
                    try {
                        ended.getMIDletAccess().destroyApp(true);
                    } catch (Throwable e) {
                        errors.add(e);
                    }
                }
            }
        };
        // Record stores go to this test's dir/rms, so a second start() finds what the first one
        // saved.
        common.setRecordStoreManager(new FileRecordStoreManager() {
            protected File getSuiteFolder() { return rmsDir; }
        });
        Map<String, String> fs = new HashMap<String, String>();
        fs.put("fsRoot", fsRoot.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader",
                "--resizableDevice", String.valueOf(width), String.valueOf(height),
                "--propertiesjad", writeJad(midletClass).getAbsolutePath(), midletClass));
        // These statics hold one start's state, so errors() reports only what came after this
        // start.
        lastError = null;
        lastErrorText = null;
        errors.clear();
        eventThreadDied = false;
        // Static because the device is made inside initParams. It must be set before that call.
        Device.touch = touch;
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), Device.class);
        common.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // initMIDlet reports failures through Message rather than throwing, so the running
        // MIDlet's class is checked instead.
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + lastErrorText, lastError);
        }
        midlet = m;
        // Waits until startApp's first screen has been handled and painted.
        sync();
        return midlet;
    }

    /** The J2SE device of Headless, with pointer events only when the test asks for a touch screen. */
    public static class Device extends J2SEDevice {
        static boolean touch;

        public boolean hasPointerEvents() {
            return touch && super.hasPointerEvents();
        }

        public boolean hasPointerMotionEvents() {
            return touch && super.hasPointerMotionEvents();
        }
    }

    private File writeJad(String midletClass) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        String name = midletClass.substring(midletClass.lastIndexOf('.') + 1);
        p.put("MIDlet-Name", name);
        p.put("MIDlet-Version", "1.0");
        p.put("MIDlet-Vendor", name);
        // The empty middle field is the MIDlet's icon.
        p.put("MIDlet-1", name + ",," + midletClass);
        // One descriptor per test folder, rewritten on each start.
        File jad = new File(rmsDir.getParentFile(), "emulator.jad");
        try {
            Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
            for (Map.Entry<String, String> e : p.entrySet()) {
                w.write(e.getKey() + ": " + e.getValue() + "\n");
            }
            w.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jad;
    }

    /** Destroys the running MIDlet with destroyApp(true), as MicroEmulator does on exit. */
    public void stop() {
        try {
            MIDletAccess access = access();
            if (access != null) {
                access.destroyApp(true);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            midlet = null;
            // Cleared even when destroyApp throws, so neither this object nor the bridge keeps the
            // old MIDlet.
            MIDletBridge.setCurrentMIDlet(null);
        }
    }

    /** True once the MIDlet has called notifyDestroyed (or was stopped). */
    public boolean destroyed() {
        if (midlet == null) {
            return true;
        }
        try {
            // MIDlet keeps its own destroyed flag in a private field, read here by reflection.
            Field f = MIDlet.class.getDeclaredField("destroyed");
            f.setAccessible(true);
            return f.getBoolean(midlet) || access() == null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private MIDletAccess access() {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        return c == null ? null : c.getMIDletAccess();
    }

    private DisplayAccess display() {
        MIDletAccess access = access();
        return access == null ? null : access.getDisplayAccess();
    }

    /** The Displayable shown now, or null when there is none or the MIDlet has ended. */
    public Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /**
     * Waits (up to 10 s) until the event thread has handled everything queued so far and any
     * requested repaint has been painted. Returns false if that did not happen (or the MIDlet ended).
     */
    public boolean sync() {
        DisplayAccess d = display();
        if (d == null || eventThreadDied) {
            return false;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch counts down only once
        // those are handled.
        d.getDisplay().callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                // A different display means the MIDlet ended or was replaced. A dead event thread
                // never runs the latch.
                if (display() != d || eventThreadDied || System.currentTimeMillis() > end) {
                    return false;
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
            return false;
        }
        // Paints the repaints those events requested, so screenshots and state see them.
        d.serviceRepaints();
        return true;
    }

    /**
     * Uncaught exceptions thrown by any thread since start() (an exception thrown by a key or pointer
     * handler also ends MicroEmulator's event thread, so later events are not delivered).
     */
    public List<Throwable> errors() {
        // A copy, since other threads keep adding to the list.
        return new ArrayList<Throwable>(errors);
    }

    /** Polls cond (after sync()) until it holds or timeoutMillis has passed; returns its last value. */
    public boolean waitFor(BooleanSupplier cond, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // sync() first, so cond reads the state after every event queued so far.
            sync();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // One last check on interrupt, instead of sleeping again.
                return cond.getAsBoolean();
            }
        }
    }

    /**
     * Key events by MIDP key code (-1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 soft keys,
     * -8 clear, 48..57 digits, 35 '#', 42 '*'), delivered as the device's keys are; each waits for sync().
     */
    public void keyPress(int keyCode) {
        DisplayAccess d = display();
        if (d != null) {
            d.keyPressed(keyCode);
        }
        sync();
    }

    public void keyRelease(int keyCode) {
        DisplayAccess d = display();
        if (d != null) {
            d.keyReleased(keyCode);
        }
        sync();
    }

    /** Press and release. */
    public void key(int keyCode) {
        keyPress(keyCode);
        keyRelease(keyCode);
    }

    /** Pointer events at x,y in the current Canvas's coordinates; each waits for sync(). */
    public void pointerPress(int x, int y) {
        DisplayAccess d = display();
        if (d != null) {
            d.pointerPressed(x, y);
        }
        sync();
    }

    public void pointerDrag(int x, int y) {
        DisplayAccess d = display();
        if (d != null) {
            d.pointerDragged(x, y);
        }
        sync();
    }

    public void pointerRelease(int x, int y) {
        DisplayAccess d = display();
        if (d != null) {
            d.pointerReleased(x, y);
        }
        sync();
    }

    /** Press and release at x,y. */
    public void tap(int x, int y) {
        pointerPress(x, y);
        pointerRelease(x, y);
    }

    /**
     * A copy of the last frame painted to the device screen (the headless display component paints
     * every repaint into an off-screen image), or null before the first paint.
     */
    public BufferedImage screenshot() {
        sync();
        MutableImage img = context == null ? null : context.getDisplayComponent().getDisplayImage();
        if (img == null) {
            return null;
        }
        java.awt.Image awt = ((J2SEMutableImage) img).getImage();
        // The copy no longer changes with later paints. TYPE_INT_RGB drops alpha.
        BufferedImage copy = new BufferedImage(awt.getWidth(null), awt.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(awt, 0, 0, null);
        g.dispose();
        return copy;
    }

    /** The folder behind a file system root, e.g. drive("c") for file:///c:/. */
    public File drive(String letter) {
        return new File(fsRoot, letter + ":");
    }
}
