/*
 * Boots the MIDlet through MicroEmulator's headless launcher and drives its canvas from the test
 * thread. boot points user.home at a temp directory and deletes the .rs store files. start retires
 * any earlier launch, waits for a new GameMidlet.instance and keeps its mainScreen in the shared
 * canvas. awaitTitle then fills the shared game from gameData, so it must run before anything
 * reads game. Key events go through onEventThread, and every wait polls a Condition, with await
 * turning a timeout into an AssertionError that reports the current states.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

/**
 * Boots the real MIDlet in MicroEmulator's headless host, as the phone would start it, and drives
 * GameMenuCanvas through its key handlers. Each test class runs in a JVM of its own.
 */
class GameHarness {

    /**
     * Handed straight to keyPressed and keyReleased: negative codes for the arrows, FIRE and soft
     * keys, and the character codes of the digits 7 and 9 for the two game keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_GAME_C = '7', KEY_GAME_D = '9';

    /**
     * start replaces canvas and clears game, which stays null until awaitTitle reads gameData;
     * until then await leaves the screen and step out of its message.
     */
    static GameMenuCanvas canvas;
    static GameScreen game;

    static File home;

    /** Starts the MIDlet with empty record stores, kept in files under a home of its own. */
    static GameMenuCanvas boot() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("game-home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        // Only .rs files are removed, at any depth. listFiles gives null for a directory that does
        // not exist yet, as before the first launch, and the loop then ends at once.
        deleteStores(new File(home, ".microemulator"));
        return start();
    }

    private static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteStores(files[i]);
            } else if (files[i].getName().endsWith(".rs")) {
                files[i].delete();
            }
        }
    }

    /** Starts the MIDlet again, as a new launch of the emulator with the same record stores. */
    static GameMenuCanvas start() throws Exception {
        GameMidlet previous = GameMidlet.instance;
        if (previous != null) {
            // The old canvas is parked before destroyApp, so a finished run's loop stops drawing
            // and its music cannot play into the next launch.
            retire(canvas);
            previous.destroyApp(true);
            // A new process starts with the trial not yet checked.
            setField(GameMidlet.class, null, "isMasTrialStarted", false);
        }
        game = null;
        // --rms file keeps the record stores in files, so they outlast this launch and are read
        // back by the next start. The system class loader makes the emulator load the same
        // GameMidlet class whose static fields this harness reads.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (GameMidlet.instance == null || GameMidlet.instance == previous)) {
            Thread.sleep(20);
        }
        canvas = (GameMenuCanvas) getField(GameMidlet.instance, "mainScreen");
        return canvas;
    }

    /**
     * The canvas loop never ends, so the canvas of a finished run is parked on a state that draws
     * nothing, with its loop left sleeping between frames.
     */
    static void retire(GameMenuCanvas old) throws Exception {
        old.stopSound();
        old.screenState = 11;
        setField(old, "running", true);
    }

    static boolean isCurrent() {
        return Display.getDisplay(GameMidlet.instance).getCurrent() == canvas;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks once more after the deadline, so a limit of 0 still gives one check; it returns false
     * rather than throwing, which lets press go on after a missed frame.
     */
    static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(5);
        }
        return condition.holds();
    }

    static void await(String what, Condition condition, long millis) throws Exception {
        if (!waitFor(condition, millis)) {
            throw new AssertionError("timed out waiting for " + what + " (screenState " + canvas.screenState
                    + (game == null ? "" : ", screen " + game.screenId + ", step " + game.stepCounter) + ")");
        }
    }

    /** Boots and waits for the title screen, with gameData created by the loading screen. */
    static GameMenuCanvas bootToTitle() throws Exception {
        boot();
        return awaitTitle();
    }

    static GameMenuCanvas awaitTitle() throws Exception {
        // More than two frames on the title are required, so the loop has run the state and not
        // just entered it.
        await("title", () -> canvas.screenState == 3 && canvas.frameCounter > 2, 20000);
        game = (GameScreen) getField(canvas, "gameData");
        return canvas;
    }

    /**
     * Runs the action on the emulator's event thread, where it delivers key events and paints,
     * and waits for it to finish.
     */
    static void onEventThread(Runnable action) throws Exception {
        // Counted down in finally, so an action that throws still releases this wait instead of
        // running into the five-second timeout; the throw itself stays on the event thread.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread busy");
        }
    }

    /** A short press: the key is held until the game loop has seen it. */
    static void press(int keyCode) throws Exception {
        // The count is read after the press lands, and the key is released once it has risen by
        // two, e.g. from 100 to 102, so one whole loop pass sees it held; after 500 ms it is
        // released anyway.
        onEventThread(() -> canvas.keyPressed(keyCode));
        int frame = canvas.frameCounter;
        waitFor(() -> canvas.frameCounter > frame + 1, 500);
        onEventThread(() -> canvas.keyReleased(keyCode));
    }

    static void hold(int keyCode, long millis) throws Exception {
        onEventThread(() -> canvas.keyPressed(keyCode));
        Thread.sleep(millis);
        onEventThread(() -> canvas.keyReleased(keyCode));
    }

    /** Opens the title scroll, moves to the entry and confirms it. */
    static void chooseTitleEntry(int index) throws Exception {
        press(SOFT_LEFT);
        // LEFT starts only once the scroll is open. The loop below has no time limit, so index
        // must be an entry the scroll can select.
        await("scroll open", () -> ((Integer) getField(canvas, "menuOpenStep")) == 11, 5000);
        while (canvas.selectedIndex != index) {
            press(LEFT);
        }
        press(SOFT_LEFT);
    }

    /** Pages the open dialogue box with FIRE until it closes or the condition holds. */
    static void pageUntil(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                await(what, condition, 0);
            }
            // FIRE goes only to an open dialogue box during play, never into the game itself;
            // otherwise the loop waits 5 ms.
            if (canvas.screenState == 5 && canvas.hudVisible) {
                press(FIRE);
            } else {
                Thread.sleep(5);
            }
        }
    }

    /**
     * Loads a screen at a story step through the loading state, the way a scene hands on, and
     * waits for play to start.
     */
    static void load(int screen, int step, String key) throws Exception {
        // awaitScreen waits for a map array other than this one, which works even when the same
        // screen is reloaded.
        long[][] before = game.mapData;
        // Step, level key and state 4 are set in one event-thread task, so no key handler or paint
        // on that thread runs between them.
        onEventThread(() -> {
            game.stepCounter = step;
            game.levelKey = key;
            canvas.setState((byte) 4);
        });
        awaitScreen(screen, before, 10000);
    }

    /** Loads a scene's screen the way the step before it does, with the script already pending. */
    static void loadScene(int screen, int step, String key) throws Exception {
        bootToTitle();
        game.eventPending = true;
        load(screen, step, key);
    }

    /** Passes a mini-game's rules page with FIRE and waits for play. */
    static void passRules() throws Exception {
        if (game.screenMode == 3) {
            press(FIRE);
        }
        await("play", () -> game.screenMode == 0, 5000);
    }

    /** Plays the finale scene on screen 22 and starts the prompt game from its rules page. */
    static void startPromptGame() throws Exception {
        loadScene(22, 40, "22");
        pageUntil("rules page", () -> game.screenMode == 3, 30000);
        passRules();
    }

    /** Waits until a new map has been loaded for the screen and play has started on it. */
    static void awaitScreen(int screen, long[][] before, long millis) throws Exception {
        await("screen " + screen, () -> canvas.screenState == 5 && game.mapData != before && game.screenId == screen, millis);
    }

    /**
     * Walks the hero with the arrow keys, column first, until both its trigger point (x + 8) and
     * its look point (x + 6) are in the column and its feet (y + 25) in the row, or until a new
     * screen starts loading or a scene takes over.
     */
    static void walkTo(int col, int row) throws Exception {
        long[][] map = game.mapData;
        long end = System.currentTimeMillis() + 20000;
        // Stops quietly when the map changes, play leaves state 5 or a scene is pending, since
        // walking onto a trigger can do any of these.
        while (game.mapData == map && canvas.screenState == 5 && !game.eventPending) {
            int x = game.player.x;
            int y = game.player.y;
            // Column first: right while the look point is left of col, left while the trigger
            // point is right of it, then down or up by the feet. For col 7 the hero stops at any x
            // from 106 to 119: at 105, (105+6)/16 is 6, and at 120, (120+8)/16 is 8.
            int key = (x + 6) / 16 < col ? RIGHT : (x + 8) / 16 > col ? LEFT
                    : (y + 25) / 16 < row ? DOWN : (y + 25) / 16 > row ? UP : 0;
            if (key == 0) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("hero stuck at " + x + "," + y + " on screen " + game.screenId);
            }
            press(key);
        }
    }

    static Object getField(Object target, String name) throws Exception {
        // A Class target reads a static field with no receiver; getDeclaredField sees only fields
        // declared in that exact class.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target instanceof Class ? null : target);
    }

    /**
     * Field.set unboxes value into a primitive field, so a Boolean or Long suits a boolean or long
     * field; target is null for a static field.
     */
    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void setField(Object target, String name, Object value) throws Exception {
        setField(target.getClass(), target, name, value);
    }
}
