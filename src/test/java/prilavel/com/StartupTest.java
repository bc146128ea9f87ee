package prilavel.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends AppTestCase {

    @Test
    public void splashPagesLeadToTheMenuAfterRegistration() {
        registerAndOpenMenu();
        assertTrue(emu.current() instanceof MenuRenderer);
        assertEquals(0, AppConfig.displayMode);
        assertTrue(emu.errors().toString(), emu.errors().isEmpty());
    }
}
