/*
 * Runs each scripted scene from a chosen screen and story step, sometimes with preset flags, pages
 * its dialogue and asserts the screen, step, mode and hero position it leaves. The game and canvas
 * used from these static methods are shared by all tests, so each test sets up what it relies on
 * before loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import com.sun.management.UnixOperatingSystemMXBean;
import org.junit.Test;

/**
 * Each scripted scene, loaded at its screen and story step through the loading states, runs to its
 * end with FIRE paging its dialogue, and hands on where its code says.
 */
public class SceneTest extends GameHarness {

    /**
     * Besides the screen, the step and screenState 5, a mapData array other than the one held at
     * the call is required, so the wait cannot pass at once when the game already sits on that
     * screen and step.
     */
    static void playUntilScreen(int screen, int step) throws Exception {
        long[][] before = game.mapData;
        pageUntil("screen " + screen + " at step " + step,
                () -> game.mapData != before && canvas.screenState == 5 && game.screenId == screen && game.stepCounter == step, 60000);
    }

    static void playUntilEnd() throws Exception {
        pageUntil("end of the scene", () -> !game.eventPending && !canvas.hudVisible, 60000);
    }

    @Test
    public void dialoguesAreReadWithoutLeavingTheirFileOpen() throws Exception {
        bootToTitle();
        // The cast holds only on JVMs whose operating-system bean implements the Unix interface.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 20; i++) {
            assertEquals("Dialogue " + i + ", page 0\n", GameMidlet.instance.getDialogLines(i)[0]);
        }
        // Twenty reads that each left one file open would add 20 descriptors and break this bound
        // of under 10.
        assertTrue(os.getOpenFileDescriptorCount() - before < 10);
    }

    @Test
    public void puzzleSceneAfterTheBridgeGameReturnsControl() throws Exception {
        bootToTitle();
        // Both are set before load so they are in place when screen 15 loads; the scene must then
        // restore mode 0 and keep step 5.
        game.screenMode = 2;
        game.eventPending = true;
        load(15, 5, "15");
        playUntilEnd();
        assertEquals(0, game.screenMode);
        assertEquals(5, game.stepCounter);
        assertEquals(4, game.player.pose);
    }

    @Test
    public void introSceneFromTheCellOnScreenSevenLeadsToTheLaneChase() throws Exception {
        bootToTitle();
        load(7, 5, "607");
        walkTo(4, 8);
        assertTrue(game.eventPending);
        playUntilScreen(14, 5);
        assertEquals(3, game.screenMode);
    }

    @Test
    public void battleSceneAtStepElevenOnlyTalks() throws Exception {
        loadScene(8, 11, "908");
        playUntilEnd();
        // The hero ends at (48, 80), which is cell (3, 5) times 16, with the step left at 11.
        assertEquals(11, game.stepCounter);
        assertEquals(48, game.player.x);
        assertEquals(80, game.player.y);
    }

    @Test
    public void battleSceneAtStepTwelveOpensTheMiceTriggers() throws Exception {
        loadScene(8, 12, "708");
        playUntilEnd();
        assertEquals(13, game.stepCounter);
    }

    @Test
    public void battleScenesAfterTheMiceGamesSendTheHeroToScreenSix() throws Exception {
        // Paired by index: step 15 leads to step 16 and step 17 to step 20, both on screen 6 with
        // the hero at (224, 144), which is cell (14, 9) times 16.
        int[] steps = {15, 17};
        int[] next = {16, 20};
        for (int i = 0; i < 2; i++) {
            loadScene(8, steps[i], "708");
            playUntilScreen(6, next[i]);
            assertEquals(14 * 16, game.player.x);
            assertEquals(9 * 16, game.player.y);
        }
    }

    @Test
    public void battleSceneAfterAFailedPromptGameRestartsIt() throws Exception {
        startPromptGame();
        // These presses must end the game at step 42; paging must then bring the step back to 41
        // with mistakeCount at 0.
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        await("game over", () -> game.stepCounter == 42, 1000);
        pageUntil("prompt game again", () -> game.stepCounter == 41 && !game.eventPending, 30000);
        assertEquals(0, game.mistakeCount);
    }

    @Test
    public void trolleySceneAfterTheCodeGameLeadsToScreenFour() throws Exception {
        bootToTitle();
        load(21, 26, "2021");
        // These are set after load, so screen 21 loads at step 26, and the scene is expected to
        // keep step 35 on its way to screen 4.
        game.stepCounter = 35;
        game.eventPending = true;
        playUntilScreen(4, 35);
    }

    @Test
    public void levelSceneOnScreenFourLeadsToTheFieldGame() throws Exception {
        // Screen 4 picks its scene by step: step 35 leads to screen 5, and step 40 (next test)
        // leads to screen 22.
        loadScene(4, 35, "4");
        playUntilScreen(5, 35);
        assertEquals(3, game.screenMode);
    }

    @Test
    public void raceSceneOnScreenFourLeadsToScreenTwentyTwo() throws Exception {
        loadScene(4, 40, "4");
        playUntilScreen(22, 40);
    }

    @Test
    public void finaleSceneShowsThePromptGameRules() throws Exception {
        loadScene(22, 40, "22");
        pageUntil("rules page", () -> game.screenMode == 3, 30000);
        assertEquals(41, game.stepCounter);
        assertFalse(game.eventPending);
        assertNotNull(getField(game, "rulesLines"));
    }

    @Test
    public void slideSceneAfterThePromptGameLeadsToScreenTwentyThree() throws Exception {
        startPromptGame();
        // Shifts lastTickMillis 61000 ms into the past; with no key pressed, the game must then
        // reach step 45 within the 3000 limit.
        setField(game, "lastTickMillis", System.currentTimeMillis() - 61000);
        await("prompt game won", () -> game.stepCounter == 45, 3000);
        playUntilScreen(23, 45);
    }

    @Test
    public void pursuitSceneLeadsToTheTwoFoxChase() throws Exception {
        loadScene(23, 45, "23");
        playUntilScreen(24, 45);
        assertEquals(3, game.screenMode);
    }

    @Test
    public void warningSceneLeadsToTheTower() throws Exception {
        loadScene(25, 50, "25");
        playUntilScreen(26, 50);
        assertEquals(3, game.screenMode);
    }

    @Test
    public void carSceneAfterTheBridgeSceneLeadsBackToScreenFifteen() throws Exception {
        bootToTitle();
        // With the player cleared first, the hero asserted below must be one the game created, at
        // (176, 272), which is cell (11, 17) times 16; the step jumps from 10 to 16.
        game.player = null;
        game.eventPending = true;
        load(27, 10, "27");
        playUntilScreen(15, 16);
        assertEquals(11 * 16, game.player.x);
        assertEquals(17 * 16, game.player.y);
    }

    @Test
    public void fallSceneOnScreenEighteenReturnsControlAtStepTwentySix() throws Exception {
        loadScene(18, 25, "18");
        playUntilEnd();
        assertEquals(26, game.stepCounter);
        assertEquals(4, game.player.pose);
    }
}
