/*
 * Runs each of the eight levels' thirteen loading steps through the game's own update while the
 * game loop is frozen. Each level must end in play with a player, a tile sheet and a first sprite
 * image. Level 0 is then loaded again with its open level stream wrapped so that every bulk read
 * returns at most 7 bytes, and the tiles must come out identical. Last, an offset is shifted
 * during level 1's load and the MIDlet must close.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoadingTest extends Phone {
    @Test
    public void everyLevelLoadsToPlayEvenInShortReadsAndASectionOfTheWrongSizeClosesTheMidlet() throws Exception {
        startToMenu();
        freeze();
        for (int level = 0; level < 8; level++) {
            load(level);
            assertEquals(0, num("GameMain", "state"));
            assertEquals(level, num("GameMain", "oldLevel"));
            assertNotNull(get("Level", "player"));
            assertNotNull(get("GameMain", "tileSheet"));
            assertNotNull(of(((Object[]) get("Level", "spriteSets"))[0], "image"));
        }
        // None of the eight normal loads may have closed the MIDlet.
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        // The level file read again through a stream that hands over at most 7 bytes a read.
        byte[] tiles = (byte[]) get("GameMain", "mapTiles");
        set("GameMain", "state", 4);
        // After two steps the canvas holds an open levelFile, and only then can it be swapped. The
        // other 11 of the 13 steps run on the wrapped stream.
        update(2);
        InputStream file = (InputStream) of(canvas(), "levelFile");
        // The subclass caps len at 7 on every bulk read. Code that expects one read to fill its
        // buffer would then load different tiles, and the array compare below would catch it.
        setOf(canvas(), "levelFile", new DataInputStream(new FilterInputStream(file) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }
        }));
        update(11);
        assertEquals(0, num("GameMain", "state"));
        assertArrayEquals(tiles, (byte[]) get("GameMain", "mapTiles"));
        assertEquals(midlet, MIDletBridge.getCurrentMIDlet());
        set("GameMain", "level", 1);
        set("GameMain", "state", 4);
        update(2);
        // Moving the canvas's off one byte ahead after two steps makes the next section read at
        // the wrong size, which the test expects to end the MIDlet.
        setOf(canvas(), "off", numOf(canvas(), "off") + 1);
        update(1);
        waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
