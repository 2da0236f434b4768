/*
 * Checks the canvas's wrapped map buffer and the Level camera against the tile data of level 0.
 * The level is loaded once with the loop frozen, so only the tests' own calls move the camera or
 * draw. heroAt puts the hero at a pixel x and snaps the camera to it. assertBufferShows then draws
 * the view at a pixel position and samples one pixel of each covered tile in the buffer. The tests
 * share the hero and camera state in order, and each one starts by placing the hero again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapViewTest extends Phone {
    static Object hero;

    @BeforeClass
    public static void toLevelOne() throws Exception {
        startToMenu();
        freeze();
        load(0);
        hero = get("Level", "player");
    }

    /**
     * Draws the view at (x, y) and checks every tile it covers at its wrapped place in the map
     * buffer: black where the map is empty or ends, the tile sheet's colour elsewhere.
     */
    static void assertBufferShows(int x, int y) throws Exception {
        Object canvas = canvas();
        set("GameMain", "g", Image.createImage(128, 160).getGraphics());
        // GameMain.g is pointed at a fresh 128x160 image just before this, so the draw goes off
        // screen and only the map buffer is inspected.
        call(canvas, "drawAtPixel", x, y);
        Image map = (Image) of(canvas, "map");
        int mapW = numOf(canvas, "mapW");
        int mapH = numOf(canvas, "mapH");
        int sizeX = num("GameMain", "mapSizeX");
        int sizeY = num("GameMain", "mapSizeY");
        byte[] tiles = (byte[]) get("GameMain", "mapTiles");
        int[] pixel = new int[1];
        // Covers 17 columns and 16 rows from the top-left tile, so a partial tile at the right is
        // included. For example, x = 21 checks columns 2 to 18.
        for (int tx = x / 8; tx <= x / 8 + 16; tx++) {
            for (int ty = y / 8; ty <= y / 8 + 15; ty++) {
                // Tiles take two bytes each, and a first byte of -1 means empty. For tx = 3 and ty
                // = 2 on a map 64 tiles wide, the byte read is (2*64+3)*2 = 262.
                boolean drawn = tx < sizeX && ty < sizeY && tiles[(ty * sizeX + tx) * 2] != -1;
                // Tile positions wrap modulo the buffer's size, and the sample sits 3 pixels into
                // the tile, away from its edges.
                map.getRGB(pixel, 0, 1, tx * 8 % mapW + 3, ty * 8 % mapH + 3, 1, 1);
                // Only the low 24 bits are compared, so the pixel's alpha does not matter.
                assertEquals("tile " + tx + "," + ty, drawn ? 0x96643c : 0, pixel[0] & 0xffffff);
            }
        }
    }

    static void heroAt(int x) throws Exception {
        // posX holds pixels in fixed point with 8 fractional bits, so 28 becomes 7168.
        setOf(hero, "posX", x << 8);
        // With true the camera reaches its target at once, which the clamp asserts in the camera
        // test rely on.
        call("Level", "updateCamera", true);
    }

    @Test
    public void theMapBufferHoldsTheViewsTilesAfterMovesAndJumps() throws Exception {
        heroAt(28);
        // Offsets that are not multiples of 8 test partial tiles and small scrolls on both axes.
        assertBufferShows(0, 24);
        assertBufferShows(21, 24);
        assertBufferShows(30, 3);
        assertBufferShows(13, 9);
        // A jump this far must ask for a full redraw rather than a scroll.
        heroAt(400);
        assertTrue((Boolean) get("GameMain", "doRedraw"));
        assertBufferShows(num("Level", "cameraX"), num("Level", "cameraY"));
        assertBufferShows(num("Level", "cameraX") - 50, 16);
    }

    @Test
    public void theCameraClampsToTheMapAndEasesTowardTheHero() throws Exception {
        heroAt(28);
        assertEquals(0, num("Level", "cameraX"));
        assertEquals(24, num("Level", "cameraY"));
        heroAt(500);
        // Clamped at the map's right edge, 64 tiles * 8 - 128 view pixels = 384.
        assertEquals(64 * 8 - 128, num("Level", "cameraX"));
        setOf(hero, "posX", 240 << 8);
        int last = num("Level", "cameraX");
        // Easing moves the camera left by 0 to 2 pixels a frame. Going from 384 to the settled 208
        // takes at least 88 frames, so 150 are enough.
        for (int i = 0; i < 150; i++) {
            call("Level", "updateCamera", false);
            int x = num("Level", "cameraX");
            assertTrue(last - x >= 0 && last - x <= 2);
            last = x;
        }
        assertEquals(240 - 64 + 32, last);
        set("Level", "shakeTimer", 3);
        call("Level", "updateCamera", false);
        call("Level", "updateCamera", false);
        assertTrue(num("Level", "cameraY") < 24);
        call("Level", "updateCamera", false);
        assertEquals(0, num("Level", "shakeTimer"));
    }

    @Test
    public void theViewIsSharedWithANearTargetAndAFarOneIsDropped() throws Exception {
        heroAt(340);
        Object target = ((Object[]) get("Level", "entities"))[0];
        Object door = get("Level", "specialEntity");
        set("Level", "cameraTarget", door);
        call("Level", "updateCamera", true);
        // With the door as target the camera centres between the hero at 340 and the door at
        // 50*8+4 = 404. That gives (340+404)/2 - 64 = 308.
        assertEquals((340 + (50 * 8 + 4)) / 2 - 64, num("Level", "cameraX"));
        // Moving the hero far from the door drops the target. entities[0] is the hero itself.
        heroAt(28);
        assertNull(get("Level", "cameraTarget"));
        assertEquals(hero, target);
    }
}
