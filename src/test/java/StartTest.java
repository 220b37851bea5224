/*
 * Starts a fresh Phone and follows the boot. The splash animation stops with the logo at offset 0
 * and the bar as wide as the logo. The loading bar reaches 100 on screen 10, and the soft key
 * pressed there sets the sound on screen 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash, the sound prompt, the logo screen and the main menu. */
public class StartTest {

    @Test
    public void splashThenSoundPromptKeepsSoundOnThenLogoThenMenu() throws Exception {
        Phone p = new Phone();
        p.await("splash animation", 20, () -> !(Boolean) Phone.field(Phone.field(p.midlet(), "splashScreen"), "running"));
        assertEquals(0, p.get("Resources", "logoOffsetX"));
        assertEquals(p.get("Resources", "logoWidth"), p.get("Resources", "barWidth"));
        p.awaitScreen(10);
        assertEquals("the loading bar is full", 100, p.get("Resources", "progress"));
        // Left soft keeps sound on at level 2, while right soft, in the next test, sets level 0
        // and disables it. On screen 11, the 7 key leads to the menu.
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(11);
        assertEquals(2, p.num("volumeLevel"));
        assertTrue((Boolean) Phone.field(p.get("sound"), "enabled"));
        p.press('7');
        p.awaitMenu();
    }

    @Test
    public void rightSoftKeyAtTheSoundPromptTurnsSoundOff() throws Exception {
        Phone p = new Phone();
        p.awaitScreen(10);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(11);
        assertEquals(0, p.num("volumeLevel"));
        assertFalse((Boolean) Phone.field(p.get("sound"), "enabled"));
    }
}
