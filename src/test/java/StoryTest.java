/*
 * Opens the story from menu entry 0 on screen 60 and turns its pages. It then answers the tutorial
 * question: right soft skips to the map and left soft runs the tutorial on screen 90. The tutorial
 * loop drives both the tutor's text steps and the racing between them until tutorialMode clears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 4: the story's intro, the tutorial question and the tutorial. */
public class StoryTest {

    @Test
    public void introPagesTurnWithFourAndSixAndNoGoesToTheMap() throws Exception {
        Phone p = Phone.atMenu();
        p.open(0);
        p.awaitScreen(60);
        assertEquals(0, p.num("storyPage"));
        p.press('6');
        assertEquals(1, p.num("storyPage"));
        // Page 1 moves the text by -96, eight times twelve. Going back from page 2 gives the same
        // offset, so the offset depends only on the page.
        assertEquals(-8 * 12, p.num("textOffset"));
        p.press('6');
        assertEquals("the second picture shows from page 2", 2, p.num("storyPage"));
        p.press('4');
        assertEquals(1, p.num("storyPage"));
        assertEquals(-8 * 12, p.num("textOffset"));
        p.press('5');
        assertTrue(p.is("confirmQuit"));
        p.await("tutorial question", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.RIGHT_SOFT);
        p.awaitMap();
        assertFalse(p.is("tutorialMode"));
    }

    @Test
    public void yesRunsTheTutorialToItsEndAndThenTheMap() throws Exception {
        Phone p = Phone.atMenu();
        p.open(0);
        p.awaitScreen(60);
        p.press('5');
        p.await("tutorial question", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(90);
        assertTrue(p.is("tutorialMode"));
        p.await("tutor", 20, () -> p.is("tutorialActive") && p.num("playerSlide") == 0);
        int steps = 0;
        long end = System.currentTimeMillis() + 90000;
        // While the tutor talks, right soft advances it up to step 10, and each press is counted.
        // During racing at step 6 with a full meter, 5 fires the boost; otherwise a step keeps the
        // runner going. The 90-second bound stops a stuck tutorial from hanging the test.
        while (p.is("tutorialMode") && System.currentTimeMillis() < end) {
            if (p.is("tutorialActive")) {
                if (p.num("tutorialStep") < 10) {
                    p.press(Phone.RIGHT_SOFT);
                    steps++;
                }
                Thread.sleep(100);
            } else if (p.is("racePlaying") && p.num("boostMeter") == 100 && p.num("tutorialStep") == 6) {
                p.press('5');
            } else if (p.is("racePlaying")) {
                p.step();
            }
        }
        // Seven presses cover tutor steps 1 to 7; any other count means the tutor asked for a
        // different number of text advances.
        assertEquals("steps 1 to 7 of the tutor", 7, steps);
        p.awaitMap();
        assertFalse(p.is("tutorialActive"));
    }
}
