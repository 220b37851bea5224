import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletTimer;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the packaged MIDlet suite in MicroEmulator as org.microemu.app.Headless does: its own
 * MIDlet class loader, the default device and in-memory record stores. Keys go in as the device
 * sends them; the game's state is read through the MIDlet's class loader.
 */
public final class Phone {

    /**
     * Soft key codes of MicroEmulator's default device.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private static Phone current;
    private final Common emulator;
    private Class<?> game;

    public Phone() throws Exception {
        this(new String[0]);
    }

    /** properties are JAD lines ("name: value") that override the suite's application properties. */
    public Phone(String... properties) throws Exception {
        // The Swing GUI sets this itself; headless the game reads it for vibration and more-games.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        // The Common is taken from a Headless instance by reflection, so Headless's main never
        // runs.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        // midlet.jar names the packaged suite that the tests run.
        String suite = System.getProperty("midlet.jar");
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", suite));
        if (properties.length > 0) {
            // MicroEmulator lets the manifest override a JAD, so the suite's attributes and the
            // overrides go into one properties JAD and the MIDlet is started by its class name.
            Properties jad = new Properties();
            for (Map.Entry<Object, Object> entry : new JarFile(suite).getManifest().getMainAttributes().entrySet()) {
                jad.setProperty(entry.getKey().toString(), entry.getValue().toString());
            }
            for (String property : properties) {
                jad.setProperty(property.substring(0, property.indexOf(':')), property.substring(property.indexOf(':') + 1).trim());
            }
            File file = File.createTempFile("athletics", ".jad");
            file.deleteOnExit();
            List<String> lines = new ArrayList<String>();
            for (String name : jad.stringPropertyNames()) {
                lines.add(name + ": " + jad.getProperty(name));
            }
            Files.write(file.toPath(), lines);
            // With a JAD given, the suite jar is only the class path and the MIDlet is named by
            // class.
            args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", suite, "--propertiesjad", file.getPath(), "MainMidlet"));
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Only one MIDlet runs at a time; the previous phone's is destroyed first.
        if (current != null) {
            current.stop();
        }
        current = this;
        start();
    }

    /** A new phone at the main menu, its selection box open. */
    public static Phone atMenu(String... properties) throws Exception {
        Phone phone = new Phone(properties);
        phone.toMenu();
        return phone;
    }

    /** From the start, sound on, past the logo screen to the main menu. */
    public void toMenu() throws Exception {
        // Screen 10 is the sound question, where the left soft key turns sound on; screen 11 then
        // takes 5.
        awaitScreen(10);
        press(LEFT_SOFT);
        awaitScreen(11);
        press('5');
        awaitMenu();
    }

    public void awaitMenu() throws Exception {
        awaitScreen(12);
        // The menu is settled once the box is fully open, at half-width 60, and no slide or intro
        // is pending.
        await("menu box", 20, () -> num("boxHalfWidth") == 60 && !is("slideOutPending") && !is("slideInPending") && !is("introTransition"));
    }

    /** Moves the menu selection with 6 to entry and opens it with 5. */
    public void open(int entry) throws Exception {
        // Each press waits for the selection to change, so that a press during the box animation
        // is not lost.
        while (num("menuSelection") != entry) {
            int before = num("menuSelection");
            await("menu box", 20, () -> num("boxHalfWidth") == 60 && !is("menuLocked"));
            press('6');
            await("menu move", 5, () -> num("menuSelection") != before);
        }
        await("menu box", 20, () -> num("boxHalfWidth") == 60);
        press('5');
    }

    /** From the main menu through the story's intro, declining the tutorial, to the map. */
    public void toMap() throws Exception {
        open(0);
        awaitScreen(60);
        press('5');
        await("tutorial question", 10, () -> num("dialogSize") == 150);
        press(RIGHT_SOFT);
        awaitMap();
    }

    public void awaitMap() throws Exception {
        awaitScreen(90);
        // On the map the box opens to half-width 75, not the menu's 60.
        await("map", 20, () -> !is("onTrackView") && num("scrollY") == num("mapY") && num("boxHalfWidth") == 75);
    }

    /** From the map to the track table, on the given track. */
    public void toTable(int track) throws Exception {
        press('5');
        await("track table", 20, () -> num("scrollY") == num("trackY") && !is("showingResults") && num("highlightHeight") == 0);
        set("trackType", track);
    }

    /** From the track table into the track, the runner in place. */
    public void load() throws Exception {
        press('5');
        awaitRunner();
    }

    public void awaitRunner() throws Exception {
        // The runner is in place once slideX and fade both reach 240 and no fade-in is running.
        await("runner in place", 30, () -> num("slideX") == 240 && num("playerSlide") == 0 && num("fade") == 240 && !is("fadingIn"));
    }

    /** Presses the step key on the side the prompt shows. */
    public void step() throws Exception {
        // Picks 4 when randomValue is below half of randomRange: range 10 and value 3 give 4. The
        // 40 ms wait lets a tick pass between steps.
        press(num("randomValue") < num("randomRange") / 2 ? '4' : '6');
        Thread.sleep(40);
    }

    /** Steps until the runner has covered distance, or the round has ended. */
    public void runTo(int distance) throws Exception {
        // Also stops when the round ends, whatever the distance.
        while (num("progress") < distance && is("racePlaying")) {
            step();
        }
    }

    /** A new phone on the given track of the first place, the runner in place. */
    public static Phone atTrack(int track) throws Exception {
        return atTrack(0, track);
    }

    /** A new phone whose save has reached place furthest, on a track there, the runner in place. */
    public static Phone atTrack(int furthest, int track) throws Exception {
        Phone phone = atMenu();
        phone.set("SaveData", "unlockedStage", furthest);
        phone.toMap();
        phone.toTable(track);
        phone.load();
        return phone;
    }

    /** Puts the running race at its finish line with the given time, for rules that need a result. */
    public void finishAt(int time) throws Exception {
        await("GO!", 10, () -> is("racePlaying"));
        step();
        set("raceTime", time);
        set("progress", num("trackLength"));
        await("the line", 10, () -> is("winRace") || is("raceLost"));
    }

    /** Waits for the track table that shows a round's results. */
    public void awaitResults() throws Exception {
        await("results", 30, () -> is("showingResults") && num("scrollY") == num("trackY") && num("fade") == 240 && !is("fadingIn"));
    }

    public int[] roundResults() throws Exception {
        return (int[]) get("roundResults");
    }

    public int[][][] records() throws Exception {
        return (int[][][]) get("SaveData", "records");
    }

    /** Ends the running MIDlet as the platform does. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet()).destroyApp(true);
    }

    /** Starts the MIDlet anew, with fresh classes; the record stores stay. */
    public void start() throws Exception {
        // A fresh class loader every start, so statics begin anew; the game class is loaded
        // through it so that get reads the running game's state.
        emulator.initMIDlet(true);
        game = midlet().getClass().getClassLoader().loadClass("GameCanvas");
        // MicroEmulator runs the game's Timer as its MIDletTimer, whose thread can miss the wake-up
        // of a task scheduled just after the timer was made, and then waits for good. Once the
        // canvas has scheduled its task, a second wake-up starts it.
        await("the game canvas", 30, () -> field(midlet(), "gameScreen") != null);
        // tasks is the object the timer thread waits on.
        Field tasks = MIDletTimer.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        Object lock = tasks.get(field(field(midlet(), "gameScreen"), "timer"));
        // notifyAll needs the object's monitor.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    public void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
        flush();
    }

    /** Waits until the events sent so far have been handled. */
    public void flush() throws Exception {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events queued before it. The wait gives up after 5 s without
        // failing, and later awaits catch anything left undone.
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(handled::countDown);
        handled.await(5, TimeUnit.SECONDS);
    }

    public void press(char digit) throws Exception {
        press((int) digit);
    }

    /** A public field of an object of the game. */
    public static Object field(Object owner, String name) throws Exception {
        // getField finds public fields only, inherited ones included.
        return owner.getClass().getField(name).get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws Exception {
        owner.getClass().getField(name).set(owner, value);
    }

    public void set(String type, String name, Object value) throws Exception {
        game.getClassLoader().loadClass(type).getField(name).set(null, value);
    }

    /** A static field of another class of the game, such as SaveData. */
    public Object get(String type, String name) throws Exception {
        return game.getClassLoader().loadClass(type).getField(name).get(null);
    }

    /** A field of the game canvas: its static state, or the canvas's own. */
    public Object get(String name) throws Exception {
        Field field = game.getField(name);
        // Static fields are read with a null owner, the canvas's own fields from the canvas.
        return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : field(midlet(), "gameScreen"));
    }

    public int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    public void set(String name, Object value) throws Exception {
        // Static fields of GameCanvas only: with a null owner, Field.set throws on an instance
        // field.
        game.getField(name).set(null, value);
    }

    /** Waits up to seconds for a condition on the game's state. */
    public void await(String what, int seconds, Check check) throws Exception {
        // Checks every 20 ms. An exception thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for a screen to be shown and settled: faded in, its slide and dialog at rest. */
    public void awaitScreen(int screen) throws Exception {
        await("screen " + screen, 30, () -> num("screen") == screen && num("fade") == 240 && !is("fadingIn") && !is("fadingOut")
                && num("dialogSize") == 0 && (screen < 20 || screen == 90 || num("screenSlide") == -240));
    }

    public interface Check {
        boolean ok() throws Exception;
    }
}
