/*
 * Stops and restarts the MIDlet through the harness to check that a race won on place 2 is kept.
 * It then resets progress from the options screen and restarts again. After that second restart,
 * each checked save value and the track record must be back at its default.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 16: the save survives a restart; a reset clears it. */
public class SaveTest {

    @Test
    public void progressSurvivesARestartAndAResetClearsIt() throws Exception {
        Phone p = Phone.atTrack(2, 0);
        p.finishAt(1000);
        p.awaitResults();
        int time = p.num("roundScore");
        p.stop();

        // savedTrack 1 is one past the track 0 just won. Coins of 15 fit 5 times place number 3.
        p.start();
        p.toMenu();
        assertEquals(2, p.get("SaveData", "unlockedStage"));
        assertEquals("the resume track", 1, p.get("SaveData", "savedTrack"));
        assertEquals("first place on the third place", 15, p.get("SaveData", "coins"));
        assertEquals(1, ((int[][]) p.get("SaveData", "starred"))[2][0]);
        assertEquals(time, p.records()[2][0][0]);

        // Menu entry 4 is options (screen 70). Two downs reach the reset line, 5 opens its dialog,
        // and the left soft key confirms.
        p.open(4);
        p.awaitScreen(70);
        p.press('8');
        p.press('8');
        p.press('5');
        p.await("reset dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        p.stop();

        p.start();
        p.toMenu();
        assertEquals(0, p.get("SaveData", "unlockedStage"));
        assertEquals(0, p.get("SaveData", "savedTrack"));
        assertEquals(0, p.get("SaveData", "coins"));
        assertEquals(0, ((int[][]) p.get("SaveData", "starred"))[2][0]);
        assertEquals(1700, p.records()[2][0][0]);
    }
}
