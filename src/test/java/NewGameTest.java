/*
 * Starts from one finished level and one upgrade, then chooses item 0. Confirming in state 7 with
 * the right soft key wipes both and moves to state 9. The test presses DOWN through more than one
 * page until level 0 loads, with the hero's livesUsed at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends Phone {
    @Test
    public void newGameAsksToResetProgressThenPagesTheIntoIntoLevelOne() throws Exception {
        startToMenu();
        // The live array, so the check that open[0] is 0 sees the reset.
        byte[] open = (byte[]) get("GameMain", "open");
        open[0] = 1;
        ((byte[]) get("Hero", "upgrades"))[1] = 1;
        choose(0);
        assertEquals(7, num("GameMain", "state"));
        press(RIGHT_SOFT);
        assertEquals(9, num("GameMain", "state"));
        assertEquals(0, open[0]);
        assertEquals(0, ((byte[]) get("Hero", "upgrades"))[1]);
        int pages = 0;
        while (num("GameMain", "state") == 9) {
            assertTrue(pages++ < 10);
            press(DOWN);
        }
        waitFor("level 1 to start", () -> num("GameMain", "state") == 0);
        assertEquals(0, num("GameMain", "oldLevel"));
        assertTrue(pages > 1);
        Object hero = get("Level", "player");
        assertNotNull(hero);
        assertEquals(1, numOf(hero, "livesUsed"));
    }
}
