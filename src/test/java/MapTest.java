/*
 * Walks the map with a save unlocked to place 2. It checks that 4 and 6 stay within places 0 to 2,
 * that 5 opens the track table and the right soft key leaves it, and that loading a track keeps
 * the chosen place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the map and the track table. */
public class MapTest {

    @Test
    public void fourAndSixChooseUnlockedPlacesFiveOpensTheTableAndLoadsTheTrack() throws Exception {
        Phone p = Phone.atMenu();
        p.set("SaveData", "unlockedStage", 2);
        p.toMap();
        assertEquals("the story resumes at the furthest place", 2, p.num("stage"));
        p.press('6');
        assertEquals("no place past the unlocked ones", 2, p.num("stage"));
        // Three presses of 4 from place 2 end at 0, so the third press shows 4 stopping at the
        // first place.
        p.press('4');
        p.press('4');
        p.press('4');
        assertEquals(0, p.num("stage"));
        p.press('6');
        assertEquals(1, p.num("stage"));
        p.toTable(0);
        assertTrue(p.is("onTrackView"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitMap();
        p.toTable(0);
        p.load();
        assertFalse(p.is("loadingTrack"));
        assertEquals(1, p.num("stage"));
    }
}
