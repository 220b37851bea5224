/*
 * Moves the main-menu selection with 4 and 6, waiting before each key until the box is fully open
 * and the menu is unlocked. It then opens two entries and checks the screen each one shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu. */
public class MenuTest {

    private static void move(Phone p, char key, int expected) throws Exception {
        p.await("menu box", 20, () -> p.num("boxHalfWidth") == 60 && !p.is("menuLocked"));
        p.press(key);
        assertEquals(expected, p.num("menuSelection"));
    }

    @Test
    public void fourAndSixMoveAndWrapFiveAndLeftSoftKeyOpen() throws Exception {
        Phone p = Phone.atMenu();
        // 4 from entry 0 wraps to 6, and 6 from 6 wraps back to 0.
        move(p, '4', 6);
        move(p, '6', 0);
        move(p, '6', 1);
        move(p, '6', 2);
        p.await("menu box", 20, () -> p.num("boxHalfWidth") == 60);
        p.press('5');
        p.awaitScreen(50);
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
        move(p, '6', 3);
        move(p, '6', 4);
        p.await("menu box", 20, () -> p.num("boxHalfWidth") == 60);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(70);
    }
}
