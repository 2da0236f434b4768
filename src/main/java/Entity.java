/**
 * One thing on the map: position in 1/256 px, tile collision, an animation from its sprite set,
 * and the behaviour of its type (1 enemy, 2 pickup, 3 trigger, 4 mechanism, 5 hero, 6 threat, 9
 * status). Its state lives in a map record, which load reads and store writes back.
 */
public class Entity {
    // Sprite set index per type: 0 prince, 1 sand, 2 sandman, 3 the tile sheet.
    static final byte[] SET_OF_TYPE = {1, 2, 1, 1, 3, 0, 1, 1, 1, 1};
    // Marks an action that keeps the hero's speed when it starts.
    static final int KEEP = 1;
    // Forward speed each hero action starts with, in 1/256 px a tick; negative moves backward.
    static final int[] HERO_SPEED = {
            0, 512, KEEP, KEEP, KEEP, 0, 1024, 768, 0, 256,
            -256, 0, KEEP, 0, 0, KEEP, 768, KEEP, 0, 0,
            0, 0, 0, KEEP};
    // A step while hurt is the knock-back, backward from the way the hero turns.
    static final int KNOCK_BACK = -512;
    /**
     * Added to velY on each tick off the ground, in 1/256 px a tick. MAX_FALL caps it at 7 px a
     * tick.
     */
    static final int GRAVITY = 192;
    static final int MAX_FALL = 1792;

    GameMain game = Pop2MIDlet.canvas;
    Level level = GameMain.ui;

    int type;
    int subType;
    int kind;
    // 0 faces left, 1 unused, 2 stays alive off screen, 3 active
    boolean[] flags = new boolean[4];
    int posX;
    int posY;
    int velocity;
    int velY;
    int[] stats = new int[1];
    int[] hits = new int[1];
    Entity linked;
    Entity target;
    int targetX;
    int targetY;
    int savedX;
    int savedY;
    int charges;
    int maxCharges;
    int cooldown;
    int action;
    int frame = -1;
    boolean animDone;
    int stepCount;
    int groundTicks;
    // What blocks each side: the hero reads rightBlock for the side it faces when facing left,
    // so rightBlock holds the left side and leftBlock the right side.
    int leftBlock;
    int rightBlock;
    // hitbox in px from the position: left, top, right, bottom
    byte[] bounds = new byte[4];

    int animBase;
    int anim;
    int animTime;

    /**
     * Record layout: 0-1 body length, 2 type, 3 subType, 4 flag bits, 5-6 x px, 7-8 y px, 9 kind,
     * 10-17 spawn bounds; a body longer than 16 adds 18 stats[0], 19 hits[0], 20 the first
     * animation.
     */
    void load(byte[] data, int off) {
        type = data[off + 2];
        subType = data[off + 3];
        for (int i = 0; i < 4; i++) {
            flags[i] = (data[off + 4] & (1 << i)) != 0;
        }
        // Records hold whole pixels. The shift turns them into 1/256 px.
        posX = GameMain.readShort(data, off + 5) << 8;
        posY = GameMain.readShort(data, off + 7) << 8;
        kind = data[off + 9];
        if (GameMain.readShort(data, off) > 16) {
            stats[0] = data[off + 18];
            hits[0] = data[off + 19];
            animBase = data[off + 20];
        }
        velocity = 0;
        velY = 0;
        cooldown = 0;
        groundTicks = 0;
        // Starting action 0 also loads its hitbox, which move and the collision probes read.
        setState(0, 1);
    }

    /**
     * Writes back what changes in play: the flags, so a used pickup stays gone, and the position.
     */
    void store(byte[] data, int off) {
        int bits = 0;
        for (int i = 0; i < 4; i++) {
            if (flags[i]) {
                bits |= 1 << i;
            }
        }
        data[off + 4] = (byte) bits;
        // The pixel value goes high byte first. For example, 300 px is stored as 1 and 44, and the
        // fraction below a pixel is dropped.
        data[off + 5] = (byte) (posX >> 16);
        data[off + 6] = (byte) (posX >> 8);
        data[off + 7] = (byte) (posY >> 16);
        data[off + 8] = (byte) (posY >> 8);
    }

    SpriteSet sprites() {
        return Level.spriteSets[SET_OF_TYPE[type]];
    }

    /**
     * Mode 1 starts the action's animation and, for the hero, its speed; mode 0 only sets the
     * action.
     */
    void setState(int newAction, int mode) {
        action = newAction;
        if (mode == 0) {
            return;
        }
        // The animation index is offset by animBase from load. For example, animBase 5 and action
        // 2 play animation 7.
        anim = animBase + newAction;
        animTime = 0;
        stepCount = 0;
        animDone = false;
        setAnim(anim);
        if (type == 5) {
            if (HERO_SPEED[newAction] != KEEP) {
                // Facing left negates the table speed. For example, action 1 facing left gives
                // -512, two pixels a tick to the left.
                velocity = flags[0] ? -HERO_SPEED[newAction] : HERO_SPEED[newAction];
            }
            if (newAction == 2 || newAction == 3) {
                // 1536 is six pixels a tick upward. With GRAVITY 192 the rise lasts 8 ticks.
                velY = -1536;
            } else if (newAction == 16) {
                // 1280 is five pixels a tick upward, about seven ticks of rise.
                velY = -1280;
            }
        }
    }

    /**
     * Takes the first frame and the hitbox of animation n without touching the running
     * animation's timing; the next update shows the running one again.
     */
    void setAnim(int n) {
        SpriteSet set = sprites();
        frame = set.stepFrame(n, 0);
        for (int i = 0; i < 4; i++) {
            // Four hitbox bytes per animation. For example, animation 3 reads entries 12 to 15.
            bounds[i] = (byte) set.hitboxes[(n << 2) + i];
        }
    }

    byte[] hitbox() {
        return bounds;
    }

    void setTarget(Entity entity) {
        target = entity;
        targetX = entity.posX;
        targetY = entity.posY;
    }

    /**
     * Faces left or right; the hero takes its action's speed that way.
     */
    void step(boolean left) {
        flags[0] = left;
        // HERO_SPEED[13] is 0, so setState(13, 1) stops the hero and only this call gives the
        // knock-back.
        int speed = action == 13 ? KNOCK_BACK : HERO_SPEED[action];
        if (type == 5 && speed != KEEP) {
            velocity = left ? -speed : speed;
        }
    }

    void setGrounded(boolean grounded) {
        velY = 0;
        // Never lowers groundTicks, so a count already above 2 keeps running.
        if (grounded && groundTicks < 2) {
            groundTicks = 2;
        }
    }

    void setAirborne(boolean airborne) {
        // Both values are below 2 and read as not standing. Only 1 passes the hero's groundTicks
        // == 1 test for state 15.
        groundTicks = airborne ? 1 : 0;
    }

    // Type 3 is a wall and 4 a wall to kick from; an empty cell (first byte 0xFF) reads as 31.
    static int blocking(int col, int row) {
        int t = GameMain.tileType(col, row);
        return t == 3 || t == 4 ? t : 0;
    }

    // Highest blocking type in tile column col from pixel row top to bottom.
    static int column(int col, int top, int bottom) {
        int t = 0;
        // Integer division maps pixels to tile rows with both ends included. For example, tile
        // height 16 and px 10 to 40 scan rows 0 to 2.
        for (int y = top / GameMain.tileHeight; y <= bottom / GameMain.tileHeight; y++) {
            t = Math.max(t, blocking(col, y));
        }
        return t;
    }

    // Highest blocking type in tile row row under the hitbox at pixel column x.
    int row(int x, int row) {
        int t = 0;
        for (int c = (x + bounds[0]) / GameMain.tileWidth; c <= (x + bounds[2]) / GameMain.tileWidth; c++) {
            t = Math.max(t, blocking(c, row));
        }
        return t;
    }

    /**
     * True when ground lies within dy px below the feet; with snap the feet are set on it.
     */
    boolean tryMove(int dy, boolean snap) {
        int feet = (posY >> 8) + bounds[3];
        for (int i = 1; i <= dy; i++) {
            // Checks one pixel at a time, so the first solid row is found. A dy of 0 or less
            // always returns false.
            if (row(posX >> 8, (feet + i) / GameMain.tileHeight) >= 3) {
                if (snap) {
                    // Shift binds looser than plus and minus, so the whole pixel sum becomes fixed
                    // point. The feet end on the last pixel above the solid row found.
                    posY = feet + i - 1 - bounds[3] << 8;
                    velY = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Looks just past the hitbox on one side: 1 for a wall, 2 for an edge to climb down, which
     * sets targetX and targetY to the corner to hang from, 0 for neither.
     */
    int probeWall(boolean left) {
        // One pixel outside the hitbox on the probed side.
        int x = (posX >> 8) + (left ? bounds[0] - 1 : bounds[2] + 1);
        int y = posY >> 8;
        int col = x / GameMain.tileWidth;
        if (column(col, y + bounds[1], y + bounds[3]) >= 3) {
            return 1;
        }
        int ground = (y + bounds[3] + 1) / GameMain.tileHeight;
        // edge is the column back toward the entity. A drop exists only when that column has
        // ground below and the probed column has none.
        int edge = col + (left ? 1 : -1);
        if (blocking(col, ground) >= 3 || blocking(edge, ground) < 3) {
            return 0;
        }
        // Hang corner: x is the first pixel of the empty probed column, next to the ground's
        // corner, and y is the last pixel above the ground row.
        targetX = (left ? edge * GameMain.tileWidth - 1 : col * GameMain.tileWidth) << 8;
        targetY = ground * GameMain.tileHeight - 1 << 8;
        return 2;
    }

    // True while the feet stand on the top of the target climbed onto.
    boolean onTarget() {
        if (target == null) {
            return false;
        }
        int feet = (posY >> 8) + bounds[3];
        int top = (target.posY >> 8) + target.bounds[1];
        // Feet on the target's top row, or one pixel above it, count.
        return feet >= top - 1 && feet <= top && touches(target);
    }

    boolean touches(Entity entity) {
        int x = posX >> 8;
        int y = posY >> 8;
        int ex = entity.posX >> 8;
        int ey = entity.posY >> 8;
        // Hitboxes that overlap or lie side by side touch, so a pushed target stays in touch.
        return entity != this && x + bounds[0] <= ex + entity.bounds[2] + 1 && ex + entity.bounds[0] <= x + bounds[2] + 1
                && y + bounds[1] <= ey + entity.bounds[3] + 1 && ey + entity.bounds[1] <= y + bounds[3] + 1;
    }

    /**
     * Moves by velocity and velY against the solid tiles, unless the animation holds the entity in
     * place, then counts ground ticks and notes what blocks each side.
     */
    void move() {
        SpriteSet set = sprites();
        if ((set.flags[anim] & 2) != 0) {
            return;
        }
        int w = GameMain.tileWidth;
        int h = GameMain.tileHeight;
        int y = posY >> 8;
        int x = posX + velocity >> 8;
        if (velocity > 0 && column((x + bounds[2]) / w, y + bounds[1], y + bounds[3]) >= 3) {
            // Sets the right hitbox edge on the last pixel before the wall's tile. For example,
            // with tile width 16 and the edge at px 37, tile 2 starts at 32, so the edge lands on
            // 31.
            posX = (x + bounds[2]) / w * w - 1 - bounds[2] << 8;
            velocity = 0;
        } else if (velocity < 0 && column((x + bounds[0]) / w, y + bounds[1], y + bounds[3]) >= 3) {
            // Sets the left hitbox edge on the first pixel after the wall's tile. For example,
            // tile width 16 and the edge at px 37 give 48.
            posX = ((x + bounds[0]) / w + 1) * w - bounds[0] << 8;
            velocity = 0;
        } else {
            posX += velocity;
        }
        x = posX >> 8;
        // The ground test looks one pixel below the feet. Standing on the climbed target counts as
        // ground too.
        boolean ground = row(x, (y + bounds[3] + 1) / h) >= 3 || onTarget();
        // A rising entity (velY below 0) is never stopped by ground, so a jump leaves the floor on
        // its first tick.
        if (ground && velY >= 0) {
            velY = 0;
        } else {
            // Flag bit 4 of the animation caps falling at 256, one pixel a tick, instead of
            // MAX_FALL's seven.
            velY = Math.min(velY + GRAVITY, (set.flags[anim] & 4) != 0 ? 256 : MAX_FALL);
            y = posY + velY >> 8;
            if (velY > 0 && row(x, (y + bounds[3]) / h) >= 3) {
                posY = (y + bounds[3]) / h * h - 1 - bounds[3] << 8;
                velY = 0;
            } else if (velY < 0 && row(x, (y + bounds[1]) / h) >= 3) {
                posY = ((y + bounds[1]) / h + 1) * h - bounds[1] << 8;
                velY = 0;
            } else {
                posY += velY;
            }
            y = posY >> 8;
            ground = row(x, (y + bounds[3] + 1) / h) >= 3 || onTarget();
        }
        if (ground) {
            // 2 marks the first tick on the ground and counts up to 100, while 1 means in the air.
            // Hero code reads below 2 as not standing and 3 or more as having stood a full tick.
            groundTicks = groundTicks < 2 ? 2 : Math.min(groundTicks + 1, 100);
        } else {
            groundTicks = 1;
        }
        rightBlock = column((x + bounds[0] - 1) / w, y + bounds[1], y + bounds[3]);
        leftBlock = column((x + bounds[2] + 1) / w, y + bounds[1], y + bounds[3]);
    }

    /**
     * The arguments are the camera position. Returns false for an inactive entity.
     */
    boolean update(int cameraX, int cameraY) {
        if (!flags[3]) {
            return false;
        }
        Hero hero = Level.player;
        // Set only for entities other than the hero whose interaction partner is the hero.
        boolean byHero = type != 5 && Level.findInteractable(this) == hero;
        switch (type) {
            case 1:
                if (stats[0] <= 0) {
                    // A dead enemy returns before move and advance, so it stays in place with its
                    // frame frozen, or hidden once frame is -1.
                    return true;
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                // Walks to and fro, turning at walls.
                if (flags[0] ? rightBlock >= 3 : leftBlock >= 3) {
                    flags[0] = !flags[0];
                }
                velocity = flags[0] ? -256 : 256;
                // The hero's attack hits once a swing when this stands in front within 24 px and
                // its feet within the hero's height.
                if (hero.action == 11 && cooldown == 0 && hero.flags[0] == posX < hero.posX
                        && Math.abs(posX - hero.posX) < 24 << 8 && Math.abs(posY - hero.posY) < 20 << 8) {
                    // Eight ticks pass before another swing can hit.
                    cooldown = 8;
                    if (--stats[0] <= 0) {
                        // frame -1 makes render draw nothing.
                        frame = -1;
                        return true;
                    }
                }
                hurt(byHero, hero);
                break;
            case 2:
                // subType 0 heals, any other is the upgrade of that id.
                if (byHero && (subType == 0 ? hero.spendCharge() : hero.applyUpgrade(subType))) {
                    flags[3] = false;
                    showStatus();
                }
                break;
            case 3:
                if (byHero) {
                    // Used up before the checkpoint saves the map, so it stays used after a respawn.
                    flags[3] = false;
                    if (subType == 0) {
                        if (GameMain.hints != 0) {
                            GameMain.messages = stats[0];
                            GameMain.line = 0;
                            GameMain.mline = GameMain.tlast + 500L;
                        }
                    } else if (subType == 1) {
                        hero.onEvent(4, this);
                        showStatus();
                    } else {
                        GameMain.finishLevel(true);
                    }
                }
                break;
            case 4:
                if (hits[0] > 0) {
                    // A grabbable target.
                    if (touches(hero)) {
                        hero.onEvent(1, this);
                    } else if (hero.target == this) {
                        hero.onEvent(2, this);
                    }
                } else if (linked != null) {
                    // A plate: anything standing on it opens the special entity it is linked to.
                    boolean pressed = Level.hasInteractionWith(this);
                    // Only a change between pressed and action 1 restarts the animation, so
                    // setState runs once per press and once per release.
                    if (pressed != (action == 1)) {
                        setState(pressed ? 1 : 0, 1);
                        // Only a closed linked entity (action 0) is opened. Releasing the plate
                        // changes only the plate's own action here.
                        if (pressed && linked.action == 0) {
                            linked.setState(1, 1);
                            Level.cameraTarget = linked;
                            Level.shakeTimer = 8;
                        }
                    }
                } else if (action == 0 && touches(hero)) {
                    // The closed special entity holds the hero back on the side it came from.
                    hero.posX = posX + ((hero.posX < posX ? bounds[0] - hero.bounds[2] - 1 : bounds[2] - hero.bounds[0] + 1) << 8);
                    hero.velocity = 0;
                }
                break;
            case 6:
                if (action == 1) {
                    hurt(byHero, hero);
                }
                break;
            case 9:
                // Counts down the 20 ticks set by showStatus, then hides.
                if (--cooldown <= 0) {
                    flags[3] = false;
                }
                break;
        }
        move();
        advance();
        return true;
    }

    private void hurt(boolean byHero, Hero hero) {
        // onEvent 3 still drops the hit while the hero's cooldown runs or it is in action 13 or
        // 14.
        if (byHero && hero.invulnerable == 0) {
            hero.onEvent(3, this);
        }
    }

    // Shows the status entity at this entity's place for 20 ticks.
    private void showStatus() {
        Entity status = Level.statusEntity;
        status.posX = posX;
        status.posY = posY;
        status.flags[3] = true;
        status.cooldown = 20;
    }

    /**
     * Steps the running animation: each step of a sprite is a frame index and a tick count; flag
     * bit 1 loops it. animDone is set when the last step ends.
     */
    void advance() {
        SpriteSet set = sprites();
        if (++animTime >= set.stepTicks(anim, stepCount)) {
            animTime = 0;
            if (++stepCount >= set.stepCounts[anim]) {
                animDone = true;
                // A looping animation (flag bit 1) restarts at step 0. Any other holds its last
                // step, and animDone stays true until setState starts a new action.
                stepCount = (set.flags[anim] & 1) != 0 ? 0 : stepCount - 1;
            }
        }
        // setAnim must run before the next line: it refreshes the hitbox for the running
        // animation, then its step-0 frame is overwritten by the current step's frame. Swapped,
        // every tick would show step 0.
        setAnim(anim);
        frame = set.stepFrame(anim, stepCount);
    }

    void render(int offsetX, int offsetY) {
        if (frame < 0) {
            return;
        }
        // flags[0] mirrors the frame when facing left.
        sprites().drawFrame((posX >> 8) - offsetX, (posY >> 8) - offsetY, flags[0], false, frame);
    }
}
