/*
 * Tests every way into the pause menu, state 3, and its toggles during one level-0 session with
 * hints off. playing runs before each test and resumes through pause item 0 if an earlier test
 * left the game paused, so each test starts in play. played takes the difference between
 * GameMain.tlast and playTime.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest extends Phone {
    @BeforeClass
    public static void toLevelOne() throws Exception {
        startToMenu();
        set("GameMain", "hints", (byte) 0);
        set("GameMain", "state", 4);
        waitFor("play", () -> num("GameMain", "state") == 0);
    }

    @Before
    public void playing() throws Exception {
        if (num("GameMain", "state") == 3) {
            set("GameMain", "pmenu", 0);
            press(RIGHT_SOFT);
        }
        assertEquals(0, num("GameMain", "state"));
    }

    static long played() throws Exception {
        return ((Number) get("GameMain", "tlast")).longValue() - ((Number) get("GameMain", "playTime")).longValue();
    }

    @Test
    public void aSoftKeyPausesAndResumeKeepsTheLevelsTime() throws Exception {
        press(LEFT_SOFT);
        assertEquals(3, num("GameMain", "state"));
        assertEquals(0, num("GameMain", "pmenu"));
        long before = ((Number) get("GameMain", "playTime")).longValue();
        Thread.sleep(1500L);
        press(RIGHT_SOFT);
        assertEquals(0, num("GameMain", "state"));
        // The 1.5 s spent paused must not count as level time, so the change stays under 600 ms.
        assertTrue(played() - before < 600L);
    }

    @Test
    public void hideNotifyAndPauseAppPause() throws Exception {
        // hideNotify and pauseApp both pause. playing() runs between them so the second call
        // starts from play.
        call(canvas(), "hideNotify");
        assertEquals(3, num("GameMain", "state"));
        playing();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(3, num("GameMain", "state"));
    }

    @Test
    public void aFrameGapOverASecondPauses() throws Exception {
        // The loop stalls for 1.2 s. Setting ready and repainting lets the next frame see a gap of
        // over a second, and that frame must open the pause menu.
        freeze();
        Thread.sleep(1200L);
        set("GameMain", "ready", true);
        display().repaint();
        waitFor("the pause menu", () -> num("GameMain", "state") == 3);
    }

    @Test
    public void hintsAndSoundToggleInThePauseMenu() throws Exception {
        press(LEFT_SOFT);
        set("GameMain", "pmenu", 1);
        press(RIGHT_SOFT);
        assertEquals(1, num("GameMain", "hints"));
        press(DOWN);
        assertEquals(2, num("GameMain", "pmenu"));
        press(RIGHT_SOFT);
        assertEquals(0, num("GameMain", "sfx"));
        assertEquals(3, num("GameMain", "state"));
    }
}
