/*
 * Tests main-menu cursor movement against progress, the hints and sound toggles, and the paging of
 * the controls and about screens. One MIDlet, started to the menu once, serves the whole class.
 * progress sets the first n finished flags and resets the cursor to item 0 in state 2. moveTo
 * presses a key and returns where the cursor went. pageThrough counts the pages an item shows
 * before the menu returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone {
    @BeforeClass
    public static void toMenu() throws Exception {
        startToMenu();
    }

    static void progress(int finished) throws Exception {
        byte[] open = (byte[]) get("GameMain", "open");
        for (int i = 0; i < 8; i++) {
            // For example progress(3) gives 1,1,1,0,0,0,0,0.
            open[i] = (byte) (i < finished ? 1 : 0);
        }
        set("GameMain", "menu", 0);
        set("GameMain", "state", 2);
    }

    static int moveTo(int key) throws Exception {
        press(key);
        return num("GameMain", "menu");
    }

    @Test
    public void cursorSkipsContinueAndLevelsByProgress() throws Exception {
        progress(0);
        // With nothing finished, DOWN from 0 skips items 1 and 2 to reach 3, LEFT from 0 wraps to
        // 7, and RIGHT from 7 wraps to 0.
        assertEquals(3, moveTo(DOWN));
        assertEquals(0, moveTo(UP));
        assertEquals(7, moveTo(LEFT));
        assertEquals(0, moveTo(RIGHT));
        progress(3);
        // With three levels finished, items 1 and 2 are both reachable.
        assertEquals(1, moveTo(DOWN));
        assertEquals(2, moveTo(RIGHT));
        assertEquals(1, moveTo(UP));
        progress(8);
        // With all eight finished, DOWN from 0 lands on 2, so item 1 is skipped.
        assertEquals(2, moveTo(DOWN));
        assertEquals(0, moveTo(UP));
        // Resets progress for the later tests that share this MIDlet.
        progress(0);
    }

    @Test
    public void hintsAndSoundToggleInTheMainMenu() throws Exception {
        set("GameMain", "state", 2);
        // Item 3 toggles hints with FIRE and item 4 toggles sound with the right soft key, and
        // neither leaves the menu state.
        choose(3);
        assertEquals(0, num("GameMain", "hints"));
        press(FIRE);
        assertEquals(1, num("GameMain", "hints"));
        choose(4);
        assertEquals(0, num("GameMain", "sfx"));
        press(RIGHT_SOFT);
        assertEquals(1, num("GameMain", "sfx"));
        assertEquals(2, num("GameMain", "state"));
    }

    // Pages forward with the right soft key until the last page, which leaves to the menu.
    static int pageThrough(int item) throws Exception {
        set("GameMain", "state", 2);
        choose(item);
        int pages = 1;
        while (num("GameMain", "state") != 2) {
            // Bounds the loop, so a screen that never leaves fails instead of spinning forever.
            assertTrue(pages < 20);
            press(RIGHT_SOFT);
            pages++;
        }
        return pages;
    }

    @Test
    public void controlsAndAboutPageBackAndForthThenLeave() throws Exception {
        set("GameMain", "state", 2);
        choose(5);
        // Item 5 opens state 11. The right soft key moves scroll to 9, the left soft key goes back
        // to 0, and the left soft key at 0 leaves.
        assertEquals(11, num("GameMain", "state"));
        press(RIGHT_SOFT);
        assertEquals(9, num("GameMain", "scroll"));
        press(LEFT_SOFT);
        assertEquals(0, num("GameMain", "scroll"));
        press(LEFT_SOFT);
        assertEquals(2, num("GameMain", "state"));
        // The controls screen takes three pages and the about screen takes more.
        assertEquals(3, pageThrough(5));
        int about = pageThrough(6);
        assertTrue(about > 3);
        assertEquals("1.0.0", call(midlet, "getAppProperty", "MIDlet-Version"));
    }
}
