/*
 * Runs stubs/Leaderboard.java in its own JVM on a free port and starts the suite with scoreUrl
 * pointing at it. The tests then drive the login form, the score submission and the more-games
 * list as a user does. Each key or command is followed by a flush, so the game has handled it
 * before its state is read. The server process is killed after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The online scores, login and more-games screens, against the leaderboard stand-in in stubs/. */
public class OnlineTest {

    private Process server;
    private int port;

    private Phone atMenuWithServer() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // server can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/Leaderboard.java", "" + port)
                .inheritIO().start();
        // Polls every 50 ms until the server accepts a connection. After about 300 tries, some 15
        // seconds, it rethrows the last failure.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception notYet) {
                if (i > 300) {
                    throw notYet;
                }
                Thread.sleep(50);
            }
        }
        // SaveData.request appends the action name to scoreUrl, so the base URL must end in a
        // slash.
        return Phone.atMenu("scoreUrl: http://localhost:" + port + "/", "email: help.desk.of.athletics@localhost");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static Displayable shown() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Fills the login form and chooses its submit command, as a user does. */
    private static void submitForm(Phone p, String name, String password) throws Exception {
        // The form's fields are public fields of the MIDlet. They are set directly, then the
        // submit command is fired at the shown screen.
        Object midlet = p.midlet();
        ((TextField) Phone.field(midlet, "userNameField")).setString(name);
        ((TextField) Phone.field(midlet, "passwordField")).setString(password);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Phone.field(midlet, "submitCommand"), shown());
        p.flush();
    }

    private static void openScoresAndPressLeft(Phone p) throws Exception {
        // Entry 2 opens the scores screen, 50. Its left soft key leads here to the login form when
        // no user is set, or to a submit question when one is.
        p.open(2);
        p.awaitScreen(50);
        p.press(Phone.LEFT_SOFT);
    }

    @Test
    public void loginRegistersANameAndRefusesAWrongPassword() throws Exception {
        Phone p = atMenuWithServer();
        openScoresAndPressLeft(p);
        Object form = Phone.field(p.midlet(), "loginForm");
        p.await("login form", 10, () -> shown() == form);
        // A name made only of spaces is refused, and the form stays up.
        submitForm(p, "  ", "secret");
        assertSame("an empty name leaves the form up", Phone.field(p.midlet(), "loginForm"), shown());
        submitForm(p, "ann", "secret");
        // A new name is registered, and screen 81 shows a greeting with no error pending.
        p.awaitScreen(81);
        Object canvas = Phone.field(p.midlet(), "gameScreen");
        assertEquals("Welcome ann", Phone.field(canvas, "errorMessage"));
        assertEquals(false, Phone.field(canvas, "errorPending"));
        p.press('5');
        p.awaitMenu();

        // A new phone with only scoreUrl set. The server still holds the name registered above, so
        // a different password for it is refused and flagged as an error.
        p = Phone.atMenu("scoreUrl: http://localhost:" + port + "/");
        openScoresAndPressLeft(p);
        Object secondForm = Phone.field(p.midlet(), "loginForm");
        p.await("login form", 10, () -> shown() == secondForm);
        submitForm(p, "ann", "guess");
        p.awaitScreen(81);
        canvas = Phone.field(p.midlet(), "gameScreen");
        assertEquals("Wrong password for ann", Phone.field(canvas, "errorMessage"));
        assertEquals(true, Phone.field(canvas, "errorPending"));
    }

    @Test
    public void submitShowsTheServersRankAndAConnectionErrorWhenItIsDown() throws Exception {
        Phone p = atMenuWithServer();
        // gameData is the canvas's SaveData. The user and a pending score are set directly, which
        // skips the login form.
        Object save = p.get("gameData");
        Phone.setField(p.midlet(), "userName", "bob");
        Phone.setField(p.midlet(), "password", "pw");
        Phone.setField(save, "pendingScore", 1234);
        openScoresAndPressLeft(p);
        assertTrue(p.is("confirmSubmit"));
        // dialogSize 150 marks the dialog as fully open; the left soft key then confirms the
        // submit.
        p.await("dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(50);
        int[] rank = (int[]) Phone.field(save, "rankInfo");
        // The server answers rank 1 and best 1234, and entryCount = reply.length - 2 = 1 means one
        // table entry. The pending score is cleared once it has been sent.
        assertEquals(1, rank[0]);
        assertEquals(1234, rank[1]);
        assertEquals(1, Phone.field(save, "entryCount"));
        assertEquals(0, Phone.field(save, "pendingScore"));

        // waitFor makes sure the server is gone before the next request, which then cannot
        // connect.
        server.destroy();
        server.waitFor();
        // The left soft key asks again, and confirming now gives the connection error.
        p.press(Phone.LEFT_SOFT);
        p.await("dialog", 10, () -> p.num("dialogSize") == 150);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(50);
        Object canvas = Phone.field(p.midlet(), "gameScreen");
        assertEquals("Connection error...", Phone.field(canvas, "errorMessage"));
        assertEquals(true, Phone.field(canvas, "errorPending"));
        // Waits for one more frame so the error is drawn before 5 dismisses it.
        int frame = p.num("frameCount");
        p.await("the error and the long contact address to be drawn", 10, () -> p.num("frameCount") != frame);
        p.press('5');
        assertEquals(false, Phone.field(canvas, "errorPending"));
        // After the error, the canvas shows the same table array that SaveData last stored.
        assertSame(Phone.field(save, "table"), Phone.field(canvas, "scoreTable"));
    }

    @Test
    public void aboutLeadsToMoreGamesWhoseEntriesOpenTheirAddresses() throws Exception {
        List<String> requests = new ArrayList<String>();
        // The address the game opens is read from the texts passed to Message listeners.
        Message.addListener((level, title, text, thrown) -> requests.add(text));
        Phone p = Phone.atMenu();
        // Entry 5 opens screen 42, and its left soft key opens the more-games list, screen 82.
        p.open(5);
        p.awaitScreen(42);
        p.press(Phone.LEFT_SOFT);
        p.awaitScreen(82);
        // 6, 6 then 4 from the first entry leave index 1.
        p.press('6');
        p.press('6');
        p.press('4');
        assertEquals(1, p.num("promoIndex"));
        // Four presses of 6 from index 1 stop at 3, so the list does not wrap past its last entry.
        for (int i = 0; i < 4; i++) {
            p.press('6');
        }
        assertEquals(3, p.num("promoIndex"));
        // 5 on index 3 opens the fourth game's address, numbered 4.
        p.press('5');
        p.await("platform request", 10, () -> requests.toString().contains("http://localhost/games/4"));
        p.press(Phone.RIGHT_SOFT);
        p.awaitMenu();
    }
}
