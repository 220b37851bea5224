/*
 * Drives the game through the Phone harness from a chosen starting point, either by finishing a
 * race or by editing save fields directly. It then checks the unlock counters, the save flags and
 * which screen comes next. Each test builds its own Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: unlocking places, completing the game, the bonus and secret places. */
public class ProgressTest {

    @Test
    public void clearingTheLastTrackOfTheFurthestPlaceUnlocksTheNext() throws Exception {
        // Track 4 of place 0 is the last track there. So a finish, then 5 on the results, must
        // give one unlocked place, move to place 1, and then reach the map.
        Phone p = Phone.atTrack(4);
        p.finishAt(1000);
        p.awaitResults();
        p.press('5');
        assertEquals(1, p.num("unlockedStages"));
        assertEquals(1, p.get("SaveData", "unlockedStage"));
        assertEquals(1, p.num("stage"));
        p.awaitMap();
    }

    @Test
    public void clearingTheSixthPlaceCompletesTheGameWithTheEndStory() throws Exception {
        // Place 5, track 4 is the last track of the sixth place. Here the 5 key must lead to the
        // score screen instead of the map, and the end story's first line is checked.
        Phone p = Phone.atTrack(5, 4);
        p.finishAt(1000);
        p.awaitResults();
        p.press('5');
        assertTrue(p.is("scoreScreen"));
        assertEquals(1, p.get("SaveData", "gameCompleted"));
        assertEquals("Congratulations", ((String[]) Phone.field(Phone.field(p.midlet(), "gameScreen"), "textLines"))[0]);
    }

    @Test
    public void starsOnAllTracksUnlockTheBonusThenTheSecretPlace() throws Exception {
        Phone p = Phone.atMenu();
        p.set("SaveData", "unlockedStage", 5);
        p.set("SaveData", "gameCompleted", 1);
        // Stars are set for places 0 to 2 only, with unlockedStage 5 and gameCompleted 1. Opening
        // the map must then set bonusUnlocked and count 6 places.
        int[][] starred = (int[][]) p.get("SaveData", "starred");
        for (int stage = 0; stage < 3; stage++) {
            java.util.Arrays.fill(starred[stage], 1);
        }
        p.toMap();
        assertEquals(1, p.get("SaveData", "bonusUnlocked"));
        assertEquals(6, p.num("unlockedStages"));
        for (int stage = 3; stage < 6; stage++) {
            java.util.Arrays.fill(starred[stage], 1);
        }
        // The secret place is expected only after stars on places 3 to 5 and loading a track
        // table, which brings the count to 7.
        p.toTable(0);
        p.load();
        assertEquals(1, p.get("SaveData", "secretUnlocked"));
        assertEquals(7, p.num("unlockedStages"));
    }
}
