import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone {
    /**
     * Follows start-up from the splash, state 6, through two legal screens that ignore keys, so
     * state stays 14 and lastKey stays -1. The second legal screen must come at least 50 frames
     * after the first. The main menu must then open on item 0 with sound 16 playing.
     */
    @Test
    public void splashThenTwoLegalScreensIgnoringKeysThenTheMenuWithItsSound() throws Exception {
        start();
        waitFor("the splash", () -> num("GameMain", "state") == 6 && ((Object[]) get("GameMain", "imgs"))[0] != null);
        waitFor("the first legal screen", () -> (Boolean) get("GameMain", "legal"));
        int first = num("GameMain", "frameCount");
        press(RIGHT_SOFT);
        press(DOWN);
        assertEquals(14, num("GameMain", "state"));
        assertEquals(-1, num("GameMain", "lastKey"));
        waitFor("the second legal screen", () -> num("GameMain", "legalIdx") == 1);
        assertTrue(num("GameMain", "frameCount") - first >= 50);
        assertEquals(14, num("GameMain", "state"));
        waitFor("the main menu", () -> num("GameMain", "state") == 2);
        assertEquals(16, num("GameMain", "curSound"));
        assertEquals(0, num("GameMain", "menu"));
    }
}
