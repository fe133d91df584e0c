/*
 * Launches the MIDlet twice in one JVM. The first launch is freshly booted, and its canvas must
 * become current and keep painting. The second comes after the trial's launch count has been
 * pushed to its limit, and it must show nothing at all.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class LaunchTest extends GameHarness {

    @Test
    public void launchPassesTheTrialAndPaintsTheCanvas() throws Exception {
        boot();
        await("canvas current", GameHarness::isCurrent, 10000);
        int frame = canvas.frameCounter;
        await("painting", () -> canvas.frameCounter > frame + 10, 5000);
    }

    @Test
    public void launchAtTheTrialLimitLeavesWithoutShowingTheCanvas() throws Exception {
        boot();
        await("first launch shown", GameHarness::isCurrent, 10000);
        // Launches two to five, counted the way startApp counts one.
        for (int i = 0; i < 4; i++) {
            TrialOnLaunches.setIsCheckedExpiration();
        }
        GameMidlet first = GameMidlet.instance;
        start();
        assertFalse(first == GameMidlet.instance);
        // The pause gives the refused launch time to show a screen if it were going to, and
        // isMasTrialStarted must still be false afterwards.
        Thread.sleep(1500);
        assertNull(Display.getDisplay(GameMidlet.instance).getCurrent());
        assertSame(Boolean.FALSE, getField(GameMidlet.class, "isMasTrialStarted"));
    }
}
