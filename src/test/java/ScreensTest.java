/*
 * Walks menu entries 2 to 6 with the harness. It opens each entry by menu index, waits for that
 * screen's number and leaves with the right soft key. Option changes are checked against the sound
 * object's enabled flag and the save fields. The exit test waits until the midlet seen by the
 * harness is no longer MainMidlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the scores, help, options, about and exit screens. */
public class ScreensTest {

    @Test
    public void scoresHelpPagesAndAboutOpenAndReturn() throws Exception {
        Phone p = Phone.atMenu();
        p.open(2);
        p.awaitScreen(50);
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
        p.open(3);
        p.awaitScreen(41);
        // Three downs over three pages leave the index at 2, the last page, so it holds there
        // rather than wrapping. Pressing 5 opens the page, right soft closes it while staying on
        // the screen, and 2 goes back one page.
        p.press('8');
        p.press('8');
        p.press('8');
        assertEquals("three pages", 2, p.num("instructionPage"));
        p.press('5');
        assertTrue(p.is("instructionOpen"));
        p.press(Phone.RIGHT_SOFT);
        assertFalse(p.is("instructionOpen"));
        p.press('2');
        assertEquals(1, p.num("instructionPage"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
        p.open(5);
        p.awaitScreen(42);
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
    }

    @Test
    public void optionsSetVolumeAndVibrationAndResetProgressThroughTheirDialog() throws Exception {
        Phone p = Phone.atMenu();
        p.set("SaveData", "coins", 40);
        p.set("SaveData", "unlockedStage", 3);
        p.open(4);
        p.awaitScreen(70);
        // Three presses of 6 must reach level 4. Five presses of 4 then must reach 0, which also
        // disables sound, and one press of 6 turns sound back on.
        for (int i = 0; i < 3; i++) {
            p.press('6');
        }
        assertEquals(4, p.num("volumeLevel"));
        for (int i = 0; i < 5; i++) {
            p.press('4');
        }
        assertEquals(0, p.num("volumeLevel"));
        assertFalse((Boolean) Phone.field(p.get("sound"), "enabled"));
        p.press('6');
        assertTrue((Boolean) Phone.field(p.get("sound"), "enabled"));
        // Down then 5 sets vibration to 1. A further down and 5 reach the reset line, which sets
        // confirmReset before its dialog grows to 150.
        p.press('8');
        p.press('5');
        assertEquals(1, p.num("vibrateSetting"));
        p.press('8');
        p.press('5');
        assertTrue(p.is("confirmReset"));
        p.await("reset dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        // Confirming clears coins and unlocked places at once and leaves resetRequested at 0. The
        // test waits for the dialog to shrink to 0 before leaving with the right soft key.
        assertEquals(0, p.get("SaveData", "coins"));
        assertEquals(0, p.get("SaveData", "unlockedStage"));
        assertEquals(0, p.get("SaveData", "resetRequested"));
        p.await("dialog closed", 10, () -> p.num("dialogSize") == 0);
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
    }

    @Test
    public void exitAsksThenThanksAndEndsTheMidlet() throws Exception {
        Phone p = Phone.atMenu();
        p.open(6);
        p.await("exit dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        // Screen 20 is the thank-you screen, shown between confirming exit and the MIDlet ending.
        p.await("thank-you screen", 10, () -> p.num("screen") == 20);
        p.await("the MIDlet ends", 20, () -> !(p.midlet().getClass().getName().equals("MainMidlet")));
    }
}
