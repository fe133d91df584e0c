/*
 * Drives the menu states of a booted MIDlet, from the start sequence to the title and on through
 * the title scroll to new game, settings, help, about and exit. The tests check state codes,
 * selection indices and canvas fields read by reflection. The sound test writes the HipHop_Sound
 * record store and relaunches with start to see the setting read back, so it relies on boot having
 * emptied the stores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest extends GameHarness {

    static int sound() throws Exception {
        return (Integer) getField(canvas, "currentSound");
    }

    static int scrollY() throws Exception {
        return (Integer) getField(canvas, "textScrollY");
    }

    /**
     * Passes once textScrollY has dropped more than 5 below its value at the call, e.g. from 120
     * to under 115, within 3 s.
     */
    static void awaitScrolling() throws Exception {
        int y = scrollY();
        await("text scrolling", () -> scrollY() < y - 5, 3000);
    }

    @Test
    public void startShowsBothLogosTheLoadingBarAndTheTitleWithItsMusic() throws Exception {
        boot();
        Vector<Byte> states = new Vector<Byte>();
        await("title", () -> {
            // A state is recorded only when it differs from the last one seen, so the list holds
            // the sequence of states caught by the 5 ms polling.
            if (states.isEmpty() || states.lastElement() != canvas.screenState) {
                states.add(canvas.screenState);
            }
            return canvas.screenState == 3 && canvas.frameCounter > 2;
        }, 20000);
        assertEquals("[0, 1, 2, 3]", states.toString());
        // loadStep stands at 10 once the title is up.
        assertEquals(10, getField(canvas, "loadStep"));
        assertEquals(0, sound());
        // players[0] is the track behind currentSound 0, and it must be playing.
        Player title = ((Player[]) getField(canvas, "players"))[0];
        assertEquals(Player.STARTED, title.getState());
    }

    @Test
    public void titleScrollOpensMovesBetweenEntriesAndOpensTheChosenOne() throws Exception {
        bootToTitle();
        press(FIRE);
        await("scroll open", () -> (Integer) getField(canvas, "menuOpenStep") == 11, 5000);
        // LEFT from entry 0 lands on 2, because Continue (1) cannot be chosen without a save;
        // RIGHT goes back.
        press(LEFT);
        assertEquals(2, canvas.selectedIndex);
        press(LEFT);
        assertEquals(3, canvas.selectedIndex);
        press(RIGHT);
        assertEquals(2, canvas.selectedIndex);
        press(SOFT_LEFT);
        await("settings", () -> canvas.screenState == 9, 5000);
        assertEquals(0, getField(canvas, "menuOpenStep"));
    }

    @Test
    public void continueCannotBeChosenWithoutASave() throws Exception {
        bootToTitle();
        press(SOFT_LEFT);
        await("scroll open", () -> (Integer) getField(canvas, "menuOpenStep") == 11, 5000);
        // Traced: LEFT takes 0 to 2 and RIGHT takes it back to 0. Four RIGHTs then wrap through 5,
        // 4 and 3 to 2, and the next one skips 1 to land on 0.
        press(LEFT);
        press(RIGHT);
        assertEquals(0, canvas.selectedIndex);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, canvas.selectedIndex);
        press(RIGHT);
        assertEquals(0, canvas.selectedIndex);
    }

    @Test
    public void newGameScrollsTheStoryThenLoadsTheLevel() throws Exception {
        bootToTitle();
        chooseTitleEntry(0);
        await("story", () -> canvas.screenState == 13, 5000);
        assertTrue(canvas.textLines.length > 5);
        awaitScrolling();
        long[][] before = game.mapData;
        awaitScreen(0, before, 30000);
        assertEquals(0, game.stepCounter);
        assertTrue(game.eventPending);
    }

    @Test
    public void soundSettingTogglesStopsTheMusicAndIsReadBackOnTheNextStart() throws Exception {
        bootToTitle();
        chooseTitleEntry(2);
        await("settings", () -> canvas.screenState == 9, 5000);
        // SOFT_LEFT toggles the single option, and the value 1 turns the music off at once.
        press(SOFT_LEFT);
        assertArrayEquals(new int[] {1}, (int[]) getField(canvas, "optionValues"));
        assertEquals(-1, sound());
        // false means the store is not created, so this fails if the setting was never saved;
        // record 1 holds four bytes ending in 1.
        RecordStore store = RecordStore.openRecordStore("HipHop_Sound", false);
        assertArrayEquals(new byte[] {0, 0, 0, 1}, store.getRecord(1));
        store.closeRecordStore();
        press(SOFT_RIGHT);
        await("title", () -> canvas.screenState == 3 && canvas.frameCounter > 3, 5000);
        assertEquals(-1, sound());

        // A new launch over the same stores must start with the sound still off.
        start();
        awaitTitle();
        assertArrayEquals(new int[] {1}, (int[]) getField(canvas, "optionValues"));
        assertEquals(-1, sound());
        chooseTitleEntry(2);
        await("settings", () -> canvas.screenState == 9, 5000);
        press(SOFT_LEFT);
        assertArrayEquals(new int[] {0}, (int[]) getField(canvas, "optionValues"));
        press(SOFT_RIGHT);
        await("title music", () -> sound() == 0, 5000);
    }

    @Test
    public void helpListsStoryAndControlsEachOnAScrollingPage() throws Exception {
        bootToTitle();
        chooseTitleEntry(3);
        await("help topics", () -> canvas.screenState == 8, 5000);
        assertEquals(2, ((String[]) getField(canvas, "menuItems")).length);
        for (int topic = 0; topic < 2; topic++) {
            if (topic == 1) {
                press(DOWN);
            }
            assertEquals(topic, canvas.selectedIndex);
            press(SOFT_LEFT);
            // subMenuMode 2 is the open page, and 1 is the topic list.
            assertEquals(2, getField(canvas, "subMenuMode"));
            assertNotNull(canvas.textLines);
            awaitScrolling();
            press(SOFT_RIGHT);
            assertEquals(1, getField(canvas, "subMenuMode"));
            assertEquals(8, canvas.screenState);
        }
        press(SOFT_RIGHT);
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void aboutScrollsItsPageAndGoesBack() throws Exception {
        bootToTitle();
        chooseTitleEntry(4);
        await("about", () -> canvas.screenState == 6, 5000);
        assertNotNull(canvas.textLines);
        awaitScrolling();
        press(SOFT_RIGHT);
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void exitThanksThePlayerThenDestroysTheMidlet() throws Exception {
        bootToTitle();
        chooseTitleEntry(5);
        await("thanks", () -> canvas.screenState == 10, 5000);
        // The emulator drops the MIDlet's context once it is destroyed. retire then parks the
        // canvas, whose loop would otherwise keep running.
        await("destroyed", () -> org.microemu.MIDletBridge.getMIDletContext(GameMidlet.instance) == null, 5000);
        retire(canvas);
    }
}
