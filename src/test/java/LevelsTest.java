/*
 * Tests the main menu's Continue and Levels entries against the per-level finished flags in
 * GameMain.open, using one MIDlet that is started to the menu once for the whole class. finished
 * rewrites those flags and returns to the main menu, state 2, so each test starts from known
 * progress. The second test moves through the level picker and starts a replay of a finished
 * level. It checks that an upgrade is dropped for the replay and given back when the player leaves
 * through the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest extends Phone {
    @BeforeClass
    public static void toMenu() throws Exception {
        startToMenu();
    }

    /**
     * Clears all eight flags first, so progress left by an earlier test never leaks in. Then it
     * marks only the listed levels, e.g. finished(0, 1) leaves open as 1,1,0,0,0,0,0,0.
     */
    static void finished(int... levels) throws Exception {
        byte[] open = (byte[]) get("GameMain", "open");
        for (int i = 0; i < 8; i++) {
            open[i] = 0;
        }
        for (int level : levels) {
            open[level] = 1;
        }
        set("GameMain", "state", 2);
    }

    @Test
    public void continueLoadsTheFirstUnfinishedLevel() throws Exception {
        // With levels 0 and 1 finished, Continue (item 1) must start level 2, the first unfinished
        // one, as a normal game and not a replay.
        finished(0, 1);
        choose(1);
        waitFor("play", () -> num("GameMain", "state") == 0);
        assertEquals(2, num("GameMain", "oldLevel"));
        assertTrue(!(Boolean) get("GameMain", "replay"));
    }

    @Test
    public void levelsStepsThroughFinishedOnesAndAReplayLendsItsUpgradesBack() throws Exception {
        finished(0, 3);
        // The live array, so writes here reach the game and later reads see what the game changed.
        byte[] upgrades = (byte[]) get("Hero", "upgrades");
        upgrades[1] = 1;
        upgrades[4] = 1;
        set("GameMain", "level", 0);
        choose(2);
        assertEquals(8, num("GameMain", "state"));
        // Only 0 and 3 are finished, so DOWN from 0 skips 1 and 2 to reach 3, RIGHT from 3 wraps
        // back to 0, and UP from 0 wraps to 3.
        press(DOWN);
        assertEquals(3, num("GameMain", "level"));
        press(RIGHT);
        assertEquals(0, num("GameMain", "level"));
        press(UP);
        assertEquals(3, num("GameMain", "level"));
        press(RIGHT_SOFT);
        waitFor("the replay", () -> num("GameMain", "state") == 0);
        assertEquals(3, num("GameMain", "oldLevel"));
        // Replaying level 3 sets upgradesDropped and clears upgrade 4 while leaving upgrade 1 in
        // place.
        assertTrue((Boolean) get("GameMain", "upgradesDropped"));
        assertEquals(1, upgrades[1]);
        assertEquals(0, upgrades[4]);
        press(LEFT_SOFT);
        assertEquals(3, num("GameMain", "state"));
        set("GameMain", "pmenu", 4);
        press(RIGHT_SOFT);
        assertEquals(2, num("GameMain", "state"));
        assertEquals(1, upgrades[4]);
        assertTrue(!(Boolean) get("GameMain", "upgradesDropped"));
    }
}
