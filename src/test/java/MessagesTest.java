import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Messages are shown by paint, so these run with the game loop going at its own pace. */
public class MessagesTest extends Phone {
    static Object hero;

    @BeforeClass
    public static void toLevelOne() throws Exception {
        startToMenu();
        set("GameMain", "state", 4);
        waitFor("play", () -> num("GameMain", "state") == 0);
        set("GameMain", "frameTime", 77L);
        hero = get("Level", "player");
    }

    // Walks the hero onto the message trigger at x and reads the message to its end.
    static int read(int x, int message) throws Exception {
        setOf(hero, "posX", x << 8);
        waitFor("message " + message, () -> num("GameMain", "messages") == message);
        assertEquals(0, num("GameMain", "line"));
        int heroX = numOf(hero, "posX");
        Thread.sleep(600L);
        int lines = 1;
        while (num("GameMain", "messages") >= 0) {
            // Bounds the loop, so a message that never ends fails instead of hanging.
            assertTrue(lines < 10);
            press(DOWN);
            lines++;
        }
        assertEquals(heroX, numOf(hero, "posX"));
        return lines;
    }

    @Test
    public void aMessageShowsLineByLineAndMessage6EndsWithAStrike() throws Exception {
        set("GameMain", "hints", (byte) 1);
        // Message 1 takes more than two presses. Message 6 is read, and then the hero's action
        // must turn to 11.
        assertTrue(read(44, 1) > 2);
        read(140, 6);
        waitFor("the strike", () -> numOf(hero, "action") == 11);
    }

    @Test
    public void withHintsOffNoMessageShows() throws Exception {
        set("GameMain", "hints", (byte) 0);
        // Entity 5's flags[3] clearing shows the trigger fired. After 200 ms more, messages must
        // still be -1.
        setOf(hero, "posX", 156 << 8);
        waitFor("the trigger to be used", () -> {
            Object trigger = ((Object[]) get("Level", "entities"))[5];
            return trigger != null && !((boolean[]) of(trigger, "flags"))[3];
        });
        Thread.sleep(200L);
        assertEquals(-1, num("GameMain", "messages"));
    }
}
