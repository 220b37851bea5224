/*
 * Runs the game on a full-screen MIDP canvas. A Timer task fires every 83 ms, advances menus,
 * fades, countdowns and the five events through shared static fields, then repaints. paint draws
 * into a 240x320 back buffer and copies it out in one call, choosing content from the integer
 * screen code and many flags. keyPressed routes each key to a per-screen handler that only changes
 * state for later ticks to act on. startTransition shows a loading code, does slow work such as
 * image loading or network calls on its own thread, then calls changeScreen. resetGame prepares
 * each attempt, and the update methods judge up to three attempts per event, feeding the records
 * and unlocks kept in SaveData.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so it outlives any one GameCanvas instance; the constructor's null
 * checks then skip reloading images that are still held, and every draw and update method reads
 * the same shared fields.
 */
public final class GameCanvas extends Canvas {
    /**
     * Set by the constructor; static so that static helpers such as vibrate and the timer task can
     * reach the display and call destroyApp.
     */
    public static MainMidlet midlet;
    /**
     * Created in changeScreen(11) when the logo screen is reached; records, coins, stars and
     * unlock flags are written through its saveScores method, and it also performs login and score
     * submission.
     */
    public static SaveData gameData;
    /**
     * Drives the game loop; the constructor schedules one task on it with an 83 ms period, about
     * 12 ticks per second, and every timing below is counted in those ticks.
     */
    public Timer timer;
    /**
     * Created by initSound when screen 10 is entered; playSound and stopSounds use it from both
     * the timer thread and the key handlers.
     */
    public static Sound sound;
    public static byte lineStep = 12;
    /**
     * Lines per text page; each screen sets its own value (3 in the tutorial, 5 to 13 elsewhere)
     * before calling setTextPage, and drawTextPage shows lines up to -textOffset / lineStep +
     * pageLines.
     */
    public static byte pageLines = 5;
    /**
     * 0 means vibration is on: vibrate acts only at 0, and the options screen flips it with 1 -
     * value.
     */
    public static byte vibrateSetting;
    /**
     * Highlighted row of the pause menu (0 to 3) or of the options screen (0 to 2, or 0 to 1 in
     * the game where the reset row is hidden); drawDialog and handleDialogKey also read 3 as the
     * quit entry of the pause menu.
     */
    public static byte menuIndex;
    /**
     * Main-menu carousel position, an index into menuLabels (0 to 6). handleMenuKey sends 0 and 1
     * to screen 60 without and with trainingMode, 2 to screen 50, 3 to 41, 4 to 70, 5 to 42, and 6
     * opens the quit dialog.
     */
    public static byte menuSelection;
    /**
     * Page of the promo screen, 0 to 3; each page opens its own gameUrl and pages 0 to 2 use a
     * black background, page 3 a white one.
     */
    public static byte promoIndex;
    /**
     * Tick counter advanced by advanceFrame and wrapped to 0 on reaching 9999. Many handlers set
     * it to 0 to restart a blink or a timed window, such as the 30 ticks the Level Up and unlock
     * messages stay on screen.
     */
    public static int frameCount;
    /**
     * Vertical scroll of textLines, 0 or negative in whole pages; setTextPage resets it to 0.
     */
    public static int textOffset;
    /**
     * On screen 60 the timer lowers textOffset by 2 per tick while it stays above this limit,
     * scrolling the text upward.
     */
    public static int textOffsetLimit;
    /**
     * Graphics of backBuffer; every draw method paints here and paint copies the whole buffer to
     * the screen at the end. Created once, so a second GameCanvas reuses the same buffer.
     */
    public static Graphics graphics;
    public static Image[] arrowImages;
    /**
     * Set when all three attempts at an event fail outside training. The timer then holds the
     * runner standing in pose 3, paint draws drawEndScreen instead of the race, and after 48 ticks
     * the exit dialog opens, whose two keys retry or leave.
     */
    public static boolean racing;
    /**
     * Final screen with the sun picture and scrolling text. It is set when training finishes its
     * last event or when the last event of location 5 is confirmed with location 5 the highest
     * unlocked.
     */
    public static boolean scoreScreen;
    /**
     * True when the microedition.profiles property contains "2.0"; vibrate and the promo links run
     * only then, and the promo screen draws a different prompt without it.
     */
    public static boolean midp2;
    /**
     * Lines of the current page, chosen by setTextPage and drawn by drawTextPage.
     */
    public String[] textLines;
    /**
     * Main-menu entry names, built from strings in changeScreen(10); drawTitleBox shows the one at
     * menuSelection.
     */
    public String[] menuLabels;
    /**
     * The four pause-menu entries, also built in changeScreen(10) and drawn by drawPauseMenu.
     */
    public String[] subMenuLabels;
    /**
     * In-race pause menu is showing; paint draws drawPauseMenu and keyPressed sends keys to
     * handlePauseKey.
     */
    public boolean paused;
    public boolean ready;
    /**
     * Current screen code, which paint, keyPressed and the timer branch on: 10 sound prompt, 11
     * logo, 12 main menu, 90 game, 41 instructions, 42 about, 50 scores, 60 story intro, 70
     * options, 81 login result, 82 promo, 20 closing. startTransition sets 30, 31 or 32 while its
     * thread works.
     */
    public static int screen;
    public static int scorePage;
    /**
     * Rows of the online score table from gameData. Row 0 holds a "true" success cell and a
     * message, row 1 column 1 a value drawScoreTable prints, and rows from 2 on name and score
     * pairs.
     */
    public String[][] scoreTable;
    /**
     * Set when a login or score request fails or its reply reports an error; errorMessage holds
     * the text drawn, and any key on screen 50 clears the flag and restores the local table.
     */
    public boolean errorPending = false;
    public String errorMessage = "";
    /**
     * Read from the application property "email"; drawn under the error text on the login and
     * score screens.
     */
    public String email = "";
    /**
     * Localised interface text indexed by number, read throughout the draw methods for labels,
     * messages and event and location names.
     */
    public static String[] strings;
    /**
     * Scratch buffers reused by every SpriteLoader load: each load reads its palette and data into
     * these fields, overwriting the previous contents, before creating its images.
     */
    public byte[] spritePalette;
    public byte[] spriteData;
    /**
     * Application properties opened with platformRequest by handlePromoKey for promo pages 0 to 3;
     * a missing property is skipped.
     */
    public String gameUrl1;
    public String gameUrl2;
    public String gameUrl3;
    public String gameUrl4;
    /**
     * Four pillar caps built from one sprite data set: indices 0 and 1 are drawn at the top of the
     * left and right pillar, 2 and 3 at the bottom, as drawPillars uses side and side + 2.
     */
    public static Image[] pillarImages;
    public static Image[] buttonBgImages;
    public static Image[] scrollImages;
    public static Image[] menuIcons;
    public static Image[] highPole1Images;
    public static Image[] highPole2Images;
    public static Image[] bagImages;
    public static Image[] extraImages;
    public static Image[] numPressImages;
    public static Image[] hitButtonImages;
    public static Image[] arrowSideImages;
    public static Image[] miscImages;
    public static Image[] storyImages;
    public static Image[] otherImages;
    public static Image[] shitImages;
    /**
     * Strip of five button frames stacked vertically; drawButton clips to one frame of
     * buttonsFrameH.
     */
    public static Image buttonsImage;
    public static Image dustImage;
    public static Image trophyImage;
    public static Image spinImage;
    public static Image mapIconsImage;
    /**
     * Off-screen 240x320 image that paint copies to the display once per frame, so partly drawn
     * frames never show.
     */
    public static Image backBuffer;
    public static Image stageImage;
    public static Image titleImage;
    public static Image splashImage;
    public static Image mapImage;
    public static Image arrowImage;
    public static Image runningImage;
    public static Image headImage;
    public static Image standingImage;
    public static Image highJumpImage;
    public static Image jumpImage;
    public static Image fallImage;
    public static Image dogRunImage;
    public static Image winGameImage;
    public static Image tutorImage;
    public static Image num5Image;
    public static Image mainLogoImage;
    /**
     * Fifteen track colours that resetGame fills for the current location; drawTrack paints its
     * horizontal ground bands from them.
     */
    public static int[] palette = new int[15];
    /**
     * Top-left corners of the eight map icons, recomputed on each drawMapIcons call.
     */
    public static int[] iconX = new int[8];
    public static int[] iconY = new int[8];
    /**
     * Outcome of the three attempts at the current event: -1 not run, 0 failed, 1 passed.
     * drawPanel shows them as grey, red and green dots, and the fade-out logic checks for any 1
     * after the third attempt.
     */
    public static int[] roundResults = {-1, -1, -1};
    /**
     * Coin totals needed for each level. levelIndex runs 0 to 10 and indexes it, so the table
     * needs 11 entries; the last two are equal, so at level 10 the coin display shows the same
     * target as at level 9.
     */
    public static int[] levelThresholds = {25, 75, 150, 250, 375, 525, 700, 900, 1300, 1500, 1500};
    /**
     * Vertical scroll of the map and record panel. It moves 30 per tick between trackY (record
     * table) and mapY (map); key handling and the soft-key buttons wait until it rests exactly on
     * one of them.
     */
    public static int scrollY;
    /**
     * Scroll value that shows the map, set to the map height + trackY + 6 when Map.png loads in
     * resetGame.
     */
    public static int mapY;
    public static int pillarHeight;
    public static int headFrame;
    public static int spinWidth;
    public static int spinHeight;
    public static int pillarWidth;
    public static int bagSegmentWidth;
    public static int bagHeight;
    /**
     * High-jump landing bag frame, 0 to 3: updateHighJump counts it up after the bar is passed,
     * and drawBag picks stripe sets and end segments from it.
     */
    public static int bagState;
    public static int mapIconWidth;
    public static int mapIconHeight;
    public static int trophyWidth;
    public static int trophyHeight;
    public static int icon1Height;
    public static int icon0Height;
    public static int dustFrameWidth;
    public static int dustHeight;
    /**
     * Dust animation frame 0 to 2, advanced every tick and used by drawDust to pick the strip
     * frame.
     */
    public static int dustFrame;
    /**
     * Scroll value at which the record table rests; scrollY is compared with it to know the table
     * is fully in place.
     */
    public static int trackY;
    /**
     * Selected location, 0 to 7; it selects the palette, the stage picture, the intro text page
     * stage + 1 and the record arrays in SaveData.
     */
    public static int stage;
    /**
     * Highest location the map lets the player reach; values 6 and 7 come from the bonus and
     * secret flags in updateUnlocks.
     */
    public static int unlockedStages;
    /**
     * Scroll of text on the game screen, one pixel per tick outside the tutorial, wrapping to 0
     * past 213 (320 on the final screen); drawTextPage subtracts it from line positions.
     */
    public static int bgScrollX;
    /**
     * Event within the location, 0 to 4. Events 0 and 4 are timed runs with a countdown, judged by
     * updateHurdles, where a lower time is better; 1, 2 and 3 are judged by distance past the line
     * in updateSpin, updateHop and updateHighJump.
     */
    public static int trackType;
    public static int arrowBob;
    public static int storyHeight;
    /**
     * Slide of the race view over the panel: 0 shows the map or table, 240 the race. loadingTrack
     * raises it 30 per tick, so the slide takes 8 ticks; roundOver puts it back to 0.
     */
    public static int slideX;
    /**
     * Height of the top panel: 60 while racing, 320 while the pause menu covers the screen.
     */
    public static int panelHeight = 60;
    /**
     * Race clock. tickTimer adds 8, 8 and 9 over three 83 ms ticks, 25 per 249 ms, so it counts
     * roughly hundredths of a second, and drawTime shows it as time / 100 and time % 100.
     */
    public static int raceTime;
    /**
     * Distance result of events 1 to 3, in hundredths of a metre as drawDistance prints it.
     */
    public static int resultDistance;
    /**
     * The run-cycle frame advances every animSpeed ticks: every tick at speed 50 or more, every
     * other tick below.
     */
    public static int animSpeed = 1;
    /**
     * Speed cap for step rewards and the level above which Speed Up! and the speed lines appear;
     * resetGame sets it to 50 + 5 per level.
     */
    public static int speedUpThreshold = 50;
    /**
     * Speed added per correct step; 10 initially, but resetGame sets 5 for each attempt.
     */
    public static int speedGain = 10;
    /**
     * Distance run in the attempt. The screen shows it at a quarter scale: lines and markers sit
     * at x = 120 + n - progress / 4.
     */
    public static int progress;
    /**
     * Runner speed, kept between 0 and 100 and added to progress each tick while running.
     */
    public static int speed = 40;
    /**
     * Hit marker for the last step: -1 none, 0 wrong key, 1 right key. It indexes hitButtonImages
     * and is cleared on every other tick through idleCounter.
     */
    public static int boostAction = -1;
    /**
     * Boost meter, 0 to 100 in steps of 5; at 100 the 5 key gives a boost.
     */
    public static int boostMeter;
    /**
     * randomValue is drawn from 0 to randomRange - 1; a value in the lower half shows the left
     * prompt (key 4), the upper half the right prompt (key 6). Its initial -1 falls in the left
     * half.
     */
    public static int randomRange = 10;
    public static int randomValue = -1;
    /**
     * Hops made in event 2; the third ends the attempt, and the camera pan is held while the count
     * is non-zero.
     */
    public static int jumpCount;
    /**
     * Height of the high jump; the track, bag and lines are drawn shifted down by it, so the scene
     * moves rather than the runner.
     */
    public static int jumpOffset;
    /**
     * Tick counter for the timed sequences after an attempt; -1 means idle, and setting 0 starts
     * one.
     */
    public static int phaseTimer;
    /**
     * Selected instructions topic, 0 to 2; its text is page 50 + instructionPage.
     */
    public static int instructionPage;
    /**
     * Ticks since the last step key; boostAction is cleared whenever it is even, so a hit marker
     * lasts until the second tick after the press.
     */
    public static int idleCounter = 0;
    /**
     * Height of the highlight bars drawn over the five record rows, 0 to 10 pixels.
     */
    public static int highlightHeight;
    /**
     * An instructions topic is open rather than the topic list.
     */
    public static boolean instructionOpen;
    /**
     * When set, every judged attempt takes a result just better than the first record.
     */
    public static boolean cheatEnabled = false;
    /**
     * Pillar frame drop-in on the logo and menu screens: trackOffsetY rises 40 per tick from -320
     * to 0.
     */
    public static boolean introTransition;
    /**
     * menuLocked blocks a second carousel step until updateScroll clears it on a multiple of three
     * ticks.
     */
    public static boolean menuMoved;
    public static boolean menuLocked;
    /**
     * slideInPending runs screenSlide up 30 per tick to transitionTarget, then parks it at -240,
     * the value the draw code treats as settled; slideOutPending runs it from there up to 0, where
     * the main menu rests.
     */
    public static boolean slideInPending = true;
    public static boolean slideOutPending;
    /**
     * Pose flags of the runner; setAction keeps at most one of the eight true, and drawPlayer
     * draws by the first one it finds set.
     */
    public static boolean runAction;
    public static boolean standAction;
    public static boolean fallAction;
    public static boolean spinAction;
    public static boolean spinBackAction;
    public static boolean highJumpAction;
    public static boolean idleAction;
    public static boolean hopAction;
    /**
     * turboOn and slowOn are the two mode flags set by setRaceMode modes 5 and 3; slow mode on
     * event 0 lets a boost switch to turbo.
     */
    public static boolean turboOn;
    public static boolean slowOn;
    /**
     * Which panel the scroll heads for: true the record table at trackY, false the map at mapY.
     */
    public static boolean onTrackView;
    /**
     * Race view is sliding in; the timer raises slideX until it reaches 240 and then lets the
     * runner ease in.
     */
    public static boolean loadingTrack;
    /**
     * Work to do once the fade-out completes: return to the main menu when exitPending is also
     * set, otherwise restart screen 90 through startTransition.
     */
    public static boolean returnPending;
    /**
     * The attempt is running: progress, the clock and event judging happen only while it is set.
     */
    public static boolean racePlaying;
    /**
     * Countdown should run before the attempt; resetGame sets it only for events 0 and 4 outside
     * the tutorial.
     */
    public static boolean readyToStart;
    /**
     * Attempt ended badly, such as a foul, a false start or a timeout; like raceLost, the fade-out
     * then moves to the next attempt or judges the event.
     */
    public static boolean finished;
    /**
     * Event over: while the race view is up, the timer saves records, coins and level, then slides
     * back to the record table.
     */
    public static boolean roundOver;
    /**
     * Attempt ended the event successfully (in training also after a failure); the fade-out resets
     * and sets roundOver.
     */
    public static boolean winRace;
    /**
     * tutorialMode is a tutorial run; tutorialActive means a tutorial text page is waiting for the
     * right soft key and running is on hold.
     */
    public static boolean tutorialMode;
    public static boolean tutorialActive;
    /**
     * The record table is showing the finished event's results; the next select key sets
     * advanceTrack.
     */
    public static boolean showingResults;
    /**
     * Set when results are confirmed; the timer grows highlightHeight and then moves trackType to
     * the next event.
     */
    public static boolean advanceTrack;
    /**
     * Attempt ended with a judged result while attempts remain, or a failed final attempt; the
     * fade-out handles it with finished.
     */
    public static boolean raceLost;
    /**
     * Messages shown for 30 ticks after unlocking a location or gaining a level.
     */
    public static boolean unlockedMsg;
    public static boolean levelUpMsg;
    /**
     * Training run through the five events at location 0, keeping totalScore and bonusScores
     * instead of records and unlocks.
     */
    public static boolean trainingMode;
    /**
     * Vertical position of the pillar frame; -320 keeps it above the screen until introTransition
     * brings it down.
     */
    public static int trackOffsetY = -320;
    /**
     * Half-width of the title box. Handlers test it as a readiness signal: the menu carousel moves
     * only at 60, the map only at 75, the width drawRace gives it while the panel shows.
     */
    public static int boxHalfWidth = 60;
    public static int pulseToggle;
    public static int bobToggle;
    /**
     * Horizontal camera pan in the race, moved 15 per tick toward panTarget; menus set it to 120.
     */
    public static int trackOffsetX;
    /**
     * Non-zero lifts the figure drawn by drawDog by that many pixels and flashes the screen red on
     * even ticks in drawRace; menus set 120 and races reset it to 0.
     */
    public static int flashOffset;
    /**
     * 1 when the main menu should play its slide-out on entry; changeScreen(12) consumes it.
     */
    public static int introFlag = 1;
    public static int boxOffsetY;
    /**
     * Sound volume 0 to 4; playSound passes volumeLevel * 25, so 0 to 100, and 0 disables the
     * player.
     */
    public static int volumeLevel = 2;
    /**
     * Goal of the screenSlide animation: 240 for a slide-in, 0 for a slide-out; handlers test for
     * 0 to know a slide-in has finished.
     */
    public static int transitionTarget = 240;
    /**
     * Frame sizes of sprite strips: each strip image holds frames stacked vertically (side by side
     * for dust), so a frame is the image size divided by the frame count.
     */
    public static int scrollImageHeight;
    public static int buttonsFrameW;
    public static int buttonsFrameH;
    public static int runningFrameW;
    public static int runningFrameH;
    public static int headFrameW;
    public static int headFrameH;
    public static int standingFrameW;
    public static int standingFrameH;
    public static int highJumpFrameW;
    public static int highJumpFrameH;
    public static int jumpImageH;
    public static int num5HalfHeight;
    /**
     * Toggles each tick; selects the upper or lower half of num5Image for a blinking prompt.
     */
    public static int blinkFrame;
    public static int dogRunFrameW;
    public static int dogRunFrameH;
    /**
     * Sideways bob of the runner, moving swayStep per tick and reversing once it reaches ±5, so it
     * swings between about -6 and 6.
     */
    public static int sway;
    /**
     * Vertical foot position of the runner; 275 is the ground and smaller values are higher.
     */
    public static int playerY = 275;
    public static int swayStep = 2;
    /**
     * Horizontal slide of the runner: 240 at attempt start, eased to playerSlideTarget 0 at 15 per
     * tick; after a timed finish the target becomes 480 and it leaves at 30 per tick.
     */
    public static int playerSlide = 240;
    public static int playerSlideTarget;
    /**
     * Vertical speed of spins and hops, subtracted from playerY each tick and then lowered by one;
     * also the high-jump rise speed.
     */
    public static int velocity = 5;
    /**
     * Result the high jump climbs toward, computed at takeoff in handleRaceKey.
     */
    public static int jumpTarget;
    public static int runFrame;
    /**
     * Row of the standing sprite strip, 0 to 3; row 0 also draws the separate head.
     */
    public static int personAnim;
    /**
     * High-jump frame, up to 2 while rising and up to 4 while falling.
     */
    public static int highJumpFrame;
    /**
     * Frame of spin and hop sprites; in event 2 it also counts ground ticks after a landing.
     */
    public static int spinPose;
    public static int groupToggle;
    public static int headBobToggle;
    /**
     * Horizontal offset of the sliding menu content and the menu runner; -240 means settled.
     */
    public static int screenSlide;
    /**
     * 40 while a hurdle jump is in the air in event 4, else 0; it raises the drawn runner and
     * suspends the collision test.
     */
    public static int hurdleLift;
    /**
     * Ticks into the current hurdle jump.
     */
    public static int hurdleFrame;
    public static int hurdleSlide;
    /**
     * Hurdle that was hit, or -1; the hit state clears once that hurdle scrolls off the left edge.
     */
    public static int hurdleIndex;
    /**
     * Tutorial page count, stepped by the right soft key; 10 ends the tutorial.
     */
    public static int tutorialStep;
    /**
     * Current attempt, 0 to 2; it indexes roundResults.
     */
    public static int roundIndex;
    /**
     * Best result of the event so far: the time for events 0 and 4, the distance otherwise.
     */
    public static int roundScore;
    /**
     * Record row the new result took, or -1; that row blinks in the table.
     */
    public static int scoreSlot = -1;
    public static int dogFrame;
    /**
     * Run phase marker: setRaceMode resets it to 0, the start and turbo ticks set 1, and a boost
     * out of slow mode sets 2, which stops updateHurdles from dropping back into slow mode.
     */
    public static int actionState;
    /**
     * Goal of the camera pan, approached 15 per tick.
     */
    public static int panTarget;
    /**
     * Player level from coins, 0 to 10; it multiplies training points and raises speedUpThreshold.
     */
    public static int levelIndex;
    /**
     * Shift of the end-of-event scene for distance events, up to 60 pixels in the last 1000 units.
     */
    public static int endShift;
    /**
     * Story page 0 to 2, choosing the story picture.
     */
    public static int storyPage;
    /**
     * Countdown label index into countdownLabels, 0 to 4; countdownTimer steps it every 12 ticks.
     */
    public static int countdownIndex;
    public static int countdownTimer;
    /**
     * Length of the current event: 10000 for event 0, 11000 for event 4, 5000 for the others.
     */
    public static int trackLength;
    /**
     * 0 or 1, the hurdle image index; 1 after a hurdle is hit.
     */
    public static int hurdleHit;
    /**
     * Points in training: +10 per correct step, -5 per wrong one, plus a bonus per event.
     */
    public static int totalScore;
    /**
     * Toggles every two ticks; swaps the two sun colours.
     */
    public static int colorPhase;
    public String[] countdownLabels = {"Ready!", "3", "2", "1", "GO!"};
    /**
     * Fade level 0 to 240: 240 fully open, 0 fully covered by drawFadeBars. It moves 30 per tick,
     * so a fade takes 8 ticks.
     */
    public static int fade = 240;
    /**
     * Dialog edge in pixels, 0 to 150; grows and shrinks 20 per tick, and text shows only at 150.
     */
    public static int dialogSize;
    public static boolean fadingIn;
    public static boolean fadingOut;
    public static boolean dialogOpen;
    public static boolean exitPending;
    /**
     * pauseMenuOpen, confirmQuit and confirmSubmit send keys to handleDialogKey; exitPending,
     * confirmReset and helpOpen pick the dialog's meaning.
     */
    public static boolean pauseMenuOpen;
    public static boolean confirmQuit;
    public static boolean confirmReset;
    public static boolean helpOpen;
    public static boolean confirmSubmit;
    /**
     * Soft-key codes compared against raw key codes; the Alt copies let a second pair be
     * recognised as well.
     */
    public static int softKeyLeft = -6;
    public static int softKeyLeftAlt = -6;
    public static int softKeyRight = -7;
    public static int softKeyRightAlt = -7;
    /**
     * Seeded from the clock, so prompt sequences differ between runs.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Loads the menu-time sprites, starts the game loop and reads platform settings, advancing the
     * splash bar between groups. Images are static and loaded only while still null.
     */
    public GameCanvas(MainMidlet parent) {
        midlet = parent;
        // Full-screen mode gives the 240x320 area every draw method assumes.
        setFullScreenMode(true);
        // The back buffer is shared by all instances, so it is created only once.
        if (graphics == null) {
            backBuffer = Image.createImage(240, 320);
            graphics = backBuffer.getGraphics();
        }
        // Each advanceProgress() call is made between loading groups, so the splash bar advances in
        // step with the loading done here.
        parent.splashScreen.advanceProgress();
        // Schedules the loop at once and then every 83 ms. Each tick updates state in a fixed
        // order: counters and animations, then the screen-specific logic, then fades, then a
        // repaint.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    // The frame counter goes first so every modulo test below sees this tick's
                    // value.
                    advanceFrame();
                    updateTransition();
                    // On the game screen updateScroll is skipped because it resets boxHalfWidth to
                    // 60 every third tick, while drawRace sets 75 or 38 and handleMapKey waits for
                    // 75.
                    if (screen != 90) {
                        updateScroll();
                    }
                    // Run cycle and head bob advance only in the running or idle pose.
                    if (runAction || idleAction) {
                        updateAnimation();
                    }
                    updateAnimationStates();
                    advanceDogFrame();
                    toggleBlink();
                    // blinkFrame alternates every tick, bobToggle every third tick and dustFrame
                    // cycles 0 to 2.
                    if (blinkFrame == 0) {
                        blinkFrame = 1;
                    } else {
                        blinkFrame = 0;
                    }
                    if (frameCount % 3 == 0) {
                        bobToggle++;
                        if (bobToggle > 1) {
                            bobToggle = 0;
                        }
                    }
                    dustFrame++;
                    if (dustFrame > 2) {
                        dustFrame = 0;
                    }
                    // Screens 11 and 12 skip all of this and only run the pillar drop-in further
                    // down.
                    if (screen != 11 && screen != 12) {
                        // Game screen with no dialog: the text scroll and all race logic run here.
                        if (screen == 90 && !pauseMenuOpen) {
                            if (!tutorialMode) {
                                bgScrollX++;
                                if (bgScrollX > (scoreScreen ? 320 : 213)) {
                                    bgScrollX = 0;
                                }
                            }
                            // After all attempts failed: keep the runner standing in pose 3 and
                            // count phaseTimer; at 48 ticks, about 4 s, open the exit dialog.
                            if (racing && phaseTimer >= 0) {
                                setAction(1);
                                personAnim = 3;
                                if (phaseTimer != -1) {
                                    phaseTimer++;
                                    if (phaseTimer == 18) {
                                        setAction(1);
                                        personAnim = 3;
                                    }
                                    // A spin in flight when the failure began keeps moving by
                                    // velocity, which drops 2 per tick, until playerY reaches 253;
                                    // there the fall pose and turbo mode take over and the camera
                                    // and flash reset.
                                    if (spinAction) {
                                        playerY -= velocity;
                                        if (playerY >= 253) {
                                            velocity = 0;
                                            playerY = 253;
                                            speed = 0;
                                            setAction(4);
                                            setRaceMode(5);
                                            trackOffsetX = 0;
                                            flashOffset = 0;
                                        }
                                        velocity -= 2;
                                    }
                                    // Setting phaseTimer to -1 stops this block, so the dialog is
                                    // opened only once.
                                    if (phaseTimer >= 48) {
                                        phaseTimer = -1;
                                        pauseMenuOpen = true;
                                        exitPending = true;
                                        dialogOpen = true;
                                    }
                                }
                            } else if (!racing && !scoreScreen) {
                                // Panel view while the race is not slid in: scroll 30 per tick
                                // toward the chosen panel, clamping at the end so the equality
                                // tests in keyPressed and paint can match.
                                if (!loadingTrack && slideX == 0) {
                                    if (onTrackView && scrollY > trackY) {
                                        scrollY -= 30;
                                        if (scrollY <= trackY) {
                                            scrollY = trackY;
                                        }
                                    } else if (!onTrackView && scrollY < mapY) {
                                        scrollY += 30;
                                        if (scrollY >= mapY) {
                                            scrollY = mapY;
                                        }
                                    }
                                    // The map arrow bobs 2 pixels every third tick.
                                    if (!onTrackView && frameCount % 3 == 0) {
                                        if (arrowBob == 0) {
                                            arrowBob = 2;
                                        } else {
                                            arrowBob = 0;
                                        }
                                    }
                                    // Confirmed results: grow the highlight 2 per tick; on
                                    // reaching 10, five ticks later, clear the attempts and move
                                    // to the next event. After event 4 trackType wraps to 0 and,
                                    // on the newest location outside training, savedTrack and
                                    // records are saved.
                                    if (advanceTrack && highlightHeight < 10) {
                                        highlightHeight += 2;
                                        if (highlightHeight >= 10) {
                                            showingResults = false;
                                            highlightHeight = 10;
                                            phaseTimer = 0;
                                            for (int i = 0; i < 3; i++) {
                                                roundResults[i] = -1;
                                            }
                                            trackType++;
                                            roundScore = 0;
                                            if (trackType > 4) {
                                                trackType = 0;
                                                if (stage == SaveData.unlockedStage && !trainingMode && screen == 90) {
                                                    SaveData.savedTrack = trackType;
                                                    gameData.saveScores(0, GameCanvas.this.scoreTable, stage);
                                                }
                                            }
                                            scoreSlot = -1;
                                            advanceTrack = false;
                                        }
                                    } else if (highlightHeight > 0) {
                                        highlightHeight -= 2;
                                        if (highlightHeight <= 0) {
                                            highlightHeight = 0;
                                        }
                                    }
                                } else if (loadingTrack) {
                                    // Race view sliding in; once at 240 the runner starts easing
                                    // in from playerSlide 240 toward 0.
                                    slideX += 30;
                                    if (slideX >= 240) {
                                        slideX = 240;
                                        loadingTrack = false;
                                        playerSlideTarget = 0;
                                    }
                                } else if (racePlaying && !GameCanvas.this.paused && !helpOpen) {
                                    // In turbo mode every 48 ticks, about 4 s, flash the run-phase
                                    // pose and play sound 4; event 3 is left out.
                                    if (turboOn && frameCount % 48 == 0 && !finished && trackType != 3) {
                                        actionState = 1;
                                        if (trackType != 2 && trackType != 4) {
                                            personAnim = 1;
                                        } else {
                                            personAnim = 0;
                                        }
                                        playSound(4);
                                    }
                                    // Every 4 ticks speed decays by 2 down to 20, except during
                                    // spins, hops, falls and high jumps and in the last 1000 units
                                    // of distance events. Example: from 40 it reaches 20 after 10
                                    // decrements, 40 ticks.
                                    if (frameCount % 4 == 0
                                            && (trackType != 0 && trackType != 4 && progress < trackLength - 1000 || trackType == 0 || trackType == 4)
                                            && !spinAction && !spinBackAction && !finished && !fallAction && !highJumpAction) {
                                        speed -= 2;
                                        if (speed < 20) {
                                            speed = 20;
                                        }
                                    }
                                    if (speed >= 50) {
                                        animSpeed = 1;
                                    } else {
                                        animSpeed = 2;
                                    }
                                    idleCounter++;
                                    if (idleCounter % 2 == 0) {
                                        boostAction = -1;
                                    }
                                    // Tutorial runs only move progress. At step 4, once past 5000,
                                    // the run is forced into slow mode, so that step's boost has a
                                    // slow run to switch out of.
                                    if (tutorialMode) {
                                        progress += speed;
                                        if (tutorialMode && !slowOn && tutorialStep == 4 && progress > 5000) {
                                            vibrate();
                                            setRaceMode(3);
                                        }
                                    } else {
                                        // Sway only while running on the ground (not mid hurdle
                                        // jump) or idle, and not in the last 1000 units of
                                        // distance events.
                                        if ((runAction && hurdleLift == 0 || idleAction)
                                                && (trackType != 0 && trackType != 4 && progress < trackLength - 1000 || trackType == 0 || trackType == 4)) {
                                            sway += swayStep;
                                            if (sway >= 5 || sway <= -5) {
                                                swayStep = -swayStep;
                                            }
                                        } else {
                                            sway = 0;
                                        }
                                        // The clock runs only with the race view fully in and
                                        // before the end. An attempt that has not moved after 5000
                                        // clock units, about 50 s, fails as a timeout.
                                        if (slideX == 240 && racePlaying && progress <= trackLength) {
                                            tickTimer();
                                            if (raceTime > 5000 && progress == 0) {
                                                finished = true;
                                                vibrate();
                                                racePlaying = false;
                                                roundResults[roundIndex] = 0;
                                                playSound(3);
                                                phaseTimer = 0;
                                                fadingOut = true;
                                            }
                                        }
                                        if (!racing && racePlaying) {
                                            // Near the end of distance events the scene shifts
                                            // left by up to 60 pixels, 2 per tick.
                                            if (progress > trackLength - 1000 && endShift < 60 && trackType != 0 && trackType != 4) {
                                                endShift += 2;
                                                if (endShift >= 60) {
                                                    endShift = 60;
                                                }
                                            }
                                            // Advance unless standing. Progress is clamped to
                                            // trackLength + 1 the first time it passes the end,
                                            // and this step adds nothing after that; the event
                                            // judges can still add more.
                                            if (progress <= trackLength && !standAction && !finished) {
                                                progress += speed;
                                                if (progress > trackLength) {
                                                    progress = trackLength + 1;
                                                }
                                            }
                                            // Each event has its own judge: 1 updateSpin, 2
                                            // updateHop, 3 updateHighJump, and 0 and 4
                                            // updateHurdles.
                                            if (trackType != 0 && trackType != 4) {
                                                if (trackType == 1) {
                                                    updateSpin();
                                                } else if (trackType == 2) {
                                                    updateHop();
                                                } else if (trackType == 3) {
                                                    updateHighJump();
                                                }
                                            } else {
                                                updateHurdles();
                                            }
                                        }
                                    }
                                }
                                // 24 ticks, about 2 s, after an attempt ends, start the fade-out
                                // that applies its result.
                                if ((finished || raceLost) && phaseTimer != -1) {
                                    phaseTimer++;
                                    if (phaseTimer > 24) {
                                        fadingOut = true;
                                        phaseTimer = -1;
                                    }
                                }
                                if (winRace && phaseTimer != -1) {
                                    phaseTimer++;
                                    if (phaseTimer > 24) {
                                        fadingOut = true;
                                        phaseTimer = -1;
                                    }
                                }
                                if (slideX == 240) {
                                    // Event over: save progress, records, coins and level, then
                                    // slide back to the record table.
                                    if (roundOver) {
                                        playSound(6);
                                        // On the newest location outside training, the saved event
                                        // moves one on, wrapping to 0 after event 4.
                                        if (stage == SaveData.unlockedStage && !trainingMode && screen == 90) {
                                            if (trackType < 4) {
                                                SaveData.savedTrack = trackType + 1;
                                            } else {
                                                SaveData.savedTrack = 0;
                                            }
                                        }
                                        if (!trainingMode) {
                                            // insert the round score into the five best results of this track
                                            for (int i = 0; i < 5; i++) {
                                                // Timed events take a place below a record, distance
                                                // events above one. Rows i to 3 shift down one and
                                                // row 4 drops, then the score is written at i. Coins
                                                // gained are (5 - slot) * (stage + 1), so first
                                                // place at location 2 gives 15, and first place also
                                                // stars the event. A fifth-place result is not
                                                // written into row 4; the table draws roundScore
                                                // there while scoreSlot is 4.
                                                if (roundScore < SaveData.records[stage][trackType][i] && (trackType == 0 || trackType == 4)) {
                                                    for (int j = 3; j >= 0; j--) {
                                                        if (j >= i) {
                                                            SaveData.records[stage][trackType][j + 1] = SaveData.records[stage][trackType][j];
                                                        }
                                                    }
                                                    scoreSlot = i;
                                                    SaveData.coins += (5 - scoreSlot) * (stage + 1);
                                                    if (scoreSlot == 0 && SaveData.starred[stage][trackType] == 0) {
                                                        SaveData.starred[stage][trackType] = 1;
                                                    }
                                                } else if (roundScore > SaveData.records[stage][trackType][i] && trackType != 0 && trackType != 4) {
                                                    for (int j = 3; j >= 0; j--) {
                                                        if (j >= i) {
                                                            SaveData.records[stage][trackType][j + 1] = SaveData.records[stage][trackType][j];
                                                        }
                                                    }
                                                    scoreSlot = i;
                                                    SaveData.coins += (5 - scoreSlot) * (stage + 1);
                                                    if (scoreSlot == 0 && SaveData.starred[stage][trackType] == 0) {
                                                        SaveData.starred[stage][trackType] = 1;
                                                    }
                                                }
                                                if (scoreSlot != -1 && i < 4) {
                                                    SaveData.records[stage][trackType][i] = roundScore;
                                                    break;
                                                }
                                            }
                                            // For each threshold reached at the current
                                            // levelIndex, levelIndex rises by one, so several
                                            // levels can come in one pass. Example: at level 0
                                            // with 80 coins, i 0 lifts it to 1 and i 1 to 2.
                                            // frameCount 0 restarts the 30-tick Level Up window.
                                            for (int i = 0; i < 10; i++) {
                                                if (SaveData.coins >= levelThresholds[i] && i == levelIndex) {
                                                    levelIndex = i + 1;
                                                    levelUpMsg = true;
                                                    frameCount = 0;
                                                    if (levelIndex > 10) {
                                                        levelIndex = 10;
                                                        levelUpMsg = false;
                                                        SaveData.coins = levelThresholds[levelIndex];
                                                    }
                                                }
                                            }
                                            // Records, stars and coins are persisted through
                                            // gameData.
                                            gameData.saveScores(0, GameCanvas.this.scoreTable, stage);
                                        }
                                        // Training keeps one result per event in bonusScores and
                                        // stores the running total as the score to submit online.
                                        if (trainingMode) {
                                            SaveData.bonusScores[trackType] = roundScore;
                                            gameData.pendingScore = totalScore;
                                            gameData.saveScores(totalScore, GameCanvas.this.scoreTable, stage);
                                        }
                                        // Return to the record table: standing pose, race view
                                        // hidden, fade in, first attempt ready, results showing.
                                        setAction(1);
                                        personAnim = 0;
                                        slideX = 0;
                                        fadingIn = true;
                                        roundOver = false;
                                        boxHalfWidth = 60;
                                        boxOffsetY = 0;
                                        onTrackView = true;
                                        playerSlideTarget = 0;
                                        racePlaying = false;
                                        roundIndex = 0;
                                        showingResults = true;
                                    }
                                    // Ease the runner toward playerSlideTarget: 15 pixels per tick
                                    // leftward, so 240 to 0 in 16 ticks, and 30 per tick rightward
                                    // after a finish.
                                    if (playerSlideTarget < playerSlide) {
                                        playerSlide -= 15;
                                        if (playerSlide <= playerSlideTarget) {
                                            playerSlide = playerSlideTarget;
                                        }
                                    }
                                    if (playerSlideTarget > playerSlide) {
                                        hurdleLift = 0;
                                        playerSlide += 30;
                                        if (playerSlide >= playerSlideTarget) {
                                            playerSlide = playerSlideTarget;
                                        }
                                    }
                                    // Countdown for events 0 and 4 once the runner is in place:
                                    // one label every 12 ticks, about 1 s. Reaching index 4 starts
                                    // the attempt and draws the first prompt; the next step clears
                                    // readyToStart so the box hides. In event 4 the first step
                                    // also pans the camera to 320.
                                    if (playerSlide == 0 && !winRace && !finished && readyToStart && !GameCanvas.this.paused && !helpOpen
                                            && !pauseMenuOpen && !exitPending && (trackType == 0 || trackType == 4) && !tutorialMode) {
                                        countdownTimer++;
                                        if (countdownTimer % 12 == 0) {
                                            if (trackType == 4 && panTarget != 320) {
                                                panTarget = 320;
                                                setRaceMode(0);
                                            }
                                            if (countdownIndex == 4) {
                                                readyToStart = false;
                                            }
                                            if (countdownIndex < 4) {
                                                countdownIndex++;
                                                if (countdownIndex >= 4) {
                                                    countdownIndex = 4;
                                                    racePlaying = true;
                                                    actionState = 1;
                                                    if (trackType != 4) {
                                                        personAnim = 2;
                                                    }
                                                    frameCount = 0;
                                                    randomValue = Math.abs(random.nextInt() % randomRange);
                                                }
                                            }
                                        }
                                    }
                                    // Camera pan toward panTarget, 15 per tick; it is held back
                                    // until a tenth of the track is run.
                                    if (panTarget > trackOffsetX && jumpCount == 0 && progress >= trackLength / 10) {
                                        trackOffsetX += 15;
                                        if (panTarget <= trackOffsetX) {
                                            trackOffsetX = panTarget;
                                        }
                                    }
                                    // Pan back: on arrival the target returns to 0 unless the
                                    // attempt is past the end, and the run mode is cleared.
                                    if (panTarget < trackOffsetX && jumpCount == 0) {
                                        trackOffsetX -= 15;
                                        if (panTarget >= trackOffsetX) {
                                            trackOffsetX = panTarget;
                                            if (progress <= trackLength) {
                                                panTarget = 0;
                                            }
                                            setRaceMode(6);
                                        }
                                    }
                                }
                            }
                        } else if (screen != 31 && screen != 32) {
                            // Screen 60 scrolls its text up; screen 20 closes the MIDlet after 40
                            // ticks, about 3.3 s.
                            if (screen == 60 && textOffset > textOffsetLimit) {
                                textOffset -= 2;
                            } else if (screen == 20 && frameCount > 40) {
                                stopSounds();
                                midlet.destroyApp(false);
                                midlet.notifyDestroyed();
                            }
                        }
                    } else if (introTransition) {
                        // On screens 11 and 12 the pillar frame drops 40 pixels per tick until it
                        // rests at 0.
                        trackOffsetY += 40;
                        if (trackOffsetY >= 0) {
                            trackOffsetY = 0;
                            introTransition = false;
                        }
                    }
                    // Screen 10 has faded out after the sound choice; the logo screen follows.
                    if (screen == 10 && fade == 0) {
                        GameCanvas.this.startTransition(11);
                    }
                    // Fade-out, 30 per tick. When fully covered, the frame is painted at once so
                    // the covered screen is shown before the heavier work that follows.
                    if (fadingOut && !fadingIn && fade > 0) {
                        fade -= 30;
                        if (fade <= 0) {
                            GameCanvas.this.paused = false;
                            fade = 0;
                            fadingOut = false;
                            GameCanvas.this.repaint();
                            GameCanvas.this.serviceRepaints();
                            // Leaving the game: to the main menu when exitPending is set, saving
                            // the newest location's event first; otherwise screen 90 is restarted.
                            if (returnPending) {
                                returnPending = false;
                                racing = false;
                                scoreScreen = false;
                                if (exitPending) {
                                    menuSelection = 0;
                                    setAction(0);
                                    exitPending = false;
                                    trackOffsetX = 120;
                                    boxOffsetY = 0;
                                    if (stage == SaveData.unlockedStage && !trainingMode && screen == 90) {
                                        SaveData.savedTrack = trackType;
                                        gameData.saveScores(0, GameCanvas.this.scoreTable, stage);
                                    }
                                    GameCanvas.this.unloadImages();
                                    GameCanvas.this.startTransition(12);
                                    fadingIn = true;
                                    playSound(0);
                                } else {
                                    GameCanvas.this.startTransition(90);
                                }
                            }
                            // Tutorial finished after its last page: start the real game.
                            if (tutorialStep == 10) {
                                tutorialStep = 0;
                                tutorialMode = false;
                                tutorialActive = false;
                                GameCanvas.this.startTransition(90);
                            }
                            // Apply the attempt's outcome. A success (winRace) or any training
                            // attempt ends the event via roundOver. After finished or raceLost,
                            // attempts 0 and 1 move to the next attempt; after the third, the
                            // event ends if any attempt passed, otherwise the failure sequence
                            // (racing) starts.
                            if (!finished && !raceLost || trainingMode) {
                                if (winRace) {
                                    GameCanvas.this.resetGame();
                                    winRace = false;
                                    roundOver = true;
                                    countdownTimer = 0;
                                    frameCount = 0;
                                    finished = false;
                                    raceLost = false;
                                    phaseTimer = -1;
                                }
                            } else {
                                if (roundIndex < 2) {
                                    roundIndex++;
                                    GameCanvas.this.resetGame();
                                    fadingIn = true;
                                } else {
                                    GameCanvas.this.resetGame();
                                    // anyWon becomes 1 if any of the three attempts passed.
                                    int anyWon = 0;
                                    for (int i = 0; i < 3; i++) {
                                        if (roundResults[i] == 1) {
                                            anyWon = roundResults[i];
                                        }
                                    }
                                    // All failed: the runner is put in the fall pose at 253 and
                                    // the failure sequence runs in the timer's racing branch.
                                    if (anyWon == 0 && !trainingMode) {
                                        fadingIn = true;
                                        racing = true;
                                        if (stage == SaveData.unlockedStage && !trainingMode && screen == 90) {
                                            SaveData.savedTrack = trackType;
                                            gameData.saveScores(0, GameCanvas.this.scoreTable, stage);
                                        }
                                        playSound(3);
                                        setAction(1);
                                        personAnim = 3;
                                        setRaceMode(5);
                                        trackOffsetX = 0;
                                        flashOffset = 0;
                                        sway = 0;
                                        playerY = 253;
                                    } else {
                                        roundOver = true;
                                    }
                                }
                                countdownTimer = 0;
                                frameCount = 0;
                                finished = false;
                                raceLost = false;
                                phaseTimer = -1;
                            }
                        }
                    } else if (fadingIn && !fadingOut && fade < 240) {
                        // Fade-in, 30 per tick; on completion phaseTimer restarts at 0.
                        fade += 30;
                        if (fade >= 240) {
                            fade = 240;
                            fadingIn = false;
                            phaseTimer = 0;
                        }
                    }
                    // Paint every tick; serviceRepaints blocks this tick until paint has finished.
                    GameCanvas.this.repaint();
                    GameCanvas.this.serviceRepaints();
                }
            }, 0L, 83L);
        }
        parent.splashScreen.advanceProgress();
        // Pillar caps: the same data rendered four times; pillarWidth and pillarHeight come from
        // the first.
        if (pillarImages == null) {
            pillarImages = new Image[4];
            spritePalette = SpriteLoader.readBytes("/PillarTop.p");
            spriteData = SpriteLoader.readBytes("/PillarTop.d");
            for (int i = 0; i < 2; i++) {
                pillarImages[i] = SpriteLoader.createImage(24, 21, 9, spriteData, spritePalette, 0, i * 4, 0, 0);
                pillarImages[i + 2] = SpriteLoader.createImage(24, 21, 9, spriteData, spritePalette, 0, 6 - i * 4, 0, 0);
            }
            pillarWidth = pillarImages[0].getWidth();
            pillarHeight = pillarImages[0].getHeight();
        }
        if (buttonBgImages == null) {
            buttonBgImages = new Image[2];
            spritePalette = SpriteLoader.readBytes("/ButtonBG.p");
            spriteData = SpriteLoader.readBytes("/ButtonBG.d");
            for (int i = 0; i < 2; i++) {
                buttonBgImages[i] = SpriteLoader.createImage(35, 26, 9, spriteData, spritePalette, 0, i * 4, 0, 0);
            }
        }
        if (scrollImages == null) {
            scrollImages = new Image[2];
            spritePalette = SpriteLoader.readBytes("/Scroll.p");
            spriteData = SpriteLoader.readBytes("/Scroll.d");
            for (int i = 0; i < 2; i++) {
                scrollImages[i] = SpriteLoader.createImage(14, 55, 12, spriteData, spritePalette, 0, i * 4, 0, 0);
            }
            scrollImageHeight = scrollImages[0].getHeight();
        }
        // Num5.png holds two frames stacked; blinkFrame picks the visible half.
        if (num5Image == null) {
            num5Image = loadImage("/Num5.png");
            num5HalfHeight = num5Image.getHeight() / 2;
        }
        if (menuIcons == null) {
            menuIcons = new Image[2];
            for (int i = 0; i < 2; i++) {
                menuIcons[i] = loadImage("/MenuIcon" + i + ".png");
            }
            icon1Height = menuIcons[1].getHeight();
            icon0Height = menuIcons[0].getHeight();
        }
        // Dust frames sit side by side, three across.
        if (dustImage == null) {
            dustImage = loadImage("/Dust.png");
            dustFrameWidth = dustImage.getWidth() / 3;
            dustHeight = dustImage.getHeight();
        }
        // Three run frames of the menu figure stacked vertically; dogFrame picks one.
        if (dogRunImage == null) {
            dogRunImage = loadImage("/DogRun.png");
            dogRunFrameW = dogRunImage.getWidth();
            dogRunFrameH = dogRunImage.getHeight() / 3;
        }
        if (mainLogoImage == null) {
            mainLogoImage = loadImage("/MainLogo.png");
        }
        // Five button frames stacked vertically.
        if (buttonsImage == null) {
            buttonsImage = loadImage("/Buttons.png");
            buttonsFrameW = buttonsImage.getWidth();
            buttonsFrameH = buttonsImage.getHeight() / 5;
        }
        // Four run frames, one per runFrame.
        if (runningImage == null) {
            runningImage = loadImage("/Running.png");
            runningFrameW = runningImage.getWidth();
            runningFrameH = runningImage.getHeight() / 4;
        }
        // Six head frames: headFrame and headBobToggle select among them.
        if (headImage == null) {
            headImage = loadImage("/Head.png");
            headFrameW = headImage.getWidth();
            headFrameH = headImage.getHeight() / 6;
        }
        if (numPressImages == null) {
            numPressImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                numPressImages[i] = loadImage("/NumPress" + i + ".png");
            }
        }
        parent.splashScreen.advanceProgress();
        // Two arrow images drawn on either side of selections and as page arrows.
        if (arrowImages == null) {
            arrowImages = new Image[2];
            spritePalette = SpriteLoader.readBytes("/LRUD.p");
            spriteData = SpriteLoader.readBytes("/LRUD.d");
            for (int i = 0; i < 2; i++) {
                arrowImages[i] = SpriteLoader.createImage(16, 15, 7, spriteData, spritePalette, 0, i * 2, 0, 0);
            }
        }
        parent.splashScreen.advanceProgress();
        // MIDP version check on the profiles property: any value containing "2.0" counts.
        if (System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0) {
            midp2 = true;
        } else {
            midp2 = false;
        }
        // A failing property lookup leaves the e-mail empty.
        try {
            email = parent.getAppProperty("email");
        } catch (Exception e) {
            email = "";
        }
        parent.splashScreen.advanceProgress();
        // Promo targets read once here; handlePromoKey skips any that are null.
        gameUrl1 = parent.getAppProperty("gameUrl1");
        gameUrl2 = parent.getAppProperty("gameUrl2");
        gameUrl3 = parent.getAppProperty("gameUrl3");
        gameUrl4 = parent.getAppProperty("gameUrl4");
    }

    /**
     * Returns null when the resource cannot be read, so callers get null instead of an exception.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds each frame in the back buffer in layers: background, screen content, overlays,
     * soft-key buttons, dialog, frame border, fade bars and loading text, then copies the buffer
     * to g in one call.
     */
    public final void paint(Graphics g) {
        // Off the game screen, while content slides or the pillars drop in, clear to the dark red
        // background; the main menu also draws its title.
        if (screen != 90 && (screenSlide != -240 && titleImage != null || introTransition)) {
            graphics.setColor(70, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            if (screen == 12) {
                graphics.drawImage(titleImage, 120, 8, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Clear again once settled and for the end-of-event screens, so overlays draw on a clean
        // background.
        if (screenSlide == -240 && dialogSize == 0 && !fadingOut && !introTransition && screen != 11 || racing || scoreScreen) {
            graphics.setColor(70, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
        }
        // Screens 10 and 11 use drawIntroScreen; screen 90 draws the race or the end screen.
        if (screen != 10 && screen != 11) {
            if (screen == 90) {
                if (!racing && !scoreScreen) {
                    drawRace();
                } else {
                    drawEndScreen();
                }
                // A small Please Wait label at the bottom right while the race view slides in.
                if (loadingTrack) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(169, 320 - FontRenderer.smallCharHeight - 3, 70, FontRenderer.smallCharHeight + 3);
                    FontRenderer.drawText("Please Wait", 239, 320 - FontRenderer.smallCharHeight - 1, 1, 2, 0);
                }
            }
        } else {
            drawIntroScreen();
        }
        if (screen == 82) {
            drawPromoScreen();
        }
        // Screen overlays appear only when the slide has settled, no dialog is open and no
        // fade-out runs.
        if (screenSlide == -240 && dialogSize == 0 && !fadingOut) {
            if (screen != 10 && screen != 11 && screen != 12 && screen != 81 && screen != 82 && screen != 90) {
                drawTitleBox(120, 5);
            }
            if (screen == 81) {
                drawErrorMessage();
            } else if (screen != 70 && !helpOpen) {
                // The pause menu takes priority; screens 42 and 20 show drawExitScreen and 50, 41
                // and 60 their own content.
                if (paused) {
                    drawPauseMenu();
                } else if (screen != 42 && screen != 20) {
                    if (screen == 50 && dialogSize == 0) {
                        drawScoreTable(60, 91);
                    } else if (!confirmQuit && dialogSize == 0 && (screen == 41 || screen == 60)) {
                        drawStoryScreen();
                    }
                } else {
                    // The pause menu's quit row keeps the top panel drawn under the text.
                    if (menuIndex == 3) {
                        drawPanel(0, 0, panelHeight);
                    }
                    drawExitScreen(161);
                }
            } else {
                drawOptions(121);
            }
        }
        // Outside the race view: main-menu content, the dust and figure, and the pillar frame.
        if (screen != 10 && screen != 11 && screen != 90 || racing || scoreScreen) {
            if (screen != 20 && !racing && !scoreScreen) {
                if (!introTransition && screen == 12) {
                    drawTitleBox(120, 170);
                }
                if (!runAction && screen != 82) {
                    drawMenuScreen(120, 132);
                }
            }
            if ((menuIndex != 3 || racing) && screen != 82) {
                drawPillars(0, trackOffsetY, 320);
            }
        }
        // Drawn every frame; with dialogSize 0 its clip is empty, so nothing appears.
        drawDialog(117);
        // Soft-key buttons, hidden while a dialog asks a question. Each call picks a frame of
        // Buttons.png and a side: left at x 1, right at x 239.
        if (!pauseMenuOpen && !confirmQuit && !confirmSubmit) {
            if ((screen == 10 || screen == 12 && screenSlide == 0
                    || (screen == 42 || screen == 50 || screen == 60 || screen == 70 || helpOpen) && screenSlide == -240
                    || screen == 41 && screenSlide == -240 && !instructionOpen
                    || screen == 90 && (!onTrackView && scrollY == mapY || onTrackView && scrollY == trackY) || paused)
                    && !fadingOut && !scoreScreen) {
                drawButton(1, 319, 0, 0);
            }
            if (screen == 10 && !fadingOut) {
                drawButton(239, 319, 1, 1);
            }
            if (((screen == 50 || screen == 70 || screen == 42 || scoreScreen || screen == 60 || screen == 41) && screenSlide == -240
                    || screen == 82 || paused
                    || screen == 90 && (!onTrackView && scrollY == mapY || onTrackView && scrollY == trackY && !showingResults))
                    && !fadingOut) {
                drawButton(239, 319, 4, 1);
            }
            // An extra left button on the map while nothing else is going on.
            if (screen == 90 && !racing && !scoreScreen && !onTrackView && !paused && !exitPending && !pauseMenuOpen && playerSlide == 0
                    && !finished && !tutorialMode && !fadingOut) {
                drawButton(1, 319, 3, 0);
            }
        }
        if (cheatEnabled && frameCount % 10 < 5) {
            FontRenderer.drawText("cheat Enabled", 238, 310, 1, 2, 0);
        }
        // Reset the clip left by the draw methods, then draw the black border.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(0, 0, 239, 319);
        drawFadeBars();
        // Loading text on the transition codes 31 and 32 and whenever the screen is fully faded.
        if (screen == 31 || screen == 32 || fade == 0) {
            drawLoading();
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Silences all channels when the canvas is hidden.
     */
    public final void hideNotify() {
        stopSounds();
        repaint();
    }

    /**
     * On return during a live attempt (not tutorial, training or an ended attempt), opens the
     * pause menu rather than resuming; on the menu screens sound 0 restarts.
     */
    public final void showNotify() {
        if (screen == 90 && !racing && !scoreScreen && slideX == 240 && !tutorialMode && !trainingMode && !finished && !winRace && !raceLost) {
            stopSounds();
            paused = true;
            panelHeight = 320;
            menuIndex = 0;
            helpOpen = false;
            pauseMenuOpen = false;
            dialogOpen = false;
            dialogSize = 0;
        } else if (screen == 11 || screen == 12 || screen == 82) {
            playSound(0);
        }
        repaint();
    }

    /**
     * All keys are ignored while a fade runs. Dialog questions come first, then the game screen's
     * views, then the menus by screen code.
     */
    public final void keyPressed(int key) {
        if (!fadingIn && !fadingOut) {
            // A dialog question takes the key, except on the closing screen and before a slide
            // settles.
            if ((pauseMenuOpen || confirmQuit || confirmSubmit) && screen != 20 && screenSlide == -240) {
                handleDialogKey(key);
                return;
            }
            if (dialogSize == 0) {
                if (screen == 90 && !helpOpen) {
                    // The soft keys are skipped because some devices throw on getGameAction for
                    // keys that have no game action.
                    if (key != softKeyLeft && key != softKeyRight) {
                        getGameAction(key);
                    }
                    // The game view that gets the key depends on where the panel scroll rests:
                    // map, record table, or the race when neither.
                    if (!racing && !scoreScreen) {
                        if (!onTrackView && scrollY == mapY) {
                            handleMapKey(key);
                            return;
                        }
                        if (onTrackView && scrollY == trackY) {
                            handleLevelKey(key);
                            return;
                        }
                        if (!paused) {
                            handleRaceKey(key);
                            return;
                        }
                        handlePauseKey(key);
                        return;
                    }
                    // Right soft key leaves the final screen: reset the menu slide, drop race
                    // images, then go to the scores screen after training or the main menu
                    // otherwise.
                    if (scoreScreen && (key == softKeyRight || key == softKeyRightAlt)) {
                        scoreScreen = false;
                        setRaceMode(3);
                        setAction(0);
                        introFlag = 1;
                        screenSlide = -240;
                        transitionTarget = 0;
                        trackOffsetX = 120;
                        flashOffset = 120;
                        unloadImages();
                        if (trainingMode) {
                            menuSelection = 2;
                            startTransition(50);
                        } else {
                            menuSelection = 0;
                            startTransition(12);
                        }
                        playSound(0);
                        return;
                    }
                } else {
                    if ((screen == 70 || helpOpen) && screenSlide == -240) {
                        handleOptionsKey(key);
                        return;
                    }
                    if (screen == 10 || screen == 11 || screen == 12) {
                        handleMenuKey(key);
                        return;
                    }
                    if (screen == 82) {
                        handlePromoKey(key);
                        return;
                    }
                    // Scores screen: any key first dismisses an error and shows the local table
                    // again; the right soft key returns to the menu once the slide-in has finished
                    // (transitionTarget 0).
                    if (screen == 50 && screenSlide == -240) {
                        if (errorPending) {
                            errorPending = false;
                            scoreTable = gameData.table;
                            return;
                        }
                        if (key != softKeyRight && key != softKeyRightAlt || screenSlide != -240) {
                            // The left soft key asks for a name first, then offers the submit.
                            if (key == softKeyLeft || key == softKeyLeftAlt) {
                                if (midlet.userName.trim().equals("")) {
                                    midlet.display.setCurrent(midlet.loginForm);
                                } else {
                                    confirmSubmit = true;
                                    dialogOpen = true;
                                }
                                return;
                            }
                        } else if (transitionTarget == 0) {
                            startTransition(12);
                            return;
                        }
                    } else if (screen == 81 && screenSlide == -240) {
                        // Login result: any key clears the error and returns to the main menu once
                        // the slide has settled.
                        errorPending = false;
                        if (transitionTarget == 0) {
                            startTransition(12);
                            return;
                        }
                    } else if ((screen == 42 || screen == 41 || screen == 60 || trainingMode) && screenSlide == -240) {
                        // Story, instructions and about screens, and any screen in training, use
                        // handleStoryKey.
                        handleStoryKey(key);
                    }
                }
            }
        }
    }

    /**
     * Only presses count; held keys do nothing, so each step needs a fresh press.
     */
    public final void keyRepeated(int key) {}

    public final void keyReleased(int key) {}

    /**
     * Values run 0 to 9998; a collection is requested every 50 ticks, about 4 s.
     */
    public static final void advanceFrame() {
        if (++frameCount == 9999) {
            frameCount = 0;
        }
        if (frameCount % 50 == 0) {
            System.gc();
        }
    }

    /**
     * Dialog edge grows 20 per tick to 150 while open: 0, 20 up to 140, then 150 on the eighth
     * tick; it shrinks to 0 once closed.
     */
    public static final void updateTransition() {
        if (dialogOpen && dialogSize < 150) {
            dialogSize += 20;
            if (dialogSize > 150) {
                dialogSize = 150;
                return;
            }
        } else if (!dialogOpen && dialogSize > 0) {
            dialogSize -= 20;
            if (dialogSize < 0) {
                dialogSize = 0;
            }
        }
    }

    /**
     * Moves screenSlide for menu slides, unlocks the carousel and restores the title box every
     * third tick, and toggles pulseToggle.
     */
    public static final void updateScroll() {
        if (slideInPending) {
            screenSlide += 30;
            // Slide-in complete: park at -240 and aim the next slide-out at 0.
            if (screenSlide >= transitionTarget) {
                slideInPending = false;
                screenSlide = -240;
                transitionTarget = 0;
            }
        } else if (slideOutPending) {
            screenSlide += 30;
            if (screenSlide >= transitionTarget) {
                // Slide-out complete: clear the runner pose with an out-of-range action and aim
                // the next slide-in at 240.
                slideOutPending = false;
                setAction(-1);
                transitionTarget = 240;
            }
        }
        // Every third tick: allow the next carousel step and reopen the title box that a step
        // collapsed.
        if (frameCount % 3 == 0) {
            menuLocked = false;
            boxHalfWidth = 60;
        }
        // pulseToggle alternates during the first 12 of every 24 ticks while the camera is
        // centred, and stays 0 otherwise.
        if (frameCount % 24 < 12 && trackOffsetX == 0) {
            pulseToggle++;
            if (pulseToggle > 1) {
                pulseToggle = 0;
                return;
            }
        } else {
            pulseToggle = 0;
        }
    }

    public static final void tickTimer() {
        if (frameCount % 3 == 2) {
            raceTime += 9;
            return;
        }
        raceTime += 8;
    }

    /**
     * With animSpeed 1 fast runners cycle legs every tick, with 2 slow ones every other tick.
     */
    public static final void updateAnimation() {
        if (frameCount % 4 == 0) {
            headBobToggle++;
            if (headBobToggle > 1) {
                headBobToggle = 0;
            }
        }
        if (frameCount % animSpeed == 0) {
            runFrame++;
            if (runFrame > 3) {
                runFrame = 0;
            }
        }
    }

    /**
     * While the race view is up and the attempt is live, the pose follows the countdown: 1 before
     * index 3, 2 from then on. Pose 2 and the last high-jump frame toggle groupToggle and fall
     * back to pose 0 on multiples of 12 ticks; in pose 0 a random head frame 0 to 3 is picked
     * every 50 ticks.
     */
    public static final void updateAnimationStates() {
        if (personAnim == 2 || highJumpFrame == 4) {
            if (groupToggle == 0) {
                groupToggle = 1;
            } else {
                groupToggle = 0;
            }
            if (frameCount % 12 == 0 && !finished) {
                personAnim = 0;
            }
        }
        if (slideX == 240 && !finished && !racing) {
            if (countdownIndex < 3) {
                personAnim = 1;
            } else {
                personAnim = 2;
            }
        }
        if (frameCount % 50 == 0 && personAnim == 0) {
            headFrame = Math.abs(random.nextInt() % 4);
        }
    }

    /**
     * Three frames, cycling every tick.
     */
    public static final void advanceDogFrame() {
        dogFrame++;
        if (dogFrame > 2) {
            dogFrame = 0;
        }
    }

    /**
     * Judges event 3. After takeoff the runner keeps moving with speed falling 3 per tick while
     * resultDistance climbs 8 per tick to jumpTarget; jumpOffset rises by velocity, which drops 1
     * per tick. From velocity 12 it goes below 0 on the 26th tick (12n - n(n-1)/2 is 0 at n = 25),
     * and the next tick judges the landing.
     */
    public static final void updateHighJump() {
        if (!standAction && !finished && !winRace && !raceLost) {
            if (highJumpAction) {
                setRaceMode(5);
                progress += speed;
                if (speed > 0) {
                    speed -= 3;
                }
                // The camera follows the jump leftward while speed remains.
                if (trackOffsetX > -120) {
                    trackOffsetX -= speed / 3;
                }
                if (resultDistance < jumpTarget) {
                    resultDistance += 8;
                    if (resultDistance > jumpTarget) {
                        resultDistance = jumpTarget;
                    }
                }
                // Rising frames stop at 2, falling frames go on to 4.
                if (velocity > 0) {
                    highJumpFrame++;
                    if (highJumpFrame > 2) {
                        highJumpFrame = 2;
                    }
                } else {
                    highJumpFrame++;
                    if (highJumpFrame >= 4) {
                        highJumpFrame = 4;
                    }
                }
                if (speed > 0) {
                    trackOffsetX -= speed / 4;
                }
                // Once past the bar position, the runner sinks toward 240 and, while on the bag,
                // bagState steps through its frames; speed stops near the far edge.
                if (progress > 60 + trackLength / 4 - progress / 4 - endShift) {
                    if (playerY >= 240) {
                        playerY -= 2;
                    }
                    if (jumpOffset == 0 && bagState <= 2) {
                        bagState++;
                    }
                    if (progress > trackLength + 100 + 240 - standingFrameW) {
                        speed = 0;
                    }
                }
                // Landing tick: the result is decided here and motion stops.
                if (jumpOffset < 0) {
                    jumpOffset = 0;
                    // Came down too early: foul; in training winRace also ends the event.
                    if (progress <= trackLength + 100) {
                        finished = true;
                        vibrate();
                        racePlaying = false;
                        setAction(4);
                        roundResults[roundIndex] = 0;
                        playSound(3);
                        phaseTimer = 0;
                        if (trainingMode) {
                            readyToStart = false;
                            winRace = true;
                            vibrate();
                            racePlaying = false;
                        }
                    } else if (progress > trackLength + 100) {
                        // Scored landing: keep the best distance. Attempts 0 and 1 end with
                        // raceLost and count as passed if they reach the fifth record.
                        playSound(8);
                        setAction(1);
                        personAnim = 1;
                        if (cheatEnabled) {
                            resultDistance = SaveData.records[stage][trackType][0] + 1;
                        }
                        if (resultDistance >= roundScore) {
                            roundScore = resultDistance;
                        }
                        if (roundIndex < 2 && !trainingMode) {
                            raceLost = true;
                            vibrate();
                            racePlaying = false;
                            phaseTimer = 0;
                            if (resultDistance >= SaveData.records[stage][trackType][4]) {
                                roundResults[roundIndex] = 1;
                                playSound(2);
                            } else {
                                roundResults[roundIndex] = 0;
                                playSound(3);
                            }
                        } else {
                            // Third attempt or training: below the fifth record fails; otherwise
                            // the event is won and training adds roundScore * (levelIndex + 1)
                            // points.
                            phaseTimer = 0;
                            if (resultDistance < SaveData.records[stage][trackType][4] && !trainingMode) {
                                if (!trainingMode) {
                                    roundResults[roundIndex] = 0;
                                    playSound(3);
                                    raceLost = true;
                                    vibrate();
                                    racePlaying = false;
                                }
                            } else {
                                roundResults[roundIndex] = 1;
                                playSound(2);
                                winRace = true;
                                vibrate();
                                racePlaying = false;
                                totalScore += roundScore * (levelIndex + 1);
                            }
                        }
                    }
                    velocity = 0;
                    speed = 0;
                    return;
                }
                // Velocity drops one per tick, so the jump arcs up and down.
                jumpOffset += velocity;
                velocity--;
                if (jumpOffset < 0) {
                    jumpOffset = -1;
                    return;
                }
            } else if (progress > trackLength - 200) {
                // Ran past the takeoff point without jumping: foul.
                roundResults[roundIndex] = 0;
                playSound(3);
                phaseTimer = 0;
                setAction(1);
                personAnim = 3;
                setRaceMode(4);
                racePlaying = false;
                finished = true;
                vibrate();
                if (trainingMode) {
                    readyToStart = false;
                    winRace = true;
                    vibrate();
                    racePlaying = false;
                }
            }
        }
    }

    /**
     * Judges event 2, three hops from the last 1000 units. Each hop starts with velocity 5:
     * playerY falls by velocity and velocity drops 1 per tick, so the runner is back at 275 after
     * 11 ticks (5n - n(n-1)/2 is 0 at n = 11).
     */
    public static final void updateHop() {
        if (!standAction && !finished && !winRace && !raceLost) {
            if (hopAction) {
                // Distance is measured past trackLength.
                if (progress > trackLength) {
                    resultDistance = progress - trackLength;
                }
                playerY -= velocity;
                if (cheatEnabled) {
                    resultDistance = SaveData.records[stage][trackType][0] + 1;
                }
                speed--;
                if (speed < 0) {
                    speed = 0;
                }
                // Stalled on the ground with fewer than three hops or a short distance: foul.
                if (speed == 0 && playerY == 275 && (jumpCount <= 2 || resultDistance < SaveData.records[stage][trackType][4]) && !trainingMode) {
                    finished = true;
                    vibrate();
                    racePlaying = false;
                    roundResults[roundIndex] = 0;
                    playSound(3);
                    phaseTimer = 0;
                    speed = 0;
                    setAction(1);
                    personAnim = 1;
                    if (trainingMode) {
                        readyToStart = false;
                        winRace = true;
                        vibrate();
                        racePlaying = false;
                    }
                }
                // Progress advances only in the air; on the ground speed falls a further 2 per
                // tick.
                if (speed != 0 && playerY != 275) {
                    progress += speed;
                } else {
                    speed -= 2;
                }
                // spinPose counts ground ticks after a landing: the landing tick makes it 1, and a
                // third ground tick without a new hop (which resets it to 0) reaches 3 and fails.
                if (playerY == 275) {
                    spinPose++;
                    if (spinPose > 3) {
                        spinPose = 3;
                    }
                }
                if (playerY < 275) {
                    velocity--;
                    return;
                }
                playerY = 275;
                velocity = 0;
                // A landing inside trackLength is a foul.
                if (progress <= trackLength) {
                    finished = true;
                    vibrate();
                    racePlaying = false;
                    roundResults[roundIndex] = 0;
                    playSound(3);
                    phaseTimer = 0;
                    speed = 0;
                    setAction(1);
                    personAnim = 1;
                    if (trainingMode) {
                        readyToStart = false;
                        winRace = true;
                        vibrate();
                        racePlaying = false;
                        return;
                    }
                } else if (spinPose >= 3) {
                    // Too long on the ground between hops: foul.
                    finished = true;
                    vibrate();
                    racePlaying = false;
                    roundResults[roundIndex] = 0;
                    playSound(3);
                    phaseTimer = 0;
                    speed = 0;
                    setAction(1);
                    personAnim = 3;
                    if (trainingMode) {
                        readyToStart = false;
                        winRace = true;
                        vibrate();
                        racePlaying = false;
                        return;
                    }
                } else if (jumpCount > 2) {
                    // After the third hop the result is judged as in updateHighJump: attempts 0
                    // and 1 end with raceLost, passed at the fifth record or better; the third
                    // wins the event or fails.
                    speed = 0;
                    setAction(1);
                    personAnim = 1;
                    if (resultDistance >= roundScore) {
                        roundScore = resultDistance;
                    }
                    if (roundIndex < 2 && !trainingMode) {
                        raceLost = true;
                        vibrate();
                        racePlaying = false;
                        phaseTimer = 0;
                        if (resultDistance >= SaveData.records[stage][trackType][4]) {
                            roundResults[roundIndex] = 1;
                            playSound(2);
                            return;
                        }
                        roundResults[roundIndex] = 0;
                        playSound(3);
                        return;
                    }
                    phaseTimer = 0;
                    if (resultDistance >= SaveData.records[stage][trackType][4] || trainingMode) {
                        roundResults[roundIndex] = 1;
                        playSound(2);
                        winRace = true;
                        vibrate();
                        racePlaying = false;
                        totalScore += roundScore * (levelIndex + 1);
                        return;
                    }
                    if (!trainingMode) {
                        roundResults[roundIndex] = 0;
                        playSound(3);
                        raceLost = true;
                        vibrate();
                        racePlaying = false;
                        return;
                    }
                }
            } else if (progress > trackLength && playerY == 275) {
                // No hop and ran past the line on the ground: foul.
                roundResults[roundIndex] = 0;
                playSound(3);
                phaseTimer = 0;
                setAction(1);
                personAnim = 3;
                setRaceMode(4);
                racePlaying = false;
                finished = true;
                vibrate();
                if (trainingMode) {
                    readyToStart = false;
                    winRace = true;
                    vibrate();
                    racePlaying = false;
                }
            }
        }
    }

    /**
     * Judges event 1. A spin started by the 5 key flies for 11 ticks from velocity 5, as a hop
     * does, while progress keeps adding a speed that drops 2 per tick. Landing beyond trackLength
     * scores the excess; landing short, or passing trackLength without spinning, is a foul.
     */
    public static final void updateSpin() {
        if (!standAction && !finished && !winRace && !raceLost) {
            if (spinAction) {
                progress += speed;
                speed -= 2;
                if (speed < 0) {
                    speed = 0;
                }
                // Second spin frame from near the top of the flight on.
                if (velocity < 2) {
                    spinPose = 1;
                } else {
                    spinPose = 0;
                }
                if (progress > trackLength) {
                    resultDistance = progress - trackLength;
                }
                playerY -= velocity;
                if (playerY < 275) {
                    velocity--;
                    return;
                }
                // Landed: stop, stand, turbo mode, and clear the flash.
                playerY = 275;
                speed = 0;
                setAction(1);
                personAnim = 1;
                setRaceMode(5);
                flashOffset = 0;
                if (progress <= trackLength) {
                    finished = true;
                    vibrate();
                    racePlaying = false;
                    roundResults[roundIndex] = 0;
                    playSound(3);
                    phaseTimer = 0;
                    if (trainingMode) {
                        readyToStart = false;
                        winRace = true;
                        vibrate();
                        racePlaying = false;
                        return;
                    }
                } else if (progress > trackLength) {
                    // Scored landing, judged like the other distance events against the fifth
                    // record.
                    if (cheatEnabled) {
                        resultDistance = SaveData.records[stage][trackType][0] + 1;
                    }
                    if (resultDistance >= roundScore) {
                        roundScore = resultDistance;
                    }
                    if (roundIndex < 2 && !trainingMode) {
                        raceLost = true;
                        vibrate();
                        racePlaying = false;
                        phaseTimer = 0;
                        if (resultDistance >= SaveData.records[stage][trackType][4]) {
                            roundResults[roundIndex] = 1;
                            playSound(2);
                            return;
                        }
                        roundResults[roundIndex] = 0;
                        playSound(3);
                        return;
                    }
                    phaseTimer = 0;
                    if (resultDistance >= SaveData.records[stage][trackType][4] || trainingMode) {
                        roundResults[roundIndex] = 1;
                        playSound(2);
                        winRace = true;
                        vibrate();
                        racePlaying = false;
                        totalScore += roundScore * (levelIndex + 1);
                        return;
                    }
                    if (!trainingMode) {
                        roundResults[roundIndex] = 0;
                        playSound(3);
                        raceLost = true;
                        vibrate();
                        racePlaying = false;
                        return;
                    }
                }
            } else if (progress > trackLength) {
                // Passed the line without spinning: foul.
                roundResults[roundIndex] = 0;
                playSound(3);
                phaseTimer = 0;
                setAction(1);
                personAnim = 3;
                setRaceMode(4);
                racePlaying = false;
                finished = true;
                vibrate();
                if (trainingMode) {
                    readyToStart = false;
                    winRace = true;
                    vibrate();
                    racePlaying = false;
                }
            }
        }
    }

    /**
     * Judges events 0 and 4. In event 4 it moves the hurdle jump and tests hurdles; in both it
     * manages slow mode and camera and decides the attempt when progress reaches trackLength.
     */
    public static final void updateHurdles() {
        if (trackType == 4) {
            // A jump lasts 9 frames while hurdleLift is held at 40.
            if (hurdleLift == 40) {
                hurdleFrame++;
                if (hurdleFrame > 8) {
                    hurdleLift = 0;
                    hurdleFrame = 0;
                }
            }
            // After a hit, hurdleSlide counts to 5; applyBoostReward lets the runner up only then.
            if (fallAction && hurdleSlide != 5) {
                hurdleSlide++;
                if (hurdleSlide > 5) {
                    hurdleSlide = 5;
                }
            }
            // Hurdles stand at screen x 120 + i * 250 - progress / 4 for i 1 to trackLength / 1000
            // - 1, ten of them for 11000. One just left of x 120 while not jumping is a hit: fall
            // pose and speed 0. Example: hurdle 1 reaches x 120 at progress 1000.
            for (int i = 1; i <= trackLength / 1000 - 1; i++) {
                if (120 + i * 250 - progress / 4 < 120 && 120 + i * 250 - progress / 4 > 120 - shitImages[0].getWidth() + 10 && hurdleLift == 0
                        && hurdleHit == 0) {
                    setAction(4);
                    hurdleHit = 1;
                    speed = 0;
                    sway = 0;
                    hurdleSlide = 0;
                    hurdleIndex = i;
                }
                // Once the hit hurdle scrolls past x 0, a new hit can be registered.
                if (120 + hurdleIndex * 250 - progress / 4 < 0 && !fallAction && hurdleIndex != -1) {
                    hurdleHit = 0;
                    hurdleIndex = -1;
                }
            }
        }
        // Slow running pans the camera to 120.
        if (speed <= 30) {
            panTarget = 120;
        }
        if (!standAction) {
            // Event 0 drops into slow mode at speed 30 or less with the camera centred, unless
            // turbo is on or a boost just left slow mode.
            if (speed <= 30 && !slowOn && trackOffsetX == 0 && trackType == 0 && !turboOn && actionState != 2) {
                setRaceMode(3);
            }
            // Finish: playerSlideTarget 480 sends the runner off and stops this block repeating. A
            // time above the fifth record fails outside training; otherwise the time is the round
            // score.
            if (progress >= trackLength && playerSlideTarget != 480) {
                if (cheatEnabled) {
                    raceTime = SaveData.records[stage][trackType][0] - 1;
                }
                if (raceTime > SaveData.records[stage][trackType][4] && !trainingMode) {
                    raceLost = true;
                    vibrate();
                    racePlaying = false;
                    roundResults[roundIndex] = 0;
                    playSound(3);
                    phaseTimer = 0;
                } else {
                    roundScore = raceTime;
                    winRace = true;
                    vibrate();
                    racePlaying = false;
                    phaseTimer = 0;
                    roundResults[roundIndex] = 1;
                    playSound(2);
                    // Training bonus: (2000 - time) in event 0 or (3000 - time) in event 4, times
                    // (levelIndex + 1). Example: 1800 in event 0 at level 2 gives 200 * 3 = 600.
                    if (roundScore < 2000 && trackType == 0) {
                        totalScore += (2000 - roundScore) * (levelIndex + 1);
                    } else if (roundScore < 3000 && trackType == 4) {
                        totalScore += (3000 - roundScore) * (levelIndex + 1);
                    }
                }
                sway = 0;
                hurdleLift = 0;
                playerSlideTarget = 480;
            }
        }
    }

    public static final void toggleBlink() {
        if (frameCount % 2 == 0) {
            if (colorPhase == 0) {
                colorPhase = 1;
                return;
            }
            colorPhase = 0;
        }
    }

    /**
     * Clears all eight pose flags, then sets the one for action 0 to 7; any other value, such as
     * the -1 from updateScroll, leaves the runner in no pose.
     */
    public static final void setAction(int action) {
        hopAction = false;
        idleAction = false;
        runAction = false;
        standAction = false;
        highJumpAction = false;
        spinAction = false;
        fallAction = false;
        spinBackAction = false;
        switch (action) {
            case 0:
                runAction = true;
                return;
            case 1:
                standAction = true;
                return;
            case 2:
                highJumpAction = true;
                return;
            case 3:
                spinAction = true;
                return;
            case 4:
                fallAction = true;
                return;
            case 5:
                spinBackAction = true;
                return;
            case 6:
                idleAction = true;
                return;
            case 7:
                hopAction = true;
                break;
            default:
                break;
        }
    }

    /**
     * Clears turboOn, slowOn and actionState, then sets slowOn for mode 3 or turboOn for mode 5;
     * other modes only clear.
     */
    public static final void setRaceMode(int mode) {
        turboOn = false;
        slowOn = false;
        if (!turboOn) {
            actionState = 0;
        }
        switch (mode) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                slowOn = true;
                return;
            case 4:
                return;
            case 5:
                turboOn = true;
                break;
            default:
                break;
        }
    }

    /**
     * Prepares one attempt: resets run state, picks the location palette, decides whether a
     * countdown runs, loads any race image still null and applies the event's length and camera.
     * Images freed by unloadImages are reloaded here, and updateUnlocks runs last.
     */
    public final void resetGame() {
        endShift = 0;
        idleCounter = 0;
        progress = 0;
        boostAction = -1;
        speed = 40;
        speedGain = 5;
        playerY = 275;
        resultDistance = 0;
        boostMeter = 0;
        actionState = 0;
        randomRange = 5;
        randomValue = -1;
        trackOffsetX = 0;
        flashOffset = 0;
        panTarget = 0;
        blinkFrame = 0;
        personAnim = 0;
        playerSlideTarget = 0;
        bgScrollX = 0;
        countdownIndex = 0;
        countdownTimer = 0;
        jumpOffset = 0;
        jumpCount = 0;
        highJumpFrame = 0;
        tutorialStep = 0;
        phaseTimer = 0;
        raceTime = 0;
        // Without bonus or secret unlocks, the reachable locations follow the saved unlocked
        // stage.
        if (SaveData.bonusUnlocked != 1 && SaveData.secretUnlocked != 1) {
            unlockedStages = SaveData.unlockedStage;
        }
        // Five more speed per level: at level 3 step gains stop at 65.
        speedUpThreshold = 50 + levelIndex * 5;
        bagState = 0;
        // Fifteen band colours per location for drawTrack; a location outside 0 to 7 keeps the
        // previous colours.
        switch (stage) {
            case 0:
                palette[0] = 7455739;
                palette[1] = 4025147;
                palette[2] = 3575856;
                palette[3] = 4239496;
                palette[4] = 7391392;
                palette[5] = 1613928;
                palette[6] = 15658734;
                palette[7] = 5724017;
                palette[8] = 12235465;
                palette[9] = 4025147;
                palette[10] = 10698799;
                palette[11] = 14969904;
                palette[12] = 1613928;
                palette[13] = 7391392;
                palette[14] = 8968376;
                break;
            case 1:
                palette[0] = 14611711;
                palette[1] = 3692560;
                palette[2] = 3706928;
                palette[3] = 8441952;
                palette[4] = 12122248;
                palette[5] = 3706928;
                palette[6] = 10396818;
                palette[7] = 12429931;
                palette[8] = 5921081;
                palette[9] = 6849098;
                palette[10] = 10396818;
                palette[11] = 13554621;
                palette[12] = 3706928;
                palette[13] = 8441952;
                palette[14] = 12122248;
                break;
            case 2:
                palette[0] = 6710518;
                palette[1] = 24939;
                palette[2] = 2198148;
                palette[3] = 6531683;
                palette[4] = 7588690;
                palette[5] = 11924347;
                palette[6] = 13401410;
                palette[7] = 13878483;
                palette[8] = 9141393;
                palette[9] = 11574950;
                palette[10] = 13401410;
                palette[11] = 16106097;
                palette[12] = 2198148;
                palette[13] = 7588690;
                palette[14] = 11924347;
                break;
            case 3:
                palette[0] = 52479;
                palette[1] = 4255089;
                palette[2] = 5550373;
                palette[3] = 7459392;
                palette[4] = 10609216;
                palette[5] = 12773952;
                palette[6] = 14862888;
                palette[7] = 4255089;
                palette[8] = 13275432;
                palette[9] = 14330408;
                palette[10] = 14862888;
                palette[11] = 14862888;
                palette[12] = 7459392;
                palette[13] = 10609216;
                palette[14] = 12773952;
                break;
            case 4:
                palette[0] = 13892607;
                palette[1] = 6851435;
                palette[2] = 8287338;
                palette[3] = 9352823;
                palette[4] = 11849357;
                palette[5] = 14348715;
                palette[6] = 14797713;
                palette[7] = 9354615;
                palette[8] = 9354615;
                palette[9] = 13401410;
                palette[10] = 14797713;
                palette[11] = 14797713;
                palette[12] = 11849357;
                palette[13] = 14348715;
                palette[14] = 15990715;
                break;
            case 5:
                palette[0] = 52479;
                palette[1] = 4025147;
                palette[2] = 5476185;
                palette[3] = 6462055;
                palette[4] = 7383158;
                palette[5] = 5476185;
                palette[6] = 15658734;
                palette[7] = 15658734;
                palette[8] = 13878483;
                palette[9] = 10916011;
                palette[10] = 10698799;
                palette[11] = 14797713;
                palette[12] = 164909;
                palette[13] = 7712837;
                palette[14] = 9488464;
                break;
            case 6:
                palette[0] = 14741752;
                palette[1] = 4025147;
                palette[2] = 5476185;
                palette[3] = 6462055;
                palette[4] = 7383158;
                palette[5] = 14210818;
                palette[6] = 14797713;
                palette[7] = 164909;
                palette[8] = 1658211;
                palette[9] = 13401410;
                palette[10] = 14797713;
                palette[11] = 14797713;
                palette[12] = 9812750;
                palette[13] = 14210818;
                palette[14] = 9488464;
                break;
            case 7:
                palette[0] = 52479;
                palette[1] = 164909;
                palette[2] = 5550373;
                palette[3] = 9488464;
                palette[4] = 14210818;
                palette[5] = 9812750;
                palette[6] = 15384468;
                palette[7] = 164909;
                palette[8] = 1658121;
                palette[9] = 1443703;
                palette[10] = 10254204;
                palette[11] = 15384468;
                palette[12] = 9812750;
                palette[13] = 14210818;
                palette[14] = 9488464;
                break;
            default:
                break;
        }
        // Only timed events outside the tutorial count down; distance events start on the 5 key.
        if (trackType != 0 && trackType != 4 || tutorialMode) {
            readyToStart = false;
        } else {
            readyToStart = true;
        }
        // The runner starts off to the right and eases in; all end flags are cleared.
        playerSlide = 240;
        racePlaying = false;
        finished = false;
        raceLost = false;
        unlockedMsg = false;
        levelUpMsg = false;
        setAction(1);
        setRaceMode(5);
        // The location text page for the map, 12 lines per page.
        pageLines = 12;
        setTextPage(stage + 1);
        // The tutorial uses event 0 and goes straight to the race view with its own 3-line text
        // page, skipping the map.
        if (tutorialMode) {
            trackType = 0;
            loadingTrack = true;
            onTrackView = false;
            slideX = 240;
            scrollY = trackY;
            tutorialActive = true;
            pageLines = 3;
            setTextPage(10);
            if (textOffset < 0) {
                textOffset += pageLines * lineStep;
            }
        }
        if (arrowImage == null) {
            arrowImage = loadImage("/Arrow.png");
        }
        if (hitButtonImages == null) {
            hitButtonImages = new Image[2];
            for (int i = 0; i < 2; i++) {
                hitButtonImages[i] = loadImage("/HitButton" + i + ".png");
            }
        }
        if (arrowSideImages == null) {
            arrowSideImages = new Image[2];
            spritePalette = SpriteLoader.readBytes("/ArrowSide.p");
            spriteData = SpriteLoader.readBytes("/ArrowSide.d");
            for (int i = 0; i < 2; i++) {
                arrowSideImages[i] = SpriteLoader.createImage(4, 9, 2, spriteData, spritePalette, 0, i * 4, 0, 0);
            }
        }
        // mapY depends on the map height, so it is set only when the map loads.
        if (mapImage == null) {
            mapImage = loadImage("/Map.png");
            mapY = mapImage.getHeight() + trackY + 6;
        }
        if (tutorImage == null) {
            tutorImage = loadImage("/Tutor.png");
            tutorImage.getWidth();
        }
        if (standingImage == null) {
            standingImage = loadImage("/Standing.png");
            standingFrameW = standingImage.getWidth();
            standingFrameH = standingImage.getHeight() / 4;
        }
        if (dogRunImage == null) {
            dogRunImage = loadImage("/DogRun.png");
            dogRunFrameW = dogRunImage.getWidth();
            dogRunFrameH = dogRunImage.getHeight() / 3;
        }
        if (stageImage == null) {
            stageImage = loadImage("/stage" + stage + ".png");
        }
        if (fallImage == null) {
            fallImage = loadImage("/Fall2Ground.png");
        }
        if (mapIconsImage == null) {
            mapIconsImage = loadImage("/MapIcons.png");
            mapIconWidth = mapIconsImage.getWidth();
            mapIconHeight = mapIconsImage.getHeight() / 8;
        }
        // Event settings: length, camera start and target, and the images only that event uses.
        switch (trackType) {
            case 0:
                animSpeed = 2;
                trackLength = 10000;
                panTarget = -160;
                break;
            case 1:
                // Spin flights start at velocity 5.
                velocity = 5;
                trackLength = 5000;
                panTarget = -240;
                if (spinImage == null) {
                    spinImage = loadImage("/Spin.png");
                    spinWidth = spinImage.getWidth();
                    spinHeight = spinImage.getHeight() / 2;
                }
                break;
            case 2:
                velocity = 5;
                trackOffsetX = -240;
                panTarget = -240;
                trackLength = 5000;
                if (jumpImage == null) {
                    jumpImage = loadImage("/Jump.png");
                    jumpImageH = jumpImage.getHeight();
                }
                break;
            case 3:
                // jumpTarget stays 0 until takeoff sets it.
                jumpTarget = 0;
                trackLength = 5000;
                panTarget = -240;
                if (highJumpImage == null) {
                    highJumpImage = loadImage("/HighJump.png");
                    highJumpFrameW = highJumpImage.getWidth();
                    highJumpFrameH = highJumpImage.getHeight() / 5;
                }
                if (bagImages == null) {
                    bagImages = new Image[2];
                    spritePalette = SpriteLoader.readBytes("/Bag.p");
                    spriteData = SpriteLoader.readBytes("/Bag.d");
                    for (int i = 0; i < 2; i++) {
                        bagImages[i] = SpriteLoader.createImage(189, 55, 9, spriteData, spritePalette, 0, i * 4, 0, 0);
                    }
                    bagSegmentWidth = bagImages[0].getWidth() / 3;
                    bagHeight = bagImages[0].getHeight();
                }
                if (highPole1Images == null) {
                    highPole1Images = new Image[2];
                    spritePalette = SpriteLoader.readBytes("/HighPole1.p");
                    spriteData = SpriteLoader.readBytes("/HighPole1.d");
                    for (int i = 0; i < 2; i++) {
                        highPole1Images[i] = SpriteLoader.createImage(17, 18, 4, spriteData, spritePalette, 0, i * 4, 0, 0);
                    }
                }
                if (highPole2Images == null) {
                    highPole2Images = new Image[2];
                    spritePalette = SpriteLoader.readBytes("/HighPole2.p");
                    spriteData = SpriteLoader.readBytes("/HighPole2.d");
                    for (int i = 0; i < 2; i++) {
                        highPole2Images[i] = SpriteLoader.createImage(32, 19, 7, spriteData, spritePalette, 0, i * 4, 0, 0);
                    }
                }
                break;
            // Event 4 starts with the camera at -160, the hurdle state cleared and mode 0.
            case 4:
                setRaceMode(0);
                trackOffsetX = -160;
                panTarget = -160;
                animSpeed = 2;
                hurdleHit = 0;
                hurdleSlide = 0;
                trackLength = 11000;
                if (shitImages == null) {
                    shitImages = new Image[2];
                    for (int i = 0; i < 2; i++) {
                        shitImages[i] = loadImage("/Shit" + i + ".png");
                    }
                }
                if (jumpImage == null) {
                    jumpImage = loadImage("/Jump.png");
                    jumpImageH = jumpImage.getHeight();
                }
                break;
            default:
                break;
        }
        // Checks unlocks and saves after each reset.
        updateUnlocks();
    }

    /**
     * Replaces textLines with the page for the given id and scrolls to its top: 1 to 8 are
     * location pages (stage + 1), 10 the tutorial, 11 the final screen, 49 the training intro, 50
     * the story, 51 and 52 instruction topics, 60 the story intro. An unknown id keeps the
     * previous lines.
     */
    public final void setTextPage(int page) {
        textOffset = 0;
        if (page == 60) {
            textLines = new String[]{"Lei Jiang instantly", "hooked up by the", "beauty of the single", "reporter",
                    "from the special's", "broadcast. What makes", "his heart beating", "faster than a speeding",
                    "train is the word that", "came out of her mouth.", "She is looking for an",
                    "ordinary guy who might", "have the determination", "of the Beijing Athletes.",
                    "Either she's joking or", "not, Lei Jiang wants to", "have this woman as his",
                    "wife. Beijing, here I", "come! shouted Lei Jiang", "vigorously."};
            return;
        }
        if (page == 49) {
            textLines = new String[]{"Are you ready to", "engrave your name", "among the best", "athletes in the",
                    "Beijing? You get only", "1 try for each", "discipline. Playing", "the story mode often",
                    "will increase your", "status."};
            return;
        }
        if (page == 50) {
            textLines = new String[]{"Lei Jiang is just like", "any ordinary guy in", "Fujian. As a woodsman,",
                    "his life was pretty", "normal and quite boring", "sometimes. Thanks to his",
                    "imaginary pet, a panda", "name Bao Bao, Lei Jiang", "was never felt alone.",
                    "Until one day, while", "watching the TV, he", "suddenly realizes that", "he needs a real partner,",
                    "a soul mate or in other", "word a wife."};
            return;
        }
        if (page == 51) {
            textLines = new String[]{"Controls", "", "Keypad 4: Step left", "Keypad 6: Step right", "Keypad 5: Action"};
            return;
        }
        if (page == 52) {
            textLines = new String[]{"Game Play", "", "Press 4/6 respectively.", "Pressing it at the", "wrong time will",
                    "decrease your speed", "and reduce your", "stamina bar.", "Press 5 appropriately",
                    "to boost up and jump", "when your stamina bar", "is full."};
            return;
        }
        if (page == 1) {
            textLines = new String[]{"This place is", "well known for", "gambling. Outsmart", "them all since",
                    "no one will be", "betting on a", "newbie like you.", "If you succeeded,", "you are on the",
                    "right track to", "your dream girl."};
            return;
        }
        if (page == 2) {
            textLines = new String[]{"You need", "discipline to", "success. Learn", "it from the", "Dukang producer",
                    "here. Their", "Dukang famous", "for its quality", "and it come", "from their", "discipline in",
                    "producing it."};
            return;
        }
        if (page == 3) {
            textLines = new String[]{"Sichuan is", "famous for", "their", "Mengshan tea.", "They say it", "have the",
                    "healing power.", "You can heal", "yourself here", "but you have", "to prove", "yourself worthy",
                    "of it."};
            return;
        }
        if (page == 4) {
            textLines = new String[]{"Good athlete", "should have good", "taste. This is", "just the right", "season for",
                    "Shanghai river", "crab. They are", "so tasty.", "Better act fast", "than sorry."};
            return;
        }
        if (page == 5) {
            textLines = new String[]{"The Mongolian", "is well known", "for their", "sturdiness.", "Compete and",
                    "learn from them.", "It is a sure", "thing to turn", "your dream", "girl on."};
            return;
        }
        if (page == 6) {
            textLines = new String[]{"Marked today", "as the day", "you will", "find your", "true love.", "You are just",
                    "one step", "from achieving", "your goal.", "Charm her with", "your", "determination.",
                    "This is your", "chance."};
            return;
        }
        if (page == 7) {
            textLines = new String[]{"We are", "impressed with", "your strength", "and", "determination.", "We would like",
                    "to invite you", "to our place", "and do some", "demonstration", "of your will", "power. We",
                    "might learn", "something", "from you."};
            return;
        }
        if (page == 8) {
            textLines = new String[]{"Your", "reputation", "had caught the", "Emperor", "attention.", "You have been",
                    "order to visit", "the Forbidden", "City at once.", "The Emperor", "wants to see",
                    "you. But before", "that you have", "to proof that's", "you are worthy", "to meet him."};
            return;
        }
        if (page == 10) {
            textLines = new String[]{"you can run", "faster when", "tapping the", "right keys at", "the right moment.",
                    "Press 4/6 when", "the number shown", "from the side.", "Your speed and", "stamina bar will",
                    "drop when you", "press wrong key.", "Press 5 when your", "stamina bar is", "full. You will",
                    "accelerate for a", "moment.", "", "Seem like you are", "ready to compete,", "that's all for now"};
            return;
        }
        if (page == 11) {
            textLines = new String[]{"Congratulations", "for making it", "this far in your", "training! If", "you've not",
                    "unlocked the", "secret locations,", "try beating all", "the best records", "or put your",
                    "skills to the real", "test in the", "Tournament mode!"};
        }
    }

    /**
     * Pauses the calling thread; an interruption just ends the pause early.
     */
    public static final void sleep(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Switches screens in two steps: the screen code becomes a loading code at once, so paint
     * shows loading text and the timer stops screen work; then a new thread does the target's slow
     * work and calls changeScreen. The thread runs beside the timer task and writes the same
     * static fields.
     */
    public final void startTransition(final int target) {
        // 31 for 90, 11 and 10, 32 for 80 and 81, 30 for the rest; drawLoading picks its text from
        // this.
        screen = 30;
        if (target != 90 && target != 11 && target != 10) {
            if (target == 80 || target == 81) {
                screen = 32;
            }
        } else {
            screen = 31;
        }
        new Thread() {
            // Target screen; the thread may change it, as score submission (80) lands on 50.
            public int action = target;

            public final void run() {
                try {
                    // 12 and 50 load the title and story images and drop the logo; 82 frees
                    // images; 90 prepares a game; 80 submits the score; 81 logs in.
                    if (action != 12 && action != 50) {
                        if (action == 82) {
                            GameCanvas.this.unloadImages();
                        } else if (action == 90) {
                            GameCanvas.sleep(200);
                            scoreSlot = -1;
                            for (int i = 0; i < 3; i++) {
                                roundResults[i] = -1;
                            }
                            showingResults = false;
                            advanceTrack = false;
                            highlightHeight = 0;
                            roundIndex = 0;
                            GameCanvas.this.paused = false;
                            racing = false;
                            scoreScreen = false;
                            panelHeight = 60;
                            slideX = 0;
                            boxOffsetY = 0;
                            stage = 0;
                            totalScore = 0;
                            if (trainingMode) {
                                trackType = 0;
                                scrollY = trackY;
                                onTrackView = true;
                            } else {
                                if (SaveData.bonusUnlocked != 1 && SaveData.secretUnlocked != 1) {
                                    stage = SaveData.unlockedStage;
                                } else {
                                    stage = 0;
                                }
                                trackType = SaveData.savedTrack;
                                GameCanvas.this.setTextPage(stage + 1);
                                scrollY = mapY;
                                onTrackView = false;
                            }
                            GameCanvas.this.unloadImages();
                            GameCanvas.this.resetGame();
                            GameCanvas.sleep(200);
                            fadingIn = true;
                        } else if (action == 12) {
                            playSound(0);
                        } else if (action == 80) {
                            try {
                                // Sends the pending score; a reply whose first cell is "true"
                                // clears the pending score and saves the returned rank, anything
                                // else is shown as an error with the reply's message.
                                GameCanvas.this.scoreTable = gameData.fetchScores(gameData.pendingScore, 5);
                                if (GameCanvas.this.scoreTable[0][0].equals("true")) {
                                    GameCanvas.this.errorPending = false;
                                    gameData.pendingScore = 0;
                                    gameData.saveScores(gameData.rankInfo[1], GameCanvas.this.scoreTable, stage);
                                } else {
                                    GameCanvas.this.errorPending = true;
                                    GameCanvas.this.errorMessage = GameCanvas.this.scoreTable[0][1];
                                }
                            } catch (Exception e) {
                                GameCanvas.this.errorPending = true;
                                GameCanvas.this.errorMessage = "Connection error...";
                            }
                            action = 50;
                        } else if (action == 81) {
                            try {
                                // Logs in with the stored name and password; a reply not starting
                                // with "true" leaves errorPending set with its message.
                                String[][] result = gameData.login(midlet.userName, midlet.password);
                                GameCanvas.this.errorPending = true;
                                if (result[0][0].equals("true")) {
                                    GameCanvas.this.errorPending = false;
                                }
                                GameCanvas.this.errorMessage = result[0][1];
                            } catch (Exception e) {
                                GameCanvas.this.errorPending = true;
                                GameCanvas.this.errorMessage = "Connection error...";
                            }
                        }
                    } else {
                        if (titleImage == null) {
                            titleImage = loadImage("/Title.png");
                        }
                        if (storyImages == null) {
                            storyImages = new Image[3];
                            for (int i = 0; i < 3; i++) {
                                storyImages[i] = loadImage("/Story" + (i + 1) + ".png");
                            }
                            storyHeight = storyImages[0].getHeight();
                        }
                        mainLogoImage = null;
                    }
                } catch (Exception e) {}
                // Failures inside are swallowed, so the screen change still happens.
                GameCanvas.this.changeScreen(action);
            }
        }.start();
    }

    /**
     * Final step of a transition, run on the loader thread: per-target setup, then the screen code
     * is set, a repaint requested and a collection run.
     */
    public final void changeScreen(int newScreen) {
        // Start-of-game sound: 6, or 1 in the tutorial.
        if (newScreen == 90) {
            trackOffsetX = 0;
            if (!tutorialMode) {
                playSound(6);
            } else {
                playSound(1);
            }
        } else if (newScreen == 10) {
            // First screen: create sound, build menu labels from strings and show this canvas.
            initSound();
            frameCount = 0;
            if (titleImage == null) {
                titleImage = loadImage("/Title.png");
            }
            menuLabels = new String[]{strings[13], strings[14], strings[17], strings[15], strings[16], strings[19], strings[20]};
            subMenuLabels = new String[]{strings[5], strings[42], strings[16], strings[20]};
            midlet.display.setCurrent(midlet.gameScreen);
        } else if (newScreen == 11) {
            // SaveData is created here, so saving needs this screen reached first.
            gameData = new SaveData(midlet);
            scoreTable = gameData.table;
            fadingIn = true;
            playSound(0);
            // The splash assets and the splash canvas are released once the logo screen is reached.
            if (splashImage != null) {
                midlet.splashScreen = null;
                splashImage = null;
                Resources.overlayImage = null;
            }
        } else if (newScreen == 12) {
            // Main menu: clear all game modes; the first entry after introFlag plays the
            // slide-out.
            boxHalfWidth = 0;
            animSpeed = 1;
            setRaceMode(6);
            trainingMode = false;
            scoreScreen = false;
            paused = false;
            onTrackView = false;
            tutorialMode = false;
            tutorialActive = false;
            racing = false;
            racePlaying = false;
            trackOffsetX = 120;
            flashOffset = 120;
            if (introFlag == 1) {
                introFlag = 0;
                slideOutPending = true;
            }
            frameCount = 0;
            if (dogRunImage == null) {
                dogRunImage = loadImage("/DogRun.png");
                dogRunFrameW = dogRunImage.getWidth();
                dogRunFrameH = dogRunImage.getHeight() / 3;
            }
        } else if (newScreen != 42 && newScreen != 81 && newScreen != 80 && newScreen != 41 && newScreen != 60 && newScreen != 50
                && newScreen != 70) {
            // Screen 20 restarts frameCount for its 40-tick close.
            if (newScreen == 20) {
                frameCount = 0;
            }
        } else {
            // 60 loads page 60, or 49 in training; 41 keeps the page its caller set; 50 loads the
            // trophy strip. All reset menuIndex.
            if (newScreen != 41 && newScreen != 60) {
                if (newScreen == 50 && trophyImage == null) {
                    trophyImage = loadImage("/Trophy.png");
                    trophyWidth = trophyImage.getWidth();
                    trophyHeight = trophyImage.getHeight() / 5;
                }
            } else if (!trainingMode) {
                setTextPage(newScreen);
            } else {
                setTextPage(49);
            }
            menuIndex = 0;
            frameCount = 0;
        }
        screen = newScreen;
        repaint();
        System.gc();
    }

    /**
     * 300 ms vibration, only on MIDP 2 with vibration switched on.
     */
    public static final void vibrate() {
        if (midp2 && vibrateSetting == 0) {
            midlet.display.vibrate(300);
        }
    }

    /**
     * Stops current sounds, then enables or disables the player by volume; on the options screen
     * or pause menu sample 5 plays at the new level as a preview.
     */
    public final void applySoundSetting() {
        stopSounds();
        if (volumeLevel == 0) {
            sound.enabled = false;
            return;
        }
        sound.enabled = true;
        if (screen == 70 || paused) {
            playSound(5);
        }
    }

    /**
     * Mutes channels 0 to 9 rather than stopping the player.
     */
    public static final void stopSounds() {
        for (int i = 0; i < 10; i++) {
            sound.setChannelVolume(i, 0);
        }
    }

    /**
     * Mutes all channels first, so one sound plays at a time; volume is volumeLevel * 25.
     */
    public static final void playSound(int index) {
        stopSounds();
        if (index == 0) {
            sound.play(index, volumeLevel * 25, 1, 1);
            return;
        }
        sound.play(index, volumeLevel * 25, 1, 1);
    }

    private static final void initSound() {
        try {
            sound = new Sound();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drops race, menu and story images so the next resetGame or transition reloads only what it
     * needs, then requests a collection.
     */
    public final void unloadImages() {
        mapImage = null;
        arrowImage = null;
        splashImage = null;
        titleImage = null;
        standingImage = null;
        jumpImage = null;
        highJumpImage = null;
        fallImage = null;
        winGameImage = null;
        tutorImage = null;
        // The menu figure strip is dropped only while on the game screen.
        if (screen == 90) {
            dogRunImage = null;
        }
        if (trophyImage != null) {
            trophyImage = null;
        }
        if (shitImages != null) {
            shitImages = null;
        }
        if (extraImages != null) {
            extraImages = null;
        }
        if (arrowSideImages != null) {
            arrowSideImages = null;
        }
        if (spinImage != null) {
            spinImage = null;
        }
        if (stageImage != null) {
            stageImage = null;
        }
        if (storyImages != null) {
            storyImages = null;
        }
        if (otherImages != null) {
            otherImages = null;
        }
        if (miscImages != null) {
            miscImages = null;
        }
        if (hitButtonImages != null) {
            hitButtonImages = null;
        }
        System.gc();
    }

    // vertical bars that slide apart while fading
    public final void drawFadeBars() {
        // Eight 30 px bars tile the width at fade 0; even bars move left and odd bars right by
        // fade, so at 240 all are off screen. Example: at fade 120 bar 0 spans -120 to -90 and bar
        // 1 spans 150 to 180.
        graphics.setColor(50, 50, 50);
        for (int i = 0; i < 4; i++) {
            graphics.fillRect(i * 2 * 30 - fade, 0, 30, 320);
            graphics.fillRect((i * 2 + 1) * 30 + fade, 0, 30, 320);
        }
    }

    /**
     * Eleven 4 px rows, each one pixel further right, form a 44 px tall slanted strip; used for
     * track lines and lane-board ends.
     */
    public final void drawSlant(int x, int y, int width, int r, int g, int b) {
        for (int i = 0; i < 11; i++) {
            graphics.setColor(r, g, b);
            graphics.fillRect(x + i, y + i * 4, width, 4);
        }
    }

    /**
     * Sun backdrop for the final screen: the two colours swap every two ticks, six 15 degree rays
     * fan out 30 degrees apart, then a half disc and the win picture on top.
     */
    public final void drawSun(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        if (colorPhase == 0) {
            graphics.setColor(254, 226, 3);
        } else {
            graphics.setColor(255, 183, 44);
        }
        graphics.fillRect(x, y, width, height);
        if (colorPhase == 0) {
            graphics.setColor(255, 183, 44);
        } else {
            graphics.setColor(254, 226, 3);
        }
        for (int i = 0; i < 6; i++) {
            graphics.fillArc(x - width / 2, y - width / 2 + 3, width * 2, width * 2, 6 + i * 30, 15);
        }
        graphics.setColor(255, 183, 44);
        graphics.fillArc(x + (width - 92) / 2, y + 45, 92, 92, 0, 180);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(winGameImage, x, y + 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Distance board for events 1 and 2: an 800 px strip with 11 numbered squares 50 px apart,
     * starting at number startMark + 1 and moved by offset. Example: startMark 2 numbers them 3 to
     * 13; event 2 uses 12, giving 13 to 23.
     */
    public final void drawLaneBar(int x, int y, int offset, int startMark) {
        drawSlant(x + offset - 50, y, 4, 255, 255, 255);
        drawSlant(x + startMark * 50 + offset + 4, y, 8, 249, 206, 136);
        graphics.fillRect(x + startMark * 50 + offset + 12, y + 4, 795, 34);
        graphics.setColor(117, 66, 28);
        graphics.fillRect(x + startMark * 50 + offset, y, 800, 4);
        graphics.fillRect(x + startMark * 50 + 11 + offset, y + 38, 800, 7);
        drawSlant(x + startMark * 50 + offset, y, 4, 117, 66, 28);
        drawSlant(x + startMark * 50 + offset + 800, y, 8, 117, 66, 28);
        for (int i = 0; i < 11; i++) {
            graphics.fillRect((startMark + 1) * 50 + x + i * 50 + offset - 7, y - 14, 14, 14);
            FontRenderer.drawText("" + (i + startMark + 1), (startMark + 1) * 50 + x + i * 50 + offset, y - 12, 2, 1, 0);
        }
    }

    /**
     * Ground bands in palette colours, shifted by y (the high-jump offset), then the location
     * picture repeated at 120 px steps.
     */
    public final void drawTrack(int y) {
        graphics.setColor(palette[0]);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(palette[1]);
        graphics.fillRect(0, 218 + y, 240, 5);
        graphics.setColor(palette[2]);
        graphics.fillRect(0, 223 + y, 240, 7);
        graphics.setColor(palette[3]);
        graphics.fillRect(0, 230 + y, 240, 10);
        graphics.setColor(palette[4]);
        graphics.fillRect(0, 240 + y, 240, 8);
        graphics.setColor(palette[5]);
        graphics.fillRect(0, 248 + y, 240, 2);
        graphics.setColor(palette[11]);
        graphics.fillRect(0, 250 + y, 240, 45);
        graphics.setColor(palette[6]);
        graphics.fillRect(0, 250 + y, 240, 2);
        graphics.setColor(palette[7]);
        graphics.fillRect(0, 252 + y, 240, 1);
        graphics.setColor(palette[8]);
        graphics.fillRect(0, 253 + y, 240, 2);
        graphics.setColor(palette[10]);
        graphics.fillRect(0, 255 + y, 240, 1);
        graphics.setColor(palette[6]);
        graphics.fillRect(0, 290 + y, 240, 2);
        graphics.setColor(palette[8]);
        graphics.fillRect(0, 292 + y, 240, 1);
        graphics.setColor(palette[7]);
        graphics.fillRect(0, 293 + y, 240, 2);
        graphics.setColor(palette[12]);
        graphics.fillRect(0, 295 + y, 240, 2);
        graphics.setColor(palette[13]);
        graphics.fillRect(0, 297 + y, 240, 8);
        graphics.setColor(palette[14]);
        graphics.fillRect(0, 303 + y, 240, 19);
        // Scrolled by progress / 16 modulo 240, a quarter of the track rate, so the backdrop moves
        // slower than the ground.
        for (int i = 0; i < 4; i++) {
            graphics.drawImage(stageImage, 120 * i - progress / 16 % 240, 218 + y, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Training shows the running score at the bottom right.
        if (trainingMode) {
            FontRenderer.drawText("" + totalScore, 238, 320 - FontRenderer.wideCharHeight - 2, 2, 2, 0);
        }
    }

    /**
     * Draws the step prompt on the side randomValue chose, with the hit marker, and the boost
     * meter while running; the 5-key prompt appears in the last 1000 units of distance events and
     * when the meter is full in event 0.
     */
    public final void drawBoostGauge(int y) {
        if (trackType != 0 && trackType != 4 && progress < trackLength - 1000 || (trackType == 0 || trackType == 4) && progress < trackLength
                || tutorialMode) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(80, 300, 80, 5);
            graphics.fillRect(103, 305, 34, 7);
            if (randomValue < randomRange / 2) {
                graphics.drawImage(numPressImages[0], 0, y, Graphics.TOP | Graphics.LEFT);
                if (boostAction != -1) {
                    graphics.drawImage(hitButtonImages[boostAction], 0,
                            y + (numPressImages[0].getHeight() - hitButtonImages[boostAction].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (randomValue >= randomRange / 2 && randomValue < randomRange) {
                graphics.drawImage(numPressImages[1], 239, y, Graphics.TOP | Graphics.RIGHT);
                if (boostAction != -1) {
                    graphics.drawImage(hitButtonImages[boostAction], 239,
                            y + (numPressImages[0].getHeight() - hitButtonImages[boostAction].getHeight()) / 2, Graphics.TOP | Graphics.RIGHT);
                }
            }
            graphics.setColor(150, 150, 150);
            graphics.fillRect(81, 301, 78, 3);
            // A full meter blinks by drawing its fill only on even ticks.
            if (frameCount % 2 == 0 && boostMeter == 100 || boostMeter < 100) {
                graphics.setColor(255, 0, 0);
                // Fill width is boostMeter * 78 / 100; 50 gives 39 px.
                graphics.fillRect(81, 301, boostMeter * 78 / 100, 3);
            }
            FontRenderer.drawText("boost", 120, 305, 1, 1, 0);
        }
        if ((trackType != 0 && trackType != 4 && progress > trackLength - 1000 || boostMeter == 100 && trackType == 0) && !finished) {
            graphics.setClip(0, y, 240, num5HalfHeight);
            graphics.drawImage(num5Image, 120, y - blinkFrame * num5HalfHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 240, 320);
        }
        if (speed > speedUpThreshold) {
            FontRenderer.drawText("Speed Up!", 120, 80, 2, 1, 0);
        }
    }

    /**
     * Formats as two two-digit parts: 1234 shows 12:34 and 5 shows 00:05.
     */
    public final void drawTime(int x, int y, int time) {
        int major = time / 100;
        int minor = time % 100;
        String majorText = "" + major;
        String minorText = "" + minor;
        if (major < 10) {
            majorText = "0" + major;
        }
        if (minor < 10) {
            minorText = "0" + minor;
        }
        FontRenderer.drawText(majorText + ":" + minorText, x, y, 2, 1, 0);
    }

    /**
     * Formats hundredths as metres: 1305 shows 13.05M, 7 shows 0.07M, and zero or less 0.00M.
     */
    public final void drawDistance(int x, int y, int distance) {
        if (distance > 0) {
            int meters = distance / 100;
            int centimeters = distance % 100;
            String centimeterText = "" + centimeters;
            if (centimeters < 10) {
                centimeterText = "0" + centimeters;
            }
            FontRenderer.drawText("" + meters + "." + centimeterText + "M", x, y, 2, 1, 0);
            return;
        }
        FontRenderer.drawText("0.00M", x, y, 2, 1, 0);
    }

    /**
     * Top panel: bordered dark strip, tutorial text or label, pillars, and in normal play the
     * progress bar, speed bar, attempt dots, time or distance and event name.
     */
    public final void drawPanel(int x, int y, int height) {
        graphics.setColor(70, 0, 0);
        graphics.fillRect(x, y + 2, 240, height - 3);
        graphics.setColor(116, 5, 8);
        graphics.fillRect(x, y + 1, 240, 1);
        graphics.fillRect(x, y + height - 1, 240, 1);
        graphics.setColor(116, 5, 8);
        graphics.fillRect(x, y, 240, 1);
        graphics.fillRect(x, y + height, 240, 1);
        if (tutorialActive && playerSlide == 0) {
            graphics.drawImage(tutorImage, 9, 4, Graphics.TOP | Graphics.LEFT);
            if (tutorialActive && playerSlide == 0) {
                drawTextPage(-textOffset / lineStep + pageLines, 147, 25, 0);
                graphics.drawImage(arrowImages[1], 215 + frameCount % 9 / 3, 305, Graphics.TOP | Graphics.LEFT);
            }
        } else if (tutorialMode) {
            FontRenderer.drawText("Tutorial", 120, 32, 2, 1, 0);
        }
        drawPillars(x, y, height + 6 - pillarHeight + 16);
        if (!helpOpen && !paused && !pauseMenuOpen && !confirmQuit && !confirmSubmit && !exitPending && !tutorialMode) {
            FontRenderer.drawText(strings[80], 118, y + 21 + 8, 1, 0, 0);
            FontRenderer.drawText(strings[78], 58, y + 5, 1, 1, 0);
            FontRenderer.drawText(strings[79], 41, y + 40 + 6, 1, 0, 0);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(152, y + 26 + 2, 48, 9);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(118, y + 40 + 6, 81, 8);
            graphics.fillRect(153, y + 21 + 8, 46, 7);
            graphics.setColor(255, 255, 128);
            graphics.fillRect(119, y + 41 + 6, 79, 3);
            graphics.fillRect(154, y + 22 + 8, 44, 5);
            graphics.setColor(255, 191, 25);
            graphics.fillRect(119, y + 44 + 6, 79, 3);
            // Progress marker position out of 76 px: progress 5000 of 10000 gives 38.
            int distanceBar = progress * 76 / trackLength;
            if (distanceBar > 76) {
                distanceBar = 76;
            }
            // Speed bar out of 44 px: speed 50 gives 22.
            int speedBar = speed * 44 / 100;
            graphics.setColor(250, 0, 0);
            graphics.fillRect(116 + distanceBar - 8 + 11, y + 41 + 6, 4, 6);
            graphics.fillRect(154, y + 22 + 8, speedBar, 5);
            if (!trainingMode) {
                for (int i = 0; i < 3; i++) {
                    if (roundResults[i] == 1) {
                        graphics.setColor(0, 255, 0);
                    } else if (roundResults[i] == 0) {
                        graphics.setColor(255, 0, 0);
                    } else {
                        graphics.setColor(180, 158, 194);
                    }
                    graphics.fillArc(43 + i * 12, y + 26 + 8, 9, 9, 0, 360);
                    graphics.setColor(0, 0, 0);
                    graphics.drawArc(43 + i * 12, y + 26 + 8, 9, 9, 0, 360);
                }
            }
            // Distance events show the distance, timed events the clock.
            if (trackType != 0 && trackType != 4) {
                drawDistance(58, y + 15 + 2, resultDistance);
            } else {
                drawTime(58, y + 15 + 2, raceTime);
            }
            FontRenderer.drawText(strings[63 + trackType], 151, y + 7, 2, 1, 0);
        }
    }

    /**
     * The failure sequence draws the runner standing on a grey ellipse; the final screen shows the
     * sun, then the training score or the scrolling completion text.
     */
    public final void drawEndScreen() {
        if (!scoreScreen) {
            graphics.setColor(222, 222, 222);
            graphics.fillArc(47, 240, 146, 18, 0, 360);
            drawPlayer(graphics, 120 + sway, playerY, 0);
            FontRenderer.drawText(strings[87], 120, 80, 2, 1, 0);
            return;
        }
        FontRenderer.drawText(strings[89], 120, 80, 2, 1, 0);
        drawSun(20, 106, 200, 86);
        if (trainingMode) {
            FontRenderer.drawText("Score: " + totalScore, 120, 216, 2, 1, 0);
            return;
        }
        drawTextPage(-textOffset / lineStep + pageLines, 120, 240, 0);
    }

    /**
     * Draws the race scene while any of it is visible (slideX above 0): ground, event props,
     * shadows, lines, runner and figure, hurdles, markers, prompts, panel and status text. While
     * slideX is below 240 the panel covers the right part and slides out to the right.
     */
    public final void drawRace() {
        if (slideX > 0) {
            // The figure leads the runner by the slide and pan; flashOffset lifts it and
            // jumpOffset follows the high-jump shift.
            int dogX = 30 - sway + playerSlide + trackOffsetX - endShift;
            int dogY = 275 - flashOffset + jumpOffset;
            // The shadow offset grows with speed, but not below 20 less endShift.
            int shadowOffset = speed / 2 - endShift;
            if (shadowOffset < 20) {
                shadowOffset = 20 - endShift;
            }
            drawTrack(jumpOffset);
            if (trackType != 1 && trackType != 2) {
                if (trackType == 3) {
                    // Event 3: takeoff line, and the bar drawn behind the runner until the jump
                    // result reaches jumpTarget.
                    drawSlant(60 + trackLength / 4 - progress / 4 - endShift, 250 + jumpOffset, 8, 250, 250, 250);
                    if (resultDistance <= jumpTarget) {
                        drawBag(60 + trackLength / 4 - progress / 4 - endShift, 255 + jumpOffset, 106, 240);
                    }
                }
            } else {
                // Events 1 and 2 draw the distance board at half the progress rate.
                int startMark = 2;
                if (trackType == 2) {
                    startMark = 12;
                }
                drawLaneBar(120 + trackLength / 2 - endShift, 249, -progress / 2, startMark);
            }
            if (playerY == 275 && jumpOffset == 0) {
                graphics.setColor(84, 68, 64);
                graphics.fillArc(80 + sway + playerSlide + shadowOffset - 20 - 5, 269, 50, 12, 0, 360);
            }
            if (dogY == 275) {
                graphics.setColor(84, 68, 64);
                if (trackType != 4 && !tutorialMode && !finished && playerSlide == 0 || trackType == 1 && spinAction) {
                    if (trackType != 2 && trackType != 4) {
                        graphics.fillArc(dogX - dogRunFrameW / 2, dogY - 8, 50, 12, 0, 360);
                    } else {
                        graphics.fillArc(30 - sway + shadowOffset + trackOffsetX - dogRunFrameW / 2 - 30, dogY - 8, 50, 12, 0, 360);
                    }
                }
            }
            // Start line, which leaves with the runner slide, and for timed events the finish line
            // trackLength / 4 pixels on: 2500 for event 0.
            if (!tutorialMode) {
                drawSlant(120 - progress / 4 + playerSlide, 250 + jumpOffset, 8, 250, 250, 250);
                if (trackType == 0 || trackType == 4) {
                    drawSlant(120 + trackLength / 4 - progress / 4 - endShift, 250 + jumpOffset, 8, 250, 250, 250);
                }
            }
            if (flashOffset != 0 && frameCount % 2 == 0) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(0, 0, 240, 320);
            }
            if (trackType != 4 && !tutorialMode && !finished && playerSlide == 0) {
                drawDog(graphics, dogX, dogY);
            }
            // Runner drawn here except in event 4, where hurdles go first so the runner covers
            // them.
            if (trackType != 4 && hurdleSlide == 0) {
                drawPlayer(graphics, 80 + sway - endShift, playerY - hurdleLift, 20 + playerSlide);
            }
            if (trackType == 4) {
                // Only hurdles in the visible range are drawn.
                for (int i = 1; i <= trackLength / 1000 - 1; i++) {
                    if (120 + i * 250 - progress / 4 - endShift < 240 + endShift && 120 + i * 250 - progress / 4 - endShift > -120 + endShift) {
                        graphics.drawImage(shitImages[hurdleHit], 120 + i * 250 - progress / 4, 286, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            // Once the jump result reaches its target, the bag is drawn again over the runner.
            if (trackType == 3 && resultDistance == jumpTarget && !finished) {
                drawBag(60 + trackLength / 4 - progress / 4 - endShift, 255 + jumpOffset, 106, 240);
            }
            if (trackType == 4 && hurdleSlide <= 5) {
                drawPlayer(graphics, 80 + sway - endShift, playerY - hurdleLift, 20 + playerSlide);
            }
            // Distance markers every 250 px labelled i * 10, up to trackLength / 1000 of them: 10
            // to 100 in event 0.
            if ((trackType == 0 || trackType == 4) && !tutorialMode) {
                for (int i = 1; i <= trackLength / 1000; i++) {
                    if (120 + i * 250 - 10 - progress / 4 < 240) {
                        graphics.fillRect(120 + i * 250 - progress / 4 - endShift, 274, 20, 20);
                        FontRenderer.drawText("" + i * 10, 120 + i * 250 - progress / 4 + 10 - endShift, 279, 2, 1, 0);
                    }
                }
            }
            // Prompts and meter while the attempt runs: in event 2 only on the ground before the
            // third hop, in other events before the end and not mid high jump.
            if ((trackType == 2 && jumpOffset == 0 && playerY == 275 && jumpCount < 3 || trackType != 2 && progress < trackLength && jumpOffset == 0
                    || tutorialMode) && !tutorialActive && racePlaying) {
                drawBoostGauge(160);
            }
            if (speed > speedUpThreshold) {
                drawSpeedLines(60 + sway - endShift, playerY - hurdleLift - runningFrameH);
            }
            // Blinking hints before a distance event starts and before the first hurdle run.
            if (trackType != 0 && trackType != 4 && !racePlaying && playerSlide == 0 && !tutorialMode && frameCount % 10 < 5 && !finished
                    && !winRace && !raceLost) {
                FontRenderer.drawText("(" + strings[83] + ")", 120, 160, 1, 1, 0);
            } else if (trackType == 4 && !racePlaying && progress == 0) {
                FontRenderer.drawText("(press 5 to Jump)", 120, 160, 1, 1, 0);
            }
            if (tutorialMode) {
                drawPanel(0, 0, 76);
            } else {
                drawPanel(0, 0, panelHeight);
            }
            // Race title box at half-width 38 shows the countdown, the foul message or the
            // training end.
            if (slideX == 240 && !paused && !tutorialMode) {
                boxOffsetY = 0;
                boxHalfWidth = 38;
                if ((readyToStart || finished || winRace && trainingMode && progress <= trackLength) && !paused && playerSlide == 0
                        && !pauseMenuOpen && !exitPending && !tutorialMode) {
                    drawTitleBox(120, 80);
                    if (finished) {
                        graphics.drawImage(tutorImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
            }
            // Blinking verdict for the attempt from roundResults.
            if ((winRace || raceLost) && frameCount % 10 < 5 && !trainingMode) {
                if (roundResults[roundIndex] != 0) {
                    FontRenderer.drawText(strings[82], 120, 106, 2, 1, 0);
                } else {
                    FontRenderer.drawText(strings[93], 120, 106, 2, 1, 0);
                }
            }
        }
        if (slideX < 240) {
            graphics.setColor(70, 0, 0);
            graphics.fillRect(slideX, 0, 240, 320);
            drawMapScreen(slideX, 0);
            // 75 is the width handleMapKey waits for.
            boxHalfWidth = 75;
            drawTitleBox(slideX + 120, 5 + scrollY);
        }
    }

    /**
     * Four entries 40 px apart from y 106; the selected one blinks and arrows either side wiggle 0
     * to 2 px with frameCount % 9 / 3.
     */
    public final void drawPauseMenu() {
        if (dialogSize == 0 && !helpOpen) {
            boxHalfWidth = 60;
            drawTitleBox(120, 28);
            for (int i = 0; i < 4; i++) {
                if (menuIndex != i) {
                    FontRenderer.drawText(subMenuLabels[i], 120, 106 + i * 40, 2, 1, 0);
                }
            }
            if (frameCount % 10 < 5) {
                FontRenderer.drawText(subMenuLabels[menuIndex], 120, 106 + menuIndex * 40, 2, 1, 0);
            }
            graphics.drawImage(arrowImages[0], 120 + FontRenderer.measureText(subMenuLabels[menuIndex], 2) / 2 + 10 - frameCount % 9 / 3,
                    106 + menuIndex * 40, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(arrowImages[1], 120 - FontRenderer.measureText(subMenuLabels[menuIndex], 2) / 2 - 10 + frameCount % 9 / 3,
                    106 + menuIndex * 40, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a soft-key background and one frame of Buttons.png by clipping. bobToggle lifts the
     * button a pixel on alternate three-tick spans.
     */
    public final void drawButton(int x, int y, int frame, int side) {
        int anchor = Graphics.TOP | Graphics.LEFT;
        int bgAnchor = Graphics.BOTTOM | Graphics.LEFT;
        if (side == 1) {
            anchor = Graphics.TOP | Graphics.RIGHT;
            bgAnchor = Graphics.BOTTOM | Graphics.RIGHT;
        }
        // side 1 anchors to the right edge, side 0 to the left.
        graphics.drawImage(buttonBgImages[side], x, y + 1, bgAnchor);
        // Side 1 anchors at the right, so the clip moves left by a frame width.
        graphics.setClip(x - side * buttonsFrameW, y - buttonsFrameH - bobToggle, buttonsFrameW, buttonsFrameH);
        graphics.drawImage(buttonsImage, x, y - buttonsFrameH - frame * buttonsFrameH - bobToggle, anchor);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Parchment box of half-width boxHalfWidth with scroll ends. Off the game screen it shows the
     * selected menu label; in the game it shows, by priority, the event name on the table, the
     * location name on the map, the foul message, the countdown, or the pause label.
     */
    public final void drawTitleBox(int x, int y) {
        // Main menu arrows wiggle 0 to 2 px inside the pillars.
        if (screen == 12) {
            int wiggle = frameCount % 3;
            graphics.drawImage(arrowImages[0], x - 120 + pillarWidth + wiggle, y + scrollImageHeight / 2 + boxOffsetY,
                    Graphics.VCENTER | Graphics.LEFT);
            graphics.drawImage(arrowImages[1], x + 120 - pillarWidth - wiggle, y + scrollImageHeight / 2 + boxOffsetY,
                    Graphics.VCENTER | Graphics.RIGHT);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x - boxHalfWidth, y + 10, boxHalfWidth * 2, 2);
        graphics.fillRect(x - boxHalfWidth, y + 9 + 34, boxHalfWidth * 2, 2);
        graphics.setColor(82, 82, 82);
        graphics.fillRect(x - boxHalfWidth, y + 12, boxHalfWidth * 2, 2);
        graphics.fillRect(x - boxHalfWidth, y + 9 + 32, boxHalfWidth * 2, 2);
        graphics.setColor(225, 201, 177);
        graphics.fillRect(x - boxHalfWidth, y + 12, boxHalfWidth * 2, 31);
        graphics.drawImage(scrollImages[0], x - 14 - boxHalfWidth, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(scrollImages[1], x + 13 + boxHalfWidth, y, Graphics.TOP | Graphics.RIGHT);
        if (screen != 90) {
            FontRenderer.drawTextInClip(menuLabels[menuSelection], x, y + 14 + 7, 2, 1, 0, x - boxHalfWidth, y + 7 + 7,
                    boxHalfWidth * 2, 32);
            return;
        }
        if (slideX != 240 && scrollY == trackY) {
            FontRenderer.drawText(strings[63 + trackType], x, y + 14 + 7, 2, 1, 0);
            return;
        }
        if (slideX < 240) {
            FontRenderer.drawText(strings[68 + stage], x, y + 14 + 7, 2, 1, 0);
            return;
        }
        if (finished) {
            FontRenderer.drawText(strings[81], x, y + 14 + 7, 2, 1, 0);
            return;
        }
        if (readyToStart && !paused && !helpOpen) {
            FontRenderer.drawText(countdownLabels[countdownIndex], x, y + 14 + 7, 2, 1, 0);
            return;
        }
        if (paused || helpOpen) {
            FontRenderer.drawText(strings[4], x, y + 14 + 7, 2, 1, 0);
        }
    }

    /**
     * Icon carousel: the strip menuIcons[1] shifts one icon per selection, with a second copy 7
     * icons away so the ends wrap, and the highlighted icon comes from menuIcons[0] clipped to one
     * cell. Dust and figure follow screenSlide.
     */
    public final void drawMenuScreen(int x, int y) {
        if (screen == 12) {
            graphics.drawImage(menuIcons[1], 120 + (menuSelection < 4 ? -icon1Height * 7 : icon1Height * 7) - icon1Height / 2 - icon1Height * menuSelection,
                    160 - icon1Height / 2 - icon1Height / 4, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(menuIcons[1], 120 - icon1Height / 2 - icon1Height * menuSelection, 160 - icon1Height / 2 - icon1Height / 4,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setClip(120 - icon0Height / 2, 160 - icon0Height / 2 - icon0Height / 4, icon0Height, icon0Height);
            graphics.drawImage(menuIcons[0], 120 - icon0Height / 2 - menuSelection * icon0Height, 160 - icon0Height / 2 - icon0Height / 4,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
        }
        drawDust(graphics, 120 - dogRunFrameW / 2 + screenSlide, 320);
        drawDog(graphics, 120 + screenSlide, 315);
    }

    /**
     * Map position of each location's marker; the arrow bobs with arrowBob.
     */
    public final void drawMapArrow(int stageIndex, int y) {
        int arrowX = 0;
        int arrowY = 0;
        switch (stageIndex) {
            case 0:
                arrowX = 205;
                arrowY = 65;
                break;
            case 1:
                arrowX = 155;
                arrowY = 70;
                break;
            case 2:
                arrowX = 125;
                arrowY = 65;
                break;
            case 3:
                arrowX = 145;
                arrowY = 35;
                break;
            case 4:
                arrowX = 63;
                arrowY = 40;
                break;
            case 5:
                arrowX = 86;
                arrowY = 33;
                break;
            case 6:
                arrowX = 66;
                arrowY = 97;
                break;
            case 7:
                arrowX = 78;
                arrowY = 23;
                break;
            default:
                break;
        }
        graphics.drawImage(arrowImage, arrowX, arrowY - arrowBob + y - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Icons for locations 0 to unlockedStages; icon i shows frame i of the eight-frame strip.
     */
    public final void drawMapIcons(int y) {
        iconX[0] = 205 - mapIconWidth / 2;
        iconY[0] = 65 - mapIconHeight / 2;
        iconX[1] = 155 - mapIconWidth / 2;
        iconY[1] = 70 - mapIconHeight / 2;
        iconX[2] = 125 - mapIconWidth / 2;
        iconY[2] = 60;
        iconX[3] = 145 - mapIconWidth / 2 + 5;
        iconY[3] = 35 - mapIconHeight / 2 - 4;
        iconX[4] = 63 - mapIconWidth + 10;
        iconY[4] = 40 - mapIconHeight / 2;
        iconX[5] = 86 - mapIconWidth / 2;
        iconY[5] = 25;
        iconX[6] = 66 - mapIconWidth / 2;
        iconY[6] = 87;
        iconX[7] = 78 - mapIconWidth + 15;
        iconY[7] = 23 - mapIconHeight / 2 - 8;
        for (int i = 0; i < unlockedStages + 1; i++) {
            graphics.setClip(iconX[i], y + iconY[i], mapIconWidth, mapIconHeight);
            graphics.drawImage(mapIconsImage, iconX[i], y + iconY[i] - mapIconHeight * i, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Map and record panel at horizontal offset x. The map sits at mapTop = scrollY - mapY, fully
     * shown when scrollY equals mapY and moving up and out as the scroll heads for the table. The
     * table appears only when the scroll rests on trackY.
     */
    public final void drawMapScreen(int x, int y) {
        // visibleLines ends the text page at the usual pageLines past the first shown line.
        int mapTop = scrollY - mapY;
        int visibleLines = -textOffset / lineStep + pageLines;
        if (scrollY > trackY) {
            drawGradientBox(graphics, 1, mapTop, 238, mapImage.getHeight() + 6, "239|239|247|217|205|222|180|154|194|31|79|191|&");
            graphics.drawImage(mapImage, 120, mapTop + 4, Graphics.TOP | Graphics.HCENTER);
            if (scrollY == mapY) {
                drawTextPage(visibleLines, 97, 290, 1);
            }
            drawMapIcons(mapTop + 1);
            drawMapArrow(stage, mapTop + 1);
        }
        if (scrollY == trackY) {
            int tableY = 46 + scrollY - trackY + 28;
            graphics.setColor(205, 12, 17);
            graphics.fillRect(x, y + tableY + 2, 240, 89);
            graphics.setColor(116, 5, 8);
            graphics.fillRect(x, y + tableY + 1, 240, 1);
            graphics.fillRect(x, y + tableY + 92 - 1, 240, 1);
            graphics.setColor(255, 245, 83);
            graphics.fillRect(x, y + tableY, 240, 1);
            graphics.fillRect(x, y + tableY + 92, 240, 1);
            for (int i = 0; i < 5; i++) {
                FontRenderer.drawText(!trainingMode ? strings[58 + i] : strings[63 + i], x + 30, y + tableY + 6 + i * 18, 1, 0, 0);
                // Record rows: timed events show drawTime, distance events drawDistance, and the
                // new record's row blinks off 2 ticks in 5. In training the rows are events, with
                // rows 0 and 4 as times and the rest as distances.
                if ((trackType != 0 && trackType != 4 || trainingMode || (scoreSlot != i || frameCount % 5 >= 3 || trainingMode) && scoreSlot == i)
                        && (i != 0 && i != 4 || !trainingMode)) {
                    if (trackType != 0 && trackType != 4 && !trainingMode && (scoreSlot == i && frameCount % 5 < 3 && !trainingMode || scoreSlot != i)
                            || i != 0 && i != 4 && trainingMode) {
                        drawDistance(x + 180, y + tableY + 4 + i * 18,
                                !trainingMode ? i == 4 && scoreSlot == 4 ? roundScore : SaveData.records[stage][trackType][i] : SaveData.bonusScores[i]);
                    }
                } else {
                    drawTime(x + 180, y + tableY + 4 + i * 18,
                            !trainingMode ? i == 4 && scoreSlot == 4 ? roundScore : SaveData.records[stage][trackType][i] : SaveData.bonusScores[i]);
                }
                graphics.setColor(248, 200, 120);
                graphics.fillRect(0, y + tableY + 4 + i * 18, 240, highlightHeight);
            }
            FontRenderer.drawText(strings[76], x + 30, y + tableY + 108, 1, 0, 0);
            graphics.setColor(250, 250, 250);
            graphics.fillRect(x + 30, y + tableY + 126, 71, 7);
            // Level bar: ten 6x5 cells, red where coins reach the threshold; levelIndex is
            // recomputed in the same loop.
            for (int i = 0; i < 10; i++) {
                if (SaveData.coins >= levelThresholds[i]) {
                    graphics.setColor(255, 0, 0);
                    levelIndex = i + 1;
                    if (levelIndex > 10) {
                        levelIndex = 10;
                    }
                } else {
                    graphics.setColor(0, 0, 0);
                }
                graphics.fillRect(x + 30 + 1 + i * 7, y + tableY + 1 + 126, 6, 5);
            }
            graphics.setColor(255, 245, 83);
            graphics.fillRect(x + 120 + 10, y + tableY, 1, 92);
            for (int i = 0; i < 4; i++) {
                graphics.fillRect(x, y + tableY + 19 + i * 18, 240, 1);
            }
            // A green mark when first place of this event has been starred.
            if (SaveData.starred[stage][trackType] == 1 && !trainingMode) {
                graphics.setColor(0, 255, 0);
                graphics.fillRect(x + 120 + 10, y + tableY + 4, 5, 5);
            }
            FontRenderer.drawText(strings[77], x + 30, y + tableY + 144, 1, 0, 0);
            // Coins against the next level's threshold.
            FontRenderer.drawText("" + SaveData.coins + "/" + levelThresholds[levelIndex], x + 30, y + tableY + 162, 1, 0, 0);
            if (trainingMode) {
                FontRenderer.drawText("" + totalScore, x + 30, y + tableY + 180, 2, 0, 0);
            }
            drawDust(graphics, x + 120, 318 + scrollY - trackY);
        }
        // On the map, arrows show that a previous or next location can be chosen.
        if (!onTrackView && scrollY == mapY) {
            graphics.drawImage(tutorImage, 14, 320, Graphics.BOTTOM | Graphics.LEFT);
            if (stage > 0) {
                graphics.drawImage(arrowImages[0], x + 120 - 15 - frameCount % 9 / 3, 304, Graphics.TOP | Graphics.RIGHT);
            }
            if (stage < unlockedStages) {
                graphics.drawImage(arrowImages[1], x + 120 + 15 + frameCount % 9 / 3, 304, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Pillars move with the panel scroll.
        drawPillars(x, scrollY, 320 - pillarHeight + 20);
        if (levelUpMsg && frameCount < 30 && frameCount % 10 < 5 && onTrackView) {
            FontRenderer.drawText("Level Up!", x + 160, 160 + FontRenderer.wideCharHeight, 2, 1, 0);
        }
        // Notices under the map: locations 6 and 7 blink a label, and a fresh unlock shows for 30
        // ticks.
        if (scrollY > trackY) {
            if ((stage == 6 || stage == 7) && frameCount % 5 < 3) {
                FontRenderer.drawText("Bonus Location", 120, mapTop + mapImage.getHeight() + 10, 1, 1, 0);
            }
            if (unlockedMsg && frameCount < 30 && frameCount % 5 < 3) {
                if (unlockedStages < 6) {
                    FontRenderer.drawText("Unlocked Location", 120, mapTop + mapImage.getHeight(), 2, 1, 0);
                    return;
                }
                FontRenderer.drawText("Unlocked Bonus Location", 120, mapTop + mapImage.getHeight(), 1, 1, 0);
            }
        }
    }

    /**
     * Two striped pillars at the screen edges from y + pillarHeight down to the bottom caps, with
     * cap images above and below; height spans caps included.
     */
    public final void drawPillars(int x, int y, int height) {
        int[] widths = {pillarWidth, 19, 13, 4};
        for (int side = 0; side < 2; side++) {
            graphics.setColor(116, 5, 8);
            graphics.fillRect(x + (240 - widths[0]) * side, y + pillarHeight, widths[0], height - pillarHeight - 2);
            graphics.setColor(156, 8, 12);
            graphics.fillRect(x + 3 + (240 - pillarWidth - 1) * side, y + pillarHeight, widths[1], height - pillarHeight - 3);
            graphics.setColor(205, 12, 17);
            graphics.fillRect(x + 6 + (240 - pillarWidth - 1) * side, y + pillarHeight, widths[2], height - pillarHeight - 4);
            graphics.setColor(255, 90, 0);
            graphics.fillRect(x + pillarWidth / 2 - widths[3] / 2 + 1 + (240 - pillarWidth - widths[3] / 2) * side, y + pillarHeight, widths[3],
                    height - pillarHeight - 4);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(x + pillarWidth + (240 - pillarWidth * 2 - 1) * side, y + pillarHeight, 1, height - pillarHeight - 2);
        }
        for (int side = 0; side < 2; side++) {
            int anchor = Graphics.TOP | Graphics.LEFT;
            if (side == 1) {
                anchor = Graphics.TOP | Graphics.RIGHT;
            }
            graphics.drawImage(pillarImages[side], x + 1 + 238 * side, y, anchor);
            graphics.drawImage(pillarImages[side + 2], x + 1 + 238 * side, y + height - pillarHeight, anchor);
        }
    }

    /**
     * Shows dust frame dustFrame from the strip; each frame moves the clip half a frame left and
     * an eighth up, so the puff spreads as it plays.
     */
    public final void drawDust(Graphics g, int x, int y) {
        g.setClip(x - dustFrameWidth / 2 * dustFrame, y - dustFrameWidth - dustFrameWidth / 8 * dustFrame, dustFrameWidth, dustHeight);
        g.drawImage(dustImage, x + dustFrameWidth - dustFrameWidth / 2 * dustFrame + dustFrameWidth * dustFrame,
                y - dustFrameWidth - dustFrameWidth / 8 * dustFrame, Graphics.TOP | Graphics.RIGHT);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Five white streaks behind the runner.
     */
    public final void drawSpeedLines(int x, int y) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x, y, 20, 1);
        graphics.fillRect(x - 10, y + 6, 15, 1);
        graphics.fillRect(x - 2, y + 13, 15, 1);
        graphics.fillRect(x - 12, y + 15, 15, 1);
        graphics.fillRect(x - 6, y + 30, 20, 1);
    }

    // high jump bar with the landing bag
    public final void drawBag(int x, int y, int barHeight, int width) {
        // bagState 0 to 2 pick stripe sets that sit lower as the bag flattens (3 draws none), and
        // the bag ends are the bagState-th segment of each end strip; the bar sits barHeight above
        // y between two posts.
        if (bagState == 0) {
            graphics.setColor(250, 209, 189);
            graphics.fillRect(x + 15, y - bagHeight, width, 3);
            graphics.setColor(252, 173, 55);
            graphics.fillRect(x + 15, y - bagHeight + 3, width, 3);
            graphics.setColor(215, 137, 21);
            graphics.fillRect(x + 15, y - bagHeight + 6, width, 3);
            graphics.setColor(139, 26, 8);
            graphics.fillRect(x + 15, y - bagHeight + 9, width, 16);
            graphics.setColor(180, 45, 23);
            graphics.fillRect(x + 15, y - bagHeight + 25, width, 2);
            graphics.setColor(219, 76, 28);
            graphics.fillRect(x + 15, y - bagHeight + 27, width, 2);
            graphics.setColor(254, 93, 39);
            graphics.fillRect(x + 15, y - bagHeight + 29, width, 18);
            graphics.setColor(219, 76, 28);
            graphics.fillRect(x + 15, y - bagHeight + 47, width, 8);
        } else if (bagState == 1) {
            graphics.setColor(252, 173, 55);
            graphics.fillRect(x + 15, y - bagHeight + 10, width, 3);
            graphics.setColor(250, 209, 189);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 3, width, 5);
            graphics.setColor(252, 173, 55);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 8, width, 2);
            graphics.setColor(215, 137, 21);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 10, width, 3);
            graphics.setColor(139, 26, 8);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 13, width, 5);
            graphics.setColor(180, 45, 23);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 18, width, 3);
            graphics.setColor(219, 76, 28);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 21, width, 3);
            graphics.setColor(254, 93, 39);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 24, width, 11);
            graphics.setColor(219, 76, 28);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 35, width, 9);
            graphics.setColor(180, 45, 23);
            graphics.fillRect(x + 15, y - bagHeight + 10 + 44, width, 1);
        } else if (bagState == 2) {
            graphics.setColor(215, 137, 21);
            graphics.fillRect(x + 15, y - bagHeight + 18, width, 3);
            graphics.setColor(252, 173, 55);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 3, width, 3);
            graphics.setColor(250, 209, 189);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 6, width, 3);
            graphics.setColor(252, 173, 55);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 9, width, 3);
            graphics.setColor(215, 137, 21);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 12, width, 2);
            graphics.setColor(139, 26, 8);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 14, width, 2);
            graphics.setColor(180, 45, 23);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 16, width, 2);
            graphics.setColor(219, 76, 28);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 18, width, 2);
            graphics.setColor(254, 93, 39);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 20, width, 9);
            graphics.setColor(219, 76, 28);
            graphics.fillRect(x + 15, y - bagHeight + 18 + 29, width, 8);
        }
        graphics.setClip(x + 15, y - bagHeight, bagSegmentWidth, bagHeight);
        graphics.drawImage(bagImages[0], x + 15 - bagSegmentWidth * bagState, y - bagHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x + width - bagSegmentWidth + 15, y - bagHeight, bagSegmentWidth, bagHeight);
        graphics.drawImage(bagImages[1], x + width + 15 + bagSegmentWidth * bagState, y - bagHeight, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(0, 0, 240, 320);
        for (int side = 0; side < 2; side++) {
            graphics.setColor(180, 197, 215);
            graphics.fillRect(x + 8 + 5 + (side == 1 ? width + 4 : 0), y - barHeight, 2, barHeight);
            graphics.setColor(108, 140, 157);
            graphics.fillRect(x + 8 + 7 + (side == 1 ? width : 0), y - barHeight, 2, barHeight);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(x + 8 + 4 + (side == 1 ? width + 2 : 0), y - barHeight, 1, barHeight);
            graphics.fillRect(x + 8 + 9 + (side == 1 ? width + 2 : 0), y - barHeight, 1, barHeight);
        }
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 14, y - barHeight - 1, width, 1);
        graphics.fillRect(x + 14, y - barHeight + 2, width, 1);
        graphics.setColor(243, 7, 4);
        graphics.fillRect(x + 14, y - barHeight, width, 2);
        graphics.drawImage(highPole1Images[0], x + 4, y - barHeight, Graphics.VCENTER | Graphics.LEFT);
        graphics.drawImage(highPole1Images[1], x + 4 + width + 7, y - barHeight, Graphics.VCENTER | Graphics.LEFT);
        graphics.drawImage(highPole2Images[0], x, y, Graphics.VCENTER | Graphics.LEFT);
        graphics.drawImage(highPole2Images[1], x + width, y, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Draws the runner for the current pose from strip images by clipping to one frame. Running
     * adds a head at per-frame offsets; standing adds one only in row 0.
     */
    public static final void drawPlayer(Graphics g, int x, int y, int offset) {
        if (runAction) {
            int headY;
            // Head offset per run frame: frames 0 and 3 sit lower and further right.
            if (runFrame == 0) {
                headY = 7;
            } else if (runFrame == 2) {
                headY = 2;
            } else if (runFrame == 3) {
                headY = 7;
            } else {
                headY = 0;
            }
            int headX;
            if (runFrame != 0 && runFrame != 3) {
                headX = 14;
            } else {
                headX = 18;
            }
            // While hurdleLift is 40 the runner is in a jump, so the jump sprite replaces the run
            // cycle.
            if (y - runningFrameH < 320 && hurdleLift != 40) {
                g.setClip(x - runningFrameW / 2 + offset, y - runningFrameH, runningFrameW, runningFrameH);
                g.drawImage(runningImage, x + offset, y - runningFrameH - runFrame * runningFrameH, Graphics.TOP | Graphics.HCENTER);
                if (y - headFrameH - runningFrameH + 13 < 320) {
                    g.setClip(x + offset - headFrameW / 2 + headX, y + 7 + headY - runningFrameH - headFrameH, headFrameW, headFrameH);
                    g.drawImage(headImage, x + offset + headX, y + 7 + headY - runningFrameH - headFrameH - headFrameH * headBobToggle,
                            Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                g.drawImage(jumpImage, x + offset - 2, y - jumpImageH - 9, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (standAction) {
            // Standing row personAnim; the head uses headFrame.
            g.setClip(x - standingFrameW / 2 + offset, y - standingFrameH, standingFrameW, standingFrameH);
            g.drawImage(standingImage, x + offset, y - standingFrameH - standingFrameH * personAnim, Graphics.TOP | Graphics.HCENTER);
            if (personAnim == 0) {
                g.setClip(x + offset - headFrameW / 2 + 2, y + 6 - standingFrameH - headFrameH, headFrameW, headFrameH);
                g.drawImage(headImage, x + offset + 2, y + 6 - standingFrameH - headFrameH - headFrameH * headFrame, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (highJumpAction) {
            // High-jump frame from the five-frame strip.
            g.setClip(x - highJumpFrameW / 2 + offset, y - highJumpFrameH, highJumpFrameW, highJumpFrameH);
            g.drawImage(highJumpImage, x + offset, y - highJumpFrameH - highJumpFrame * highJumpFrameH, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, 240, 320);
        } else if (!idleAction) {
            if (spinAction) {
                g.setClip(x + offset - spinWidth / 2, y - spinHeight, spinWidth, spinHeight);
                // spinPose selects a frame from the two-frame strip.
                g.drawImage(spinImage, x + offset, y + spinHeight - spinHeight * spinPose, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (fallAction) {
                // A fall clears the hurdle lift so the fall image sits on the ground.
                hurdleLift = 0;
                g.drawImage(fallImage, x + offset, y + 10, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (spinBackAction) {
                g.setClip(x + offset - spinWidth / 2, y - spinHeight, spinWidth, spinHeight);
                // spinPose picks the frame from the two-frame strip.
                g.drawImage(spinImage, x + offset, y - spinHeight * spinPose, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (hopAction) {
                int headY;
                if (spinPose == 0) {
                    headY = 6;
                } else if (spinPose == 2) {
                    headY = 2;
                } else if (spinPose == 3) {
                    headY = 5;
                } else {
                    headY = 0;
                }
                // Hop: on the ground the run frame spinPose with its head; in the air the jump
                // image.
                if (playerY == 275) {
                    g.setClip(x - runningFrameW / 2 + offset, y - runningFrameH, runningFrameW, runningFrameH);
                    g.drawImage(runningImage, x + offset, y - runningFrameH - runningFrameH * spinPose, Graphics.TOP | Graphics.HCENTER);
                    g.setClip(x + offset - headFrameW / 2 + 14, y + 6 + headY - runningFrameH - headFrameH, headFrameW, headFrameH);
                    g.drawImage(headImage, x + offset + 14, y + 6 + headY - runningFrameH - headFrameH - headFrameH, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawImage(jumpImage, x + offset, y - jumpImageH, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the figure from its three-frame strip at dogFrame.
     */
    public static final void drawDog(Graphics g, int x, int y) {
        g.setClip(x - dogRunFrameW / 2, y - dogRunFrameH, dogRunFrameW, dogRunFrameH);
        g.drawImage(dogRunImage, x, y - dogRunFrameH - dogFrame * dogRunFrameH, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * The dialog is drawn through a square clip of side dialogSize around the screen centre so it
     * grows from the middle; text and both buttons appear only at full size.
     */
    public final void drawDialog(int y) {
        if (screen != 20) {
            graphics.setClip(120 - dialogSize / 2, 160 - dialogSize / 2, dialogSize, dialogSize);
            drawGradientBox(graphics, 120 - dialogSize / 2, y, dialogSize, 86, "255|245|83|12|156|71|0|0|0|205|12|17|&");
            graphics.setClip(0, 0, 240, 320);
            // Text: quit question, exit or end-of-event message, submit question, the reset
            // question on options row 2, or the exit question.
            if (dialogSize == 150) {
                if (confirmQuit) {
                    FontRenderer.drawText(strings[55], 120, y + 16, 2, 1, 0);
                    FontRenderer.drawText(strings[56] + "?", 120, y + 31, 2, 1, 0);
                } else if (exitPending) {
                    if (!racing && !scoreScreen) {
                        FontRenderer.drawText(strings[44], 120, y + 16, 2, 1, 0);
                        FontRenderer.drawText(strings[42], 120, y + 31, 2, 1, 0);
                    } else {
                        FontRenderer.drawText(strings[88], 120, y + 16, 2, 1, 0);
                    }
                } else if (confirmSubmit) {
                    FontRenderer.drawText(strings[57], 120, y + 16, 2, 1, 0);
                } else if (menuSelection != 6 && menuIndex != 3) {
                    if (menuIndex == 2) {
                        FontRenderer.drawText(strings[95], 120, y + 16, 2, 1, 0);
                    }
                } else {
                    FontRenderer.drawText(strings[36], 120, y + 16, 2, 1, 0);
                }
                drawButton(120 - dialogSize / 2 + 3, y + 82, 0, 0);
                drawButton(120 + dialogSize / 2 - 3, y + 82, 1, 1);
            }
        }
    }

    /**
     * 10: sound question on the background; 11: logo, title and a blinking prompt.
     */
    public final void drawIntroScreen() {
        if (screen == 10) {
            graphics.setColor(70, 0, 0);
            graphics.fillRect(0, 0, 240, 320);
            FontRenderer.drawText(strings[43], 120, 160 - FontRenderer.smallCharHeight / 2, 1, 1, 0);
            return;
        }
        if (screen == 11) {
            graphics.drawImage(mainLogoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (mainLogoImage != null) {
                graphics.drawImage(titleImage, 120, 8, Graphics.TOP | Graphics.HCENTER);
            }
            if (frameCount % 10 < 5) {
                FontRenderer.drawText(strings[12], 120, 280, 2, 1, 0);
            }
        }
    }

    /**
     * Black background for pages 0 to 2, white for page 3; MIDP 2 devices get a blinking button,
     * others a blinking notice; arrows show more pages.
     */
    public final void drawPromoScreen() {
        if (promoIndex < 3) {
            graphics.setColor(0, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.fillRect(0, 0, 240, 320);
        FontRenderer.drawText(strings[48], 120, 53, 2, 1, 0);
        if (midp2) {
            if (frameCount % 10 < 5) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(60, 278, 120, 24);
                if (promoIndex < 3) {
                    FontRenderer.drawText(strings[49], 120, 281, 1, 1, 0);
                    FontRenderer.drawText(strings[50], 120, 291, 1, 1, 0);
                } else {
                    FontRenderer.drawText(strings[49], 120, 281, 1, 1, 0);
                    FontRenderer.drawText(strings[51], 120, 291, 1, 1, 0);
                }
            }
        } else if (frameCount % 15 < 10) {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(20, 145, 200, 60);
            FontRenderer.drawText(strings[53], 120, 111, 1, 1, 0);
            FontRenderer.drawText(strings[41], 120, 121, 1, 1, 0);
        }
        if (promoIndex > 0) {
            graphics.drawImage(arrowImages[0], 3 + frameCount % 9 / 3, 155, Graphics.TOP | Graphics.LEFT);
        }
        if (promoIndex < 3) {
            graphics.drawImage(arrowImages[1], 237 - frameCount % 9 / 3, 155, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Error text, plus the contact e-mail while the error is pending.
     */
    public final void drawErrorMessage() {
        drawWrapped(errorMessage, 130);
        if (errorPending) {
            drawWrapped(email, 160);
        }
    }

    /**
     * Error text and contact e-mail while errorPending; otherwise the table entries with trophies
     * or the rank lines from gameData.rankInfo.
     */
    public final void drawScoreTable(int x, int y) {
        if (errorPending) {
            FontRenderer.drawText(strings[21], x * 2, y - 20, 2, 1, 0);
            drawWrapped(errorMessage, 130);
            drawWrapped(email, 170);
            return;
        }
        // Rows are 25 px apart; with 5 entries listHeight is 100.
        int listHeight = (gameData.entryCount - 1) * 25;
        scorePage = 1;
        if (scorePage == 0) {
            FontRenderer.drawText(strings[22], x, y, 2, 1, 0);
            FontRenderer.drawText(strings[23], x * 3, y, 2, 1, 0);
            for (int i = 0; i < gameData.entryCount; i++) {
                graphics.setClip(25, y + 5 + trophyHeight / 2 + i * (trophyHeight + 3), trophyWidth, trophyHeight);
                graphics.drawImage(trophyImage, 25, y + 5 + trophyHeight / 2 + i * (trophyHeight + 3) - i * trophyHeight,
                        Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 240, 320);
            }
            for (int i = 0; i < gameData.entryCount; i++) {
                FontRenderer.drawText(scoreTable[i + 2][0], 30 + trophyWidth, y + 5 + 45 + i * (trophyHeight + 3), 1, 0, 0);
                FontRenderer.drawText(scoreTable[i + 2][1], 215, y + 5 + 45 + i * (trophyHeight + 3), 1, 2, 0);
            }
            FontRenderer.drawText(strings[25] + scoreTable[1][1], x * 2, y + 45 + listHeight + 55, 2, 1, 0);
        } else {
            FontRenderer.drawText(strings[52], x * 2, y + listHeight - 40, 1, 1, 0);
            FontRenderer.drawText("" + gameData.rankInfo[0], x * 2, y + listHeight - 25, 2, 1, 0);
            FontRenderer.drawText(strings[24], x * 2, y + listHeight, 1, 1, 0);
            FontRenderer.drawText("" + gameData.rankInfo[1], x * 2, y + listHeight + 15, 2, 1, 0);
        }
        if (frameCount % 40 == 0) {
            scorePage = (scorePage + 1) % 2;
        }
    }

    // reads a resource as lines, decoding \\uXXXX escapes
    public static final String[] readLines(String path) {
        // getClass() on the String argument yields String's class; an absolute path resolves from
        // the archive root.
        InputStream in = path.getClass().getResourceAsStream(path);
        int lineCount = 1;
        StringBuffer buffer = new StringBuffer();
        try {
            if (in != null) {
                int read;
                while ((read = in.read()) != -1) {
                    // Each byte becomes one char; carriage returns are dropped and lines counted
                    // at line feeds, so the array is sized line feeds plus one.
                    if (read != '\r') {
                        buffer.append((char) read);
                    }
                    if (read == '\n') {
                        lineCount++;
                    }
                }
                in.close();
            }
        } catch (IOException e) {
            System.out.println("Error " + e);
        }
        String[] lines = new String[lineCount];
        int length = buffer.length();
        StringBuffer line = new StringBuffer();
        int lineIndex = 0;
        // Splits at line feeds; the last character is appended and closes the final line.
        for (int i = 0; i < length; i++) {
            if (buffer.charAt(i) == '\n') {
                lines[lineIndex++] = line.toString();
                line = new StringBuffer();
            } else if (i == length - 1) {
                line.append(buffer.charAt(i));
                lines[lineIndex++] = line.toString();
                line = new StringBuffer();
            } else if (buffer.charAt(i) == '\\' && buffer.charAt(i + 1) == 'u') {
                StringBuffer hex = new StringBuffer();
                hex.append(new char[]{buffer.charAt(i + 2), buffer.charAt(i + 3), buffer.charAt(i + 4), buffer.charAt(i + 5)});
                char decoded = (char) Integer.parseInt(hex.toString(), 16);
                i += 5;
                line.append(decoded);
            } else {
                line.append(buffer.charAt(i));
            }
        }
        return lines;
    }

    /**
     * Draws text centred in lines of about 18 characters, 15 px apart. Example: "Connection
     * error..." has 19 characters; the last space at or before index 18 is at 10, so "Connection"
     * is drawn and "error..." goes on the next line.
     */
    public final void drawWrapped(String text, int y) {
        try {
            int length = text.length();
            int lineY = 0;
            int start = 0;
            while (start < length) {
                // Breaks lines of about 18 characters at the last space; if there is none, at '@'
                // so addresses split after it, and with neither, after 18 characters.
                if (start + 18 < length) {
                    int breakAt = text.lastIndexOf(' ', start + 18);
                    if (breakAt < start) {
                        breakAt = text.lastIndexOf('@', start + 18);
                        if (breakAt < start) {
                            breakAt = start + 17;
                        }
                        // A break at '@' or the forced cut keeps that character on this line.
                        FontRenderer.drawText(text.substring(start, breakAt + 1), 119, y + lineY, 2, 1, 0);
                    } else {
                        FontRenderer.drawText(text.substring(start, breakAt), 119, y + lineY, 2, 1, 0);
                    }
                    start = breakAt + 1;
                    lineY += 15;
                    continue;
                }
                FontRenderer.drawText(text.substring(start), 119, y + lineY, 2, 1, 0);
                start = length;
            }
            return;
        } catch (Exception e) {
            // Any exception, such as a null text, just ends the drawing.
            return;
        }
    }

    /**
     * Instructions (41) show the three topics with arrows, or the open topic's text; topic 2 adds
     * animated key pictures. Story screens show a picture for storyPage and the text; training
     * shows text only.
     */
    public final void drawStoryScreen() {
        int visibleLines = -textOffset / lineStep + pageLines;
        // Page arrows: left when scrolled down, right when lines remain below.
        if (screen != 41 || instructionOpen) {
            if (textOffset < 0) {
                graphics.drawImage(arrowImages[0], 105 - frameCount % 9 / 3, 298, Graphics.TOP | Graphics.RIGHT);
            }
            if (pageLines - 1 - textOffset / lineStep < textLines.length - 1) {
                graphics.drawImage(arrowImages[1], 135 + frameCount % 9 / 3, 298, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (screen == 41) {
            if (!instructionOpen) {
                for (int i = 0; i < 3; i++) {
                    FontRenderer.drawText(strings[84 + i], 120, 106 + i * 50, 2, 1, 0);
                }
                graphics.drawImage(arrowImages[0], 120 - frameCount % 9 / 3 + FontRenderer.measureText(strings[84 + instructionPage], 2) / 2 + 25,
                        106 + instructionPage * 50, Graphics.TOP | Graphics.RIGHT);
                graphics.drawImage(arrowImages[1], 120 + frameCount % 9 / 3 - FontRenderer.measureText(strings[84 + instructionPage], 2) / 2 - 25,
                        106 + instructionPage * 50, Graphics.TOP | Graphics.LEFT);
            }
            if (instructionOpen) {
                if (instructionPage == 0) {
                    graphics.drawImage(storyImages[2], 120, 80, Graphics.TOP | Graphics.HCENTER);
                    drawTextPage(visibleLines, 120, 80 + storyImages[2].getHeight() + FontRenderer.smallCharHeight, 0);
                } else {
                    drawTextPage(visibleLines, 120, 106, 0);
                }
                if (instructionPage == 2) {
                    if (frameCount % 5 < 3) {
                        graphics.drawImage(numPressImages[0], 60, 238, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(numPressImages[1], 180, 238, Graphics.TOP | Graphics.RIGHT);
                    }
                    graphics.setClip(0, 246, 240, num5HalfHeight);
                    graphics.drawImage(num5Image, 120, 240 - blinkFrame * num5HalfHeight + 6, Graphics.TOP | Graphics.HCENTER);
                    graphics.setClip(0, 0, 240, 320);
                    return;
                }
            }
        } else {
            if (!trainingMode) {
                if (storyPage < 2) {
                    graphics.drawImage(storyImages[0], 120, 68, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(storyImages[1], 120, 68, Graphics.TOP | Graphics.HCENTER);
                }
                drawTextPage(visibleLines, 120, 68 + storyHeight + 15, 0);
                return;
            }
            drawTextPage(visibleLines, 120, 121, 0);
        }
    }

    /**
     * Draws lines from the first visible one up to lineCount, lineStep apart from y plus
     * textOffset. Off the game screen positions are fixed. On it, lines scroll up by bgScrollX and
     * show only in a window: between scrollY + 45 and y on the map, 230 to 300 on the final
     * screen, none on the record table; the tutorial draws all.
     */
    public final void drawTextPage(int lineCount, int x, int y, int align) {
        int anchor = 1;
        if (align == 1) {
            anchor = 0;
        } else if (align == 2) {
            anchor = 2;
        }
        if (lineCount > textLines.length) {
            lineCount = textLines.length;
        }
        for (int i = -textOffset / lineStep; i < lineCount; i++) {
            if (!tutorialMode && (onTrackView || y + lineStep * i + textOffset - 1 - bgScrollX <= scrollY + 45
                    || y + lineStep * i + textOffset - 1 - bgScrollX >= y || scoreScreen)) {
                if (screen != 90) {
                    FontRenderer.drawText(textLines[i], x, y + lineStep * i + textOffset - 1, 1, anchor, 0);
                } else if (scoreScreen && y + lineStep * i + textOffset - 1 - bgScrollX > 230 && y + lineStep * i + textOffset - 1 - bgScrollX < 300) {
                    FontRenderer.drawText(textLines[i], x, y + lineStep * i + textOffset - 1 - bgScrollX, 1, anchor, 0);
                }
            } else {
                FontRenderer.drawText(textLines[i], x, y + lineStep * i + textOffset - 1 - bgScrollX, 1, anchor, 0);
            }
        }
    }

    /**
     * Volume as four columns 15 px apart and 10 to 40 px tall, filled in layers up to volumeLevel;
     * the selected row blinks. The reset row is hidden in the game.
     */
    public final void drawOptions(int y) {
        if (helpOpen) {
            drawTitleBox(120, 28);
        }
        for (int i = 0; i < 4; i++) {
            graphics.setColor(255, 255, 255);
            graphics.drawRect(140 + i * 15, y + 30 - i * 10, 10, 10 + i * 10);
            if (volumeLevel > i && (menuIndex != 0 || frameCount % 10 < 8)) {
                graphics.setColor(255, 117, 0);
                graphics.fillRect(141 + i * 15, y + 31, 9, 9);
                if (volumeLevel > 1 && i > 0) {
                    graphics.setColor(255, 212, 0);
                    graphics.fillRect(141 + i * 15, y + 31 - 10, 9, 10);
                }
                if (volumeLevel > 2 && i > 1) {
                    graphics.setColor(255, 255, 26);
                    graphics.fillRect(141 + i * 15, y + 31 - 20, 9, 10);
                }
                if (volumeLevel > 3 && i > 2) {
                    graphics.setColor(255, 255, 204);
                    graphics.fillRect(141 + i * 15, y + 31 - 30, 9, 10);
                }
            }
        }
        if (menuIndex != 0 || frameCount % 10 < 5) {
            FontRenderer.drawText(strings[26], 40, y + 18, 2, 0, 0);
        }
        FontRenderer.drawText(strings[37], 48, y + 53, 2, 0, 0);
        if (menuIndex != 1 || frameCount % 10 < 5) {
            FontRenderer.drawText(vibrateSetting == 0 ? strings[27] : strings[28], 151, y + 53, 2, 0, 0);
        }
        if ((menuIndex != 2 || frameCount % 10 < 5) && screen != 90) {
            FontRenderer.drawText(strings[94], 48, y + 80, 2, 0, 0);
        }
        FontRenderer.drawText(strings[45], 120, y + 108, 1, 1, 0);
        FontRenderer.drawText(strings[46], 120, y + 118, 1, 1, 0);
        FontRenderer.drawText(strings[47], 120, y + 128, 1, 1, 0);
    }

    /**
     * Animated dots: the label loses its last three characters and gets one back every 3 ticks,
     * cycling every 12.
     */
    public final void drawLoading() {
        if (fade == 0 || menuSelection == 2) {
            String label = strings[33];
            FontRenderer.drawText(label.substring(0, label.length() - 3 + frameCount % 12 / 3), 82, 170, 1, 0, 0);
            FontRenderer.drawText(screen == 32 ? strings[34] : strings[35], 120, 155, 2, 1, 0);
        }
    }

    /**
     * The closing screen moves the standard lines down 19 px under three extra lines.
     */
    public final void drawExitScreen(int y) {
        int shift = 0;
        if (screen == 20) {
            shift = 19;
            FontRenderer.drawText(strings[90], 120, 80, 2, 1, 0);
            FontRenderer.drawText(strings[91], 120, 100, 2, 1, 0);
            FontRenderer.drawText(strings[92], 120, 120, 2, 1, 0);
        }
        FontRenderer.drawText(strings[29], 120, y + shift, 1, 1, 0);
        FontRenderer.drawText(strings[40], 120, y + 15 + shift, 2, 1, 0);
        FontRenderer.drawText(strings[41], 120, y + 30 + shift, 2, 1, 0);
    }

    // colors are "r|g|b|" triples ending in '&'; each triple fills one rectangle inset by one more pixel
    public final void drawGradientBox(Graphics g, int x, int y, int width, int height, String colors) {
        // Example: "255|0|0|0|0|255|&" fills the whole box, then a box inset by one pixel on each
        // side; parsing needs the closing '&'.
        String token = "";
        short[] rgb = new short[3];
        short component = 0;
        short inset = 0;
        for (int i = 0; colors.charAt(i) != '&'; i++) {
            if (colors.charAt(i) == '|') {
                rgb[component++] = Short.parseShort(token);
                if (component == 3) {
                    g.setColor(rgb[0], rgb[1], rgb[2]);
                    graphics.fillRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
                    component = 0;
                    inset++;
                }
                token = "";
            } else {
                token = token + colors.charAt(i);
            }
        }
    }

    /**
     * Acts only once the dialog is fully open. The left soft key confirms and the right soft key
     * declines, with the meaning set by the flags.
     */
    public final void handleDialogKey(int key) {
        if (key != softKeyLeft && key != softKeyRight) {
            getGameAction(key);
        }
        if (dialogSize == 150) {
            if (key != softKeyLeft && key != softKeyLeftAlt) {
                if (key == softKeyRight || key == softKeyRightAlt) {
                    // Tutorial question from the story screen: right starts without the tutorial,
                    // left with it; both fade out with returnPending, which restarts screen 90.
                    if (confirmQuit) {
                        returnPending = true;
                        confirmQuit = false;
                        dialogOpen = false;
                        tutorialMode = false;
                        fadingOut = true;
                        return;
                    }
                    // Right on the quit question returns to the main menu; on the exit dialog in a
                    // race it reopens the pause menu; for submit or reset it just closes.
                    if (menuSelection == 6) {
                        startTransition(12);
                    } else if (!confirmSubmit && !confirmReset) {
                        if (slideX == 240) {
                            paused = true;
                        }
                    } else {
                        dialogOpen = false;
                        confirmSubmit = false;
                        confirmReset = false;
                        dialogSize = 0;
                    }
                    pauseMenuOpen = false;
                    dialogOpen = false;
                    exitPending = false;
                    // In the failure sequence or final screen, right still leaves for the main
                    // menu.
                    if (racing || scoreScreen) {
                        returnPending = true;
                        dialogOpen = false;
                        fadingOut = true;
                        phaseTimer = -1;
                        exitPending = true;
                    }
                }
            } else {
                if (confirmQuit) {
                    returnPending = true;
                    confirmQuit = false;
                    dialogOpen = false;
                    tutorialMode = true;
                    fadingOut = true;
                    return;
                }
                // Confirm quit: go to the closing screen.
                if (menuSelection == 6 || menuIndex == 3) {
                    dialogSize = 0;
                    dialogOpen = false;
                    startTransition(20);
                    return;
                }
                // Confirm exit: fade out to the main menu; in the failure sequence exitPending is
                // cleared instead, so the fade restarts the game as a retry.
                if (exitPending) {
                    returnPending = true;
                    pauseMenuOpen = false;
                    dialogOpen = false;
                    fadingOut = true;
                    phaseTimer = -1;
                    if (racing || scoreScreen) {
                        exitPending = false;
                        return;
                    }
                } else {
                    // Confirm submit: send the pending score via screen 80.
                    if (confirmSubmit) {
                        pauseMenuOpen = false;
                        dialogOpen = false;
                        confirmSubmit = false;
                        startTransition(80);
                        return;
                    }
                    // Confirm reset: flag SaveData for reset and save, back at location 0.
                    if (confirmReset) {
                        dialogSize = 0;
                        pauseMenuOpen = false;
                        dialogOpen = false;
                        confirmReset = false;
                        unlockedStages = 0;
                        stage = 0;
                        SaveData.resetRequested = 1;
                        gameData.saveScores(0, scoreTable, stage);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sound question, logo and main menu keys.
     */
    public final void handleMenuKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        // Left keeps sound, right sets volume 0; both fade out and the timer moves on to screen 11
        // once covered.
        if (screen == 10) {
            if (key == softKeyLeft || key == softKeyLeftAlt) {
                fadingOut = true;
                return;
            }
            if (key == softKeyRight || key == softKeyRightAlt) {
                volumeLevel = 0;
                applySoundSetting();
                fadingOut = true;
                return;
            }
        } else {
            // Any key on the logo screen opens the main menu with the pillar drop-in.
            if (screen == 11) {
                introTransition = true;
                startTransition(12);
                return;
            }
            // Key 0 is ignored; selection acts only when no slide or drop-in runs.
            if (screen == 12) {
                if (key == KEY_NUM0) {
                    return;
                }
                if ((action == FIRE || key == KEY_NUM5 || key == softKeyLeft || key == softKeyLeftAlt) && !introTransition && !slideOutPending
                        && !slideInPending) {
                    slideInPending = true;
                    introFlag = 1;
                    if (menuSelection != 0 && menuSelection != 1) {
                        if (menuSelection == 2) {
                            startTransition(50);
                            return;
                        }
                        if (menuSelection == 3) {
                            bgScrollX = 0;
                            instructionOpen = false;
                            instructionPage = 0;
                            storyPage = 0;
                            pageLines = 10;
                            setTextPage(50);
                            startTransition(41);
                            return;
                        }
                        if (menuSelection == 4) {
                            stopSounds();
                            startTransition(70);
                            return;
                        }
                        if (menuSelection == 5) {
                            startTransition(42);
                            return;
                        }
                        pauseMenuOpen = true;
                        dialogOpen = true;
                        return;
                    }
                    // Story (0) and training (1) both go to screen 60; training clears its five
                    // event scores first.
                    bgScrollX = 0;
                    if (menuSelection == 1) {
                        trainingMode = true;
                        for (int i = 0; i < 5; i++) {
                            SaveData.bonusScores[i] = 0;
                        }
                        gameData.saveScores(0, scoreTable, stage);
                        pageLines = 10;
                    } else {
                        trainingMode = false;
                        pageLines = 8;
                        storyPage = 0;
                    }
                    startTransition(60);
                    return;
                }
                // Carousel steps need the box fully open and the lock clear; steps wrap, so left
                // from 0 goes to 6.
                if (boxHalfWidth == 60 && boxOffsetY == 0 && (action == LEFT || key == KEY_NUM4)) {
                    if (!menuLocked) {
                        menuSelection--;
                        if (menuSelection < 0) {
                            menuSelection = (byte) (menuLabels.length - 1);
                        }
                        menuLocked = true;
                        boxHalfWidth = 0;
                        frameCount = 0;
                    }
                    if (!menuMoved) {
                        menuMoved = true;
                        return;
                    }
                } else if (boxHalfWidth == 60 && boxOffsetY == 0 && (action == RIGHT || key == KEY_NUM6)) {
                    if (!menuLocked) {
                        menuSelection++;
                        if (menuSelection > menuLabels.length - 1) {
                            menuSelection = 0;
                        }
                        menuLocked = true;
                        boxHalfWidth = 0;
                        frameCount = 0;
                    }
                    if (!menuMoved) {
                        menuMoved = true;
                    }
                }
            }
        }
    }

    /**
     * Left and right (or 4 and 6) browse pages 0 to 3; select on MIDP 2 opens the page's URL with
     * platformRequest, errors ignored; the right soft key returns to the main menu.
     */
    public final void handlePromoKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        if (key != softKeyRight && key != softKeyRightAlt) {
            if (action != LEFT && key != KEY_NUM4) {
                if (action != RIGHT && key != KEY_NUM6) {
                    if ((action == FIRE || key == KEY_NUM5) && midp2) {
                        try {
                            if (promoIndex == 0) {
                                if (gameUrl1 != null) {
                                    midlet.platformRequest(gameUrl1);
                                }
                            } else if (promoIndex == 1) {
                                if (gameUrl2 != null) {
                                    midlet.platformRequest(gameUrl2);
                                }
                            } else if (promoIndex == 2) {
                                if (gameUrl3 != null) {
                                    midlet.platformRequest(gameUrl3);
                                }
                            } else if (gameUrl4 != null) {
                                midlet.platformRequest(gameUrl4);
                            }
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                } else if (promoIndex < 3) {
                    promoIndex++;
                    return;
                }
            } else if (promoIndex > 0) {
                promoIndex--;
                return;
            }
            return;
        }
        splashImage = null;
        startTransition(12);
    }

    /**
     * Up and down move between rows (three on the options screen, two in the game); row 0 changes
     * volume 0 to 4, row 1 toggles vibration with a test buzz, row 2 asks to reset progress. The
     * right soft key returns to the main menu, or in the game closes help with the help row
     * selected.
     */
    public final void handleOptionsKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        if (key != softKeyRight && key != softKeyRightAlt) {
            if (action != UP && key != KEY_NUM2) {
                if (action != DOWN && key != KEY_NUM8) {
                    if (menuIndex == 0) {
                        if (key != KEY_NUM4 && action != LEFT) {
                            if (key == KEY_NUM6 || action == RIGHT) {
                                volumeLevel++;
                                if (volumeLevel > 4) {
                                    volumeLevel = 4;
                                }
                                applySoundSetting();
                            }
                        } else {
                            volumeLevel--;
                            if (volumeLevel < 0) {
                                volumeLevel = 0;
                            }
                            applySoundSetting();
                        }
                    } else if (menuIndex == 1) {
                        if (key == softKeyLeft || key == softKeyLeftAlt || action == FIRE || key == KEY_NUM5) {
                            vibrateSetting = (byte) (1 - vibrateSetting);
                            vibrate();
                        }
                    } else if (menuIndex == 2 && (key == softKeyLeft || key == softKeyLeftAlt || action == FIRE || key == KEY_NUM5)) {
                        pauseMenuOpen = true;
                        dialogOpen = true;
                        confirmReset = true;
                    }
                } else {
                    menuIndex++;
                    if (menuIndex > 2 && screen != 90 || menuIndex > 1 && screen == 90) {
                        menuIndex = 0;
                    }
                }
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    if (screen != 90) {
                        menuIndex = 2;
                    } else {
                        menuIndex = 1;
                    }
                }
            }
        } else if (screen != 90) {
            if (transitionTarget == 0) {
                startTransition(12);
                playSound(0);
            }
        } else {
            menuIndex = 2;
            helpOpen = false;
        }
        // frameCount 0 restarts the blink so the changed row shows at once.
        frameCount = 0;
        repaint();
    }

    /**
     * Screen 42's left key opens the promo screen; screen 60's select asks the tutorial question,
     * or in training starts at once. Right and left page through text and storyPage; on the topic
     * list up and down pick a topic and select opens it.
     */
    public final void handleStoryKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        // About (42) continues on the more-games screen.
        if (screen == 42 && (key == softKeyLeft || key == softKeyLeftAlt)) {
            startTransition(82);
        }
        if (screen == 60 && (key == softKeyLeft || key == softKeyLeftAlt || action == FIRE || key == KEY_NUM5)) {
            if (!trainingMode) {
                confirmQuit = true;
                dialogOpen = true;
            } else {
                returnPending = true;
                fadingOut = true;
            }
        }
        if (key != softKeyRight && key != softKeyRightAlt) {
            if (screen == 41 || screen == 60 || trainingMode) {
                if (action != RIGHT && key != KEY_NUM6) {
                    if (action != LEFT && key != KEY_NUM4) {
                        if (action != UP && key != KEY_NUM2 || screen != 41 || instructionOpen) {
                            if (action != DOWN && key != KEY_NUM8 || screen != 41 || instructionOpen) {
                                if ((action == FIRE || key == KEY_NUM5 || key == softKeyLeft || key == softKeyLeftAlt) && !instructionOpen
                                        && screen == 41) {
                                    instructionOpen = true;
                                    if (instructionPage == 0) {
                                        pageLines = 5;
                                    }
                                }
                            } else {
                                // Next topic: text page 50 + instructionPage; the last uses 7-line
                                // pages.
                                instructionPage++;
                                if (instructionPage >= 2) {
                                    instructionPage = 2;
                                    pageLines = 7;
                                }
                                setTextPage(50 + instructionPage);
                                if (textOffset < 0) {
                                    textOffset += pageLines * lineStep;
                                }
                            }
                        } else {
                            // Previous topic; the first uses 10-line pages.
                            instructionPage--;
                            if (instructionPage <= 0) {
                                instructionPage = 0;
                                pageLines = 10;
                            }
                            setTextPage(50 + instructionPage);
                        }
                    } else {
                        // Page back one page; storyPage follows while textOffset is above -120.
                        if (textOffset < 0) {
                            textOffset += pageLines * lineStep;
                        }
                        if (textOffset > -120) {
                            storyPage--;
                            if (storyPage < 0) {
                                storyPage = 0;
                            }
                        }
                    }
                } else {
                    // Page forward when lines remain: pageLines 8 and lineStep 12 move textOffset
                    // down 96.
                    if (pageLines - textOffset / lineStep < textLines.length) {
                        textOffset -= pageLines * lineStep;
                    }
                    storyPage++;
                    if (storyPage > 2) {
                        storyPage = 2;
                    }
                }
            }
        } else if (transitionTarget == 0 && screen != 41 || !instructionOpen) {
            // The right soft key leaves for the main menu, or closes an open topic first.
            startTransition(12);
        } else if (instructionOpen) {
            instructionOpen = false;
        }
        repaint();
    }

    /**
     * Up and down wrap over four rows; select resumes (0), asks to exit (1), opens help (2) or
     * asks to quit (3). The right soft key resumes.
     */
    public final void handlePauseKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        if (key != softKeyRight && key != softKeyRightAlt) {
            if (action != UP && key != KEY_NUM2) {
                if (action != DOWN && key != KEY_NUM8) {
                    if (action == FIRE || key == KEY_NUM5 || key == softKeyLeft || key == softKeyLeftAlt) {
                        if (menuIndex == 0) {
                            paused = false;
                            panelHeight = 60;
                            return;
                        }
                        if (menuIndex == 1) {
                            paused = false;
                            pauseMenuOpen = true;
                            exitPending = true;
                            dialogOpen = true;
                            return;
                        }
                        if (menuIndex == 2) {
                            menuIndex = 0;
                            helpOpen = true;
                            return;
                        }
                        if (menuIndex == 3) {
                            paused = false;
                            pauseMenuOpen = true;
                            dialogOpen = true;
                        }
                    }
                } else {
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                        return;
                    }
                }
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 3;
                    return;
                }
            }
            return;
        }
        menuIndex = 0;
        paused = false;
        panelHeight = 60;
    }

    /**
     * On the record table: select starts the attempt unless results show or the highlight is still
     * fading; with results showing it confirms them and, after the last event, moves on. The right
     * soft key goes to the map, or in training asks to exit.
     */
    public final void handleLevelKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        if (key != softKeyLeft && key != softKeyLeftAlt && action != FIRE && key != KEY_NUM5) {
            if ((key == softKeyRight || key == softKeyRightAlt) && !showingResults) {
                if (!trainingMode) {
                    onTrackView = false;
                    return;
                }
                if (trainingMode) {
                    pauseMenuOpen = true;
                    exitPending = true;
                    dialogOpen = true;
                }
            }
        } else {
            if (!showingResults && highlightHeight == 0) {
                // The race view slides in; the panel is repainted first so the table disappears
                // before images are reloaded.
                loadingTrack = true;
                onTrackView = false;
                repaint();
                serviceRepaints();
                unloadImages();
                resetGame();
                playSound(1);
                return;
            }
            if (showingResults) {
                advanceTrack = true;
                // After event 4: training ends on the final screen; otherwise unlock the next
                // location when this was the newest, show the final screen once location 5 is
                // cleared, then move on and save.
                if (trackType == 4) {
                    if (trainingMode) {
                        scoreScreen = true;
                        playSound(2);
                        unloadImages();
                        if (winGameImage == null) {
                            winGameImage = loadImage("/WinGame.png");
                        }
                    } else {
                        if (stage == unlockedStages) {
                            updateUnlocks();
                        }
                        if (stage == 5 && unlockedStages == 5) {
                            scoreScreen = true;
                            SaveData.gameCompleted = 1;
                            playSound(2);
                            pageLines = 13;
                            bgScrollX = 0;
                            setTextPage(11);
                            unloadImages();
                            if (winGameImage == null) {
                                winGameImage = loadImage("/WinGame.png");
                            }
                        }
                        stage++;
                        if (stage > unlockedStages) {
                            stage = unlockedStages;
                        }
                        if (!scoreScreen) {
                            setTextPage(stage + 1);
                        }
                        if (stage > unlockedStages) {
                            stage = unlockedStages;
                        }
                        onTrackView = false;
                        gameData.saveScores(0, scoreTable, unlockedStages);
                    }
                }
                showingResults = false;
                return;
            }
        }
    }

    /**
     * Before completion, a confirmed last event (advanceTrack) unlocks the next location, up to 5.
     * After completion, stars on all 15 events of locations 0 to 2 unlock location 6, and all of 0
     * to 5 also location 7. The flags then force unlockedStages to 6 or 7, and the result is
     * saved.
     */
    public final void updateUnlocks() {
        int mainStagesDone = 1;
        int bonusStagesDone = 1;
        frameCount = 0;
        if (unlockedStages >= 5 && !advanceTrack && SaveData.gameCompleted == 1) {
            for (int stageIdx = 0; stageIdx < 6; stageIdx++) {
                for (int track = 0; track < 5; track++) {
                    if (stageIdx < 3 && SaveData.starred[stageIdx][track] != 1) {
                        mainStagesDone = 0;
                    } else if (stageIdx >= 3 && mainStagesDone == 1 && SaveData.starred[stageIdx][track] != 1) {
                        bonusStagesDone = 0;
                    }
                }
            }
            if (mainStagesDone == 1 && bonusStagesDone != 1) {
                if (SaveData.bonusUnlocked != 1) {
                    SaveData.bonusUnlocked = 1;
                    unlockedMsg = true;
                }
            } else if (mainStagesDone == 1 && bonusStagesDone == 1) {
                if (SaveData.secretUnlocked != 1) {
                    SaveData.bonusUnlocked = 1;
                    SaveData.secretUnlocked = 1;
                    unlockedMsg = true;
                }
            } else {
                unlockedStages = 5;
            }
        } else if (advanceTrack && unlockedStages < 5) {
            unlockedStages++;
            unlockedMsg = true;
        }
        if (SaveData.bonusUnlocked == 1) {
            unlockedStages = 6;
        }
        if (SaveData.secretUnlocked == 1) {
            unlockedStages = 7;
        }
        gameData.saveScores(gameData.rankInfo[1], scoreTable, unlockedStages);
    }

    /**
     * Select opens the record table for the chosen location; left and right move between 0 and
     * unlockedStages once the title box is at 75. The newest location resumes its saved event,
     * others start at event 0. The right soft key asks to exit.
     */
    public final void handleMapKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        if (key != softKeyLeft && key != softKeyLeftAlt && action != FIRE && key != KEY_NUM5) {
            if (key == softKeyRight || key == softKeyRightAlt) {
                pauseMenuOpen = true;
                exitPending = true;
                dialogOpen = true;
                return;
            }
            if ((action == LEFT || key == KEY_NUM4) && stage > 0 && boxHalfWidth == 75) {
                bgScrollX = 0;
                stage--;
                if (stage < 0) {
                    stage = 0;
                }
                setTextPage(stage + 1);
                if (stage == unlockedStages) {
                    trackType = SaveData.savedTrack;
                    return;
                }
                trackType = 0;
                return;
            }
            if ((action == RIGHT || key == KEY_NUM6) && stage < unlockedStages && boxHalfWidth == 75) {
                bgScrollX = 0;
                stage++;
                if (stage > unlockedStages) {
                    stage = unlockedStages;
                }
                setTextPage(stage + 1);
                if (stage == unlockedStages) {
                    trackType = SaveData.savedTrack;
                    return;
                }
                trackType = 0;
            }
        } else {
            onTrackView = true;
            if (personAnim != 3) {
                setAction(1);
                personAnim = 0;
                return;
            }
        }
    }

    /**
     * During a race: the left soft key pauses, the right pages the tutorial, select boosts and
     * does the event action, and 4 and 6 go to handleStepKey while prompts are live.
     */
    public final void handleRaceKey(int key) {
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        // Left soft key pauses only when the runner is in place, before the end, not after a foul
        // and not in the tutorial.
        if (key != softKeyLeft && key != softKeyLeftAlt || playerSlide != 0 || progress > trackLength || finished || tutorialMode) {
            if (key != softKeyRight && key != softKeyRightAlt || !tutorialMode) {
                if (action != FIRE && key != KEY_NUM5) {
                    if (playerSlide == 0 && (trackType != 0 && trackType != 4 && progress < trackLength - 1000
                            || (trackType == 0 || trackType == 4) && progress < trackLength) || tutorialMode) {
                        if (action != LEFT && key != KEY_NUM4) {
                            if (action == RIGHT || key == KEY_NUM6) {
                                handleStepKey(key);
                            }
                        } else {
                            handleStepKey(key);
                        }
                    }
                } else if (racePlaying && !finished && !winRace && !raceLost) {
                    // Boost: a full meter empties for +5 speed, capped at 100; in slow mode on
                    // event 0 or in the tutorial it also switches to turbo, running, and pans the
                    // camera to -240.
                    if (boostMeter == 100 && trackType != 3 && !fallAction && !tutorialActive) {
                        boostMeter = 0;
                        speed += 5;
                        if (speed > 100) {
                            speed = 100;
                        }
                        if (tutorialMode) {
                            tutorialActive = true;
                        }
                        if (slowOn && (trackType == 0 || tutorialMode)) {
                            vibrate();
                            setRaceMode(5);
                            setAction(0);
                            panTarget = -240;
                            actionState = 2;
                            if (tutorialMode) {
                                tutorialActive = true;
                            }
                        }
                    }
                    if (!tutorialMode && playerSlide == 0 && !fadingOut && !fadingIn) {
                        phaseTimer = 0;
                        // Event actions: in event 2 a press in the air fouls; event 3 takes off
                        // before trackLength - 200; event 4 jumps a hurdle once moving. On the
                        // ground before three hops, event 1 spins and event 2 hops within the last
                        // 1000 units.
                        if (trackType != 1 && trackType != 2 || jumpCount >= 3 || playerY != 275) {
                            if (trackType == 2 && playerY != 275) {
                                finished = true;
                                vibrate();
                                racePlaying = false;
                                roundResults[roundIndex] = 0;
                                playSound(3);
                                phaseTimer = 0;
                                speed = 0;
                                playerY = 275;
                                setAction(1);
                                personAnim = 3;
                                if (trainingMode) {
                                    readyToStart = false;
                                    winRace = true;
                                    vibrate();
                                    racePlaying = false;
                                }
                            } else if (trackType == 3 && !highJumpAction && progress <= trackLength - 200) {
                                playSound(9);
                                setAction(2);
                                velocity = 12;
                                // Jump target: speed * 2 + 50 less the last digit of the distance
                                // left to takeoff. Example: speed 40 with 800 left gives 130,
                                // 1.30M.
                                jumpTarget = speed * 2 + 50 - (trackLength - 200 - progress) % 10;
                            } else if (trackType == 4 && hurdleLift == 0 && !fallAction && progress != 0) {
                                playSound(9);
                                hurdleFrame = 0;
                                hurdleLift = 40;
                            }
                        } else if (trackType == 1 && !spinAction && progress <= trackLength) {
                            setAction(3);
                            setRaceMode(2);
                            frameCount = 0;
                        } else if (trackType == 2 && progress >= trackLength - 1000) {
                            jumpCount++;
                            setAction(7);
                            spinPose = 0;
                            setRaceMode(1);
                            velocity = 5;
                        }
                    }
                } else if (trackType != 0 && trackType != 4 && !tutorialMode && playerSlide == 0 && slideX == 240 && !finished && !winRace
                        && !raceLost) {
                    // Distance events start on the first select once the runner is in place.
                    racePlaying = true;
                    frameCount = 0;
                    randomValue = Math.abs(random.nextInt() % randomRange);
                }
            } else if (tutorialActive && tutorialStep < 10) {
                // Tutorial pages: each right soft key shows the next page; pages 4 and 6 hand
                // control back to running, and after 6 the tutorial fades out into the game.
                tutorialStep++;
                if (pageLines - textOffset / lineStep < textLines.length) {
                    textOffset -= pageLines * lineStep;
                }
                if (tutorialStep > 6) {
                    tutorialStep = 10;
                    fadingOut = true;
                } else if (tutorialStep == 4 || tutorialStep == 6) {
                    tutorialActive = false;
                    if (tutorialStep == 4) {
                        setRaceMode(6);
                    }
                    setAction(0);
                    racePlaying = true;
                    frameCount = 0;
                    randomValue = Math.abs(random.nextInt() % randomRange);
                }
            }
        } else {
            stopSounds();
            paused = true;
            menuIndex = 0;
            panelHeight = 320;
        }
        repaint();
    }

    /**
     * A first step at progress 0 switches from standing to running. A key on the prompted side
     * rewards and draws a new prompt; any other penalises. In the tutorial a full meter before
     * step 6 pauses for text.
     */
    public final void handleStepKey(int key) {
        idleCounter = 0;
        int action = 0;
        if (key != softKeyLeft && key != softKeyRight) {
            action = getGameAction(key);
        }
        if (racePlaying) {
            if (highJumpFrame != 4 && progress == 0 && !tutorialMode) {
                if (trackType != 4) {
                    setRaceMode(6);
                } else {
                    setRaceMode(0);
                }
                setAction(0);
            }
            if (!finished && !tutorialMode || tutorialMode && !tutorialActive) {
                // the correct key is the side where the press prompt is shown
                if ((randomValue >= randomRange / 2 || action != LEFT && key != KEY_NUM4)
                        && (randomValue < randomRange / 2 || randomValue >= randomRange || action != RIGHT && key != KEY_NUM6)) {
                    applyBoostPenalty();
                    return;
                }
                // With randomRange 5 from resetGame, 5 / 2 is 2: values 0 and 1 want key 4, 2 to 4
                // want key 6.
                applyBoostReward();
                randomValue = Math.abs(random.nextInt() % randomRange);
                if (boostMeter == 100 && tutorialMode && tutorialStep < 6) {
                    tutorialActive = true;
                    return;
                }
            }
        } else if (!racePlaying && !finished && !tutorialMode && (trackType == 0 || trackType == 4) && slideX == 240) {
            // A step before the countdown ends in event 0 or 4 is a false start.
            roundResults[roundIndex] = 0;
            playSound(3);
            phaseTimer = 0;
            setAction(1);
            personAnim = 3;
            if (trackType == 0) {
                setRaceMode(4);
            }
            racePlaying = false;
            finished = true;
            vibrate();
            if (trainingMode) {
                readyToStart = false;
                winRace = true;
                vibrate();
                racePlaying = false;
            }
        }
    }

    /**
     * Wrong key: speed -12 and meter -5, both floored at 0, and 5 points off only when more than 5
     * remain.
     */
    public final void applyBoostPenalty() {
        idleCounter = 0;
        boostAction = 0;
        speed -= 12;
        if (speed < 0) {
            speed = 0;
        }
        boostMeter -= 5;
        if (boostMeter < 0) {
            boostMeter = 0;
        }
        if (totalScore > 5) {
            totalScore -= 5;
        }
    }

    /**
     * Right key: +10 points, meter +5 up to 100, and below the cap speed rises by speedGain up to
     * speedUpThreshold; 48 with gain 5 and cap 55 goes to 53, then 55. In event 2 the camera
     * target returns to 0.
     */
    public final void applyBoostReward() {
        boostAction = 1;
        if (trackType == 2 && panTarget != 0) {
            panTarget = 0;
        }
        totalScore += 10;
        if (boostMeter < 100) {
            boostMeter += 5;
            if (boostMeter > 100) {
                boostMeter = 100;
            }
        }
        if (progress <= trackLength && speed < speedUpThreshold) {
            // A runner down from a hurdle gets up once the fall has played out to hurdleSlide 5.
            if (fallAction && trackType == 4 && hurdleSlide == 5) {
                setAction(0);
                hurdleSlide = 0;
            }
            if (trackType == 4 && !fallAction || trackType != 4) {
                speed += speedGain;
                if (speed > speedUpThreshold) {
                    speed = speedUpThreshold;
                }
            }
        }
    }
}
