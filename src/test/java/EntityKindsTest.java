/*
 * Runs level 1 of the started game through its own frame update and checks what each entity kind
 * does: healing and upgrade pickups, enemies and threats that hurt, the checkpoint and its
 * respawns, the way out and its score, and the plate that opens the gate. The game is started and
 * frozen once for the class, with hints off so a trigger of subType 0 sets no message. Before each
 * test the upgrade flags and level 1's open byte are cleared and level 1 is loaded again. heroAt
 * then places the hero and runs one frame, in which the entities near it act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The kinds on level 1, through Level.update and Hero as the game joins them. Slots: 2 healing
 * sand, 3 upgrade 1, 6 an enemy of subType 3, 7 a threat, 8 the checkpoint, 10 the crate, 12 the
 * plate, 13 the gate (the special entity), 14 an enemy of subType 0, 15 the way out.
 */
public class EntityKindsTest extends Phone {
    /**
     * Taken again after every load, so each test works on the objects of the current load.
     */
    static Object hero;
    static Object[] entities;
    /**
     * The hero's upgrade flags by id; id 1 is the blade the hero needs to strike.
     */
    static byte[] upgrades;

    @BeforeClass
    public static void frozen() throws Exception {
        startToMenu();
        freeze();
        set("GameMain", "hints", (byte) 0);
        upgrades = (byte[]) get("Hero", "upgrades");
    }

    @Before
    public void levelOne() throws Exception {
        // Clears upgrades 0 to 9 so the upgrade pickup in slot 3 can be taken in every test; an
        // owned upgrade is refused.
        for (int i = 0; i < 10; i++) {
            upgrades[i] = 0;
        }
        ((byte[]) get("GameMain", "open"))[0] = 0;
        load(0);
        hero = get("Level", "player");
        entities = (Object[]) get("Level", "entities");
    }

    // Puts the hero at x on the floor, at rest, with the view on it, and runs a frame.
    static void heroAt(int x) throws Exception {
        // Positions are in 1/256 px, so a pixel x is shifted left by 8; y 119 stands the hero on
        // the floor.
        setOf(hero, "posX", x << 8);
        setOf(hero, "posY", 119 << 8);
        // Mode 1 restarts the rest action's animation and, through HERO_SPEED[0], sets the hero's
        // speed to 0.
        call(hero, "setState", 0, 1);
        // Moves the view onto the hero so the entities around x are in play on the next frame.
        call("Level", "updateCamera", true);
        update(1);
    }

    static boolean active(Object entity) throws Exception {
        // flags[3] is the active bit that a used pickup or trigger clears.
        return ((boolean[]) of(entity, "flags"))[3];
    }

    static void until(Object entity, int action) throws Exception {
        // Runs single frames until the entity takes the action, failing after 200 frames so that a
        // wait that never ends fails the test.
        for (int i = 0; numOf(entity, "action") != action; i++) {
            assertTrue(i < 200);
            update(1);
        }
    }

    @Test
    public void healingSandStaysWhileHealthIsFullAndHealsOtherwise() throws Exception {
        // The hero is placed once, then again right on the sand at full health; spendCharge
        // refuses, so the sand stays active and the hero stays at rest.
        heroAt(260);
        heroAt(262);
        assertTrue(active(entities[2]));
        assertEquals(0, numOf(hero, "action"));
        // With one charge down, the next frame's spendCharge succeeds: the sand clears its active
        // bit, charges go from 1 to 2 and the hero plays action 21.
        setOf(hero, "charges", 1);
        update(1);
        assertFalse(active(entities[2]));
        assertEquals(2, numOf(hero, "charges"));
        assertEquals(21, numOf(hero, "action"));
        // showStatus puts the status entity at the sand's place, pixel 268, and gives it 20 ticks;
        // case 9 counts them down, so after 20 frames it is inactive.
        Object status = get("Level", "statusEntity");
        assertTrue(active(status));
        assertEquals(268, numOf(status, "posX") >> 8);
        update(20);
        assertFalse(active(status));
    }

    @Test
    public void anUpgradeIsTakenOnceAndAnOwnedOneRefuses() throws Exception {
        // At 118 the hero takes upgrade 1 from slot 3: applyUpgrade succeeds, action 22 plays and
        // the pickup goes inactive.
        heroAt(118);
        assertEquals(22, numOf(hero, "action"));
        assertFalse(active(entities[3]));
        // After a reload upgrades[1] is still set, so the pickup refuses: it stays active and the
        // hero stays at rest.
        load(0);
        hero = get("Level", "player");
        entities = (Object[]) get("Level", "entities");
        heroAt(118);
        assertTrue(active(entities[3]));
        assertEquals(0, numOf(hero, "action"));
    }

    @Test
    public void anEnemyHurtsWithKnockBackAndAThreatWithout() throws Exception {
        heroAt(440);
        assertEquals(0, numOf(hero, "action"));
        // The enemy in slot 14 is put 9 px right of the hero and turned left, so it walks into the
        // hero and its contact hurts.
        Object enemy = entities[14];
        setOf(enemy, "posX", 449 << 8);
        ((boolean[]) of(enemy, "flags"))[0] = true;
        int charges = numOf(hero, "charges");
        // The hurt takes one charge, counts once in hurtCount and knocks the hero back: a negative
        // velocity, leftward, away from the enemy.
        until(hero, 13);
        assertEquals(charges - 1, numOf(hero, "charges"));
        assertEquals(1, num("GameMain", "hurtCount"));
        assertTrue(numOf(hero, "velocity") < 0);
        // Cleared so that the next hurt is taken at once.
        setOf(hero, "cooldown", 0);
        // The threat in slot 7 hurts in its action 1 but leaves no knock-back, so velocity stays
        // 0.
        heroAt(284);
        until(hero, 13);
        assertEquals(0, numOf(hero, "velocity"));
        assertEquals(2, num("GameMain", "hurtCount"));
    }

    @Test
    public void theBladeBeatsAnEnemyAndOneOfSubType3StaysGone() throws Exception {
        upgrades[1] = 1;
        byte[] keys = (byte[]) get("GameMain", "keys");
        Object[] beaten = new Object[2];
        int[] slots = {6, 14};
        int[] places = {230, 440};
        for (int k = 0; k < 2; k++) {
            // Each enemy is faced from 20 px to its left; a strike hits only within 24 px in front
            // of the hero and 20 px in height.
            heroAt(places[k] - 20);
            Object enemy = entities[slots[k]];
            // Strikes until the enemy's stats[0] reaches 0, at most four times; the enemy is put
            // back each round because it walks away.
            for (int strike = 0; ((int[]) of(enemy, "stats"))[0] > 0; strike++) {
                assertTrue(strike < 4);
                setOf(enemy, "posX", places[k] << 8);
                set("GameMain", "strikeTimer", 0);
                // Key 4 is fire: 1 presses it and -1 releases it; strikeTimer is reset first so
                // more than two strikes are allowed.
                keys[4] = 1;
                update(1);
                keys[4] = -1;
                until(hero, 0);
            }
            // A beaten enemy's frame is -1, which render skips.
            assertEquals(-1, numOf(enemy, "frame"));
            beaten[k] = enemy;
        }
        // Going to x 28 and back takes both enemies out of view and brings them in again.
        heroAt(28);
        heroAt(places[0] - 20);
        // The enemy of subType 3 comes back as a new object that stays inactive, while the enemy
        // of subType 0 comes back active with health.
        assertFalse(active(entities[6]));
        assertTrue(entities[6] != beaten[0]);
        heroAt(places[1] - 20);
        assertTrue(active(entities[14]));
        assertTrue(((int[]) of(entities[14], "stats"))[0] > 0);
    }

    /**
     * With one charge left and the cooldown cleared, a hurt from the special entity kills the
     * hero: action 14.
     */
    static void die() throws Exception {
        setOf(hero, "charges", 1);
        setOf(hero, "cooldown", 0);
        call(hero, "onEvent", 3, get("Level", "specialEntity"));
        assertEquals(14, numOf(hero, "action"));
    }

    @Test
    public void aThreatUnderALedgeKeepsTheHeroFromHangingThere() throws Exception {
        // Writes x 150 and y 100 into the threat's map record at the high-byte-first fields 5-6
        // and 7-8 that Entity.load reads, and sets slot 7's bounds, so the threat is loaded under
        // the ledge.
        int off = ((int[]) get("Level", "entityOffsets"))[7];
        byte[] map = (byte[]) get("Level", "mapData");
        map[off + 5] = 0;
        map[off + 6] = (byte) 150;
        map[off + 7] = 0;
        map[off + 8] = 100;
        ((int[][]) get("Level", "entityBounds"))[7] = new int[] {100, 0, 200, 144};
        heroAt(150);
        // Kept from being hurt, so only the threat's place decides the jump.
        setOf(hero, "invulnerable", 1000);
        byte[] keys = (byte[]) get("GameMain", "keys");
        keys[0] = 1;
        update(1);
        keys[0] = -1;
        assertEquals(2, numOf(hero, "action"));
        // The jump from 150 must land (action 5) within 60 frames without ever hanging (action
        // 18).
        for (int i = 0; numOf(hero, "action") != 5; i++) {
            assertTrue(i < 60 && numOf(hero, "action") != 18);
            update(1);
        }
    }

    @Test
    public void theCheckpointIsWhereTheHeroRespawnsUntilTheLastLifeFailsTheLevel() throws Exception {
        // The checkpoint in slot 8 is used up, stores x 308 as the respawn place and shows the
        // status entity.
        heroAt(306);
        assertFalse(active(entities[8]));
        assertEquals(308, numOf(hero, "savedX") >> 8);
        assertTrue(active(get("Level", "statusEntity")));
        // Deaths with livesUsed going from 2 to 4 each end in action 21 at x 308, with 100 ticks
        // of invulnerability.
        for (int life = 2; life <= 4; life++) {
            die();
            until(hero, 21);
            assertEquals(308, numOf(hero, "posX") >> 8);
            assertEquals(life, numOf(hero, "livesUsed"));
            assertEquals(100, numOf(hero, "invulnerable"));
        }
        // The next death fails the level, which reaches state 13 within 60 frames; key 6 then
        // leads to state 4 and, 13 frames later, state 0.
        die();
        for (int i = 0; num("GameMain", "state") != 13; i++) {
            assertTrue(i < 60);
            update(1);
        }
        ((byte[]) get("GameMain", "keys"))[6] = 1;
        update(1);
        assertEquals(4, num("GameMain", "state"));
        update(13);
        assertEquals(0, num("GameMain", "state"));
    }

    @Test
    public void theWayOutScoresTheLevelAndNextLoadsTheFollowingOne() throws Exception {
        set("GameMain", "hurtCount", 2);
        // At 490 the way out finishes the level: state 5, level 1 marked open, and with hurtCount
        // 2 a score of 490.
        heroAt(490);
        assertEquals(5, num("GameMain", "state"));
        assertEquals(1, ((byte[]) get("GameMain", "open"))[0]);
        assertEquals(500 - 60 + 50, ((short[]) get("GameMain", "score"))[0]);
        ((byte[]) get("GameMain", "keys"))[6] = 1;
        // Key 6 moves to state 4 with level index 1; after 13 frames oldLevel is 1 as well.
        update(1);
        assertEquals(4, num("GameMain", "state"));
        assertEquals(1, num("GameMain", "level"));
        update(13);
        assertEquals(1, num("GameMain", "oldLevel"));
    }

    @Test
    public void aReplayPutsItsUpgradesBackAndTheLastLevelLeadsToTheEnding() throws Exception {
        ((byte[]) get("GameMain", "open"))[0] = 1;
        upgrades[1] = 1;
        load(0);
        hero = get("Level", "player");
        assertEquals(0, upgrades[1]);
        heroAt(490);
        assertEquals(1, upgrades[1]);
        ((byte[]) get("GameMain", "keys"))[6] = 1;
        update(1);
        assertEquals(8, num("GameMain", "state"));
        // Finishing the last level and pressing key 6 leads to state 10 with sound 11.
        load(7);
        hero = get("Level", "player");
        heroAt(490);
        ((byte[]) get("GameMain", "keys"))[6] = 1;
        update(1);
        assertEquals(10, num("GameMain", "state"));
        assertEquals(11, num("GameMain", "curSound"));
    }

    @Test
    public void thePlateOpensTheGateWhichHeldTheHeroBack() throws Exception {
        byte[] keys = (byte[]) get("GameMain", "keys");
        heroAt(394);
        Object gate = get("Level", "specialEntity");
        // While the gate is closed, walking right for 10 frames keeps the hero below x 400.
        keys[3] = 1;
        update(10);
        assertTrue((numOf(hero, "posX") >> 8) < 400);
        keys[3] = -1;
        // Standing on the plate at 372 presses it, opens the gate, turns the camera to the gate
        // and starts a shake.
        heroAt(372);
        assertEquals(1, numOf(entities[12], "action"));
        assertEquals(1, numOf(gate, "action"));
        assertEquals(gate, get("Level", "cameraTarget"));
        assertTrue(num("Level", "shakeTimer") > 0);
        // Leaving the plate releases it, but nothing closes the open gate, so the hero walks past
        // x 410.
        heroAt(394);
        assertEquals(0, numOf(entities[12], "action"));
        keys[3] = 1;
        update(10);
        keys[3] = -1;
        assertTrue((numOf(hero, "posX") >> 8) > 410);
    }

    @Test
    public void theCrateOnThePlateOpensTheGate() throws Exception {
        // The crate set on the plate presses it as well, since any entity on the plate counts.
        heroAt(330);
        setOf(entities[10], "posX", 372 << 8);
        update(2);
        assertEquals(1, numOf(entities[12], "action"));
        assertEquals(1, numOf(get("Level", "specialEntity"), "action"));
    }
}
