/*
 * Plays each mini-game from boot. play, or a scene loader, sets the screen, story step and level
 * key through the loading state and passes the rules page. The test then drives the hero with
 * presses, with direct writes to the hero's position or with backdated clock fields. It asserts
 * the step, screen and mode that each win or loss leads to. The rope-bridge climbs park the canvas
 * loop and run frame themselves, so they must resume it before waiting on anything the loop does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The mini-games, each loaded at its screen and story step through the loading states, started
 * from its rules page with FIRE and played by its keys and clock to a win and to a loss.
 */
public class MiniGameTest extends GameHarness {

    /** Boots, loads the screen and starts play, passing the rules page where there is one. */
    static void play(int screen, int step, String key) throws Exception {
        bootToTitle();
        load(screen, step, key);
        passRules();
    }

    static MovingPoint actor(int i) throws Exception {
        return ((MovingPoint[]) getField(game, "actors"))[i];
    }

    static int[] gauges() throws Exception {
        return (int[]) getField(game, "gauges");
    }

    /**
     * Backdates a clock field so the game finds that much time already gone; e.g. 61000 sets
     * lastTickMillis 61 s in the past. The field must be a long.
     */
    static void setClock(String field, long millisAgo) throws Exception {
        setField(game, field, System.currentTimeMillis() - millisAgo);
    }

    // Screen 5, the three fields.

    /** Walks the hero into a lane (hero y 50, 150 or 250) and stays there for a gauge step. */
    static void toLane(int lane) throws Exception {
        // Lanes 0, 1 and 2 put the hero at y 50, 150 and 250. Presses go on until the hero is
        // within 4 px, and then the sleep lets a gauge step pass there.
        int target = 50 + 100 * lane;
        while (Math.abs(game.player.y - target) > 4) {
            press(game.player.y < target ? DOWN : UP);
        }
        Thread.sleep(150);
    }

    @Test
    public void fieldGameFillsEachLaneAndGoesOnToTheChaseAndScreenFour() throws Exception {
        play(5, 35, "5");
        for (int lane = 0; lane < 3; lane++) {
            toLane(lane);
            while (gauges()[lane] <= 90000) {
                // Standing in another lane resets its drain.
                for (int other = 0; other < 3; other++) {
                    // A lane that drops under 25000 is visited and left again; completed lanes are
                    // skipped.
                    if (other != lane && !actor(other).completed && gauges()[other] < 25000) {
                        toLane(other);
                        toLane(lane);
                    }
                }
                Thread.sleep(20);
            }
            press(KEY_GAME_D);
            int done = lane;
            // Completing the last lane may move the step to 40 at once, which also ends the wait.
            await("lane " + lane + " completed", () -> game.stepCounter == 40 || actor(done).completed, 6000);
        }
        assertEquals(40, game.stepCounter);
        await("chase scene", () -> game.eventPending, 1000);
        long[][] before = game.mapData;
        pageUntil("screen 4", () -> game.mapData != before && game.screenId == 4 && canvas.screenState == 5, 30000);
        assertEquals(40, game.stepCounter);
    }

    @Test
    public void fieldGameRestartsWhenAGaugeEmpties() throws Exception {
        play(5, 35, "5");
        // GAME_D between two lanes does nothing.
        while (game.activeLane != 4) {
            press(DOWN);
        }
        press(KEY_GAME_D);
        await("game over", () -> game.screenMode == 1, 20000);
        // After the loss the gauges are refilled to 50000 and the hero is put back at x 145, and
        // play resumes on the same step 35.
        await("gauges refilled", () -> gauges()[1] == 50000 && gauges()[2] == 50000, 1000);
        assertEquals(145, game.player.x);
        await("play again", () -> game.screenMode == 0, 5000);
        assertEquals(35, game.stepCounter);
    }

    // Screens 10 and 11, the mice.

    /** Touches the mice one by one until the count caught on this screen is reached. */
    static void catchMice(int count) throws Exception {
        long[][] map = game.mapData;
        // A catch is counted when gameCounter passes the catches so far, or when the map changes,
        // since the last catch loads the next screen; a miss is simply tried again. Each try takes
        // the first actor of kind 242 among 30 slots and puts the hero 12 px above it before
        // pressing UP.
        for (int caught = 0; caught < count && game.mapData == map; ) {
            MovingPoint mouse = null;
            for (int i = 0; i < 30 && mouse == null; i++) {
                if (actor(i) != null && actor(i).kind == 242) {
                    mouse = actor(i);
                }
            }
            game.player.x = mouse.x;
            game.player.y = mouse.y - 12;
            press(UP);
            if (game.gameCounter > caught || game.mapData != map) {
                caught++;
            }
        }
    }

    @Test
    public void miceGamesAreWonByCatchingEveryMouse() throws Exception {
        play(10, 13, "910");
        // Screen 10 holds 15 mice, and screen 11, loaded after the win, holds 25.
        assertEquals(15, ((Integer) getField(game, "actorCount")).intValue());
        long[][] before = game.mapData;
        catchMice(15);
        awaitScreen(11, before, 10000);
        assertEquals(25, ((Integer) getField(game, "actorCount")).intValue());
        before = game.mapData;
        catchMice(25);
        awaitScreen(8, before, 10000);
        assertEquals(15, game.stepCounter);
    }

    @Test
    public void miceGameIsLostWhenTheMinuteRunsOut() throws Exception {
        play(10, 13, "910");
        long[][] before = game.mapData;
        // Backdated past the minute, so the next check loses the game and screen 10 is loaded
        // again.
        setClock("lastTickMillis", 61000);
        await("failure banner", () -> game.screenMode == 1, 3000);
        awaitScreen(10, before, 10000);
    }

    // Screens 12 and 13, the boxes.

    /** Goes back up above the row of boxes and pushes the box in the column down onto its mark. */
    static void pushDown(int col) throws Exception {
        // Row 2 is reached in the present column before the hero moves along it. DOWN repeats
        // until gameCounter moves or, after the last box, the map changes.
        walkTo((game.player.x + 8) / 16, 2);
        walkTo(col, 2);
        int placed = game.gameCounter;
        long[][] map = game.mapData;
        while (game.gameCounter == placed && game.mapData == map) {
            press(DOWN);
        }
    }

    @Test
    public void boxGamesAreWonWithEveryBoxOnAMark() throws Exception {
        play(12, 13, "912");
        long[][] before = game.mapData;
        // Odd columns 1 to 13 give the seven boxes of screen 12, and 1 to 11 give the six of
        // screen 13.
        for (int col = 1; col <= 13; col += 2) {
            pushDown(col);
        }
        awaitScreen(13, before, 10000);
        before = game.mapData;
        for (int col = 1; col <= 11; col += 2) {
            pushDown(col);
        }
        awaitScreen(8, before, 10000);
        assertEquals(15, game.stepCounter);
    }

    @Test
    public void boxPushedOffItsMarkIsNoLongerCounted() throws Exception {
        play(12, 13, "912");
        pushDown(1);
        assertEquals(1, game.gameCounter);
        // The hero goes to the right of the pushed box and below y 56, then LEFT pushes the box
        // off its mark.
        while (game.player.x < 30) {
            press(RIGHT);
        }
        while (game.player.y < 56) {
            press(DOWN);
        }
        while (game.gameCounter == 1) {
            press(LEFT);
        }
        assertEquals(0, game.gameCounter);
    }

    // Screen 14, the fox in the lanes.

    /** Changes lane towards the given one with LEFT and RIGHT. */
    static void followLane(int lane) throws Exception {
        // One press per call; already in the lane, it sleeps 10 ms so the caller's loop does not
        // spin.
        if (game.player.lane < lane) {
            press(RIGHT);
        } else if (game.player.lane > lane) {
            press(LEFT);
        } else {
            Thread.sleep(10);
        }
    }

    @Test
    public void laneChaseIsWonByTouchingTheFoxWhichLeadsToTheBridgeAndCarScenes() throws Exception {
        play(14, 5, "14");
        while (game.stepCounter == 5 && game.screenMode == 0) {
            followLane(actor(0).lane);
        }
        assertEquals(7, game.stepCounter);
        await("success banner", () -> game.screenMode == 2, 1000);
        long[][] before = game.mapData;
        // The win runs through the bridge and car scenes to screen 27, where the step is 10 and
        // there is no hero.
        pageUntil("car scene", () -> game.mapData != before && game.screenId == 27 && canvas.screenState == 5, 60000);
        assertEquals(10, game.stepCounter);
        assertNull(game.player);
    }

    @Test
    public void laneChaseIsLostWhenTheFoxLeavesTheViewWhichLeadsToTheTrainScene() throws Exception {
        play(14, 5, "14");
        while (game.stepCounter == 5) {
            // Always heads for the lane far from the fox, 1 when the fox is in a lane above 3 and
            // 5 otherwise, until the fox leaves the view.
            followLane(actor(0).lane > 3 ? 1 : 5);
        }
        await("game-over menu", () -> canvas.screenState == 17, 5000);
        long[][] before = game.mapData;
        // SOFT_LEFT takes the menu's selected entry, which leads through the train scene to screen
        // 7.
        press(SOFT_LEFT);
        pageUntil("screen 7", () -> game.mapData != before && game.screenId == 7 && canvas.screenState == 5, 30000);
        assertEquals(12, game.stepCounter);
        assertEquals(96, game.player.x);
        assertEquals(336, game.player.y);
    }

    // Screen 16, the rope bridge. The bird and the fade leave a player a few frames to answer,
    // more than a busy machine may give the test at the loop's pace, so the climbs park the
    // canvas loop and run its frames from the test, one key a frame.

    static Thread loop;

    /** Parks the canvas loop in its sleep between frames. */
    static void parkLoop() throws Exception {
        // An almost endless sleep parks the loop once its current frame ends. The loop counts as
        // parked when frameCounter holds still over 200 ms and the thread's top stack frame is
        // sleep; the assert fails after 5 s.
        setField(canvas, "sleepMillis", Long.MAX_VALUE);
        loop = (Thread) getField(canvas, "thread");
        long end = System.currentTimeMillis() + 5000;
        int frame;
        do {
            frame = canvas.frameCounter;
            Thread.sleep(200);
            assertTrue("loop not parked", System.currentTimeMillis() < end);
        } while (canvas.frameCounter != frame || !loop.getStackTrace()[0].getMethodName().equals("sleep"));
    }

    static void resumeLoop() throws Exception {
        setField(canvas, "sleepMillis", 10L);
        // sleepMillis goes back to 10 first, then the interrupt ends the parked sleep.
        loop.interrupt();
    }

    /** One pass of the canvas loop on the game screen: the held key, a tick, then a paint. */
    static void frame() {
        // -100 is taken as no key held, so no key handling runs that frame.
        if (canvas.pressedKey != -100) {
            game.handleKeyPress(canvas.pressedKey);
        }
        game.tick();
        // serviceRepaints makes the paint happen before returning, so each test frame ends
        // painted, as a loop pass does.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Whether the bird, 7 px right a frame (its move and its drift), meets a hero whose y gap to it
     * grows by climb a frame.
     */
    static boolean birdAhead(MovingPoint bird, int climb) {
        // Tries the next 39 frames. With the bird at x 0 and the hero at x 110, the x test becomes
        // |7t - 82| < 30, which holds for t from 8 to 15; a hit also needs the growing y gap, less
        // 8, under 7. climb 3 models UP, which the code below counts as 3 px a frame.
        for (int t = 1; t < 40; t++) {
            if (Math.abs(bird.y - game.player.y + climb * t - 8) < 7 && Math.abs(bird.x + 7 * t - game.player.x + 28) < 30) {
                return true;
            }
        }
        return false;
    }

    /**
     * Climbs over the top with the loop parked, holding one key a frame: back to the middle of the
     * bridge while the bird cannot meet a hero who keeps his height, else up, or down out of the
     * bird's way. A key is held on every frame, so the hero has moved on when the fade ends.
     */
    static void climbOver() throws Exception {
        int stage = game.stage;
        int step = game.stepCounter;
        int held = 0;
        // One crossing ends when the stage or step changes or a scene takes over.
        while (game.stage == stage && game.stepCounter == step && !game.eventPending) {
            MovingPoint bird = actor(29);
            // The middle of the bridge is x 109 to 111, where no sideways key is needed.
            int key = game.player.x < 109 ? RIGHT : game.player.x > 111 ? LEFT : 0;
            if (key == 0 || birdAhead(bird, 0)) {
                // DOWN is chosen only when climbing on meets the bird and going down avoids it;
                // otherwise UP, so some key is always held.
                key = birdAhead(bird, 3) && !birdAhead(bird, -3) ? DOWN : UP;
            }
            // A move back onto the fade's spot is turned aside.
            if ((Boolean) getField(game, "fadeActive") && game.player.x + (key == RIGHT ? 1 : key == LEFT ? -1 : 0) == game.savedX
                    && game.player.y + (key == DOWN ? 3 : key == UP ? -3 : 0) == game.savedY) {
                // The next position assumes one frame of the key, 1 px sideways or 3 up or down. A
                // vertical move turns toward the middle, and a sideways one becomes UP.
                key = key == UP || key == DOWN ? (game.player.x > 110 ? LEFT : RIGHT) : UP;
            }
            // Keys are sent only on change, and the old one is released in the same task so two
            // are never held together; held starts at 0.
            if (key != held) {
                int old = held;
                int next = key;
                onEventThread(() -> {
                    canvas.keyReleased(old);
                    canvas.keyPressed(next);
                });
                held = key;
            }
            frame();
            assertFalse("game over", game.screenMode == 1);
        }
        int old = held;
        onEventThread(() -> canvas.keyReleased(old));
    }

    @Test
    public void ropeBridgeIsCrossedThreeTimesThenFourTimesLater() throws Exception {
        play(16, 2, "1516");
        parkLoop();
        // Three crossings at step 2 end with a scene pending and lead to screen 15 at step 5.
        for (int i = 0; i < 3; i++) {
            climbOver();
        }
        resumeLoop();
        assertTrue(game.eventPending);
        long[][] before = game.mapData;
        awaitScreen(15, before, 10000);
        assertEquals(5, game.stepCounter);
        // Timer tasks left from the bridge run out while the puzzle scene is on.
        Thread.sleep(3500);
        pageUntil("end of the puzzle scene", () -> !game.eventPending, 30000);

        // Step 16 brings the bridge back, and four crossings then lead on to screen 17 at step 20.
        load(16, 16, "1516");
        passRules();
        before = game.mapData;
        parkLoop();
        for (int i = 0; i < 4; i++) {
            climbOver();
        }
        resumeLoop();
        awaitScreen(17, before, 10000);
        assertEquals(20, game.stepCounter);
    }

    @Test
    public void ropeBridgeIsLostOffTheMiddleAndItsMenuContinuesToTheDoorScene() throws Exception {
        play(16, 2, "1516");
        while (game.screenMode == 0) {
            press(LEFT);
        }
        await("game-over menu", () -> canvas.screenState == 17, 5000);
        // The menu wraps: UP from entry 0 selects 3, and DOWN goes back to 0.
        press(UP);
        assertEquals(3, canvas.selectedIndex);
        press(DOWN);
        assertEquals(0, canvas.selectedIndex);
        long[][] before = game.mapData;
        press(SOFT_LEFT);
        awaitScreen(15, before, 20000);
        assertEquals(5, game.stepCounter);
    }

    // Screen 19, the steles.

    /** Loads the steles at step 20 with the alert on, as the mice or box games leave it. */
    static void startSteles() throws Exception {
        bootToTitle();
        setField(game, "alertOn", true);
        load(19, 20, "1819");
        passRules();
    }

    static void lookAtEverySpot() throws Exception {
        // Rows 4 to 20 in steps of 4 and columns 2 to 11 in steps of 3 give twenty spots, with
        // GAME_D pressed at each.
        for (int row = 4; row <= 20; row += 4) {
            for (int col = 2; col <= 11; col += 3) {
                walkTo(col, row);
                press(KEY_GAME_D);
            }
        }
    }

    @Test
    public void stelesAreWonByCountingTwentySpotsAndLeadToTheFallScene() throws Exception {
        startSteles();
        lookAtEverySpot();
        // The first pass counts none of the twenty spots. After five seconds the same pass again
        // is enough to win and load screen 18 at step 25.
        assertEquals(0, game.spotsCounted);
        Thread.sleep(5000);
        long[][] before = game.mapData;
        lookAtEverySpot();
        awaitScreen(18, before, 10000);
        assertEquals(25, game.stepCounter);
        assertTrue(game.eventPending);
    }

    @Test
    public void steleSpotIsNotCountedWithinFiveSeconds() throws Exception {
        startSteles();
        walkTo(2, 4);
        press(KEY_GAME_D);
        assertTrue(((long[]) getField(game, "effectPositions"))[0] != 0);
        press(KEY_GAME_D);
        assertEquals(0, game.spotsCounted);
        // startSeconds is in seconds; moving it 151 s back runs the time out, which sets step 11
        // and sends play to screen 15.
        setField(game, "startSeconds", System.currentTimeMillis() / 1000 - 151);
        await("time is up", () -> game.stepCounter == 11, 3000);
        long[][] before = game.mapData;
        pageUntil("screen 15", () -> game.mapData != before && game.screenId == 15 && canvas.screenState == 5, 30000);
        assertEquals(11, game.stepCounter);
    }

    // Screen 21, the code game.

    static final String[] CODES = {
            "01", "001", "101", "0011", "1100", "11011", "00100", "11010", "10110", "111000",
            "000101", "101101", "101010", "010001", "1110001", "1101001", "1011011", "1100010",
            "00110010", "11001101"
    };

    static void startCodeGame() throws Exception {
        bootToTitle();
        setField(game, "alertOn", true);
        load(21, 26, "2021");
        // Reaching cell (7, 4) starts the game, setting step 27 and the rules page.
        walkTo(7, 4);
        assertEquals(27, game.stepCounter);
        assertEquals(3, game.screenMode);
        passRules();
    }

    @Test
    public void codeGameEntersTwentyCodesAndGoesOnToTheTrolleyScene() throws Exception {
        startCodeGame();
        for (int code = 0; code < 20; code++) {
            int current = code;
            // Each code is keyed once gameCounter shows its index; step 35, reached after the last
            // code, also ends the wait.
            await("code " + code, () -> game.gameCounter == current || game.stepCounter == 35, 3000);
            for (int i = 0; i < CODES[code].length(); i++) {
                // Each 0 in a code is pressed as LEFT and each 1 as RIGHT.
                press(CODES[code].charAt(i) == '0' ? LEFT : RIGHT);
            }
        }
        await("last code", () -> game.stepCounter == 35, 1000);
        assertEquals(0, game.mistakeCount);
        long[][] before = game.mapData;
        pageUntil("screen 4", () -> game.mapData != before && game.screenId == 4 && canvas.screenState == 5, 30000);
    }

    @Test
    public void codeGameCountsAWrongKeyAsAMistakeAndEndsAtFour() throws Exception {
        startCodeGame();
        for (int mistakes = 1; mistakes <= 4; mistakes++) {
            int code = game.gameCounter;
            // The key opposite to the code's first digit is a mistake, and the fourth mistake ends
            // the game at step 11 with the HUD shown.
            press(CODES[code].charAt(0) == '0' ? RIGHT : LEFT);
            assertEquals(mistakes, game.mistakeCount);
            int next = code + 1;
            await("next code", () -> game.gameCounter == next || game.stepCounter == 11, 3000);
        }
        assertEquals(11, game.stepCounter);
        assertFalse((Boolean) getField(game, "alertOn"));
        assertTrue(canvas.hudVisible);
    }

    @Test
    public void codeGameCountsATimedOutCodeAsAMissAndMovesOnByOne() throws Exception {
        startCodeGame();
        // With no key at all the code times out, which counts as a mistake, and then the next code
        // comes up.
        await("time out", () -> game.mistakeCount == 1, 3000);
        await("next code", () -> !(Boolean) getField(game, "lineWrong"), 3000);
        assertEquals(1, game.gameCounter);
    }

    // Screen 22, the prompt game.

    @Test
    public void promptGameTakesEachPromptsKeyAndCountsTheOthers() throws Exception {
        startPromptGame();
        // Indexed by gameCounter. The wrong-key press uses gameCounter % 7 + 1 to pick the
        // following slot instead, e.g. 3 gives 4, LEFT for a DOWN prompt, and 7 wraps to 1.
        int[] keys = {0, UP, FIRE, DOWN, LEFT, RIGHT, KEY_GAME_D, KEY_GAME_C};
        // keyState 1 marks a prompt waiting for its key, and 2 a prompt answered correctly.
        await("first prompt", () -> (Byte) getField(game, "keyState") == 1, 5000);
        int mistakes = game.mistakeCount;
        for (int i = 0; i < 3; i++) {
            await("prompt", () -> (Byte) getField(game, "keyState") == 1, 5000);
            press(keys[game.gameCounter]);
            assertEquals(2, ((Byte) getField(game, "keyState")).intValue());
        }
        assertEquals(mistakes, game.mistakeCount);
        // A prompt left unanswered adds one mistake, and a wrong key adds one more.
        await("unanswered prompt", () -> game.mistakeCount == mistakes + 1, 5000);
        press(keys[game.gameCounter % 7 + 1]);
        assertEquals(mistakes + 2, game.mistakeCount);
    }

    // Screen 24, the two foxes.

    @Test
    public void twoFoxChaseIsWonByTouchingAFoxAndLeadsToScreenTwentyFive() throws Exception {
        play(24, 45, "24");
        long[][] before = game.mapData;
        // The hero follows whichever of actors 0 and 1 has leader set, until the step leaves 45.
        while (game.stepCounter == 45) {
            // The hero gains only in the lane of the fox that holds the lead.
            followLane(actor(actor(0).leader ? 0 : 1).lane);
        }
        awaitScreen(25, before, 10000);
        assertEquals(50, game.stepCounter);
    }

    @Test
    public void twoFoxChaseIsLostWhenTheTimeRunsOutWhichReturnsToTheTitle() throws Exception {
        play(24, 45, "24");
        setClock("lastTickMillis", 91000);
        await("failure banner", () -> game.screenMode == 1, 3000);
        await("title", () -> canvas.screenState == 3, 5000);
    }

    // Screen 26, the tower.

    @Test
    public void towerIsReachedAtTheCellWhichPlaysTheEndingAndItsClosingBars() throws Exception {
        play(26, 50, "26");
        // Reaching cell (12, 3) moves the step to 60, and paging the ending brings step 90 with
        // the success mode before the title.
        walkTo(12, 3);
        assertEquals(60, game.stepCounter);
        pageUntil("closing bars", () -> game.stepCounter == 90, 30000);
        assertEquals(2, game.screenMode);
        await("title", () -> canvas.screenState == 3, 10000);
    }

    @Test
    public void towerIsLostToTheLightningOrTheStrawMan() throws Exception {
        play(26, 50, "26");
        await("struck standing still", () -> game.screenMode == 1, 10000);
        await("title", () -> canvas.screenState == 3, 5000);

        play(26, 50, "26");
        MovingPoint strawMan = null;
        // Searches from slot 0 for kind 237 with no bound, so the screen must hold one.
        for (int i = 0; strawMan == null; i++) {
            if (actor(i) != null && actor(i).kind == 237) {
                strawMan = actor(i);
            }
        }
        while (game.screenMode == 0) {
            // The hero is put 4 px below the straw man and pressed UP into it until play ends.
            game.player.x = strawMan.x;
            game.player.y = strawMan.y + 4;
            press(UP);
        }
        assertEquals(1, game.screenMode);
        await("title", () -> canvas.screenState == 3, 5000);
    }

    // Sound.

    static int sound() throws Exception {
        return (Integer) getField(canvas, "currentSound");
    }

    @Test
    public void miniGamesPlayTheirTrackAndJinglesOnlyWithSoundOn() throws Exception {
        play(16, 2, "1516");
        // The tracks asserted are 3 on the bridge and 4 after its loss, 1 for the boxes, and 2
        // after the lane chase win.
        assertEquals(3, sound());
        while (game.screenMode == 0) {
            press(LEFT);
        }
        await("failure jingle", () -> sound() == 4, 1000);
        play(12, 13, "912");
        assertEquals(1, sound());
        play(14, 5, "14");
        while (game.stepCounter == 5) {
            followLane(actor(0).lane);
        }
        await("success jingle", () -> sound() == 2, 1000);

        // With sound switched off in settings, neither the bridge track nor the failure jingle
        // plays, so currentSound stays -1.
        bootToTitle();
        chooseTitleEntry(2);
        await("settings", () -> canvas.screenState == 9, 5000);
        press(SOFT_LEFT);
        press(SOFT_RIGHT);
        load(16, 2, "1516");
        passRules();
        assertEquals(-1, sound());
        while (game.screenMode == 0) {
            press(LEFT);
        }
        assertEquals(-1, sound());
    }
}
