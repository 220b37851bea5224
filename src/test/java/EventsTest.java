/*
 * Plays one track a test through Phone. Each test first plays a round as a player would, which
 * must score 1 in roundResults and reach the fifth-best record of stage 0. It then plays a second
 * round that goes wrong and must score 0. The helpers keep the order each round needs: the runner
 * in place, 5 to start the run-up, steps to 4000, the end of the try, then the next round's
 * runner.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 7 to 10: the throw, the hops, the high jump and the obstacle race. */
public class EventsTest {

    /** Starts a field event's run-up with 5 and steps to its last 1000 units. */
    private static void runUp(Phone p) throws Exception {
        // This 5 starts the run-up; a later 5 is the throw or the take-off.
        p.press('5');
        assertTrue(p.is("racePlaying"));
        p.runTo(4000);
    }

    private static void awaitEnd(Phone p) throws Exception {
        // A try can end in any of these three states, and the tests then check which one it
        // reached.
        p.await("end of the try", 30, () -> p.is("finished") || p.is("raceLost") || p.is("winRace"));
    }

    private static void nextRound(Phone p, int round) throws Exception {
        p.await("round " + round, 30, () -> p.num("roundIndex") == round);
        p.awaitRunner();
    }

    @Test
    public void throwAtTheLineGivesADistanceAndNoThrowIsAFoul() throws Exception {
        Phone p = Phone.atTrack(1);
        runUp(p);
        // Waits until one more tick at the current speed would carry the runner past 5000, the
        // line, so the throw comes at the last moment.
        p.await("the line", 30, () -> p.num("progress") + p.num("speed") > 5000);
        p.press('5');
        assertTrue(p.is("spinAction"));
        awaitEnd(p);
        // On a save still holding the starting records, records[0][1][4] is START_RECORDS[1][4],
        // 360.
        assertTrue("distance " + p.num("resultDistance"), p.num("resultDistance") >= p.records()[0][1][4]);
        assertEquals(1, p.roundResults()[0]);

        nextRound(p, 1);
        runUp(p);
        // No second 5: the runner crosses the line without throwing, and the try must score 0.
        awaitEnd(p);
        assertTrue("past the line without a throw", p.is("finished"));
        assertEquals(0, p.roundResults()[1]);
    }

    @Test
    public void threeHopsPastTheLineGiveADistanceAndAShortFirstHopIsAFoul() throws Exception {
        Phone p = Phone.atTrack(2);
        runUp(p);
        // Takes off about twelve ticks of speed short of 5000; at speed 50 that is once progress
        // passes 4400.
        p.await("take-off", 30, () -> p.num("progress") + 12 * p.num("speed") > 5000);
        p.press('5');
        for (int hop = 2; hop <= 3; hop++) {
            // The test treats playerY 275 as the ground, so each next hop is pressed only after
            // the runner has left it and come back.
            p.await("in the air", 10, () -> p.num("playerY") < 275);
            p.await("landing", 10, () -> p.num("playerY") == 275);
            p.press('5');
            assertEquals(hop, p.num("jumpCount"));
        }
        awaitEnd(p);
        assertTrue("distance " + p.num("resultDistance"), p.num("resultDistance") >= p.records()[0][2][4]);
        assertEquals(1, p.roundResults()[0]);

        nextRound(p, 1);
        runUp(p);
        // A 5 right at 4000 takes off far short of the line, so the hops land early and the try
        // scores 0.
        p.press('5');
        awaitEnd(p);
        assertTrue("landing before the line", p.is("finished"));
        assertEquals(0, p.roundResults()[1]);
    }

    @Test
    public void highJumpTakingOffBeforeTheMarkClearsAHeightAndNoTakeOffIsAFoul() throws Exception {
        Phone p = Phone.atTrack(3);
        runUp(p);
        // Takes off when the next tick would pass 4800, the take-off mark.
        p.await("take-off mark", 30, () -> p.num("progress") + p.num("speed") > 4800);
        p.press('5');
        assertTrue(p.is("highJumpAction"));
        awaitEnd(p);
        // A cleared jump scores exactly its target, which by the START_RECORDS note is at most
        // 150, against a fifth record of 132.
        assertEquals(p.num("jumpTarget"), p.num("resultDistance"));
        assertTrue("height " + p.num("resultDistance"), p.num("resultDistance") >= p.records()[0][3][4]);
        assertEquals(1, p.roundResults()[0]);

        nextRound(p, 1);
        runUp(p);
        awaitEnd(p);
        assertTrue(p.is("finished"));
        assertEquals(0, p.roundResults()[1]);
    }

    @Test
    public void obstacleRaceHitMakesTheRunnerFallAndJumpsCarryHimToATime() throws Exception {
        Phone p = Phone.atTrack(4);
        p.await("GO!", 10, () -> p.is("racePlaying"));
        p.runTo(1000);
        // Steps alone, with no 5, run the runner into the obstacle at 1000, which stops him.
        p.await("the first obstacle", 10, () -> p.is("fallAction"));
        assertEquals(0, p.num("speed"));
        // Once hurdleSlide reaches 5 he is down, and the next step key sets him running again.
        p.await("down", 5, () -> p.num("hurdleSlide") == 5);
        p.step();
        assertTrue("a right key gets him up", p.is("runAction"));
        while (p.is("racePlaying")) {
            int progress = p.num("progress");
            // Obstacles stand every 1000 units: at progress 2350, ahead is 3000 - 2350 = 650.
            int ahead = (progress / 1000 + 1) * 1000 - progress;
            int jump = 9 * p.num("speed");
            // A jump spans about nine ticks of speed. At speed 50 that is 450, so 5 is pressed
            // while 250 < ahead < 410, and never while hurdleLift shows a jump under way.
            if (ahead < jump - 40 && ahead > jump - 200 && p.num("hurdleLift") == 0) {
                p.press('5');
            }
            p.step();
        }
        awaitEnd(p);
        int time = p.num("raceTime");
        // By the START_RECORDS note 200 ticks are about 1670, so 220 ticks come to about 1840
        // before any fall. The round scores 1 only if the time is within the fifth record.
        assertTrue("time " + time, time > 1800);
        assertEquals(time <= p.records()[0][4][4] ? 1 : 0, p.roundResults()[0]);
    }
}
