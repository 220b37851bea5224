import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the packaged MIDlet suite in MicroEmulator as org.microemu.app.Headless does: its own
 * MIDlet class loader, the default device and in-memory record stores. Keys go in as the device
 * sends them; the game's state is read through the MIDlet's class loader.
 */
public final class Phone {

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private final Common emulator;
    private Class<?> game;

    public Phone() throws Exception {
        // The Swing GUI sets this itself; headless the game reads it for vibration and more-games.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", System.getProperty("midlet.jar")));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet anew, with fresh classes; the record stores stay. */
    public void start() throws Exception {
        emulator.initMIDlet(true);
        game = midlet().getClass().getClassLoader().loadClass("GameCanvas");
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public void press(char digit) {
        press((int) digit);
    }

    public Object get(String name) throws Exception {
        return game.getField(name).get(null);
    }

    public int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public void set(String name, Object value) throws Exception {
        game.getField(name).set(null, value);
    }

    /** Waits up to seconds for a condition on the game's state. */
    public void await(String what, int seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public void awaitScreen(int screen) throws Exception {
        await("screen " + screen, 20, () -> num("screen") == screen && num("fade") == 240 && !is("fadingIn"));
    }

    public interface Check {
        boolean ok() throws Exception;
    }
}
