/*
 * Tests the reader's passage actions, which are chosen by the key that opens the picker. Key 7
 * sends the passage by SMS to the emulator's outbox file, key 8 saves it as a UTF-16BE file, and
 * key 9 posts it to a local ShareServer. The pick helper opens page 1 on first use and marks a
 * passage starting at the page start. It returns the expected text cut from the same page bytes,
 * and each test compares that text with what the app wrote.
 */
package prilavel.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import share.ShareServer;

public class PassageTest extends AppTestCase {

    /**
     * The app adds this after the passage in both SMS and saved files, but not in the share form;
     * the chunk test counts it as part of the text to be split.
     */
    private static final String SIGNATURE = "\n\nhttp://www.bookapp.example";

    /** On page 1 (opened first if need be), opens the picker with key, marks from the start to n presses of move on, presses F1; returns the passage as text. */
    private String pick(int key, int move, int n) {
        // book is null only until the app has started in this test, so a second pick reuses the
        // reader that is already open.
        if (book == null) {
            registerAndOpenMenu();
            openMenuItem(1);
        }
        waitForScreen(ReaderCanvas.class);
        // The page bytes are read before the picker opens; since the mark starts at offset 0, the
        // passage is a prefix of these bytes.
        byte[] page = book.dataReader.getPageData((short) 1);
        emu.key(key);
        waitForScreen(BlinkingView.class);
        // Select is pressed only after the picker has finished drawing, so the key that starts the
        // mark is not lost.
        waitFor(() -> !(Boolean) field(emu.current(), "reDraw"));
        emu.key(-5);
        for (int i = 0; i < n; i++) {
            emu.key(move);
        }
        emu.key(-5);
        // The marked range runs from 0 to selEnd; for example, selEnd 40 copies the first 40 page
        // bytes.
        byte[] passage = new byte[(Integer) field(emu.current(), "selEnd")];
        System.arraycopy(page, 0, passage, 0, passage.length);
        emu.key(-6);
        // The same toText conversion the app uses turns the bytes into the expected string.
        return book.utils.toText(passage, true);
    }


    private void type(String digits) {
        for (char c : digits.toCharArray()) {
            emu.key(c);
        }
    }

    /**
     * A missing outbox reads as "", so the contains and endsWith checks also work before any SMS
     * has been written.
     */
    private String outbox() throws Exception {
        return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void key7SendsThePassageBySms() throws Exception {
        // Key 55 is '7'; six presses of -3 extend the mark before F1 sends it on.
        String text = pick(55, -3, 6);
        waitForScreen(MessageCanvas.class);
        type("09123456789");
        emu.key(-6);
        emu.key(-6);
        // The outbox is read only after the send dialog has closed.
        waitFor(() -> !MessageCanvas.isDialogShown((MessageCanvas) emu.current()));
        // Each outbox record is a "----" line, a "To:" line, the body, then "\n----\n".
        assertTrue(outbox().endsWith("----\nTo: 09123456789\n" + text + SIGNATURE + "\n----\n"));
    }

    @Test
    public void aShortNumberIsRefused() throws Exception {
        pick(55, -3, 3);
        waitForScreen(MessageCanvas.class);
        type("0912");
        emu.key(-6);
        // A 4-digit number brings up dialogType 2, and F1 dismisses it back to 0 without anything
        // being written to the outbox.
        assertEquals((byte) 2, field(emu.current(), "dialogType"));
        emu.key(-6);
        assertEquals((byte) 0, field(emu.current(), "dialogType"));
        assertTrue(!outbox().contains("To: 09"));
    }

    @Test
    public void key8SavesThePassageToAFile() throws Exception {
        String text = pick(56, -3, 6);
        waitFor(() -> (Boolean) field(emu.current(), "popupShown"));
        File f = find(emu.drive("c"));
        assertEquals(new File(emu.drive("c"), "MBook"), f.getParentFile());
        // The name is the page number followed by an 8-digit and a 6-digit stamp, for example
        // Page1_ plus the stamp and ".txt".
        assertTrue(f.getName().matches("Page1_\\d{8}-\\d{6}\\.txt"));
        // The file is compared byte for byte: a U+FEFF byte-order mark, then the passage and
        // signature, all in UTF-16BE.
        assertArrayEquals(("\uFEFF" + text + SIGNATURE).getBytes(StandardCharsets.UTF_16BE), Files.readAllBytes(f.toPath()));
    }

    /**
     * Searches depth-first and returns the first file whose name starts with "Page", or null when
     * there is none; a null listFiles result is treated as an empty folder.
     */
    private static File find(File dir) {
        File[] list = dir.listFiles();
        for (File f : list == null ? new File[0] : list) {
            File r = f.isDirectory() ? find(f) : f.getName().startsWith("Page") ? f : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void key9PostsTheFormToTheShareServer() throws Exception {
        File received = new File(tmp.getRoot(), "share.txt");
        // The server writes each request it receives into share.txt; the finally block stops it so
        // port 8585 is free for later tests.
        ShareServer server = new ShareServer(8585, received.getPath());
        server.start();
        try {
            String text = pick(57, -3, 6);
            waitForScreen(PassageForm.class);
            // As the assertion below requires, field 0 ends as "a" and field 1 as "d": -2 moves to
            // the second field before key 51 ('3').
            emu.key(50);
            emu.key(35); // deleted, so the same key at once starts a new letter
            emu.key(50);
            emu.key(-2);
            emu.key(51);
            emu.key(-6);
            waitFor(() -> !(Boolean) field(emu.current(), "uploading"));
            String got = new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8);
            // The form carries the two fields and the bare passage, without the signature.
            assertEquals("--- request /share\nfield0=a\nfield1=d\npassage=" + text + "\n", got);
            emu.key(-7);
            assertTrue(emu.current() instanceof ReaderCanvas);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aLongPassageGoesOutIn420CharacterChunks() throws Exception {
        // Twenty presses of -2 mark enough text that passage plus signature exceed one
        // 420-character chunk.
        String text = pick(55, -2, 20) + SIGNATURE;
        assertTrue(text.length() > 420);
        waitForScreen(MessageCanvas.class);
        type("09123456789");
        emu.key(-6);
        emu.key(-6);
        waitFor(() -> !MessageCanvas.isDialogShown((MessageCanvas) emu.current()));
        List<String> chunks = new ArrayList<String>();
        // Records are split on the separator, and the 16-character header "To: 09123456789\n" is
        // cut from each record sent to that number.
        for (String sms : outbox().split("\n----\n")) {
            if (sms.startsWith("To: 09123456789\n")) {
                chunks.add(sms.substring(16));
            }
        }
        List<String> expected = new ArrayList<String>();
        // For example, 900 characters are expected as pieces 0–420, 420–840 and 840–900.
        for (int i = 0; i < text.length(); i += 420) {
            expected.add(text.substring(i, Math.min(i + 420, text.length())));
        }
        assertEquals(expected, chunks);
    }

    @Test
    public void withoutDriveCTheFileGoesToDriveEWhichIsKept() throws Exception {
        // Removing drive C's folder makes the save fall back to drive E and sets driveType to 2.
        assertTrue(emu.drive("c").delete());
        pick(56, -3, 4);
        waitFor(() -> (Boolean) field(emu.current(), "popupShown"));
        assertTrue(find(emu.drive("e")) != null);
        assertEquals(2, AppConfig.driveType);
        emu.key(-6);
        assertTrue(emu.drive("c").mkdir());
        sleep(1000); // a new name stamp
        pick(56, -3, 5);
        waitFor(() -> (Boolean) field(emu.current(), "popupShown"));
        // Once C exists again, the next save still goes to E, because the chosen drive type is
        // kept, so E now holds both files.
        assertEquals(null, find(emu.drive("c")));
        assertEquals(2, new File(emu.drive("e"), "MBook").list().length);
    }
}
