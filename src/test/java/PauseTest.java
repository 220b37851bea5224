/*
 * Pauses a sprint and drives the pause menu with 2, 8 and 5. It checks that the race stands still
 * while paused, that help changes volume and vibration, that hiding the canvas pauses it, and that
 * both leaving entries ask first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: the pause menu mid-race, and leaving the game mid-race. */
public class PauseTest {

    @Test
    public void pauseMenuResumesHelpsComesBackAfterAnInterruptionAndQuits() throws Exception {
        Phone p = Phone.atTrack(0);
        p.await("GO!", 10, () -> p.is("racePlaying"));
        // One step first, so the race is under way before the left soft key pauses it.
        p.step();
        p.press(Phone.LEFT_SOFT);
        assertTrue(p.is("paused"));
        int progress = p.num("progress");
        Thread.sleep(300);
        assertEquals("the race stands still", progress, p.num("progress"));
        p.press('5');
        assertFalse("resume", p.is("paused"));

        p.press(Phone.LEFT_SOFT);
        // Two presses of 8 reach entry 2, help. There, 6 raises volumeLevel to 3, and 8 then 5
        // sets vibrateSetting to 1.
        p.press('8');
        p.press('8');
        p.press('5');
        assertTrue("help", p.is("helpOpen"));
        p.press('6');
        assertEquals(3, p.num("volumeLevel"));
        p.press('8');
        p.press('5');
        assertEquals(1, p.num("vibrateSetting"));
        p.press(Phone.RIGHT_SOFT);
        assertFalse(p.is("helpOpen"));
        assertEquals(2, p.num("menuIndex"));
        p.press('2');
        p.press('2');
        p.press('5');
        assertFalse(p.is("paused"));

        Display display = (Display) Phone.field(p.midlet(), "display");
        Displayable game = display.getCurrent();
        // Showing another screen and then the game again returns it paused at entry 0.
        display.setCurrent(new Form("Incoming call"));
        p.flush();
        display.setCurrent(game);
        p.await("pause menu on return", 10, () -> p.is("paused"));
        assertEquals(0, p.num("menuIndex"));

        // 2 from entry 0 wraps to the last entry, whose question the right soft key declines. Two
        // more presses of 2 reach entry 1, whose question the left soft key accepts.
        p.press('2');
        p.press('5');
        assertTrue("exit asks first", p.is("pauseMenuOpen"));
        p.await("dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.RIGHT_SOFT);
        p.await("back to the pause menu", 10, () -> p.is("paused") && p.num("dialogSize") == 0);
        p.press('2');
        p.press('2');
        assertEquals(1, p.num("menuIndex"));
        p.press('5');
        assertTrue("quit asks first", p.is("exitPending"));
        p.await("dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        p.awaitMenu();
    }
}
