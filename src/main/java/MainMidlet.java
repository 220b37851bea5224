/*
 * Entry point of the MIDlet: the constructor loads the text table into GameCanvas.strings and
 * builds the splash canvas and a login form with back and submit commands, and startApp shows the
 * splash and starts its animation thread. The game screen is not created here; Resources.run
 * assigns gameScreen when the splash ends, and commandAction later returns control to it from the
 * login form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {

    public GameCanvas gameScreen;
    public Display display;
    public boolean firstStart = true;
    public Resources splashScreen;
    public Form loginForm;
    public TextField userNameField;
    public TextField passwordField;
    public Command submitCommand;
    public Command backCommand;
    public String userName = "";
    public String password = "";

    public MainMidlet() {
        super();

        splashScreen = new Resources(this);

        // The strings must be loaded before the commands and the user name field below, which take
        // their labels from it.
        GameCanvas.strings = GameCanvas.readLines("/myText.txt");

        backCommand = new Command(GameCanvas.strings[1], Command.BACK, 1);
        submitCommand = new Command(GameCanvas.strings[6], Command.HELP, 1);

        // The login form the scores screen shows before a first submit.
        userNameField = new TextField(GameCanvas.strings[22], "", 16, TextField.ANY);
        passwordField = new TextField("Password", "", 16, TextField.PASSWORD);
        loginForm = new Form("Login", new Item[]{userNameField, passwordField});
        loginForm.addCommand(backCommand);
        loginForm.addCommand(submitCommand);
        loginForm.setCommandListener(this);

        display = Display.getDisplay(this);
    }

    public final void startApp()
            throws MIDletStateChangeException {
        // firstStart keeps a resume after pauseApp from starting a second splash thread.
        if (firstStart) {

            firstStart = false;

            // Splash screen

            splashScreen.animThread = new Thread(splashScreen);
            splashScreen.animThread.start();

            display.setCurrent(splashScreen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // Before the splash has finished, gameScreen is still null, and the resulting exception is
        // swallowed like any other.
        try {
            gameScreen.timer.cancel();
        } catch (Exception ex) {
        }
        System.gc();
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            // Both commands clear gameScreen.ready before switching; back always returns to the
            // game screen with transition 12.
            gameScreen.ready = false;
            gameScreen.startTransition(12);
            display.setCurrent(gameScreen);
            GameCanvas.playSound(0);
        } else if (c == submitCommand) {

            gameScreen.ready = false;

            userName = userNameField.getString();
            password = passwordField.getString();

            // A blank or whitespace-only name leaves the current screen shown, but the
            // sound still plays.
            if (!userName.trim().equals("")) {
                gameScreen.startTransition(81);
                display.setCurrent(gameScreen);
            }
            GameCanvas.playSound(0);
        }
    }
}
