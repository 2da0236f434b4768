/**
 * Hero state machine: action holds the current state, update picks the next one in state and
 * applies it through setState only when it changed.
 */
public class Hero extends Entity {
    /**
     * Holds the state found at the start of an update tick. The end of update calls setState only
     * when state differs from it, so code that already applied a state itself also sets prevState
     * to stop a second call.
     */
    int prevState;
    int state;
    /**
     * Refills by one each update until it reaches maxEnergy. Running, boosting and wall kicks
     * spend it through reduceEnergy.
     */
    int energy;
    int maxEnergy;
    /**
     * Static, so owned upgrades outlive a Hero; slot 0 counts extra charges, capped at 4 by
     * applyUpgrade.
     */
    static byte[] upgrades = new byte[10];
    /**
     * Offsets recomputed at the end of every update from the state and held keys. The only values
     * ever assigned are ±32 for X and ±20 for Y, and state 18 can only flip the sign of Y.
     */
    static int lookAheadX;
    static int lookAheadY;
    boolean savedFacingLeft;
    /**
     * Raised only by reset. Death state 14 ends the level once it exceeds 3.
     */
    int livesUsed;
    /**
     * Counts down by one per update and is set to 100 after a respawn.
     */
    int invulnerable;

    /**
     * Counts a life, stores the current position and facing as the respawn point, and refills
     * charges and energy from the upgrade slots. For example, upgrades[0] = 2 gives maxCharges 5,
     * and owning upgrades[5] gives maxEnergy 60 + 40 = 100.
     */
    void reset() {
        livesUsed++;
        savedX = posX;
        savedY = posY;
        savedFacingLeft = flags[0];
        maxCharges = 3 + upgrades[0];
        charges = maxCharges;
        maxEnergy = 60 + upgrades[5] * 40;
        energy = maxEnergy;
        lookAheadX = 32;
        lookAheadY = -20;
        target = null;
    }
    
    /**
     * Adds one charge, plays sound 5 and enters state 21, but only while charges are below
     * maxCharges. When already full it returns false and changes nothing.
     */
    boolean spendCharge() {
        if (charges >= maxCharges) {
            return false;
        }
        game.playSound(5, 1);
        setState(21, 1);
        charges++;
        return true;
    }
    
    /**
     * Id 0 only recomputes the cap from upgrades[0] and refills, with no sound or state. An owned
     * id below 6 is refused, and an owned id of 6 or more only refills missing charges. A new id 6
     * or more raises the cap, e.g. maxCharges 3 with upgrades[0] = 0 becomes 4 with upgrades[0] =
     * 1. Every accepted id other than 0 plays sound 4 and enters state 22.
     */
    boolean applyUpgrade(int id) {
        if (id == 0) {
            maxCharges = 3 + upgrades[0];
            charges = maxCharges;
            return true;
        }
        if (upgrades[id] > 0) {
            // already owned: only ids from 6 up refill missing charges
            if (id < 6 || charges >= maxCharges) {
                return false;
            }
            charges = maxCharges;
        } else {
            if (id == 5) {
                maxEnergy = 100;
                energy = maxEnergy;
                charges = maxCharges;
            } else if (id >= 6) {
                maxCharges++;
                charges = maxCharges;
                if (upgrades[0] < 4) {
                    upgrades[0]++;
                }
            } else {
                charges = maxCharges;
            }
            upgrades[id] = 1;
        }
        game.playSound(4, 1);
        setState(22, 1);
        return true;
    }
    
    /**
     * Returns the clamped remainder so callers can test it against zero. The amount is taken even
     * when too little was left: energy 4 minus 6 gives 0, and callers then treat the move as
     * failed.
     */
    int reduceEnergy(int amount) {
        energy -= amount;
        if (energy < 0) {
            energy = 0;
        }
        return energy;
    }

    /**
     * Passes the hero's velocity to the grabbed entity and snaps posX so the two hitboxes touch on
     * the side the hero faces; the << 8 turns hitbox pixel offsets into position units. If the
     * block value on the side away from the target is 3 or more, the grip is released through
     * event 2 instead.
     */
    void alignToTarget() {
        target.velocity = velocity;
        if (flags[0]) {
            if (rightBlock < 3) {
                posX = target.posX + ((target.hitbox()[2] - hitbox()[0]) << 8);
                return;
            }
        } else if (leftBlock < 3) {
            posX = target.posX + ((target.hitbox()[0] - hitbox()[2]) << 8);
            return;
        }
        onEvent(2, target);
    }

    /**
     * Event 1 is contact, 2 is release, 3 is damage and 4 stores a respawn point.
     */
    void onEvent(int event, Entity entity) {
        switch (event) {
            case 1:
                if (target == null || !target.equals(entity)) {
                    target = entity;
                    setTarget(target);
                }
                // Since < binds tighter than ^, the first test is true when the hero faces the
                // entity. A grab also needs walking state 1, a positive entity.hits[0], a vertical
                // gap under 512 units (two pixels) and a free side behind the hero.
                if (flags[0] ^ posX < entity.posX && action == 1 && entity.hits[0] > 0 && Math.abs(posY - entity.posY) < 512 && (!flags[0] || rightBlock < 3) && (flags[0] || leftBlock < 3)) {
                    setState(8, 1);
                    alignToTarget();
                }
                break;
            case 2:
                if (target != null && target.equals(entity)) {
                    target.velocity = 0;
                    target = null;
                    // Leaving a grab state goes straight to idle; other states try tryMove(1,
                    // true) instead.
                    if (action != 9 && action != 10 && action != 8) {
                        tryMove(1, true);
                    } else {
                        setState(0, 1);
                    }
                }
                break;
            case 3:
                // Hits are ignored while cooldown runs and during hurt state 13 or death state 14.
                if (cooldown != 0 || action == 13 || action == 14) {
                    break;
                }
                if (action == 8 || action == 10 || action == 9) {
                    target.velocity = 0;
                    target = null;
                }
                game.hurtCount++;
                if (action == 18) {
                    performHop(true);
                }
                // Charges act as hit points. With one charge left, the decrement reaches 0 and the
                // death branch runs.
                if (--charges > 0) {
                    game.playSound(18, 1);
                    if (action != 4) {
                        setState(13, 1);
                    }
                    // Knockback is skipped for entity kinds 2 and 3. The argument is whether the
                    // hero stands to the right of the source.
                    if (entity.kind != 2 && entity.kind != 3) {
                        step(posX > entity.posX);
                    }
                    // 30 ticks of immunity, which render also uses for blinking.
                    cooldown = 30;
                } else {
                    game.playSound(12, 1);
                    setState(14, 1);
                }
                break;
            case 4:
                savedX = entity.posX;
                savedY = entity.posY;
                savedFacingLeft = flags[0];
                // Case 14 calls copyMapState(false) when it respawns at this point.
                level.copyMapState(true);
                break;
        }
    }

    /**
     * Returns true whenever the hero faces a block of value 4, even when no kick happens, so the
     * caller stops checking. The kick itself needs upgrade 3 and at least 24 energy, turns the
     * hero away and enters state 16.
     */
    private boolean tryWallKick() {
        if (!(flags[0] && rightBlock == 4) && (flags[0] || leftBlock != 4)) {
            return false;
        }
        if (upgrades[3] > 0 && energy >= 24) {
            step(!flags[0]);
            state = 16;
            reduceEnergy(24);
        }
        return true;
    }

    private boolean tryWallGrab() {
        // The column 7 pixels beyond the front edge of bounds; checkX is the column one step back
        // toward the hero.
        int wallX = ((posX >> 8) + (flags[0] ? bounds[0] - 7 : bounds[2] + 7)) / game.tileWidth;
        int checkX = wallX + (flags[0] ? 1 : -1);
        int footY = ((posY >> 8) + bounds[3]) / game.tileHeight;
        int topY = ((posY >> 8) + bounds[1]) / game.tileHeight;
        // Scans from one body height above the head down to the feet. A solid tile (type 3) in the
        // near column aborts, and the first solid tile in the wall column counts only if its row
        // lies within the body rows.
        for (int y = topY - (footY - topY); y <= footY; y++) {
            if (game.tileType(checkX, y) == 3) {
                return false;
            }
            if (game.tileType(wallX, y) == 3) {
                if (y < footY && y >= topY) {
                    if (flags[0]) {
                        // The target is the wall tile's near side, one pixel above its top: (wallX
                        // + 1) * tileWidth when facing left, wallX * tileWidth - 1 when facing
                        // right.
                        targetX = (wallX + 1) * game.tileWidth << 8;
                    } else {
                        targetX = (wallX * game.tileWidth) - 1 << 8;
                    }
                    targetY = (y * game.tileHeight) - 1 << 8;
                    return true;
                }
                return false;
            }
        }
        // With no wall found, a grabbed entity on the same Y can serve instead when the hero
        // stands past its centre. The target is then the entity's top corner on the hero's side.
        if (target != null) {
            byte[] box = target.hitbox();
            if (posY == target.posY) {
                if (flags[0] && posX > target.posX) {
                    targetX = target.posX + (box[2] << 8);
                    targetY = target.posY + (box[1] << 8);
                    return true;
                }
                if (!flags[0] && posX < target.posX) {
                    targetX = target.posX + (box[0] << 8);
                    targetY = target.posY + (box[1] << 8);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts at the front edge in the row just above the head and checks that row and the one
     * above it. In each row it steps up to three columns forward and accepts the first solid tile
     * whose tile above and tile behind are both free; a blocked solid tile moves on to the next
     * row.
     */
    private boolean tryLedgeGrab() {
        int direction = flags[0] ? -1 : 1;
        byte[] box = hitbox();
        int x = ((posX >> 8) + (flags[0] ? box[0] : box[2])) / game.tileWidth;
        int y = ((posY >> 8) + box[1]) / game.tileHeight - 1;
        for (int rowOffset = 0; rowOffset < 2; rowOffset++) {
            int checkX = x;
            for (int col = 0; col < 3; col++) {
                if (game.tileType(checkX, y) != 3) {
                    checkX += direction;
                } else {
                    if (game.tileType(checkX, y - 1) == 3 || game.tileType(checkX - direction, y) == 3) {
                        break;
                    }
                    if (flags[0]) {
                        targetX = (checkX + 1) * game.tileWidth << 8;
                    } else {
                        targetX = (checkX * game.tileWidth) - 1 << 8;
                    }
                    targetY = (y * game.tileHeight) - 1 << 8;
                    return true;
                }
            }
            y--;
        }
        return false;
    }

    /**
     * Needs a solid tile 7 pixels ahead, three pixels below the top of bounds, with free space
     * above it and in both matching tiles one column back. The target is that tile's near side,
     * one pixel above its top.
     */
    private boolean tryLedgeStep() {
        int wallX = ((posX >> 8) + (flags[0] ? bounds[0] - 7 : bounds[2] + 7)) / game.tileWidth;
        int feetY = ((posY >> 8) + bounds[1] + 3) / game.tileHeight;
        if (game.tileType(wallX, feetY) != 3 || game.tileType(wallX, feetY - 1) == 3 || game.tileType(wallX - (flags[0] ? -1 : 1), feetY) == 3 || game.tileType(wallX - (flags[0] ? -1 : 1), feetY - 1) == 3) {
            return false;
        }
        if (flags[0]) {
            targetX = (wallX + 1) * game.tileWidth << 8;
        } else {
            targetX = wallX * game.tileWidth - 1 << 8;
        }
        targetY = (feetY * game.tileHeight) - 1 << 8;
        return true;
    }

    /**
     * Moves to the target first and applies state 18 with animation 2, so the check below reads
     * bounds in the hanging pose. It then needs the centre column at the bottom of bounds and the
     * two tiles above it free of solid tiles, plus no threat from level.hasThreatAt. On failure
     * the position and the previous state are restored.
     */
    private boolean tryMoveToTarget() {
        int prevX = posX;
        int prevY = posY;
        posX = targetX;
        posY = targetY;
        setState(18, 0);
        setAnim(2);
        int tileX = ((posX >> 8) + (bounds[0] + bounds[2]) / 2) / game.tileWidth;
        int tileY = ((posY >> 8) + bounds[3]) / game.tileHeight;
        if (game.tileType(tileX, tileY) != 3 && game.tileType(tileX, tileY - 1) != 3 && game.tileType(tileX, tileY - 2) != 3) {
            if (!level.hasThreatAt(posY >> 8, posX >> 8, flags[0])) {
                // prevState stays unchanged, so the end of update still applies state 18 through
                // setState(state, 1).
                state = 18;
                return true;
            }
        }
        posX = prevX;
        posY = prevY;
        setState(prevState, 0);
        return false;
    }

    /**
     * Drops the hero by one hitbox height, enters falling state 4, and shifts half the hitbox
     * width plus one pixel opposite to the facing. If tryMove(1, true) then succeeds, the hero
     * goes idle. prevState is kept equal to state so the end of update does not apply the state
     * again.
     */
    private void performHop(boolean resetFirst) {
        if (resetFirst) {
            setState(18, 0);
            setAnim(2);
        }
        byte[] hitbox = hitbox();
        posY += hitbox[3] - hitbox[1] << 8;
        setState(4, 1);
        state = 4;
        prevState = 4;
        byte[] box = hitbox();
        int offset = (box[2] - box[0]) / 2 + 1 << 8;
        posX += flags[0] ? offset : -offset;
        if (tryMove(1, true)) {
            setState(0, 1);
            state = 0;
            prevState = 0;
        }
    }

    private final boolean isBlocked() {
        // Returns true when the faced side has a block value below 3 and probeWall reports 0 for
        // it.
        return (flags[0] || !(rightBlock >= 3 || probeWall(true) > 0)) && (!flags[0] || !(leftBlock >= 3 || probeWall(false) > 0));
    }

    /**
     * Chooses walking state 1 and returns false unless a double tap with upgrade 4 and more than
     * 12 energy selects state 7.
     */
    private boolean tryRun() {
        // Input value 3 marks a double tap; without enough energy it is downgraded to 2 so the
        // next tick does not try again.
        if (upgrades[4] > 0 && (game.keys[game.LEFT] == 3 || game.keys[game.RIGHT] == 3)) {
            if (energy > 12) {
                state = 7;
                return true;
            }
            if (game.keys[game.LEFT] == 3) {
                game.keys[game.LEFT] = 2;
            } else {
                game.keys[game.RIGHT] = 2;
            }
        }
        state = 1;
        return false;
    }

    public boolean update(int cameraX, int cameraY) {
        // Does nothing and returns false while flags[3] is clear or frame is -1.
        if (!flags[3]) {
            return false;
        }
        if (frame == -1) {
            return false;
        }
        super.update(cameraX, cameraY);
        if (energy < maxEnergy) {
            energy++;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        if (invulnerable > 0) {
            invulnerable--;
        }
        // Cases set state; setState runs once after the switch, and only if state changed.
        prevState = state = action;
        switch (prevState) {
            // Case 21 falls into case 0, so the idle checks also run while its animation plays.
            case 21:
                if (animDone) {
                    state = 0;
                }
            case 0:
                if (groundTicks < 2) {
                    state = 4;
                } else if (game.keys[game.DOWN] == 1 && groundTicks >= 3) {
                    // The hero turns toward the side where probeWall returns 2, then moves to
                    // targetX/targetY and enters state 20.
                    if (probeWall(false) == 2) {
                        step(true);
                    } else {
                        if (probeWall(true) != 2) {
                            break;
                        }
                        step(false);
                    }
                    posX = targetX;
                    posY = targetY;
                    state = 20;
                } else if (game.keys[game.LEFT] < 1 && game.keys[game.RIGHT] < 1) {
                    if (game.keys[game.UP] == 1) {
                        if (tryWallGrab()) {
                            posX = targetX;
                            posY = targetY;
                            state = 19;
                        } else if (tryLedgeGrab()) {
                            state = 2;
                        } else {
                            state = 3;
                        }
                    } else if (upgrades[1] > 0 && game.keys[4] == 1) {
                        // At most two strikes within one 27-tick window.
                        if (game.strikeTimer < 1) {
                            game.strikeTimer = 27;
                            game.strikeCount = 0;
                        }
                        if (game.strikeCount < 2) {
                            state = 11;
                            game.strikeCount++;
                        }
                    }
                } else {
                    step(game.keys[game.LEFT] >= 1);
                    tryRun();
                }
                break;
            case 1:
                if (groundTicks < 2) {
                    state = 4;
                } else if (!tryRun()) {
                    if (game.keys[game.UP] == 1) {
                        state = 3;
                    } else if (game.keys[game.LEFT] >= 1 || game.keys[game.RIGHT] >= 1) {
                        // Walking ends when the held direction no longer matches the facing.
                        if (flags[0] != game.keys[game.LEFT] >= 1) {
                            state = 0;
                        }
                    } else {
                        state = 0;
                    }
                }
                break;
            case 2:
                // Closes an eighth of the remaining horizontal gap each tick; 2048 units away
                // gives velocity 256.
                velocity = targetX - posX >> 3;
                if (tryLedgeStep() || stepCount >= 2 || velY >= 0) {
                    if (!tryMoveToTarget()) {
                        state = 4;
                    }
                }
                break;
            case 3:
            case 17:
                // A fall faster than 768 applies state 4 at once and sets prevState so it is not
                // applied twice, then continues into the falling checks.
                if (velY > 768) {
                    setState(4, 1);
                    state = 4;
                    prevState = 4;
                }
            case 4:
                if (tryLedgeStep()) {
                    if (tryMoveToTarget()) {
                        break;
                    }
                }
                if (game.keys[game.UP] == 1) {
                    if (tryWallKick()) {
                        break;
                    } else if (action != 17 && groundTicks == 1 && upgrades[2] > 0 && reduceEnergy(6) > 0) {
                        state = 15;
                        break;
                    }
                }
                // Landing needs downward or zero speed and at least two ground ticks.
                if (velY >= 0 && groundTicks >= 2) {
                    game.playSound(17, 1);
                    state = 5;
                }
                break;
            case 5:
                if (animDone) {
                    state = 0;
                }
                break;
            case 6:
                if (groundTicks < 2) {
                    state = 4;
                    byte[] hitbox = hitbox();
                    // Leaving the ground while running lowers the hero by half the hitbox height.
                    posY += (hitbox[3] - hitbox[1]) / 2 << 8;
                } else if (reduceEnergy(6) > 0 && (game.keys[game.LEFT] == 3 || game.keys[game.RIGHT] == 3)) {
                    break;
                } else if (game.keys[game.LEFT] < 1 && game.keys[game.RIGHT] < 1) {
                    state = 0;
                } else {
                    step(game.keys[game.LEFT] >= 1);
                    state = 0;
                }
                break;
            case 7:
                if (animDone) {
                    state = 6;
                }
                break;
            case 8:
                if (game.keys[game.LEFT] < 1 && game.keys[game.RIGHT] < 1) {
                    // With no direction held, the grab is kept unless the key 4 or DOWN is
                    // pressed. UP may still climb through a wall grab.
                    if (game.keys[4] < 1 && game.keys[game.DOWN] < 1) {
                        if (game.keys[game.UP] >= 1 && tryWallGrab()) {
                            posX = targetX;
                            posY = targetY;
                            state = 19;
                        }
                        break;
                    }
                    state = 0;
                    target.velocity = 0;
                    // On release the hero steps back two pixels, away from the faced side.
                    posX += flags[0] ? 512 : -512;
                    break;
                }
                // Pressing away from the target needs isBlocked() true and enters state 10;
                // pressing toward it enters state 9.
                int direction = game.keys[game.LEFT] >= 1 ? 1 : 0;
                if ((direction == 0 || posX <= target.posX) && (direction != 0 || posX >= target.posX)) {
                    if (!isBlocked()) {
                        break;
                    }
                    state = 10;
                } else {
                    state = 9;
                }
                setState(state, 1);
                prevState = state;
                alignToTarget();
                break;
            case 9:
            case 10:
                alignToTarget();
                // The hero returns to plain holding when movement stops, when the key for state 9
                // or 10 is let go, or, in state 10, when isBlocked() turns false.
                if (target != null && (velocity == 0 || action == 9 && (flags[0] && game.keys[game.LEFT] <= 0 || !flags[0] && game.keys[game.RIGHT] <= 0) || action == 10 && (!flags[0] && game.keys[game.LEFT] <= 0 || flags[0] && game.keys[game.RIGHT] <= 0 || !isBlocked()))) {
                    state = 8;
                    target.velocity = 0;
                }
                break;
            case 11:
                if (animDone) {
                    state = 0;
                }
                break;
            case 12:
                if (animDone) {
                    velocity = 0;
                }
                break;
            case 13:
            case 22:
                if (animDone) {
                    state = 0;
                }
                break;
            case 14:
                // Death resolves only after the animation ends and vertical speed is zero.
                if (animDone && velY == 0) {
                    // More than three deaths in a row restart the level; livesUsed is raised only
                    // by reset.
                    if (livesUsed > 3) {
                        game.finishLevel(false);
                        break;
                    } else {
                        // reset runs after the move back, so the respawn point it stores stays the
                        // same point. It also raises livesUsed toward the limit above.
                        level.copyMapState(false);
                        posX = savedX;
                        posY = savedY;
                        step(savedFacingLeft);
                        reset();
                        invulnerable = 100;
                        level.updateCamera(true);
                        setState(21, 1);
                    }
                }
                break;
            case 15:
                // The boost lasts while spending 6 energy leaves some, UP is still held,
                // groundTicks is 1 and both side block values are below 2.
                if (reduceEnergy(6) != 0 && game.keys[game.UP] >= 2 && groundTicks == 1 && rightBlock < 2 && leftBlock < 2) {
                    break;
                } else {
                    state = 4;
                }
                break;
            case 16:
                if (animDone) {
                    // After a kick the hero falls when energy is empty, otherwise it enters state
                    // 17.
                    state = energy == 0 ? 4 : 17;
                }
                break;
            case 18:
                if (game.keys[game.UP] == 1) {
                    state = 19;
                } else if (game.keys[game.DOWN] == 1) {
                    performHop(true);
                } else if (game.keys[4] == 1) {
                    // While hanging, key 4 flips the vertical look-ahead between -20 and 20.
                    lookAheadY = -lookAheadY;
                }
                break;
            case 19:
                if (animDone) {
                    // Ends a climb one pixel further toward the faced side.
                    posX += (flags[0] ? -1 : 1) << 8;
                    state = 0;
                }
                break;
            case 20:
                if (animDone && !tryMoveToTarget()) {
                    // If hanging at the target fails, the hero hops off without changing pose
                    // first.
                    performHop(false);
                }
                break;
        }
        if (prevState != state) {
            setState(state, 1);
            if (state == 11) {
                game.playSound(10, 1);
            } else if (state == 4) {
                // Entering a fall lowers the hero by one pixel and halves horizontal speed.
                posY += 256;
                velocity /= 2;
            } else if (state == 0) {
                setGrounded(true);
            }
        }
        if (state == 18 || state == 2 || state == 3 || state == 14 || state == 4 || state == 23) {
            setAirborne(false);
        }
        // Falling and state 20 look down; in state 18 the offsets stay as they are unless the hero
        // arrived from a fall, and any other state looks forward and up.
        if (state == 20 || state == 4) {
            lookAheadY = 20;
        } else if (state == 18 && prevState == 4) {
            lookAheadY = -20;
        } else if (state != 18) {
            if (flags[0]) {
                lookAheadX = -32;
            } else {
                lookAheadX = 32;
            }
            lookAheadY = -20;
        }
        // Input overrides the state-based look-ahead values from above.
        if (game.keys[game.DOWN] >= 1) {
            lookAheadY = 20;
        } else if (game.keys[game.LEFT] >= 1) {
            lookAheadX = -32;
        } else if (game.keys[game.RIGHT] >= 1) {
            lookAheadX = 32;
        }
        return true;
    }

    public void render(int offsetX, int offsetY) {
        // On odd cooldown ticks the sprite is not drawn, which makes it blink while the hero is
        // hurt, unless game.pmenu is 0 or more.
        if (cooldown % 2 == 1 && game.pmenu < 0) {
            setAnim(0);
        } else {
            super.render(offsetX, offsetY);
        }
    }
    
    // clears the upgrades above the given level; upgrades that raised the charge cap give it back
    public void dropUpgrades(int threshold) {
        // Each lower threshold clears more slots. Slots 6 to 9 each give back one unit of
        // upgrades[0], but only while it is positive, and then refill charges to the new cap. For
        // example, threshold 3 with slots 7, 8 and 9 owned and upgrades[0] = 3 ends at upgrades[0]
        // = 0 and maxCharges 3.
        if (threshold < 6 && upgrades[9] > 0) {
            upgrades[9] = 0;
            if (upgrades[0] > 0) {
                upgrades[0]--;
                maxCharges = 3 + upgrades[0];
                charges = maxCharges;
            }
        }
        if (threshold < 5) {
            if (upgrades[5] > 0) {
                upgrades[5] = 0;
                // With the slot cleared this comes to 60.
                maxEnergy = 60 + upgrades[5] * 40;
                energy = maxEnergy;
            }
            if (upgrades[8] > 0) {
                upgrades[8] = 0;
                if (upgrades[0] > 0) {
                    upgrades[0]--;
                    maxCharges = 3 + upgrades[0];
                    charges = maxCharges;
                }
            }
        }
        if (threshold < 4) {
            if (upgrades[4] > 0) {
                upgrades[4] = 0;
            }
            if (upgrades[7] > 0) {
                upgrades[7] = 0;
                if (upgrades[0] > 0) {
                    upgrades[0]--;
                    maxCharges = 3 + upgrades[0];
                    charges = maxCharges;
                }
            }
        }
        if (threshold < 3) {
            if (upgrades[6] > 0) {
                upgrades[6] = 0;
                if (upgrades[0] > 0) {
                    upgrades[0]--;
                    maxCharges = 3 + upgrades[0];
                    charges = maxCharges;
                }
            }
            if (upgrades[3] > 0) {
                upgrades[3] = 0;
            }
        }
        if (threshold < 2) {
            if (upgrades[2] > 0) {
                upgrades[2] = 0;
            }
        }
        if (threshold < 1) {
            if (upgrades[1] > 0) {
                upgrades[1] = 0;
            }
        }
    }
}
