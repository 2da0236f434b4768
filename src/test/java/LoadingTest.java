import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoadingTest extends Phone {
    @Test
    public void everyLevelLoadsToPlayAndASectionOfTheWrongSizeClosesTheMidlet() throws Exception {
        startToMenu();
        freeze();
        for (int level = 0; level < 8; level++) {
            load(level);
            assertEquals(0, num("GameMain", "state"));
            assertEquals(level, num("GameMain", "oldLevel"));
            assertNotNull(get("Level", "player"));
            assertNotNull(get("GameMain", "maps"));
            assertNotNull(of(((Object[]) get("Level", "tileSets"))[0], "image"));
        }
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        set("GameMain", "level", 1);
        set("GameMain", "state", 4);
        update(2);
        setOf(canvas(), "off", numOf(canvas(), "off") + 1);
        update(1);
        waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
