/*
 * Plays track 0 key by key. It waits out the countdown and checks the speed and boost meter after
 * one right step and one wrong step. It then fills the meter for a boost and runs to the line,
 * where the time is checked against the fifth record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the sprint, track 0. */
public class SprintTest {

    @Test
    public void stepsOnThePromptedSideRunTheSprintToAWinningTime() throws Exception {
        Phone p = Phone.atTrack(0);
        assertTrue("the countdown runs first", p.is("readyToStart"));
        assertFalse(p.is("racePlaying"));
        p.await("GO!", 10, () -> p.is("racePlaying"));
        // countdownIndex 4 is the GO! state.
        assertEquals(4, p.num("countdownIndex"));

        int speed = p.num("speed");
        p.step();
        assertTrue("a right key raises speed", p.num("speed") > speed);
        assertEquals(5, p.num("boostMeter"));
        speed = p.num("speed");
        // Here 6 is pressed when randomValue is in the lower half of randomRange, so the prompted
        // side there must be 4. Either way the key is the wrong one.
        p.press(p.num("randomValue") < p.num("randomRange") / 2 ? '6' : '4');
        assertTrue("a wrong key costs speed", p.num("speed") <= speed - 10);
        assertEquals(0, p.num("boostMeter"));

        // One right step gave 5 on the meter, so at that rate filling it from 0 takes 20 steps.
        while (p.num("boostMeter") < 100) {
            p.step();
        }
        speed = p.num("speed");
        p.press('5');
        assertEquals(0, p.num("boostMeter"));
        assertTrue("5 with a full meter boosts", p.num("speed") > speed);

        p.runTo(Integer.MAX_VALUE);
        p.await("the line", 10, () -> p.is("winRace") || p.is("raceLost"));
        // The time must be above 1500 and no worse than track 0's fifth record.
        assertTrue("time " + p.num("raceTime"), p.num("raceTime") > 1500 && p.num("raceTime") <= p.records()[0][0][4]);
        assertTrue(p.is("winRace"));
        assertEquals(1, p.roundResults()[0]);
    }
}
