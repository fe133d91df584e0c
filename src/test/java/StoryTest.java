/*
 * Plays the plain story flow: starting a new game, walking between screens, saving on save cells
 * into the "Uprsave" record store, continuing from that save and using the pause menu. Fields of
 * the game and canvas are read through getField, and the save record is read back value by value
 * to check its layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StoryTest extends GameHarness {

    /**
     * Unboxing throws if currentSound holds null.
     */
    static int sound() throws Exception {
        return (Integer) getField(canvas, "currentSound");
    }

    static int savedRecords() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Uprsave", true);
        int records = store.getNumRecords();
        store.closeRecordStore();
        return records;
    }

    /** Walks onto a save cell, presses GAME_D and waits for the save screen to finish. */
    static void saveAt(int col, int row) throws Exception {
        walkTo(col, row);
        press(KEY_GAME_D);
        // This is checked right after the press, so the key handling itself must set saving before
        // the wait for it to clear begins.
        assertTrue((Boolean) getField(game, "saving"));
        await("save done", () -> !(Boolean) getField(game, "saving"), 5000);
    }

    @Test
    public void newGamePlaysTheOpeningSceneThenWalksOffToScreenOne() throws Exception {
        bootToTitle();
        chooseTitleEntry(0);
        await("story", () -> canvas.screenState == 13, 5000);
        long[][] before = game.mapData;
        press(SOFT_LEFT);
        awaitScreen(0, before, 10000);
        assertTrue(game.eventPending);
        await("first page", () -> canvas.hudVisible, 5000);
        // The opening scene runs without a hero; once paging reaches screen 1, one must exist at
        // (16, 160), which is cell (1, 10) times 16, with the step at 2.
        assertNull(game.player);
        long[][] opening = game.mapData;
        pageUntil("screen 1", () -> game.mapData != opening && game.screenId == 1 && canvas.screenState == 5, 30000);
        assertEquals(2, game.stepCounter);
        assertFalse(game.eventPending);
        assertEquals(16, game.player.x);
        assertEquals(160, game.player.y);
    }

    @Test
    public void heroWalksStopsAtEdgesAndObjectsAndTriggersLoadTheNextScreen() throws Exception {
        bootToTitle();
        load(1, 2, "1");
        // '4' and '6' equal KEY_NUM4 and KEY_NUM6, which FullCanvas reports as LEFT and RIGHT;
        // holding left must clamp x at 0.
        hold('4', 300);
        assertEquals(0, game.player.x);
        hold('6', 100);
        assertTrue(game.player.x > 0);
        long[][] before = game.mapData;
        walkTo(5, 1);
        awaitScreen(2, before, 10000);
        assertEquals(9 * 16, game.player.x);
        assertEquals(18 * 16, game.player.y);
        await("level music", () -> sound() == 1, 3000);
        // Each row is a target cell and the screen it must load; the walks chain, each starting on
        // the screen the previous one loaded.
        int[][] exits = {{12, 1, 6}, {5, 1, 15}, {7, 1, 16}};
        for (int[] exit : exits) {
            before = game.mapData;
            walkTo(exit[0], exit[1]);
            awaitScreen(exit[2], before, 10000);
        }
        assertEquals(3, game.screenMode);
        await("mini-game music", () -> sound() == 3, 3000);

        load(4, 2, "304");
        walkTo(15, 5);
        hold(UP, 500);
        // The hero starts on row 5 (y 80), so y of at least 16 after holding UP means the walk was
        // blocked before row 0.
        assertTrue("stopped below the actor", game.player.y >= 16);
        before = game.mapData;
        walkTo(19, 10);
        awaitScreen(3, before, 10000);
        assertEquals(28 * 16, game.player.x);
        assertEquals(9 * 16, game.player.y);
    }

    @Test
    public void gameDOnASaveCellSavesTheGame() throws Exception {
        bootToTitle();
        load(2, 2, "102");
        saveAt(6, 10);
        // getRecord returns a copy of the bytes, so the store can be closed before the stream is
        // read.
        RecordStore store = RecordStore.openRecordStore("Uprsave", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The reads follow the record's order: two ints equal to 2 here (the screen was loaded as
        // screen 2 at step 2), the hero's x and y, a byte of 2 and a false boolean.
        assertEquals(2, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(game.player.x, in.readInt());
        assertEquals(game.player.y, in.readInt());
        assertEquals(2, in.readByte());
        assertFalse(in.readBoolean());
    }

    @Test
    public void gameDOffASaveCellSavesNothing() throws Exception {
        bootToTitle();
        load(2, 2, "102");
        press(KEY_GAME_D);
        assertFalse((Boolean) getField(game, "saving"));
        // Zero assumes the store held no records when the test began; savedRecords itself creates
        // the store if it is absent.
        assertEquals(0, savedRecords());
    }

    @Test
    public void continueResumesTheSaveAfterARestartAndFromThePauseMenu() throws Exception {
        bootToTitle();
        load(7, 5, "607");
        saveAt(7, 14);
        int x = game.player.x;
        int y = game.player.y;

        // After start() and the title, the second entry must restore screen 7, step 5 and the
        // saved position.
        start();
        awaitTitle();
        long[][] before = game.mapData;
        chooseTitleEntry(1);
        awaitScreen(7, before, 10000);
        assertEquals(5, game.stepCounter);
        assertEquals(x, game.player.x);
        assertEquals(y, game.player.y);

        walkTo(2, 3);
        press(SOFT_LEFT);
        assertEquals(16, canvas.screenState);
        press(DOWN);
        before = game.mapData;
        press(SOFT_LEFT);
        awaitScreen(7, before, 10000);
        assertEquals(x, game.player.x);
        assertEquals(y, game.player.y);
    }

    @Test
    public void pauseMenuResumesShowsHelpAndSettingsAndReturnsToTheTitle() throws Exception {
        bootToTitle();
        load(1, 2, "1");
        press(SOFT_LEFT);
        assertEquals(16, canvas.screenState);
        await("menu music", () -> sound() == 1, 3000);
        press(SOFT_LEFT);
        assertEquals(5, canvas.screenState);
        assertFalse(canvas.gameActive);

        int[] entries = {2, 3};
        byte[] states = {8, 9};
        // This reopens the menu; then, paired by index, 2 DOWN presses and SOFT_LEFT open state 8,
        // 3 presses open state 9, and SOFT_RIGHT returns to state 16 each time.
        press(SOFT_LEFT);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < entries[i]; j++) {
                press(DOWN);
            }
            press(SOFT_LEFT);
            assertEquals(states[i], canvas.screenState);
            press(SOFT_RIGHT);
            assertEquals(16, canvas.screenState);
        }
        for (int j = 0; j < 4; j++) {
            press(DOWN);
        }
        // Four DOWN presses and SOFT_LEFT must reach state 3 and free every map tile and overlay
        // tile 98.
        press(SOFT_LEFT);
        assertEquals(3, canvas.screenState);
        for (int i = 0; i < game.mapTiles.length; i++) {
            assertNull(game.mapTiles[i]);
        }
        assertNull(game.overlayTiles[98]);
    }
}
