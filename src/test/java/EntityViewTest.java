/*
 * Checks that an entity which leaves the view is written back to its map record and freed, and is
 * rebuilt from that record when it comes back into view. The crate in slot 10 is pushed 16 px. The
 * hero then goes to x 28, which frees the crate's slot but keeps slot 13, and returns. The stored
 * x, and then the rebuilt crate, must keep the push.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EntityViewTest extends Phone {
    /**
     * Moves only x and the view and then runs a frame; the hero's y and action are left as they
     * are.
     */
    static void heroAt(Object hero, int x) throws Exception {
        setOf(hero, "posX", x << 8);
        call("Level", "updateCamera", true);
        update(1);
    }

    @Test
    public void anEntityLeavingTheViewIsStoredAndFreedAndComesBackWithThatState() throws Exception {
        startToMenu();
        freeze();
        load(0);
        Object hero = get("Level", "player");
        Object[] entities = (Object[]) get("Level", "entities");
        int crate = 10;
        heroAt(hero, 300);
        Object box = entities[crate];
        assertNotNull(box);
        setOf(box, "posX", numOf(box, "posX") + (16 << 8));
        heroAt(hero, 28);
        assertNull(entities[crate]);
        assertNotNull(entities[13]);
        byte[] map = (byte[]) get("Level", "mapData");
        int off = ((int[]) get("Level", "entityOffsets"))[crate];
        // Record bytes 5-6 hold the pixel x with the high byte first, as store writes it; 42 * 8 +
        // 4 is the crate's x before the push.
        assertEquals(42 * 8 + 4 + 16, (map[off + 5] & 255) << 8 | map[off + 6] & 255);
        heroAt(hero, 300);
        assertEquals(42 * 8 + 4 + 16, numOf(entities[crate], "posX") >> 8);
        // Slot 0 holds the hero.
        assertEquals(hero, entities[0]);
    }
}
