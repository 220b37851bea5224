import org.junit.Test;

public class StartTest {
    @Test
    public void reachesMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.awaitScreen(10);
        phone.press(Phone.LEFT_SOFT);
        phone.awaitScreen(11);
        phone.press('5');
        phone.awaitScreen(12);
    }
}
