/*
 * Covers a new user's first start. After the splash, a reply dialog asks for an SMS registration:
 * Back, or a send while displayMode is 0, ends the MIDlet without writing the outbox. A paid
 * registration writes one SMS, opens the menu, and later starts skip the dialog.
 */
package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class RegistrationTest extends AppTestCase {

    /** Statics outlive a test: every test is a new user's first start. */
    private void startToDialog() {
        // Each call starts the app anew and waits until the dialog is actually shown before any
        // key is sent.
        startApp();
        passSplash();
        waitForScreen(MessageCanvas.class);
        waitFor(() -> MessageCanvas.isDialogShown((MessageCanvas) emu.current()));
    }

    @Test
    public void backOrAnUnpaidSendEndsTheProgram() {
        startToDialog();
        assertTrue(MessageCanvas.isReplyMode((MessageCanvas) emu.current()));
        emu.key(-7);
        // -7 in the registration dialog destroys the MIDlet at once.
        assertTrue(emu.destroyed());

        AppConfig.displayMode = 0;
        startToDialog();
        emu.key(-6);
        waitFor(() -> emu.destroyed());
        // With displayMode 0 the send ends the program and no outbox file is created.
        assertFalse(outbox.exists());
    }

    @Test
    public void aPaidRegistrationOpensTheMenuAndIsNotAskedAgain() throws Exception {
        registerAndOpenMenu();
        String sms = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        // The outbox holds exactly one record: the registration number line, then the message
        // line.
        assertEquals("To: 30007654321100:38535\nMBookVer1_MBook@MicroEmulator\n----\n", sms);
        // Menu item 8 ends the program.
        openMenuItem(8);
        waitFor(() -> emu.destroyed());

        AppConfig.displayMode = 1;
        // With displayMode 1 the restart reaches the menu without asking again.
        restartToMenu();
    }
}
