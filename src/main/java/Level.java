/*
 * Loads packed entity records into a byte array that remains the lasting store for each entity's
 * state. It creates Entity objects only while an entity's bounds overlap the 128 by 120 camera
 * view, and writes their state back into the bytes when they leave it. update, render and the
 * lookup methods all work over the shared static arrays entities, entityOffsets and entityBounds,
 * indexed by the same entity number. loadEntities must run first; reset then reloads live entities
 * from the bytes and snaps the camera, which follows the player or a point between the player and
 * cameraTarget.
 */
import java.io.DataInputStream;

public class Level {
    static Hero player;

    static Entity specialEntity;
    static Entity statusEntity;

    static int entityCount;

    static Entity[] entities;

    /**
     * Per entity, four shorts read from its record at offsets 10 to 16: minimum x, minimum y,
     * maximum x and maximum y, compared against the camera in isOnScreen.
     */
    static int[][] entityBounds;
    static int[] entityOffsets;

    /**
     * The whole entity block as read; an entity without a live object keeps its state only here,
     * at entityOffsets[e].
     */
    static byte[] mapData;
    /**
     * Snapshot of mapData taken by copyMapState(true) and copied back by copyMapState(false).
     */
    static byte[] mapBackup;

    static SpriteSet[] spriteSets;

    /**
     * healthFill and manaFill are the bar lengths in pixels last drawn by drawHud; reset sets both
     * back to zero.
     */
    private int healthFill;

    private int manaFill;

    static byte[] defaultEntityData = {
            0, 0, 9, 0, 4,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0
    };

    static int cameraX;
    static int cameraY;

    /**
     * Remaining update frames of vertical shake; each frame moves the camera 4 pixels and counts
     * this down by one.
     */
    static int shakeTimer;

    /**
     * While set and close enough to the player, the camera centres between the two; it is cleared
     * when they drift apart, when this entity is removed, on restore and on reset.
     */
    static Entity cameraTarget;

    /**
     * The first two bytes hold the entity count and records follow from offset 2, each starting
     * with a 2-byte length that does not count itself, so a length of 18 at offset 2 puts the next
     * record at 22. Only the type-5 record, which gets the Hero, and a type-4 record with bit 4 of
     * its byte +4 set get objects here; the rest wait for spawnEntity. Returns the offset just
     * past the last record.
     */
    public int loadEntities(DataInputStream inputStream, int length)
            throws Exception {
        mapData = new byte[length];
        mapBackup = new byte[length];
        inputStream.readFully(mapData, 0, length);
        entityCount = GameMain.readShort(mapData, 0);

        entityBounds = new int[entityCount][];
        entities = new Entity[entityCount];
        entityOffsets = new int[entityCount];

        // Taken while every entities slot is still null, so nothing is stored and the backup
        // equals the freshly read bytes.
        copyMapState(true);
        int i = 2;
        for (int e = 0; e < entityCount; e++) {
            entityOffsets[e] = i;
            if (mapData[i + 2] == 5) {
                player = new Hero();
                entities[e] = player;
            } else if (mapData[i + 2] == 4 && (mapData[i + 4] & 4) != 0) {
                specialEntity = new Entity();
                entities[e] = specialEntity;
            }

            entityBounds[e] = new int[4];
            entityBounds[e][0] = GameMain.readShort(mapData, i + 10);
            entityBounds[e][1] = GameMain.readShort(mapData, i + 12);
            entityBounds[e][2] = GameMain.readShort(mapData, i + 14);
            entityBounds[e][3] = GameMain.readShort(mapData, i + 16);

            i += 2 + GameMain.readShort(mapData, i);
        }

        return i;
    }

    /**
     * Drops the sprite images, entity objects and map bytes; a second call returns at once because
     * spriteSets is then null.
     */
    public void release() {
        if (spriteSets == null) {
            return;
        }

        for (int i = 0; i < spriteSets.length; i++) {
            spriteSets[i].image = null;
            spriteSets[i] = null;
        }

        spriteSets = null;

        for (int i = 0; i < entityCount; i++) {
            entities[i] = null;
        }

        entities = null;
        entityOffsets = null;
        entityCount = 0;

        mapData = null;
        mapBackup = null;
    }

    /**
     * Builds a fresh Entity from the record at entityOffsets[cId], replacing whatever object was
     * in that slot, and stores it in the array before returning it.
     */
    static Entity spawnEntity(int cId) {
        Entity entity = new Entity();
        entities[cId] = entity;
        entity.load(mapData, entityOffsets[cId]);

        // Type-4 entities with subType below 6 are linked to specialEntity, which is set only by
        // loadEntities.
        if (entity.type == 4 && entity.subType < 6) {
            entity.linked = specialEntity;
        } else if (entity.type == 6) {
            entity.setState(1, 1);
        }

        return entity;
    }

    /**
     * Writes the entity's current state back into its record so a later spawnEntity resumes from
     * it, then frees the slot; a removed camera target stops being followed.
     */
    static void removeEntity(int cId) {
        // flags[3] is cleared before store, so the record written next carries the cleared flag.
        if (entities[cId].type == 1 && entities[cId].subType == 3 && entities[cId].stats[0] <= 0) {
            entities[cId].flags[3] = false;
        }

        entities[cId].store(mapData, entityOffsets[cId]);

        if (cameraTarget != null && cameraTarget.equals(entities[cId])) {
            cameraTarget = null;
        }

        entities[cId] = null;
    }

    /**
     * With save set, writes every live entity into mapData and snapshots mapData into mapBackup.
     * Otherwise copies the snapshot back and discards every live object except player and
     * specialEntity, so update respawns the others from the restored records, while those two keep
     * their objects unchanged.
     */
    static void copyMapState(boolean save) {
        if (save) {
            for (int i = 0; i < entityCount; i++) {
                if (entities[i] != null) {
                    entities[i].store(mapData, entityOffsets[i]);
                }
            }
            System.arraycopy(mapData, 0, mapBackup, 0, mapData.length);
        } else {
            System.arraycopy(mapBackup, 0, mapData, 0, mapData.length);

            for (int i = 0; i < entityCount; i++) {
                if (entities[i] != null) {
                    if (!entities[i].equals(player) && !entities[i].equals(specialEntity)) {
                        entities[i] = null;
                    }
                }
            }
            cameraTarget = null;
            System.gc();
        }
    }

    /**
     * Needs spriteSets and player already set. Surviving objects are reloaded before the camera
     * snaps, and spawning uses the snapped position, so everything in the first view exists before
     * the first update.
     */
    public void reset() {
        statusEntity = new Entity();
        statusEntity.load(defaultEntityData, 0);

        for (int i = 0; i < spriteSets.length; i++) {
            spriteSets[i].loadImage();
        }

        for (int i = 0; i < entityCount; i++) {
            Entity entity = entities[i];
            if (entity != null) {
                entity.load(mapData, entityOffsets[i]);
            }
        }

        cameraTarget = null;
        updateCamera(true);

        for (int i = 0; i < entityCount; i++) {
            if (isOnScreen(cameraX, cameraY, i) && entities[i] == null) {
                spawnEntity(i);
            }
        }

        healthFill = 0;
        manaFill = 0;

        player.reset();
    }

    /**
     * Entities are drawn in index order, with flags[3] deciding visibility, at cameraY - 20 so
     * world row cameraY lands on screen row 20; statusEntity is drawn over them.
     */
    public void render() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i].flags[3]) {
                entities[i].render(cameraX, cameraY - 20);
            }

        }

        if (statusEntity != null && statusEntity.flags[3]) {
            statusEntity.render(cameraX, cameraY - 20);
        }

        // SpriteSet.drawFrame leaves the clip narrowed to its last tile, so the full 128 by 160
        // screen is restored before the HUD is drawn.
        GameMain.g.setClip(0, 0, 128, 160);

        if (player != null) {
            drawHud();
        }
    }

    /**
     * Both bars scale into maxWidth = (128 - 8 - 20) / 2 = 50 pixels: health counts charges in
     * sevenths, so 3 charges fill 21 pixels, and mana counts energy in hundredths, so 30 energy
     * fills 15.
     */
    private void drawHud() {
        int left = 20;
        int top = 13;
        int width = 3;

        int maxWidth = (128 - 4 - 4 - left) / 2;

        int maxHealthValue = (maxWidth * player.maxCharges) / 7;
        int healthValue = (maxWidth * player.charges) / 7;

        if (healthValue != healthFill) {
            healthFill = healthValue;
        }

        GameMain.g.setColor(0xff0000);

        GameMain.g.fillRect(left, top, healthFill, width);
        GameMain.g.setColor(0x200000);
        GameMain.g.fillRect(left + healthFill, top, maxHealthValue - healthFill, width);
        GameMain.g.setColor(0xffffff);

        GameMain.g.drawRoundRect(left - 1, top - 1, maxHealthValue + 1, width + 1, 2, 2);

        // The mana bar is shown only once upgrades[2] is above zero.
        if (player.upgrades[2] <= 0) {
            return;
        }

        int maxManaValue = (maxWidth * player.maxEnergy) / 100;
        int manaValue = (maxWidth * player.energy) / 100;

        // While mana is below 40 percent of its maximum, or state is 7, the bar is skipped in the
        // second half of every 300-unit tlast cycle, so it blinks.
        if ((GameMain.tlast % 300L) > 150L && ((manaValue * 10) / maxManaValue < 4 || GameMain.state == 7)) {
            return;
        }

        if (manaValue != manaFill) {
            manaFill = manaValue;
        }

        // The mana bar is right-aligned to end at x 124 and fills from its right end leftwards;
        // the dark part covers the empty space on its left.
        left = 124 - maxManaValue;

        GameMain.g.setColor(0x80f0);
        GameMain.g.fillRect(left + maxManaValue - manaFill, top, manaFill, width);
        GameMain.g.setColor(0x1020);
        GameMain.g.fillRect(left, top, maxManaValue - manaFill, width);
        GameMain.g.setColor(0xffffff);
        GameMain.g.drawRoundRect(left - 1, top - 1, maxManaValue + 1, width + 1, 2, 2);
    }

    /**
     * Scans from the highest index down, so when several active entities of types 1 to 5 touch the
     * given one, the highest-indexed wins; the given entity itself is skipped, and null means none
     * touched.
     */
    static Entity findInteractable(Entity entity) {
        int i = entityCount - 1;
        while (true) {
            if (i < 0)
                break;
            Entity entity2 = entities[i];
            if (entity2 != null && entity2.flags[3] && entity2 != entity && entity2.type >= 1 && entity2.type <= 5) {
                if (entity.touches(entity2)) {
                    return entity2;
                }
            }
            i--;
        }

        return null;
    }

    /**
     * Unlike findInteractable this checks types 4, 5 and 6, does not skip the entity passed in,
     * and reports only whether any match exists.
     */
    static boolean hasInteractionWith(Entity entity) {
        int i = entityCount - 1;
        while (true) {
            if (i < 0)
                break;
            Entity entity2 = entities[i];
            boolean active = entity2 != null && entity2.flags[3];
            if (active && (entity2.type == 5 || entity2.type == 6 || entity2.type == 4) && entity.touches(entity2)) {
                return true;
            }
            i--;
        }

        return false;
    }

    /**
     * From last index to first, spawns an entity whose bounds meet the view and stores and frees
     * one whose bounds do not, unless flags[2] keeps it alive off-screen; a removed entity is not
     * updated that frame. The camera moves only after all entities update, so they all see one
     * camera position.
     */
    public void update() {
        int i = entityCount - 1;
        while (true) {
            if (i < 0)
                break;

            if (isOnScreen(cameraX, cameraY, i)) {
                if (entities[i] == null) {
                    entities[i] = spawnEntity(i);
                }
            } else if (entities[i] != null && !entities[i].flags[2]) {
                removeEntity(i);
                i--;
                continue;
            }

            if (entities[i] != null) {
                entities[i].update(cameraX, cameraY);
            }

            i--;
        }

        if (statusEntity != null) {
            statusEntity.update(cameraX, cameraY);
        }

        updateCamera(false);
    }

    /**
     * Looks for an active type-6 entity whose box, 24 wide from its x and 24 high up to its y,
     * overlaps the 36-row strip below inY and the 8-pixel strip left of inX, or right of it when
     * invert is set. Example: inX 100, inY 50, entity at 80, 70: 46 < 86 and 70 > 50, and 80 < 100
     * with 104 > 92, so it matches without invert.
     */
    static boolean hasThreatAt(int inY, int inX, boolean invert) {
        for (int i = 0; i < entityCount; i++) {
            Entity entity = entities[i];
            if (entity != null && entity.flags[3] && entity.type == 6) {
                // posX and posY are in 1/256 pixel units.
                int entityX = entity.posX >> 8;
                int entityY = entity.posY >> 8;

                if (entityY - 24 < inY + 36 && entityY > inY) {
                    if (((!invert && entityX < inX && entityX + 24 > inX - 8) || (
                            invert && (entityX < inX + 8 && entityX + 24 > inX)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The view spans inX to inX + 128 and inY to inY + 120, and touching edges count as overlap.
     * Example: bounds starting at x 200 with camera x 72 give 72 + 128 = 200, which is not below
     * 200, so the entity is visible.
     */
    boolean isOnScreen(int inX, int inY, int inId) {
        if (inX > entityBounds[inId][2] || inY > entityBounds[inId][3]) {
            return false;
        }

        if (inX + 128 < entityBounds[inId][0] || inY + 120 < entityBounds[inId][1]) {
            return false;
        }

        return true;
    }

    // Limits a camera move to a small step (plus the player's speed) when the
    // distance exceeds that speed.
    private static int computeStep(int diff, int speed) {
        int step = diff;

        // Example: diff 40 with speed 3 becomes 37 after removing the speed, which is 16 or more,
        // so the step is 2 + 3 = 5; diff 10 with speed 0 gives 1; diff 2 with speed 3 moves the
        // whole 2 at once.
        if (Math.abs(diff) > Math.abs(speed)) {
            if (speed != 0 && diff / speed > 0) {
                diff -= speed;
            }

            if (diff > 0) {
                if (diff < 16) {
                    diff = 1;
                } else {
                    diff = 2;
                }

                if (speed > 0) {
                    step = diff + speed;
                } else {
                    step = diff;
                }
            } else {
                if (diff > -16) {
                    diff = -1;
                } else {
                    diff = -2;
                }

                if (speed < 0) {
                    step = diff + speed;
                } else {
                    step = diff;
                }
            }
        }

        return step;
    }

    // Centres the camera between the player and the camera target when they are
    // close, otherwise on the player; jumps there at once when snap is set.
    static void updateCamera(boolean snap) {
        // dstX and dstY are offsets from the current camera position, not absolute positions; -1
        // marks that the target branch produced none.
        int dstX = -1;
        int dstY = -1;

        if (cameraTarget != null) {
            int playerRelX = (player.posX - cameraTarget.posX) >> 8;
            int playerRelY = (player.posY - cameraTarget.posY) >> 8;

            if (playerRelX < 0) {
                playerRelX = -playerRelX;
            }

            if (playerRelY < 0) {
                playerRelY = -playerRelY;
            }

            // The target is followed while the player is within 96 pixels across and 90 down of
            // it; beyond either, it is dropped and the camera returns to the player alone.
            if (playerRelX < 96 && playerRelY < 90) {
                // Subtracting 64 centres the midpoint in the 128-wide view, and the vertical term
                // places the middle of hitbox()[1] and hitbox()[3] 60 rows down, the middle of the
                // 120-row view.
                dstX = ((player.posX + cameraTarget.posX) / 2 >> 8) - 64 - cameraX;
                dstY = ((player.posY + cameraTarget.posY) / 2 >> 8) +
                        ((player.hitbox()[3] + player.hitbox()[1]) / 2 - 60) - cameraY;
            } else {
                cameraTarget = null;
            }
        }

        if (dstX == -1) {
            // Without a target, the player's lookAheadX and lookAheadY shift the goal away from
            // the player.
            dstX = (player.posX >> 8) - 64 + (player.lookAheadX - cameraX);
            dstY = (player.posY >> 8) +
                    ((player.hitbox()[3] + player.hitbox()[1]) / 2 - 60) + (player.lookAheadY - cameraY);
        }

        // A snap applies the full offset and requests a full redraw; otherwise computeStep limits
        // each frame's move, given the player's velocity in whole pixels.
        if (snap) {
            GameMain.doRedraw = true;

            cameraX += dstX;
            cameraY += dstY;
        } else {
            cameraX += computeStep(dstX, player.velocity >> 8);
            cameraY += computeStep(dstY, player.velY >> 8);

            if (shakeTimer > 0) {
                // Odd counts shift 4 down and even ones 4 up, so the view jitters until shakeTimer
                // reaches zero.
                cameraY += shakeTimer % 2 == 1 ? 4 : -4;
                shakeTimer--;
            }
        }

        // Clamping keeps the 128 by 120 view inside the map's pixel size.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraX > GameMain.mapSizeX * GameMain.tileWidth - 128) {
            cameraX = GameMain.mapSizeX * GameMain.tileWidth - 128;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        if (cameraY > GameMain.mapSizeY * GameMain.tileHeight - 120) {
            cameraY = GameMain.mapSizeY * GameMain.tileHeight - 120;
        }
    }
}
