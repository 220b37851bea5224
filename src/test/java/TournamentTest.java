/*
 * Runs the tournament from menu entry 1 through five events, one try each. Before each event it
 * waits for that event's track table to settle: scroll at the track, no results, no highlight,
 * fade at 240 and not fading in. Only then does it load the event. Tracks 0 and 4 are forced
 * finishes, and tracks 1 to 3 are throws with progress set before landing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: the tournament, one try per event, to its score screen and the scores screen. */
public class TournamentTest {

    @Test
    public void oneTryPerEventAddsUpToTheScoreScreenThenTheScoresScreen() throws Exception {
        Phone p = Phone.atMenu();
        p.open(1);
        p.awaitScreen(60);
        assertTrue(p.is("trainingMode"));
        p.press('5');
        p.awaitScreen(90);
        for (int track = 0; track < 5; track++) {
            final int t = track;
            p.await("track table " + track, 30, () -> p.num("trackType") == t && p.is("onTrackView") && p.num("scrollY") == p.num("trackY")
                    && !p.is("showingResults") && p.num("highlightHeight") == 0 && p.num("fade") == 240 && !p.is("fadingIn"));
            p.load();
            int total = p.num("totalScore");
            if (track == 0 || track == 4) {
                p.finishAt(1500);
            } else {
                p.press('5');
                for (int i = 0; i < 3; i++) {
                    p.step();
                }
                // Track 3 gets 4700 where tracks 1 and 2 get 4990.
                p.set("progress", track == 3 ? 4700 : 4990);
                p.press('5');
            }
            p.awaitResults();
            assertEquals("one try", 0, p.num("roundIndex"));
            int[] scores = (int[]) p.get("SaveData", "bonusScores");
            assertEquals(p.num("roundScore"), scores[track]);
            assertTrue("the running total grows", p.num("totalScore") > total);
            // After each event the running total must equal gameData's pendingScore. After the
            // last event, 5 opens the score screen, where rankInfo[1] must hold the best total.
            assertEquals(p.num("totalScore"), Phone.field(p.get("gameData"), "pendingScore"));
            p.press('5');
        }
        assertTrue(p.is("scoreScreen"));
        int total = p.num("totalScore");
        assertEquals("the best total is kept", total, ((int[]) Phone.field(p.get("gameData"), "rankInfo"))[1]);
        p.press(Phone.RIGHT_SOFT);
        p.awaitScreen(50);
    }
}
