// drives the player unit. reads keyboard, applies movement and collision
import javax.microedition.lcdui.Canvas;

/**
 * Keeps the player unit's key state and turns presses, releases and held keys into state changes
 * on that unit; it also builds units from level descriptors and handles the player touching other
 * units.
 */
public final class UnitController {
    /**
     * Bitmask of keys held now: 1 left, 2 right, 4 up, 8 down, 16 for KEY_NUM5; handleKey sets a
     * bit on press and clears it on release.
     */
    private int inputFlags;
    /**
     * Same bits as inputFlags, but handleKey only ever sets them; resetInput is the only place
     * here that clears them.
     */
    private int pressedFlags;
    /**
     * Flag of the newest press, or 0 when that key was released or a key without a flag was
     * pressed; processHeldKeys acts on a held key only when it equals this value or this value is
     * 0, so the newest key wins.
     */
    private int lastInput;
    boolean dirty;
    /**
     * When false, handleKey still takes releases so bits set earlier can clear, and
     * processHeldKeys does nothing.
     */
    boolean inputEnabled = true;
    boolean paused;
    /**
     * Set by createUnit for tag 0 descriptors; handleKey, processHeldKeys, applyScroll and
     * autoEngage read its fields with no null check, so a tag 0 unit has to exist before they run.
     */
    protected Vehicle activeUnit;
    Camera camera;
    AnimationListener eventBus;
    /**
     * Last unit found by findUnitById; a failed search leaves it unchanged.
     */
    protected Vehicle arrivalUnit;
    private GameScene world;
    /**
     * Units built from tag 8 descriptors, in creation order; stays null until the first one is
     * built.
     */
    private Vehicle[] arrivalUnits;
    protected SpriteList unitPool;
    /**
     * While true, keys 9, 3, 1, 7, star and 0 act on press; while false they do nothing.
     */
    boolean interactive;
    /**
     * Flipped by KEY_NUM7; while true applyScroll moves the player by the scroll offsets.
     */
    private boolean scrollToggled;
    /**
     * Offsets added to the player position on each applyScroll call, shrinking toward zero between
     * presses.
     */
    private int scrollX;
    private int scrollY;

    public UnitController(GameScene game) {
        world = game;
        unitPool = new SpriteList();
    }

    protected final void clearUnits() {
        unitPool.clear();
    }

    /**
     * Returns false and does nothing unless scroll mode is on; otherwise it shifts the player by
     * the current offsets, decays them and updates the camera, and true tells the caller the move
     * was applied.
     */
    protected final boolean applyScroll(int dt) {
        if (!scrollToggled)
            return false;

        int px = activeUnit.posX;
        int py = activeUnit.posY;

        // The else-if chain adds only the first held direction, in the order left, right, up,
        // down, so two held keys never combine into a diagonal.
        if ((inputFlags & 1) != 0)
            scrollX -= 140;
        else if ((inputFlags & 2) != 0)
            scrollX += 140;
        else if ((inputFlags & 4) != 0)
            scrollY -= 140;
        else if ((inputFlags & 8) != 0) scrollY += 140;

        activeUnit.setPosition(px + scrollX, py + scrollY);
        // Integer decay truncates toward zero: an offset of 140 gives 131, then 122, and -140
        // gives -131, so with no key held the drift dies out after a number of calls.
        scrollX = scrollX * 15 / 16;
        scrollY = scrollY * 15 / 16;
        camera.update(dt);

        return true;
    }

    /**
     * Action 0 sets the key's bit, so it counts as a press; action 1 clears it, so it counts as a
     * release. State changes on the active unit depend on the key, the action, the unit's mode and
     * its current state.
     */
    protected final void handleKey(int action, int keyCode) {
        // Releases get through even while input is off, so keys held before input was turned off
        // do not stay stuck on.
        if (!inputEnabled && action != 1) {
            return;
        }

        // Any action code other than 0 or 1 is ignored before the switch runs.
        if (action != 0 && action != 1) {
            return;
        }

        // Stays 0 for keys with no held bit; pressing one of them then resets lastInput to 0.
        int flag = 0;

        switch (keyCode) {
            case Canvas.KEY_NUM4: // left
                flag = 1;
                // Left changes state only on release: state 4 goes to 8, and state 7 goes to 1
                // only while speed is below 2000.
                if (action != 0) {
                    switch (activeUnit.state) {
                        case 4:
                            activeUnit.setState(8);
                            break;
                        case 7:
                            if (activeUnit.speed < 2000) {
                                activeUnit.setState(1);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case Canvas.KEY_NUM6: // right
                flag = 2;
                // Mirror of the left key on release: state 3 goes to 7, and state 8 goes to 2 only
                // while speed is below 2000.
                if (action != 0) {
                    switch (activeUnit.state) {
                        case 3:
                            activeUnit.setState(7);
                            break;
                        case 8:
                            if (activeUnit.speed < 2000) {
                                activeUnit.setState(2);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case Canvas.KEY_NUM2: // up
                flag = 4;
                // On press in mode 1, state 50 moves to 51; on release in mode 1 the table below
                // is the same as the KEY_NUM5 release table.
                if (action == 0) {
                    if (activeUnit.mode == 1 && activeUnit.state == 50) {
                        activeUnit.setState(51);
                    }
                } else if (activeUnit.mode == 1) {
                    switch (activeUnit.state) {
                        case 17:
                            activeUnit.setState(19);
                            break;
                        case 18:
                            activeUnit.setState(20);
                            break;
                        case 21:
                        case 22:
                        case 27:
                        case 28:
                            activeUnit.setState(50);
                            break;
                        default:
                            break;
                    }
                }
                break;

            case Canvas.KEY_NUM8: // down
                // Down only records its bit; doHitInteraction reads that bit for kind 11 units.
                flag = 8;
                break;

            case Canvas.KEY_NUM5:
                flag = 16;
                // On press, mode 1 maps states 1, 7 and 9 to 11 and states 2, 8 and 10 to 12;
                // states 11 and 13 or 12 and 14 move on only while world.isPaused() is true.
                if (action == 0) {
                    if (activeUnit.mode == 1) {
                        switch (activeUnit.state) {
                            case 1:
                            case 7:
                            case 9:
                                activeUnit.setState(11);
                                break;
                            case 2:
                            case 8:
                            case 10:
                                activeUnit.setState(12);
                                break;
                            case 11:
                            case 13:
                                if (activeUnit.world.isPaused()) {
                                    activeUnit.setState(17);
                                    activeUnit.applyDrive(false);
                                }
                                break;
                            case 12:
                            case 14:
                                if (activeUnit.world.isPaused()) {
                                    activeUnit.setState(18);
                                    activeUnit.applyDrive(true);
                                }
                                break;
                            case 50:
                                activeUnit.setState(51);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // For modes other than 1, a second press in state 11 or 12 stops the unit
                        // and gives it an upward impulse at once, with no check on
                        // world.isPaused().
                        switch (activeUnit.state) {
                            case 1:
                            case 7:
                            case 9:
                                activeUnit.setState(11);
                                break;
                            case 2:
                            case 8:
                            case 10:
                                activeUnit.setState(12);
                                break;
                            case 11:
                            case 12:
                                // The ternary reads state before setState runs, so 11 maps to 17
                                // and 12 maps to 18; the impulse is negative y with size
                                // getSightRange().
                                activeUnit.setState(activeUnit.state == 11 ? 17 : 18);
                                activeUnit.stop();
                                activeUnit.addImpulse(0, -activeUnit.getSightRange());
                                break;
                            default:
                                break;
                        }
                    }
                } else if (activeUnit.mode == 1) {
                    switch (activeUnit.state) {
                        case 17:
                            activeUnit.setState(19);
                            break;
                        case 18:
                            activeUnit.setState(20);
                            break;
                        case 21:
                        case 22:
                        case 27:
                        case 28:
                            activeUnit.setState(50);
                            break;
                        default:
                            break;
                    }
                }
                break;

            case Canvas.KEY_NUM9:
                // These keys act only on press and only while interactive is true; their release
                // still goes through the bookkeeping below with flag 0.
                if (interactive && action == 0) {
                    activeUnit.onHit();
                }
                break;

            case Canvas.KEY_NUM3:
                if (interactive && action == 0) {
                    ImageRenderer.unlockRandom();
                }
                break;

            case Canvas.KEY_NUM1:
                if (interactive && action == 0) {
                    Quota.tryAdd(1);
                }
                break;

            case Canvas.KEY_NUM7: // scroll toggle
                if (interactive && action == 0) {
                    scrollToggled = !scrollToggled;
                }
                break;

            case Canvas.KEY_STAR: // move to the tracked position
                if (interactive && action == 0) {
                    int[] pos = CarTracker.nearestPosition();
                    // A null result leaves the unit where it is.
                    if (pos != null) {
                        activeUnit.setPosition(pos[0], pos[1]);
                    }
                }
                break;

            case Canvas.KEY_NUM0:
                if (interactive && action == 0) {
                    finishLevel();
                }
                break;
        }

        // A press ORs the bit into both masks and makes this key the newest; for a flagless key
        // this ORs 0 and only clears lastInput.
        if (action == 0) {
            inputFlags |= flag;
            pressedFlags |= flag;
            lastInput = flag;
        } else {
            // lastInput is cleared only when the released key is the newest one, so releasing an
            // older key keeps the newest key in control.
            if (lastInput == flag)
                lastInput = 0;
            inputFlags &= ~flag;
        }
    }

    /**
     * Runs one held-key action per call, checked in the order left, right, up, down, KEY_NUM5; a
     * key counts only if its bit is set and it is the newest press or no key is the newest.
     */
    protected final void processHeldKeys() {
        if (!inputEnabled) return;

        if ((inputFlags & 1) != 0 && (lastInput == 1 || lastInput == 0)) {
            activeUnit.turnLeft();
        } else if ((inputFlags & 2) != 0 && (lastInput == 2 || lastInput == 0)) {
            activeUnit.turnRight();
        } else if ((inputFlags & 4) != 0 && (lastInput == 4 || lastInput == 0)) {
            // Returns from the whole method, not just this branch, so holding up does nothing
            // while world.isPaused() is false.
            if (!activeUnit.world.isPaused())
                return;

            // Mode 1 advances 1, 7, 9 to 11 and 2, 8, 10 to 12, drives from 13 or 14, and drifts
            // in 17 to 20.
            if (activeUnit.mode == 1) {
                switch (activeUnit.state) {
                    case 1:
                    case 7:
                    case 9:
                        activeUnit.setState(11);
                        break;
                    case 2:
                    case 8:
                    case 10:
                        activeUnit.setState(12);
                        break;
                    case 13:
                        activeUnit.setState(17);
                        activeUnit.applyDrive(false);
                        break;
                    case 14:
                        activeUnit.setState(18);
                        activeUnit.applyDrive(true);
                        break;
                    case 17:
                    case 18:
                        activeUnit.drift();
                        break;
                    case 19:
                        activeUnit.setState(17);
                        activeUnit.drift();
                        break;
                    case 20:
                        activeUnit.setState(18);
                        activeUnit.drift();
                        break;
                    case 51:
                    case 52:
                        // States 51 and 52 go back to 17 when facing is 0 and to 18 for any other
                        // facing.
                        if (activeUnit.facing == 0) {
                            activeUnit.setState(17);
                        } else {
                            activeUnit.setState(18);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // For other modes, states 13 and 14 stop the unit and apply the same upward
                // impulse that a second KEY_NUM5 press applies.
                switch (activeUnit.state) {
                    case 1:
                    case 7:
                    case 9:
                        activeUnit.setState(11);
                        break;
                    case 2:
                    case 8:
                    case 10:
                        activeUnit.setState(12);
                        break;
                    case 13:
                        activeUnit.setState(17);
                        activeUnit.stop();
                        activeUnit.addImpulse(0, -activeUnit.getSightRange());
                        break;
                    case 14:
                        activeUnit.setState(18);
                        activeUnit.stop();
                        activeUnit.addImpulse(0, -activeUnit.getSightRange());
                        break;
                    default:
                        break;
                }
            }
        } else if ((inputFlags & 8) != 0 && (lastInput == 8 || lastInput == 0)) {
            // holding down has no effect
        } else if ((inputFlags & 16) != 0 && (lastInput == 16 || lastInput == 0)
                && activeUnit.mode == 1) {
            // Holding KEY_NUM5 acts only in mode 1 and uses the same drift table as holding up,
            // but it does not check world.isPaused().
            switch (activeUnit.state) {
                case 17:
                case 18:
                    activeUnit.drift();
                    break;
                case 19:
                    activeUnit.setState(17);
                    activeUnit.drift();
                    break;
                case 20:
                    activeUnit.setState(18);
                    activeUnit.drift();
                    break;
                case 51:
                case 52:
                    if (activeUnit.facing == 0) {
                        activeUnit.setState(17);
                    } else {
                        activeUnit.setState(18);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears all three key records, so no held key carries over into later calls to
     * processHeldKeys.
     */
    protected final void resetInput() {
        inputFlags = 0;
        pressedFlags = 0;
        lastInput = 0;
    }

    protected final void finishLevel() {
        // Sends command 103 with the player unit through the event bus.
        eventBus.onCommand(103, activeUnit);
    }

    /**
     * Reads the payload class chosen by descriptor.tag, spawns a unit of the matching kind from
     * unitPool, then applies the shared fields. Returns null for tag 2 when the level is already
     * seen, and also for any tag not handled below.
     */
    public final Vehicle createUnit(Tagged descriptor) {
        Vehicle unit = null;
        int[] data = null;
        int posX = 0;
        int posY = 0;
        // speed and hits stay -1 when a branch does not set them, so tag 0 units get stepId -1.
        int speed = -1;
        boolean flipped = true;
        int hits = -1;

        if (descriptor.tag == 0) {
            RecordHeader rec = (RecordHeader) descriptor.payload;

            data = rec.position;
            hits = rec.targetId;
            flipped = rec.lookAhead;
            posY = rec.halfHeight;
            posX = rec.halfWidth;
            int top = rec.facing;
            // OR with 0xff000000 forces the top byte of the color to all ones, whatever the record
            // holds there.
            int color = rec.color | 0xff000000;

            // The player's part ids come from this fixed table rather than from the record.
            int[] parts = { 196669, 196670, 196666, 196667, 196673, 196674, 196682, 196683, 196659, 196660, 196675,
                    196676, -1, -1, -1, -1, 196668, 196678, 196677, 196661, 196671, -1, -1, 196662, 196663 };

            // The second spawn argument is true only when the record's facing is 0.
            unit = unitPool.spawn(0, top == 0, parts, world);
            unit.color = color;

            // The newest tag 0 unit replaces the previous player unit.
            activeUnit = unit;
        } else if (descriptor.tag == 1) {
            SpriteCommand sc = (SpriteCommand) descriptor.payload;

            data = sc.position;
            hits = sc.targetId;
            speed = sc.stepId;
            flipped = sc.lookAhead;
            posY = posX = sc.halfSize;
            boolean visible = sc.visible;
            int width = sc.points;
            int angle = sc.bonus;
            int color = sc.color | 0xff000000;

            int[] parts = { sc.walkAnimId, -1, sc.deathAnimId, sc.deathAnimId };

            boolean unitFlipped = sc.flipped;

            int moveType = 1;
            // points above 0 with bonus 0 gives type 2, both 0 gives type 3, anything else gives
            // 1; for example points 5 and bonus 0 give 2, and points 0 and bonus 3 give 1.
            if (width > 0 && angle == 0) {
                moveType = 2;
            } else if (width == 0 && angle == 0) {
                moveType = 3;
            }

            unit = unitPool.spawn(moveType, true, parts, world);
            unit.visible = visible;
            unit.bonus = angle;
            unit.points = width;
            unit.color = color;
            unit.flipped = unitFlipped;
        } else if (descriptor.tag == 2) {
            // Returns before anything is spawned or announced when the current level is already
            // seen.
            if (ImageRenderer.isSeen(LevelProgress.getCurrentLevel()))
                return null;

            FrameHeader fh = (FrameHeader) descriptor.payload;

            data = fh.position;
            hits = fh.targetId;
            speed = fh.stepId;
            flipped = fh.lookAhead;
            posY = posX = fh.halfSize;
            boolean enabled = fh.visible;
            int color = fh.color | 0xff000000;

            int[] parts = { fh.walkAnimId, -1, fh.deathAnimId, fh.deathAnimId };

            boolean unitFlipped = fh.flipped;

            unit = unitPool.spawn(4, true, parts, world);
            unit.visible = enabled;
            unit.color = color;
            unit.flipped = unitFlipped;
        } else if (descriptor.tag == 7) {
            TimingRecord tr = (TimingRecord) descriptor.payload;

            data = tr.position;
            hits = tr.targetId;
            speed = tr.stepId;
            int id = tr.pendingId;
            flipped = tr.lookAhead;
            boolean active = tr.active;
            posY = posX = tr.halfSize;
            int color = tr.color | 0xff000000;

            int[] parts = { tr.walkAnimId, tr.runAnimId };

            boolean autoStart = tr.flipped;

            unit = unitPool.spawn(11, true, parts, world);
            unit.active = active;
            unit.color = color;
            unit.flipped = autoStart;
            unit.pendingId = id;
        } else if (descriptor.tag == 8) {
            ItemRecord ir = (ItemRecord) descriptor.payload;

            data = ir.position;
            hits = ir.targetId;
            speed = ir.stepId;
            flipped = ir.lookAhead;
            boolean active = ir.active;
            posY = posX = ir.halfSize;
            int color = ir.color | 0xff000000;

            int[] parts = { ir.walkAnimId, ir.runAnimId };

            boolean solid = ir.flipped;

            unit = unitPool.spawn(11, true, parts, world);
            unit.active = active;
            unit.color = color;
            unit.flipped = solid;

            // Builds an array one slot longer, copies the old entries, then appends the new unit;
            // each tag 8 unit costs a full copy of the list.
            Vehicle[] grown = new Vehicle[arrivalUnits == null ? 1 : arrivalUnits.length + 1];
            for (int i = 0; i < grown.length - 1; i++) {
                grown[i] = arrivalUnits[i];
            }
            grown[grown.length - 1] = unit;
            arrivalUnits = grown;
        } else if (descriptor.tag == 3) {
            StreamHeader sh = (StreamHeader) descriptor.payload;

            data = sh.position;
            hits = sh.targetId;
            speed = sh.stepId;
            flipped = sh.lookAhead;
            boolean active = sh.active;
            boolean visible = sh.visible;
            posY = posX = sh.halfSize;
            int variant = sh.facing;
            int ammo = sh.points;
            int color = sh.color | 0xff000000;

            int[] parts = { sh.walkAnimId, sh.runAnimId, -1, -1, -1, sh.runAnimId, -1, sh.runAnimId, -1, -1, -1, -1, sh.panicAnimId,
                    sh.panicTurnAnimId, sh.ramAnimId, sh.ramTurnAnimId };

            boolean unitFlipped = sh.flipped;

            // Kind 8, with the same facing rule as the player spawn.
            unit = unitPool.spawn(8, variant == 0, parts, world);
            unit.active = active;
            unit.visible = visible;
            unit.points = ammo;
            unit.color = color;
            unit.flipped = unitFlipped;
            unit.maxSpeed = sh.maxSpeed;

            unit.setTimers(sh.startDelay, sh.endDelay, sh.shotInterval);

            // A child unit is spawned only when shotInterval is positive; range and distance are
            // shifted left by 6, the same 64x scale used for the half sizes below.
            if (sh.shotInterval > 0) {
                unit.spawnChild(sh.shotAnimId, sh.shotRange << 6, sh.shotDistance << 6, sh.shotDirection, sh.shotSpeed, sh.shotLifeTime,
                        unitFlipped);
            }
        } else if (descriptor.tag == 4) {
            HeaderData hd = (HeaderData) descriptor.payload;

            data = hd.position;
            hits = hd.targetId;
            speed = hd.stepId;
            flipped = hd.lookAhead;
            boolean active = hd.active;
            boolean visible = hd.visible;
            posY = posX = hd.halfSize;
            int variant = hd.facing;
            int ammo = hd.points;
            int color = hd.color | 0xff000000;

            int[] parts = { hd.walkAnimId, hd.runAnimId, -1, -1, -1, hd.runAnimId, -1, -1, -1, -1, -1, -1, hd.panicAnimId,
                    hd.panicTurnAnimId, hd.ramAnimId, hd.ramTurnAnimId };

            boolean unitFlipped = hd.flipped;

            unit = unitPool.spawn(9, variant == 0, parts, world);
            unit.active = active;
            unit.visible = visible;
            unit.points = ammo;
            unit.color = color;
            unit.flipped = unitFlipped;
            unit.maxSpeed = hd.maxSpeed;

            unit.setTimers(hd.startDelay, hd.endDelay, hd.shotInterval);

            if (hd.shotInterval > 0) {
                unit.spawnChild(hd.ramAnimId, hd.shotRange << 6, hd.shotDistance << 6, hd.shotDirection, hd.shotSpeed,
                        hd.shotLifeTime, unitFlipped);
            }
        } else if (descriptor.tag == 6) {
            BossRecord br = (BossRecord) descriptor.payload;

            data = br.position;
            hits = br.targetId;
            speed = br.stepId;
            flipped = br.lookAhead;
            boolean active = br.active;
            posY = posX = br.halfSize;
            int atkInterval = br.repeatDelay;
            int heading = br.heading;
            int magnitude = br.speed;

            int[] parts = { br.walkAnimId };

            unit = unitPool.spawn(6, true, parts, world);
            unit.active = active;
            unit.repeatDelay = atkInterval;
            unit.setHeading(heading);
            // Velocity is magnitude times cosine or sine of heading, then shifted right by 8, so
            // the product is divided by 256 and rounded toward negative infinity.
            unit.setVelocity(magnitude * FixedMath.cos(heading) >> 8,
                    magnitude * FixedMath.sin(heading) >> 8);
        } else if (descriptor.tag == 5) {
            MovementRecord mr = (MovementRecord) descriptor.payload;

            // This fixed resource list is queued and processed before the unit is spawned.
            int[] parts = { 327752, 393216 };

            ResourceQueue queue = ResourceQueue.getInstance();
            queue.enqueue(parts);
            queue.process(100);

            data = mr.position;
            hits = mr.targetId;
            speed = mr.stepId;
            int ammo = mr.pendingId;
            flipped = mr.lookAhead;
            posY = posX = mr.halfSize;
            int atkInterval = mr.repeatDelay;
            int heading = mr.heading;
            int magnitude = mr.speed;

            // Spawned with no parts and inactive; unlike tag 6, no heading is set, only the
            // velocity.
            unit = unitPool.spawn(6, true, null, world);
            unit.active = false;
            unit.repeatDelay = atkInterval;
            unit.setVelocity(magnitude * FixedMath.cos(heading) >> 8,
                    magnitude * FixedMath.sin(heading) >> 8);
            unit.pendingId = ammo;
        }

        // unit is null only for a tag that matches no branch, and then nothing is announced.
        if (unit != null) {
            unit.targetId = hits;
            unit.stepId = speed;
            unit.setLookAhead(flipped);
            // Half sizes are scaled by 64: a halfSize of 10 becomes 640.
            unit.halfHeight = posY << 6;
            unit.halfWidth = posX << 6;

            // Listeners get message 8 before the position is applied below, so they see the unit
            // before it is placed.
            eventBus.onMessage(8, unit);
        }

        // data is set only in branches that also spawned a unit, so unit is non-null here.
        if (data != null) {
            unit.setPosition(data[0], data[1]);
        }

        return unit;
    }

    /**
     * Linear search over tag 8 units in creation order; the first match by targetId is stored in
     * arrivalUnit and returned, and a miss returns null.
     */
    public final Vehicle findUnitById(int id) {
        if (arrivalUnits == null) {
            return null;
        }
        for (int i = 0; i < arrivalUnits.length; i++) {
            if (id == arrivalUnits[i].targetId) {
                arrivalUnit = arrivalUnits[i];
                return arrivalUnits[i];
            }
        }
        return null;
    }

    // checks if player unit is close enough to interact with nearby sprites
    // uses a per-axis box check first (fast reject), then the approximate
    // length for the actual hit
    protected final void autoEngage() {
        // Nothing happens while the player is idle or inactive.
        if (activeUnit.isIdle() || !activeUnit.active) {
            return;
        }

        for (int i = 0; i < unitPool.count; i++) {
            Vehicle unit = unitPool.sprites[i];

            if (!unit.visible || !unit.active)
                continue;
            if (unit.isIdle() || unit.isStunned())
                continue;
            // The pool holds the player too, so it is skipped to keep it from touching itself.
            if (unit == activeUnit)
                continue;

            // state 53 doubles the player's reach
            int hitRadius = activeUnit.halfHeight;
            if (activeUnit.state == 53) {
                hitRadius *= 2;
            }
            // Reach is the sum of both half heights; for example, 640 for the player and 320 for
            // the other unit give 960, or 1600 in state 53.
            hitRadius += unit.halfHeight;

            // box check first
            int dx = activeUnit.posX - unit.posX;
            int dy;
            if (0 > dx)
                dx = -dx;
            // The absolute per-axis gaps reject distant units before the length test; a gap equal
            // to the reach also counts as a miss.
            if (dx >= hitRadius)
                continue;

            dy = activeUnit.posY - unit.posY;
            if (0 > dy)
                dy = -dy;
            if (dy >= hitRadius)
                continue;

            // box passed -- use the approximate length for the final check
            if (FixedMath.approxLength(dx, dy) >= hitRadius)
                continue;

            // The player's state is passed so the effect can depend on it; several units can be
            // hit in one call.
            doHitInteraction(unit, activeUnit.state);
        }
    }

    // applies the effect of the player touching another unit, by that unit's kind
    private void doHitInteraction(Vehicle other, int playerState) {
        // Kinds 2, 3 and 4 always die, sending messages 3, 4 and 2; kind 1 dies only while
        // Quota.health is below 5; kind 7 dies only once; kind 6 only becomes the trigger actor;
        // kinds not listed do nothing.
        switch (other.kind) {
            case 1:
                if (Quota.health < 5) {
                    other.die();
                    eventBus.onMessage(1, other);
                    StoryTriggers.setTriggerActor(other);
                }
                break;
            case 2:
                other.die();
                eventBus.onMessage(3, other);
                StoryTriggers.setTriggerActor(other);
                break;
            case 3:
                other.die();
                eventBus.onMessage(4, other);
                StoryTriggers.setTriggerActor(other);
                break;
            case 4:
                other.die();
                eventBus.onMessage(2, other);
                StoryTriggers.setTriggerActor(other);
                break;
            case 6:
                StoryTriggers.setTriggerActor(other);
                break;
            case 7:
                if (!other.exploded) {
                    other.die();
                    eventBus.onMessage(10, other);
                    StoryTriggers.setTriggerActor(other);
                }
                break;
            case 8:
                if (!activeUnit.isStunned()) {
                    // While the player is not stunned, states 1 and 2 hurt the player; otherwise
                    // an unexploded kind 8 unit is spun away.
                    if (playerState == 1 || playerState == 2) {
                        activeUnit.onHit();
                    } else if (!other.exploded) {
                        // In states 53 and 54 the unit spins toward heading plus 180 and message 6
                        // is sent; in other states it spins along the player's velocity and no
                        // message is sent.
                        if (playerState == 53 || playerState == 54) {
                            other.spinDeath(other.heading + 180);
                            eventBus.onMessage(6, other);
                            StoryTriggers.setTriggerActor(other);
                        } else {
                            int atanResult = FixedMath.atan2(activeUnit.velX, activeUnit.velY);
                            other.spinDeath(atanResult);
                            StoryTriggers.setTriggerActor(other);
                        }
                    }
                }
                break;
            case 9:
                if (!activeUnit.isStunned()) {
                    // Kind 9 hurts the player unless the player is in state 53 or 54, and it
                    // becomes the trigger actor either way while the player is not stunned.
                    if (playerState == 53 || playerState == 54) {
                        if (!other.exploded) {
                            other.spinDeath(other.heading + 180);
                            eventBus.onMessage(6, other);
                        }
                    } else {
                        activeUnit.onHit();
                    }
                    StoryTriggers.setTriggerActor(other);
                }
                break;
            case 10:
                // Kind 10 always costs a hit unless the player is stunned, and it dies in the same
                // touch.
                if (!activeUnit.isStunned()) {
                    activeUnit.onHit();
                    other.die();
                    StoryTriggers.setTriggerActor(other);
                }
                break;
            case 11:
                // With down held, command 105 goes out for this unit; otherwise the unit's stepId
                // is dispatched as a story step, and this repeats on every call while the units
                // overlap.
                if ((inputFlags & 8) != 0) {
                    eventBus.onCommand(105, other);
                } else {
                    StoryTriggers.dispatchStep(other.stepId);
                }
                break;
        }
    }
}
