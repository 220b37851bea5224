/*
 * Plays tracks with the harness and checks what a finished round writes: the five records per
 * track, coins, stars, level and the per-round win flags. Timed events rank lower values higher,
 * and field events rank higher values higher. Three lost rounds lead through an elimination run to
 * an exit dialog and back to the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: the three rounds of a track, the records, coins, stars, levels and elimination. */
public class RoundsTest {

    @Test
    public void aWonRaceEntersTheRecordsFirstWithCoinsAStarAndALevelUp() throws Exception {
        Phone p = Phone.atTrack(0);
        p.set("SaveData", "coins", 24);
        p.finishAt(1000);
        p.awaitResults();
        int time = p.num("roundScore");
        // The window allows up to 29 units beyond the forced 1000, so the check does not depend on
        // exact frame timing.
        assertTrue(time >= 1000 && time < 1030);
        assertEquals(0, p.num("scoreSlot"));
        // The track 0 defaults start at 1700, so any time under 1030 takes slot 0 and every
        // default shifts down one place.
        assertArrayEquals("a lower time ranks higher; the old fifth drops out", new int[]{time, 1700, 1800, 1900, 2000}, p.records()[0][0]);
        assertEquals("first place on the first place gives 5", 29, p.get("SaveData", "coins"));
        assertEquals(1, ((int[][]) p.get("SaveData", "starred"))[0][0]);
        assertEquals(1, p.num("levelIndex"));
        assertTrue(p.is("levelUpMsg"));
    }

    @Test
    public void fieldEventsRankLongerDistancesHigherAndPayCoinsByRankAndPlace() throws Exception {
        Phone p = Phone.atTrack(1, 1);
        // Each round waits for its start and the runner, then presses 5 to begin and takes three
        // steps. It then forces progress to 4990 and presses 5 again, and the landing must count
        // as a win.
        for (int round = 0; round < 3; round++) {
            final int r = round;
            p.await("round " + round, 30, () -> p.num("roundIndex") == r);
            p.awaitRunner();
            p.press('5');
            for (int i = 0; i < 3; i++) {
                p.step();
            }
            p.set("progress", 4990);
            p.press('5');
            p.await("landing", 20, () -> p.is("raceLost") || p.is("winRace") || p.is("finished"));
            assertEquals(1, p.roundResults()[round]);
        }
        p.awaitResults();
        int slot = p.num("scoreSlot");
        int[] records = p.records()[1][1];
        // The slot depends on the distance reached, so the test reads it back and then checks the
        // order of the whole table.
        assertEquals(p.num("roundScore"), records[slot]);
        for (int i = 0; i < 4; i++) {
            assertTrue("a longer distance ranks higher", records[i] > records[i + 1]);
        }
        // These are the defaults for place 1, track 1. Each default below the new entry must sit
        // one index lower, and the last one falls off.
        int[] before = {480, 450, 420, 390, 360};
        for (int i = slot + 1; i < 5; i++) {
            assertEquals("the records below move down one place", before[i - 1], records[i]);
        }
        // Place 1 counts as place number 2. Slot 0 gives 5 * 2 = 10 coins and slot 4 gives 1 * 2 =
        // 2, which matches 5 coins for first place on place 0.
        assertEquals("(5 - rank) times the place number", (5 - slot) * 2, p.get("SaveData", "coins"));
    }

    @Test
    public void threeLostRoundsStartTheEliminationAndItsExitDialog() throws Exception {
        Phone p = Phone.atTrack(0);
        for (int round = 0; round < 3; round++) {
            final int r = round;
            p.await("round " + round, 30, () -> p.num("roundIndex") == r && p.is("readyToStart"));
            p.awaitRunner();
            // Pressing 4 during the countdown is a false start: the round ends at once with a 0
            // result.
            p.press('4');
            assertTrue("a step before GO! loses the round", p.is("finished"));
            assertEquals(0, p.roundResults()[round]);
        }
        // After the third loss the elimination plays as a race (racing is true), and then the exit
        // dialog grows to size 150.
        p.await("elimination", 30, () -> p.is("racing"));
        p.await("exit dialog", 30, () -> p.num("dialogSize") == 150 && p.is("exitPending"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
    }
}
