/*
 * Goes from menu item 7 through the soft keys, checking the state after each press, until the
 * MIDlet ends. The test then checks that running is 0 and that hints were saved as 0: after hints
 * is set to 1, loading the options brings back 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
    @Test
    public void exitAsksFirstThenYesSavesTheOptionsAndEndsTheMidlet() throws Exception {
        startToMenu();
        set("GameMain", "hints", (byte) 0);
        choose(7);
        assertEquals(1, num("GameMain", "state"));
        press(LEFT_SOFT);
        assertEquals(2, num("GameMain", "state"));
        press(RIGHT_SOFT);
        assertEquals(1, num("GameMain", "state"));
        press(RIGHT_SOFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(0, num("GameMain", "running"));
        set("GameMain", "hints", (byte) 1);
        call("GameMain", "loadOptions");
        assertEquals(0, num("GameMain", "hints"));
    }
}
