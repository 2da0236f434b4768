/*
 * Drives the hero on level 1, or level 3 for the wall kick, by writing GameMain.keys and running
 * the game's own frames, then checks the actions, positions, blocks and energy that result. A key
 * holds 1 while pressed and -1 once released, and the double tap and held down are written
 * directly as 3 and 2. Before each test the level is loaded again; place then stands the hero at
 * rest, and until waits for an action, failing after 100 frames. The run, glide and kick upgrades
 * live in a shared array, so each test sets the one it needs and clears it at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's moves on level 1 (or level 3 for the wall kick), from GameMain.keys through the
 * game's own update. The floor's top is y 120, so a hero standing on it has its feet at 119.
 */
public class HeroMovesTest extends Phone {
    /**
     * Indices into GameMain.keys.
     */
    static final int KEY_UP = 0, KEY_DOWN = 1, KEY_LEFT = 2, KEY_RIGHT = 3, KEY_FIRE = 4;
    static Object hero;
    static byte[] keys;
    static byte[] upgrades;

    @BeforeClass
    public static void toLevelOne() throws Exception {
        startToMenu();
        freeze();
        set("GameMain", "hints", (byte) 0);
        keys = (byte[]) get("GameMain", "keys");
        upgrades = (byte[]) get("Hero", "upgrades");
    }

    @Before
    public void loadLevelOne() throws Exception {
        load(0);
        hero = get("Level", "player");
    }

    // Stands the hero at (x, y) facing right, at rest.
    static void place(int x, int y, boolean left) throws Exception {
        // flags[0] takes left, so true faces left; velY is cleared, and after two frames the hero
        // must be at rest, action 0.
        setOf(hero, "posX", x << 8);
        setOf(hero, "posY", y << 8);
        setOf(hero, "velY", 0);
        ((boolean[]) of(hero, "flags"))[0] = left;
        call(hero, "setState", 0, 1);
        call("Level", "updateCamera", true);
        update(2);
        assertEquals(0, action());
    }

    static void press(int key, int frames) throws Exception {
        // Runs the given number of frames with the key held; with 0 frames the key only changes.
        keys[key] = 1;
        update(frames);
    }

    static void release(int key, int frames) throws Exception {
        keys[key] = -1;
        update(frames);
    }

    static int action() throws Exception {
        return numOf(hero, "action");
    }

    static int x() throws Exception {
        return numOf(hero, "posX") >> 8;
    }

    static int y() throws Exception {
        return numOf(hero, "posY") >> 8;
    }

    // Runs frames until the hero's action is the given one.
    static void until(int wanted) throws Exception {
        for (int i = 0; action() != wanted; i++) {
            assertTrue("action " + action() + " waiting for " + wanted, i < 100);
            update(1);
        }
    }

    @Test
    public void walksAndStopsAtAWall() throws Exception {
        // Walking right from 60 stops at the wall in tile column 11: from move's snap, 88 - 1 - 4
        // = 83 with hitbox right 4, and leftBlock, which holds the right side, reads 3.
        place(60, 119, false);
        press(KEY_RIGHT, 1);
        assertEquals(1, action());
        update(10);
        assertTrue(x() > 70);
        update(30);
        assertEquals(11 * 8 - 1 - 4, x());
        assertEquals(3, numOf(hero, "leftBlock"));
        assertEquals(119, y());
        release(KEY_RIGHT, 2);
        assertEquals(0, action());
        // Left turns the hero, flags[0] becomes true, and walks it off the wall.
        press(KEY_LEFT, 5);
        assertTrue(((boolean[]) of(hero, "flags"))[0]);
        assertTrue(x() < 11 * 8 - 5);
        release(KEY_LEFT, 1);
    }

    @Test
    public void jumpsFallsAndLands() throws Exception {
        // Up with nothing ahead is action 3 with velY -1536; the hero rises, falls (4), lands (5)
        // at 119 and rests again at 40, since action 3 keeps speed 0.
        place(40, 119, false);
        press(KEY_UP, 1);
        assertEquals(3, action());
        release(KEY_UP, 3);
        assertTrue(y() < 110);
        until(4);
        until(5);
        assertEquals(119, y());
        until(0);
        assertEquals(40, x());
    }

    @Test
    public void walkingOffAnEdgeFallsAndLands() throws Exception {
        // The hero starts on the ledge whose feet line is 87 and is grounded; eight frames of
        // walking take it over the edge.
        place(180, 87, false);
        assertTrue(numOf(hero, "groundTicks") >= 2);
        press(KEY_RIGHT, 8);
        release(KEY_RIGHT, 0);
        until(4);
        until(5);
        assertEquals(119, y());
    }

    @Test
    public void climbsALowWallInFront() throws Exception {
        // Up before the low wall is action 19: the hero snaps to the wall's corner, 87 and 103,
        // and stands on top at 88.
        place(80, 119, false);
        press(KEY_UP, 1);
        assertEquals(19, action());
        release(KEY_UP, 0);
        assertEquals(11 * 8 - 1, x());
        assertEquals(13 * 8 - 1, y());
        until(0);
        assertEquals(11 * 8, x());
        assertEquals(103, y());
    }

    @Test
    public void jumpsToALedgeHangsClimbsUpAndClimbsDownTheOtherSide() throws Exception {
        // Up at 150 is the ledge jump, action 2; the hero hangs (18) at the corner 159, 87 and
        // keeps hanging until up climbs it to 160, 87.
        place(150, 119, false);
        press(KEY_UP, 1);
        assertEquals(2, action());
        release(KEY_UP, 0);
        until(18);
        assertEquals(20 * 8 - 1, x());
        assertEquals(11 * 8 - 1, y());
        update(5);
        assertEquals(18, action());
        press(KEY_UP, 1);
        until(0);
        release(KEY_UP, 0);
        assertEquals(20 * 8, x());
        assertEquals(87, y());
        // Down at the far edge is action 20: the hero turns left at the edge x 192, hangs, and a
        // second down lets go, landing on the floor right of 192.
        place(189, 87, false);
        update(2);
        press(KEY_DOWN, 1);
        assertEquals(20, action());
        release(KEY_DOWN, 0);
        assertTrue(((boolean[]) of(hero, "flags"))[0]);
        assertEquals(24 * 8, x());
        until(18);
        press(KEY_DOWN, 1);
        release(KEY_DOWN, 0);
        until(5);
        assertEquals(119, y());
        assertTrue(x() > 24 * 8);
    }

    @Test
    public void grabsPushesPullsLetsGoOfAndClimbsOntoTheCrate() throws Exception {
        // Walking into the crate grabs it and pushes it (action 9), with the hero kept 10 px left
        // of the crate.
        place(316, 119, false);
        Object crate = ((Object[]) get("Level", "entities"))[10];
        int start = numOf(crate, "posX") >> 8;
        press(KEY_RIGHT, 1);
        until(9);
        assertEquals(start - 10, x());
        update(10);
        assertTrue((numOf(crate, "posX") >> 8) > start + 5);
        assertEquals((numOf(crate, "posX") >> 8) - 10, x());
        // Release holds (8), left pulls (10) with the hero still 10 px left of the crate, and fire
        // lets go (0), putting the hero 2 px back.
        release(KEY_RIGHT, 1);
        assertEquals(8, action());
        int pushed = numOf(crate, "posX") >> 8;
        press(KEY_LEFT, 1);
        assertEquals(10, action());
        update(6);
        assertTrue((numOf(crate, "posX") >> 8) < pushed);
        assertEquals((numOf(crate, "posX") >> 8) - 10, x());
        release(KEY_LEFT, 1);
        assertEquals(8, action());
        int held = x();
        press(KEY_FIRE, 1);
        release(KEY_FIRE, 1);
        assertEquals(0, action());
        assertEquals(held - 2, x());
        // Grabbed again, the crate is a ledge to climb onto and stand on.
        press(KEY_RIGHT, 1);
        until(9);
        release(KEY_RIGHT, 1);
        // Up while holding climbs onto the crate; the feet stay on its hitbox top for 10 more
        // frames because onTarget counts as ground.
        press(KEY_UP, 1);
        release(KEY_UP, 0);
        until(0);
        int top = (numOf(crate, "posY") >> 8) + ((byte[]) call(crate, "hitbox"))[1];
        assertEquals(top, y());
        update(10);
        assertEquals(0, action());
        assertEquals(top, y());
    }

    @Test
    public void strikesOnlyWithTheBladeAndTwiceAWindow() throws Exception {
        place(40, 119, false);
        // Without the blade fire does nothing; with it, strikeTimer at 0 allows two strikes
        // (action 11), then a third is refused until the timer is reset.
        upgrades[1] = 0;
        press(KEY_FIRE, 1);
        release(KEY_FIRE, 1);
        assertEquals(0, action());
        upgrades[1] = 1;
        set("GameMain", "strikeTimer", 0);
        for (int strike = 0; strike < 2; strike++) {
            press(KEY_FIRE, 1);
            assertEquals(11, action());
            release(KEY_FIRE, 0);
            until(0);
        }
        press(KEY_FIRE, 1);
        release(KEY_FIRE, 1);
        assertEquals(0, action());
        set("GameMain", "strikeTimer", 0);
        press(KEY_FIRE, 1);
        assertEquals(11, action());
        release(KEY_FIRE, 0);
        upgrades[1] = 0;
    }

    @Test
    public void runsOnADoubleTapWithTheUpgradeSpendingEnergy() throws Exception {
        // Upgrade 4 with a double tap gives action 7 and then the run, 6, at HERO_SPEED 1024, 4 px
        // a frame: 12 px in 3 frames, with energy at least 15 lower.
        upgrades[4] = 1;
        place(28, 119, false);
        keys[KEY_RIGHT] = 3;
        update(1);
        assertEquals(7, action());
        until(6);
        int energy = numOf(hero, "energy");
        int from = x();
        update(3);
        assertEquals(6, action());
        assertEquals(from + 12, x());
        assertTrue(numOf(hero, "energy") <= energy - 15);
        release(KEY_RIGHT, 2);
        assertEquals(0, action());
        // At rest, energy goes up by 1 each frame: 5 in 5 frames.
        energy = numOf(hero, "energy");
        update(5);
        assertEquals(energy + 5, numOf(hero, "energy"));
        upgrades[4] = 0;
    }

    @Test
    public void glidesWithTheUpgradeWhileUpIsHeld() throws Exception {
        // Upgrade 2: falling from the ledge, up starts the glide (15), in which move caps velY at
        // 256, and energy drops by more than 20; release returns to falling (4).
        upgrades[2] = 1;
        place(188, 87, false);
        press(KEY_RIGHT, 5);
        release(KEY_RIGHT, 0);
        until(4);
        update(1);
        int energy = numOf(hero, "energy");
        press(KEY_UP, 1);
        assertEquals(15, action());
        update(4);
        assertEquals(15, action());
        assertTrue(numOf(hero, "velY") <= 256);
        assertTrue(numOf(hero, "energy") < energy - 20);
        release(KEY_UP, 1);
        assertEquals(4, action());
        until(5);
        upgrades[2] = 0;
    }

    @Test
    public void kicksOffAWallToKickFromWithTheUpgrade() throws Exception {
        // Index 2 loads level 3, whose wall to kick from stops the jump at 30 * 8 - 1 - 4 = 235,
        // with leftBlock 4.
        load(2);
        hero = get("Level", "player");
        upgrades[3] = 1;
        place(216, 119, false);
        press(KEY_RIGHT, 1);
        press(KEY_UP, 1);
        release(KEY_RIGHT, 0);
        release(KEY_UP, 10);
        assertEquals(30 * 8 - 1 - 4, x());
        assertEquals(4, numOf(hero, "leftBlock"));
        int energy = numOf(hero, "energy");
        // Up against that wall kicks off it: action 16 with velY -1280, the hero faces left and
        // energy drops by at least 23, moving it off the wall until action 17.
        press(KEY_UP, 1);
        assertEquals(16, action());
        assertTrue(((boolean[]) of(hero, "flags"))[0]);
        assertTrue(numOf(hero, "energy") <= energy - 23);
        release(KEY_UP, 2);
        assertTrue(x() < 30 * 8 - 1 - 4);
        until(17);
        upgrades[3] = 0;
    }

    @Test
    public void hurtDiesRespawnsThenHealsAndTakesAnUpgrade() throws Exception {
        place(40, 119, false);
        Object threat = get("Level", "specialEntity");
        int charges = numOf(hero, "charges");
        // A hurt gives action 13 and takes a charge; a second hurt right after takes none and is
        // not counted.
        call(hero, "onEvent", 3, threat);
        assertEquals(13, action());
        assertEquals(charges - 1, numOf(hero, "charges"));
        call(hero, "onEvent", 3, threat);
        assertEquals(charges - 1, numOf(hero, "charges"));
        assertEquals(1, num("GameMain", "hurtCount"));
        until(0);
        // spendCharge heals one charge back with action 21, and applyUpgrade(2) takes the glide
        // with action 22.
        assertTrue(call(hero, "spendCharge").equals(true));
        assertEquals(21, action());
        assertEquals(charges, numOf(hero, "charges"));
        until(0);
        assertTrue(call(hero, "applyUpgrade", 2).equals(true));
        assertEquals(22, action());
        upgrades[2] = 0;
        // Death with no checkpoint taken respawns at the level's start, x 28, with livesUsed 2,
        // 100 ticks of invulnerability and full charges.
        place(44, 119, false);
        setOf(hero, "charges", 1);
        setOf(hero, "cooldown", 0);
        call(hero, "onEvent", 3, threat);
        assertEquals(14, action());
        until(21);
        assertEquals(28, x());
        assertEquals(2, numOf(hero, "livesUsed"));
        assertEquals(100, numOf(hero, "invulnerable"));
        assertEquals(charges, numOf(hero, "charges"));
    }

    @Test
    public void theCameraLeadsTheWayTheKeysPoint() throws Exception {
        place(40, 119, false);
        // The view leads 32 px in the direction of left or right; after release it leads 20 px up,
        // and holding down turns that to 20 px down.
        press(KEY_LEFT, 1);
        assertEquals(-32, num("Hero", "lookAheadX"));
        release(KEY_LEFT, 1);
        press(KEY_RIGHT, 1);
        assertEquals(32, num("Hero", "lookAheadX"));
        release(KEY_RIGHT, 1);
        assertEquals(-20, num("Hero", "lookAheadY"));
        keys[KEY_DOWN] = 2;
        update(1);
        assertEquals(20, num("Hero", "lookAheadY"));
        release(KEY_DOWN, 1);
    }
}
