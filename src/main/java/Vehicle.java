/*
 * Models one moving game object as a numeric state machine. reset picks defaults and a starting
 * state by kind; setFrames loads the animations that setState and getAnim look up by state code.
 * update advances the timers, runs the patrol-and-shoot logic for kinds 8 and 9, and calls move.
 * move adds impulses and thrust to the velocity, then either uses the current Gravity waypoint
 * (mode 1) or collides with TileMap tiles (mode 2). draw culls against the camera, advances the
 * animation by animDelta and renders it. The code also reads and writes static state in Quota,
 * Radar, TileMap and StoryTriggers, and sends messages through world.
 */
import javax.microedition.lcdui.Graphics;

public final class Vehicle
{
    /**
     * Selects behaviour throughout: kind 0 drives Quota, Radar and the world messages; 6 refuses
     * die and spinDeath; 8 and 9 run the autonomous block in update; 10 dies when its waypoint
     * reports a floor.
     */
    int kind;
    /**
     * 1 means move uses waypoint gravity and heading-relative pushes; 2 means tile collision with
     * vertical thrust. It also changes the drift strength, getThrust and getSightRange.
     */
    int mode = 1;
    int[] frameIds;
    /**
     * halfHeight and halfWidth are half extents in world units: move builds the collision box from
     * them and draw culls with halfHeight >> 6 as the radius.
     */
    int halfHeight;
    int halfWidth;
    int timer;
    /**
     * For kinds 8 and 9 this is the cruising speed the default branch drives toward; on a shot
     * template, fireShot uses it as the launch speed.
     */
    int maxSpeed;
    int bonus;
    int points;
    int color;
    /**
     * Stays 0 except for kind 5, where setWaypoint copies the waypoint's spin into it and draw
     * scales by drawScale / 512, so 1024 doubles the size.
     */
    private int drawScale;
    boolean solid;
    boolean visible;
    /**
     * Gates thrust in both branches of move; reset clears it for kinds 7 and 10.
     */
    boolean thrustEnabled;
    /**
     * While false, update returns at once, and draw releases a vehicle that is in spin-death state
     * 29 or 30 instead of drawing it.
     */
    boolean active;
    boolean exploded;
    boolean flipped;
    /**
     * Positions carry 6 extra bits: draw shifts them right by 6 before passing them to the camera.
     */
    int posX;
    int posY;
    int velX;
    int velY;
    /**
     * Cached magnitude from FixedMath.approxLength; clampSpeed divides by it, so it has to be kept
     * in step with velX and velY.
     */
    int speed;
    /**
     * Impulses gathered by pushAlong and addImpulse since the last move, which adds them to the
     * velocity and then zeroes them.
     */
    int pushX;
    int pushY;
    /**
     * Heading as a vector scaled so that length 1 is 64 (see setHeading); move multiplies thrust
     * by it and shifts right by 6.
     */
    int dirX;
    int dirY;
    /**
     * Angle in a 360-step system: updateFacing wraps differences into -180..180, and draw converts
     * it to the AnimationPlayer rotation.
     */
    int heading;
    /**
     * Compared with 50 to decide whether the vehicle is on the ground and with 7040 to decide
     * camera following; the mode 2 branch of move sets it from TileMap.findTileEdge.
     */
    int altitude;
    int bodyDistance;
    int slot;
    int targetId;
    /**
     * Passed to StoryTriggers.dispatchStep each time a trigger in state 200 fires.
     */
    int stepId;
    int pendingId;
    /**
     * Period of a trigger in state 200; when it is 0 or less, the trigger never fires on its own.
     */
    int repeatDelay;
    /**
     * Supplies the mode 1 thrust (power), the floor test (applyGravity), the pin point for state
     * 102, and range and spin for setWaypoint.
     */
    Gravity waypoint;
    /**
     * State 0 means released: update and draw return at once and isIdle reports true.
     */
    int state;
    /**
     * Recorded by every setState, including a state that re-enters itself; states 302 and 303
     * return to it when their animation ends.
     */
    private int prevState;
    /**
     * Time since the last setState, grown by mp on each update; every timed transition compares
     * against it.
     */
    int stateTime;
    /**
     * -1 disables the countdown; any positive value is reduced by mp on each update and calls
     * release when it reaches 0 or less.
     */
    int lifeTimer;
    int waitTime;
    /**
     * Countdown to the next shot for kinds 8 and 9; only positive values count down, so the -1 set
     * by reset keeps the timer idle until setTimers or states 300 and 301 load it.
     */
    private int shotTimer;
    /**
     * Playback position that draw passes to seek before advancing it by animDelta.
     */
    private int animTime;
    boolean wasHit;
    /**
     * Positive means stunned, which makes draw blink; update lowers it on every update without
     * stopping at 0.
     */
    int stunTimer;
    /**
     * 0 or 1; each directional state comes as a pair (1/2, 7/8, 9/10, 13/14 and so on), and this
     * picks which member of the pair is used.
     */
    int facing;
    /**
     * Prototype that fireShot copies; spawnChild builds it, storing the muzzle distance in posX,
     * the angle offset in heading and the shot speed in maxSpeed.
     */
    Vehicle shotTemplate;
    /**
     * Most recent copy made by fireShot; die releases it.
     */
    private Vehicle shot;
    /**
     * For kinds 8 and 9: startDelay is the wait in 300/301 before firing, endDelay the hold in
     * 302/303, and shotInterval the reload loaded into shotTimer.
     */
    int startDelay;
    int endDelay;
    int shotInterval;
    /**
     * Animation of the current state, picked by setState through getAnim and restarted at frame 0.
     */
    private AnimationPlayer currentAnim;
    /**
     * These fields hold the 25 animation slots filled by setFrames in declaration order, slot 0 to
     * slot 24; getAnim alone decides which state uses which slot.
     */
    private AnimationPlayer walkAnim;
    private AnimationPlayer runAnim;
    private AnimationPlayer deathAnim;
    private AnimationPlayer dieAnim;
    private AnimationPlayer idleAnim;
    private AnimationPlayer turnAnim;
    private AnimationPlayer spinAnim;
    private AnimationPlayer defaultAnim;
    private AnimationPlayer chaseAnim;
    private AnimationPlayer fleeAnim;
    private AnimationPlayer hitAnim;
    private AnimationPlayer hitTurnAnim;
    private AnimationPlayer panicAnim;
    private AnimationPlayer panicTurnAnim;
    private AnimationPlayer ramAnim;
    private AnimationPlayer ramTurnAnim;
    private AnimationPlayer bounceAnim;
    private AnimationPlayer crashAnim;
    private AnimationPlayer spawnAnim;
    private AnimationPlayer spinOutAnim;
    private AnimationPlayer stopAnim;
    private AnimationPlayer escapeAnim;
    private AnimationPlayer reverseAnim;
    private AnimationPlayer fallAnim;
    private AnimationPlayer lastAnim;
    GameScene world;
    /**
     * Speed saved on entering 11 or 12; in mode 1, landing from 13 or 14 restores it after
     * turnAround.
     */
    private int lastSpeed;
    /**
     * Time to advance the animation at the next draw; draw and setState both reset it to 0.
     */
    int animDelta;
    /**
     * Flips on each mode 1 floor step taken within 90 of the heading, so those steps alternate
     * between turnAround and projecting the velocity sideways.
     */
    private boolean steerFlip;
    /**
     * update consumes the first call after construction by setting this, so the kind 8 and 9 block
     * starts on the second update; reset clears it again for those kinds.
     */
    private boolean started;
    /**
     * Checked by the flight states in update before calling CameraController.followTarget.
     */
    boolean lookAhead;

    /**
     * Only stores the scene; state stays 0, so update and draw do nothing until reset chooses a
     * state.
     */
    public Vehicle(GameScene gc)
    {
        this.world = gc;
    }

    /**
     * Restores the defaults and then applies the per-kind settings. setState runs before the
     * switch, so kinds 6, 7 and 10 replace the starting state 1 or 2 with their own.
     */
    public final void reset(int type, boolean startLeft)
    {
        this.kind = type;
        this.halfHeight = this.halfWidth = this.timer = 0;
        this.maxSpeed = 70400;
        this.bonus = this.points = 0;
        this.color = -8355712;
        this.drawScale = 0;
        this.solid = true;
        this.visible = true;
        this.thrustEnabled = true;
        this.active = true;
        this.exploded = false;
        this.flipped = false;
        this.posX = this.posY = this.velX = this.velY = this.speed = this.pushX = this.pushY = this.dirX = this.dirY = this.heading = this.altitude = this.bodyDistance = this.slot = 0;
        this.targetId = -1;
        this.stepId = -1;
        this.pendingId = -1;
        this.repeatDelay = 0;
        this.waypoint = null;
        this.state = 0;
        this.prevState = 0;
        this.stateTime = 0;
        // -1 here means no lifetime limit; 0 or less is never counted down.
        this.lifeTimer = -1;
        this.waitTime = 0;
        // A negative shotTimer keeps kinds 8 and 9 from firing until setTimers supplies an
        // interval.
        this.shotTimer = -1;
        this.animTime = 0;
        this.wasHit = false;
        this.stunTimer = 0;

        // facing is set before setState so that the later mirroring in updateFacing starts from
        // the matching side.
        if (startLeft)
        {
            this.facing = 0;
            this.setState(1);
        }
        else
        {
            this.facing = 1;
            this.setState(2);
        }

        switch (type)
        {
            // The player restarts at health 5 with no pending change shown, and the radar is set
            // up with colours averaged from the gradient.
            case 0:                                 // Player
                Quota.health = 5;
                Quota.changeTimer = 0;
                Quota.change = 0;
                Radar.init(25, 16777215, FixedMath.averageColor(Gradient.topColor, Gradient.bottomColor));

                break;

            // A trigger is not solid and parks in state 200, where update fires stepId every
            // repeatDelay.
            case 6:                                 // Trigger
                this.solid = false;
                this.setState(200);

                break;

            case 5:
                this.solid = false;
                this.visible = false;

                break;

            case 11:
                this.solid = false;

                break;

            // Deliberately has no break: kind 7 takes all of kind 10's settings as well as the
            // mirrored drawing.
            case 7:
                this.flipped = true;

            case 10:
                // Starts in flight state 17 with thrust off, a wait that never expires and a
                // lifetime of 20000 time units, after which update releases it.
                this.setState(17);
                this.waitTime = Integer.MAX_VALUE;
                this.lifeTimer = 20000;
                this.thrustEnabled = false;
                break;

            case 8:
            case 9:
                // Delays the kind 8 and 9 logic by one update after each reset.
                this.started = false;
                break;

            case 2:
            case 3:
            case 4:
            default:

                break;
        }
    }

    /**
     * Loads the requested resources through ResourceQueue, then maps the ids array onto the 25
     * animation slots.
     */
    public final void setFrames(int[] ids)
    {
        ResourceQueue rq;

        (rq = ResourceQueue.getInstance()).enqueue(ids);
        // Resources must be processed before get can return them.
        rq.process(100);

        AnimationPlayer[] al = new AnimationPlayer[25];

        if (ids != null)
        {
            // Each slot takes ids[i] when it exists and is not -1, and otherwise falls back to
            // ids[0]. For example, {5, -1, 9} gives slot 0 resource 5, slot 1 resource 5, slot 2
            // resource 9 and slots 3 to 24 resource 5. A null array leaves every slot null; an
            // empty array makes ids[0] throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < 25; i++)
            {
                if (i < ids.length && ids[i] != -1)
                {
                    al[i] = rq.get(ids[i]);
                }
                else
                {
                    al[i] = rq.get(ids[0]);
                }
            }
        }

        this.frameIds = ids;
        this.walkAnim = al[0];
        this.runAnim = al[1];
        this.deathAnim = al[2];
        this.dieAnim = al[3];
        this.idleAnim = al[4];
        this.turnAnim = al[5];
        this.spinAnim = al[6];
        this.defaultAnim = al[7];
        this.chaseAnim = al[8];
        this.fleeAnim = al[9];
        this.hitAnim = al[10];
        this.hitTurnAnim = al[11];
        this.panicAnim = al[12];
        this.panicTurnAnim = al[13];
        this.ramAnim = al[14];
        this.ramTurnAnim = al[15];
        this.bounceAnim = al[16];
        this.crashAnim = al[17];
        this.spawnAnim = al[18];
        this.spinOutAnim = al[19];
        this.stopAnim = al[20];
        this.escapeAnim = al[21];
        this.reverseAnim = al[22];
        this.fallAnim = al[23];
        this.lastAnim = al[24];
    }

    /**
     * Switches the animation, runs the entry effect of the new state, and then records the old
     * state and zeroes stateTime; the caller's state checks rely on that last step.
     */
    public final void setState(int newState)
    {
        this.currentAnim = this.getAnim(newState);

        if (this.currentAnim != null)
        {
            // The new animation always starts at frame 0 with no time carried over.
            this.currentAnim.resetFrame(0);
            this.animTime = this.animDelta = 0;
        }

        switch (newState)
        {
            // Standing and recoil states start with all velocity and pending pushes cleared.
            case 1:
            case 2:
            case 23:
            case 24:
                this.stop();

                break;

            // Death states hide the vehicle and freeze it; update then waits for the animation
            // before releasing it.
            case 25:
            case 26:
                this.visible = false;
                this.stop();

                break;

            case 11:
            case 12:
                // Jump strength is the sight range plus ten times the thrust. In mode 2 on the
                // ground that is 35000 + 1000 * 10 = 45000, applied straight up as pushY -= 45000.
                int a = this.getSightRange() + this.getThrust() * 10;

                if (mode == 1)
                {

                    if (newState == 11)
                    {
                        // In mode 1 the jump leans back from the heading by 45 * speed / 17500,
                        // capped at 85. At heading 0 and speed 17500 it goes along -45 with
                        // strength -a.
                        this.pushAlong(Math.max(this.heading - 85, this.heading - 45 * this.speed / 17500), -a);
                    }
                    else
                    {
                        this.pushAlong(Math.min(this.heading + 85, this.heading + 45 * this.speed / 17500), -a);
                    }
                }
                else
                {
                    this.addImpulse(0, -a);
                }

                // Kept so that landing in 13 or 14 can restore the take-off speed.
                this.lastSpeed = this.speed;

                break;

            case 54:
                // Only the player notifies the world; every kind resets the radar.
                Radar.reset();

                if (kind == 0)
                {
                    world.sendMessage(12, this);
                }

                break;

            case 50:
                // A launch normally waits 750 time units in state 50; launch lowers this to 0
                // afterwards.
                this.waitTime = 750;

                break;

            case 300:
            case 301:
                // Entering fire-prep freezes the vehicle and reloads the shot countdown; it falls
                // through to the default break.
                this.stop();
                this.shotTimer = this.shotInterval;

            default:

                break;
        }

        this.prevState = this.state;
        this.state = newState;
        this.stateTime = 0;
    }

    /**
     * mp is the elapsed time, added to every timer and used by applyMotion as the movement time
     * step. Transitions may call setState several times in one update: the kind 8 and 9 block runs
     * first, then the main switch handles whatever state results.
     */
    public final void update(int mp)
    {

        if (this.active == false)
        {
            return;
        }

        if (this.state == 0)
        {
            return;
        }

        // The first update after construction or after a kind 8 or 9 reset only sets the flag.
        if (!this.started)
        {
            this.started = true;
        }
        else if (this.kind == 8 || this.kind == 9)
        {
            switch (this.state)
            {
                case 0:
                case 25:
                case 26:
                case 29:
                case 30:

                    break;

                // A standing patroller starts walking (7 or 8) only when it has a positive
                // cruising speed.
                case 1:
                    if (this.maxSpeed > 0)
                    {
                        this.setState(7);
                        this.drift();
                    }

                    break;

                case 2:
                    if (this.maxSpeed > 0)
                    {
                        this.setState(8);
                        this.drift();
                    }

                    break;

                // After startDelay in fire-prep, it enters the hold state and spawns the shot.
                case 300:
                    if (this.stateTime >= this.startDelay)
                    {
                        this.setState(302);
                        this.fireShot();
                    }

                    break;

                case 301:
                    if (this.stateTime >= this.startDelay)
                    {
                        this.setState(303);
                        this.fireShot();
                    }

                    break;

                // After endDelay it returns to standing on the same side.
                case 302:
                    if (this.stateTime >= this.endDelay)
                    {
                        this.setState(1);
                    }

                    break;

                case 303:
                    if (this.stateTime >= this.endDelay)
                    {
                        this.setState(2);
                    }

                    break;

                // Any other state pushes sideways until speed reaches maxSpeed, then rescales the
                // velocity to exactly maxSpeed.
                default:
                    if (this.speed < this.maxSpeed)
                    {
                        this.drift();
                    }
                    else
                    {
                        this.clampSpeed(this.maxSpeed);
                    }

                    break;
            }

            // The reload runs except in death, spin-death or released states. Entering 300 or 301
            // reloads shotTimer from shotInterval, so shots repeat: with shotInterval 2000 and mp
            // 50, one every 40 updates.
            if (this.shotTimer > 0
                    && this.state != 25
                    && this.state != 26
                    && this.state != 29
                    && this.state != 30
                    && this.state != 0)
            {
                this.shotTimer -= mp;

                if (this.shotTimer <= 0)
                {
                    if (this.facing == 0)
                    {
                        this.setState(300);
                    }
                    else
                    {
                        this.setState(301);
                    }
                }
            }
        }

        this.stateTime += mp;
        // It keeps falling below 0; isStunned only tests for a positive value.
        this.stunTimer -= mp;

        // Snapshot taken before the switch, so the duration checks below use the animation of the
        // state being handled, even after a setState call inside move. States 23, 24 and 54 need a
        // non-null animation here; 25 to 28 allow null.
        AnimationPlayer currentAnim = this.currentAnim;
        int t;

        switch (this.state)
        {
            case 1:
                // Pushes and velocity are cleared each frame, so a standing vehicle moves only by
                // thrust and floor handling inside move.
                this.stop();
                this.move(mp, true, true);

                // The player leaving the ground (altitude 50 or more) switches to airborne state
                // 19 or 20.
                if (this.kind == 0 && this.altitude >= 50)
                {
                    this.setState(19);
                }

                break;

            case 2:
                this.stop();
                this.move(mp, true, true);

                if (this.kind == 0 && this.altitude >= 50)
                {
                    this.setState(20);
                }

                break;

            case 3:
                this.move(mp, true, true);

                // Below speed 2000 the vehicle counts as stopped and returns to standing.
                if (this.speed < 2000)
                {
                    this.setState(1);
                }

                break;

            case 4:
                this.move(mp, true, true);

                if (this.speed < 2000)
                {
                    this.setState(2);
                }

                break;

            case 7:
                this.move(mp, true, true);

                // 13000 is the line between the slow pair 7/8 and the fast pair 9/10; in mode 2
                // leaving the ground switches to falling state 13 or 14.
                if (this.speed >= 13000)
                {
                    this.setState(9);
                }
                else if (this.mode == 2 && this.altitude >= 50)
                {
                    this.setState(13);
                }

                break;

            case 8:
                this.move(mp, true, true);

                if (this.speed >= 13000)
                {
                    this.setState(10);
                }
                else if (this.mode == 2 && this.altitude >= 50)
                {
                    this.setState(14);
                }

                break;

            case 9:
                this.move(mp, true, true);

                if (this.speed < 13000)
                {
                    this.setState(7);
                }
                else if (this.altitude >= 50)
                {
                    // In mode 1 an airborne fast vehicle keeps its state and gets an evade push
                    // each frame; in mode 2 it switches to falling.
                    if (this.mode == 1)
                    {
                        this.evade();
                    }
                    else
                    {
                        this.setState(13);
                    }
                }

                break;

            case 10:
                this.move(mp, true, true);

                if (this.speed < 13000)
                {
                    this.setState(8);
                }
                else if (this.altitude >= 50)
                {
                    if (this.mode == 1)
                    {
                        this.evade();
                    }
                    else
                    {
                        this.setState(14);
                    }
                }

                break;

            case 11:
                // A jump lasts until altitude first drops below its value before this move, the
                // top of the arc, then becomes falling.
                t = this.altitude;
                this.move(mp, true, true);

                if (this.altitude < t)
                {
                    this.setState(13);
                }

                break;

            case 12:
                t = this.altitude;
                this.move(mp, true, true);

                if (this.altitude < t)
                {
                    this.setState(14);
                }

                break;

            case 13:
                this.move(mp, true, true);

                // On landing, mode 1 turns the velocity back onto the heading at the take-off
                // speed. The vehicle then walks if speed is at least 2000 and otherwise stands.
                if (this.altitude < 50)
                {
                    if (this.mode == 1)
                    {
                        this.turnAround();
                        this.clampSpeed(this.lastSpeed);
                    }

                    this.announceWaypoint();

                    if (this.speed < 2000)
                    {
                        this.setState(1);
                    }
                    else
                    {
                        this.setState(7);
                    }
                }
                else if (this.mode == 1 && this.stateTime >= 1000)
                {
                    this.setState(19);
                }

                break;

            case 14:
                this.move(mp, true, true);

                if (this.altitude < 50)
                {
                    if (this.mode == 1)
                    {
                        this.turnAround();
                        this.clampSpeed(this.lastSpeed);
                    }

                    this.announceWaypoint();

                    if (this.speed < 2000)
                    {
                        this.setState(2);
                    }
                    else
                    {
                        this.setState(8);
                    }
                }
                else if (this.mode == 1 && this.stateTime >= 1000)
                {
                    this.setState(20);
                }

                break;

            case 15:
                this.move(mp, true, true);

                if (this.altitude < 50)
                {
                    this.setState(1);
                }

                break;

            case 16:
                this.move(mp, true, true);

                if (this.altitude < 50)
                {
                    this.setState(2);
                }

                break;

            case 17:
                // TileMap.showGrid is the vertical-block flag from the mode 2 branch of move; a
                // move with no displacement leaves it unchanged.
                if (this.lookAhead)
                {
                    CameraController.followTarget(this, mp);
                }

                this.move(mp, true, true);

                if (this.mode == 1 && this.stateTime > 500)
                {
                    this.setState(27);
                }
                else if (this.mode == 2 && TileMap.showGrid)
                {
                    this.setState(13);
                }

                break;

            case 18:
                if (this.lookAhead)
                {
                    CameraController.followTarget(this, mp);
                }

                this.move(mp, true, true);

                if (this.mode == 1 && this.stateTime > 500)
                {
                    this.setState(28);
                }
                else if (this.mode == 2 && TileMap.showGrid)
                {
                    this.setState(14);
                }

                break;

            // Camera following starts only above 7040. Flight applies evade pushes each frame, and
            // landing resumes fast motion at speed 17500.
            case 19:
                if (this.lookAhead && this.altitude > 7040)
                {
                    CameraController.followTarget(this, mp);
                }

                this.evade();
                this.move(mp, true, true);

                if (this.altitude < 50)
                {
                    this.clampSpeed(17500);
                    this.setState(9);
                    this.announceWaypoint();
                }

                break;

            case 20:
                if (this.lookAhead && this.altitude > 7040)
                {
                    CameraController.followTarget(this, mp);
                }

                this.evade();
                this.move(mp, true, true);

                if (this.altitude < 50)
                {
                    this.clampSpeed(17500);
                    this.setState(10);
                    this.announceWaypoint();
                }

                break;

            // States 21 and 22 have no exit here; only outside calls or lifeTimer end them.
            case 21:
            case 22:
                if (this.lookAhead)
                {
                    CameraController.followTarget(this, mp);
                }

                this.move(mp, true, true);

                break;

            case 23:
                this.move(mp, true, true);

                // Recoil lasts exactly one play of its animation before the vehicle stands again.
                if (this.stateTime >= currentAnim.getDuration())
                {
                    this.setState(1);
                }

                break;

            case 24:
                this.move(mp, true, true);

                if (this.stateTime >= currentAnim.getDuration())
                {
                    this.setState(2);
                }

                break;

            case 25:
            case 26:
                // With no animation the vehicle is released on the first update. Releasing the
                // player also asks the world to quit the level.
                if (currentAnim == null || this.stateTime >= currentAnim.getDuration())
                {
                    if (this.kind == 0)
                    {
                        this.world.quitLevel();
                    }

                    this.release();
                }

                break;

            case 27:
            case 28:
                if (this.lookAhead)
                {
                    CameraController.followTarget(this, mp);
                }

                this.move(mp, true, true);

                // Uses strict greater-than, so crash states last slightly longer than their
                // animation before becoming 21 or 22.
                if (currentAnim == null || this.stateTime > currentAnim.getDuration())
                {
                    if (this.state == 27)
                    {
                        this.setState(21);
                    }
                    else
                    {
                        this.setState(22);
                    }
                }

                break;

            case 29:
                // Spin death turns the heading 10 steps per update and moves by raw velocity,
                // without move, so neither gravity nor tiles affect it.
                this.heading += 10;
                this.applyMotion(mp, this.velX, this.velY);

                break;

            case 30:
                this.heading -= 10;
                this.applyMotion(mp, this.velX, this.velY);

                break;

            case 50:
                // Both flags false: in mode 1 no thrust and no floor steering apply while the
                // launch waits.
                this.move(mp, false, false);

                if (this.stateTime >= this.waitTime)
                {
                    this.setState(51);
                }

                break;

            case 51:
                if (this.altitude > 7040)
                {
                    CameraController.followTarget(this, mp);
                }

                this.move(mp, true, true);

                if (this.altitude <= 7040)
                {
                    // t is the angle between the heading and the direction of travel.
                    t = FixedMath.angleDiff(this.heading, FixedMath.atan2(this.velX, this.velY));

                    // Near the ground (below 300) and off the heading by more than 60, the vehicle
                    // turns onto the heading and picks slow or fast motion by the 13000 threshold.
                    // Higher up, a close match (below 23) starts the descent in 53, and a large
                    // mismatch caps speed at thrust * 16 (16000 for thrust 1000) and enters 52.
                    if (this.altitude < 300 && t > 60)
                    {
                        this.turnAround();
                        this.announceWaypoint();

                        if (this.speed < 13000)
                        {
                            if (this.facing == 0)
                            {
                                this.setState(7);
                            }
                            else
                            {
                                this.setState(8);
                            }
                        }
                        else
                        {
                            this.clampSpeed(17500);

                            if (this.facing == 0)
                            {
                                this.setState(9);
                            }
                            else
                            {
                                this.setState(10);
                            }
                        }
                    }
                    else
                    {
                        if (t < 23)
                        {
                            this.setState(53);
                        }
                        else if (t > 60)
                        {
                            this.clampSpeed(this.getThrust() << 4);
                            this.setState(52);
                        }
                    }
                }

                break;

            case 52:
                this.drift();

                if (this.lookAhead)
                {
                    CameraController.followTarget(this, mp);
                }

                this.move(mp, true, true);

                // After 400 time units of drifting it switches to free flight on its facing side.
                if (this.stateTime >= 400)
                {
                    if (this.facing == 0)
                    {
                        this.setState(19);
                    }
                    else
                    {
                        this.setState(20);
                    }
                }

                break;

            case 53:
                this.move(mp, true, true);

                if (this.altitude < 50)
                {
                    this.setState(54);
                }

                break;

            case 54:
                this.stop();
                this.move(mp, true, true);

                if (this.stateTime >= currentAnim.getDuration())
                {
                    this.setState(2);
                }

                break;

            case 101:
                // Runs move for its side effects on velocity and altitude but keeps the position
                // fixed.
                t = this.posX;
                int y = this.posY;
                this.move(mp, false, false);
                this.setPosition(t, y);

                break;

            case 102:
                if (this.waypoint != null)
                {
                    // Keeps the vehicle pinned to the waypoint centre; with no waypoint it stays
                    // put.
                    this.setPosition(this.waypoint.centerX, this.waypoint.centerY);
                }

                break;

            case 200:
                if (this.repeatDelay > 0)
                {
                    if (this.stateTime >= this.repeatDelay)
                    {
                        // Re-entering 200 zeroes stateTime, so the overshoot is added back to keep
                        // the period steady. With repeatDelay 1000 and stateTime 1030, the next
                        // firing comes 970 later. triggerActor is set before the dispatch so the
                        // step can find this trigger.
                        t = this.stateTime - this.repeatDelay;
                        this.setState(200);
                        this.stateTime = t;
                        StoryTriggers.triggerActor = this;
                        StoryTriggers.dispatchStep(this.stepId);
                    }
                }

                break;

            case 302:
            case 303:
                // Returns to the state recorded when 302 or 303 began, then falls through to the
                // default break.
                if (this.stateTime >= this.currentAnim.getDuration())
                {
                    this.setState(this.prevState);
                }

            default:

                break;
        }

        if (this.lifeTimer > 0)
        {
            // Runs after the state switch, so a vehicle can release itself in the same update it
            // acts.
            this.lifeTimer -= mp;

            if (this.lifeTimer <= 0)
            {
                this.release();
            }
        }
    }

    private void announceWaypoint()
    {
        // Message 11 is sent only for the player, and only while a waypoint is set.
        if (kind == 0 && waypoint != null)
        {
            world.sendMessage(11, this);
        }
    }

    /**
     * Culls with a square of radius halfHeight around the screen point. It then advances the
     * animation by the time gathered in animDelta, updates player-only HUD state, and draws the
     * animation for the current state with tint, scale, flip and rotation.
     */
    public final void draw(Graphics graphics, Camera camera)
    {
        if (this.state == 0)
        {
            return;
        }


        if (this.active)
        {
            if (this.isStunned())
            {
                // Stunned vehicles blink with period 300: stunTimer 2200 gives 2200 % 300 = 100,
                // so that frame is hidden, while 2050 gives 250 and is drawn.
                if (this.stunTimer % 300 < 150)
                {
                    return;
                }
            }

            int x = this.posX >> 6;
            int y = this.posY >> 6;
            int sx = camera.toScreenX(x, y);
            int sy = camera.toScreenY(x, y);
            // The cull radius is the half-height in the same shifted units as x and y, scaled by
            // the camera.
            int dist = camera.scaleValue(this.halfHeight >> 6, false);

            if (sx + dist >= camera.getExtraX()
                    && sx - dist <= camera.getFocusX()
                    && sy + dist >= camera.getExtraY()
                    && sy - dist <= camera.getFocusY())
            {
                AnimationPlayer currentAnim;

                if ((currentAnim = this.currentAnim) != null)
                {
                    // The animation is sought to the time reached at the end of the previous draw,
                    // so time added now shows on the next draw.
                    currentAnim.seek(this.animTime);
                    this.animTime += this.animDelta;

                    // A looping animation wraps past its duration; one with no more frames stops
                    // on its last time.
                    if (this.animTime > currentAnim.getDuration())
                    {
                        if (currentAnim.hasMoreFrames())
                        {
                            this.animTime -= currentAnim.getDuration();
                        }
                        else
                        {
                            this.animTime = currentAnim.getDuration();
                        }
                    }

                    if (this.kind == 0)
                    {
                        int delta = this.animDelta;

                        // Once the change timer has run below 0, the shown health change is
                        // cleared; until then it counts down by the same delta as the animation.
                        if (Quota.changeTimer < 0)
                        {
                            Quota.change = 0;
                        }
                        else
                        {
                            Quota.changeTimer -= delta;
                        }

                        Radar.update(this.animDelta, this.state);
                    }

                    this.animDelta = 0;
                }

                // Drawing uses getAnim for the current state, which is the same mapping setState
                // used for currentAnim.
                AnimationPlayer animation = this.getAnim(this.state);
                // Sprites face up at rotation 0, hence heading - 90. Flight states instead face
                // along the velocity, and 100 and 102 never rotate.
                int angle = this.heading - 90;

                switch (this.state)
                {
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 27:
                    case 28:
                    case 50:
                    case 51:
                    case 52:
                        angle = FixedMath.atan2(this.velX, this.velY);

                        break;

                    case 100:
                    case 102:
                        angle = 0;

                        break;

                    default:

                        break;
                }

                if (animation != null)
                {
                    int flip = 0;

                    if (this.flipped)
                    {
                        flip = 3;
                    }

                    AnimationPlayer.setOverlay(flip, null);
                    AnimationPlayer.setTint(this.color);

                    // Base scale 1024 is passed through the camera zoom; for kind 5, drawScale
                    // then acts as a multiplier with 512 meaning unchanged.
                    int scale = camera.scaleValue(1024, this.flipped);

                    if (this.kind == 5 && this.drawScale != 0)
                    {
                        scale = scale * this.drawScale / 512;
                    }

                    AnimationPlayer.setScale(scale, scale);
                    // Shifting left by 8, dividing by 360 and shifting left by 8 again turns the
                    // 360-step angle into the rotation units. For angle 90 and camera 0: 90 << 8 =
                    // 23040, / 360 = 64, << 8 = 16384.
                    AnimationPlayer.setRotation((angle - camera.getAngle() << 8) / 360 << 8);

                    if (this.kind == 0)
                    {
                        Radar.draw(graphics, this.posX, this.posY, sx, sy, camera, this.state);
                    }

                    animation.draw(graphics, sx, sy);
                }
            }
            else
            {
                if (this.state == 29 || this.state == 30)
                {
                    this.release();
                }
            }
        }
    }

    /**
     * Integrates one time step of mp. In mode 1, p allows thrust and g allows floor steering; in
     * mode 2 both are reused as the collision results described below.
     */
    public final void move(int mp, boolean g, boolean p)
    {
        boolean floor;

        if (this.mode == 1)
        {
            floor = false;

            // applyGravity alone decides whether the vehicle is on the waypoint's floor this step;
            // with no waypoint it is airborne.
            if (this.waypoint != null && (floor = this.waypoint.applyGravity(this)))
            {
                if (this.kind == 10)
                {
                    this.die();
                }
            }

            this.velX += this.pushX;
            this.velY += this.pushY;

            if (!floor && p)
            {

                if (this.thrustEnabled)
                {
                    int thrust = this.getThrust();
                    // dirX and dirY are scaled to 64, so >> 6 applies the full thrust: for dir
                    // (64, 0) and thrust 1000, velX gains 1000.
                    this.velX += this.dirX * thrust >> 6;
                    this.velY += this.dirY * thrust >> 6;
                }
            }

            // Called before the floor logic because it can switch the state to the other side, and
            // the turnAround test reads state.
            this.updateFacing();

            if (g && floor)
            {
                int a = FixedMath.atan2(this.velX, this.velY);
                int diff = FixedMath.angleDiff(this.heading, a);
                int dot = 0;

                // Only motion within 90 of the heading is steered. On alternate steps it is either
                // turned onto the heading or projected onto the side axis (dirY, -dirX). Example:
                // dir (64, 0) and velocity (500, 300) give dot = (300 * -64) >> 6 = -300, so the
                // velocity becomes (0, 300).
                if (diff < 90)
                {
                    if (this.steerFlip && this.state != 1)
                    {
                        this.turnAround();
                    }
                    else
                    {
                        int dx = this.dirY;
                        int dy = -this.dirX;

                        dot = this.velX * dx + this.velY * dy >> 6;

                        this.velX = dot * dx / 64;
                        this.velY = dot * dy / 64;
                    }

                    this.steerFlip = !this.steerFlip;
                }
            }

            this.applyMotion(mp, this.velX, this.velY);

            this.pushY = this.pushX = 0;
            this.speed = FixedMath.approxLength(this.velX, this.velY);

            // Mode 1 caps speed at 120000 and keeps the direction.
            if (this.speed > 120000)
            {
                this.clampSpeed(120000);
            }
        }
        else
        {
            this.velX += this.pushX;
            this.velY += this.pushY;


            if (this.thrustEnabled && this.state != 17 && this.state != 18)
            {
                // In mode 2 thrust acts as constant downward acceleration, except in states 17 and
                // 18.
                this.velY += this.getThrust();
            }

            // Horizontal speed is capped at plus or minus 30000 before moving.
            if (this.velX > 30000)
            {
                this.velX = 30000;
            }
            else if (this.velX < -30000)
            {
                this.velX = -30000;
            }

            this.updateFacing();

            int worldX1 = this.posX;
            int worldY1 = this.posY;

            this.applyMotion(mp, this.velX, this.velY);

            // g: a tile blocked the move; p: the vehicle stood on level, unblocked ground
            g = false;
            p = true;

            // The box is taken at the old position; moveX and moveY are the step just applied, and
            // tileX2 and tileY2 are the full width and height.
            int tileX1 = worldX1 - this.halfWidth;
            int tileY1 = worldY1 - this.halfHeight;
            int tileX2 = this.halfWidth << 1;
            int tileY2 = this.halfHeight << 1;
            int moveX = this.posX - worldX1;
            int moveY = this.posY - worldY1;
            int tileStartX;
            int tileStartY;
            int tileEndX;
            int tileEndY;

            // Without a block these keep the raw displacement; the blocked branches below
            // overwrite them with corrections.
            TileMap.originX = moveX;
            TileMap.originY = moveY;

            if (moveX != 0 || moveY != 0)
            {
                int rawStartX = tileX1 + moveX;
                int rawStartY = tileY1 + moveY;

                tileStartX = rawStartX / TileMap.tileWidth;
                tileStartY = rawStartY / TileMap.tileHeight;
                tileEndX = (rawStartX + tileX2) / TileMap.tileWidth;
                tileEndY = (rawStartY + tileY2) / TileMap.tileHeight;

                // Integer division truncates toward zero, so a negative start such as -5 with tile
                // width 16 gives 0 and is moved to -1; the end index is shifted by the same
                // amount.
                if (rawStartX < 0)
                {
                    tileStartX--;
                    tileEndX--;
                }

                if (rawStartY < 0)
                {
                    tileStartY--;
                    tileEndY--;
                }

                int headX;
                int headY;
                int backX;
                int backY;

                // head is the box corner leading in the direction of motion and back the opposite
                // corner. A zero move on an axis counts as the negative direction.
                if (moveX > 0)
                {
                    if (moveY > 0)
                    {
                        headX = tileEndX;
                        headY = tileEndY;
                        backX = tileStartX;
                        backY = tileStartY;
                    }
                    else
                    {
                        headX = tileEndX;
                        headY = tileStartY;
                        backX = tileStartX;
                        backY = tileEndY;
                    }
                }
                else if (moveY > 0)
                {
                    headX = tileStartX;
                    headY = tileEndY;
                    backX = tileEndX;
                    backY = tileStartY;
                }
                else
                {
                    headX = tileStartX;
                    headY = tileStartY;
                    backX = tileEndX;
                    backY = tileEndY;
                }

                boolean solidX = false;
                boolean solidY = false;
                boolean solidXY = false;
                ImageRef tile;

                // The leading corner tile alone decides blocking when the box spans only one tile
                // on an axis.
                if ((tile = TileMap.getTile(headX, headY)) != null && tile.solid != 0)
                {
                    solidXY = true;
                }

                // The leading row is scanned from the corner toward the back for a solid tile, and
                // the leading column likewise below.
                if (headX < backX)
                {
                    for (int tx = headX + 1; tx <= backX; tx++)
                    {
                        if ((tile = TileMap.getTile(tx, headY)) != null && tile.solid != 0)
                        {
                            solidX = true;

                            break;
                        }
                    }
                }
                else if (headX > backX)
                {
                    for (int tx = headX - 1; tx >= backX; tx--)
                    {
                        if ((tile = TileMap.getTile(tx, headY)) != null && tile.solid != 0)
                        {
                            solidX = true;

                            break;
                        }
                    }
                }
                else
                {
                    solidX = solidXY;
                }

                if (headY < backY)
                {
                    for (int ty = headY + 1; ty <= backY; ty++)
                    {
                        if ((tile = TileMap.getTile(headX, ty)) != null && tile.solid != 0)
                        {
                            solidY = true;

                            break;
                        }
                    }
                }
                else if (headY > backY)
                {
                    for (int ty = headY - 1; ty >= backY; ty--)
                    {
                        if ((tile = TileMap.getTile(headX, ty)) != null && tile.solid != 0)
                        {
                            solidY = true;

                            break;
                        }
                    }
                }
                else
                {
                    solidY = solidXY;
                }

                TileMap.wrapping = solidY;
                // wrapping drives the horizontal correction and showGrid the vertical one. A
                // corner-only hit counts as vertical unless the column scan found a block.
                TileMap.showGrid = solidX || !solidY && solidXY;

                if (TileMap.wrapping)
                {
                    if (moveX > 0)
                    {
                        // The correction puts the box edge just inside the tile boundary it ran
                        // into: 1 short on the positive side, and exactly on the far boundary of
                        // the blocking tile on the negative side.
                        TileMap.originX = tileEndX * TileMap.tileWidth - (tileX1 + tileX2) - 1;
                    }
                    else if (moveX < 0)
                    {
                        TileMap.originX = tileStartX * TileMap.tileWidth + TileMap.tileWidth - tileX1;
                    }
                }

                if (TileMap.showGrid)
                {
                    if (moveY > 0)
                    {
                        TileMap.originY = tileEndY * TileMap.tileHeight - (tileY1 + tileY2) - 1;

                        // A downward correction that would lift the box by more than half a tile
                        // is dropped, so only shallow floor contacts snap.
                        if (TileMap.originY < 0 && -TileMap.originY > TileMap.tileHeight >> 1)
                        {
                            TileMap.showGrid = false;
                        }
                    }
                    else if (moveY < 0)
                    {
                        TileMap.originY = tileStartY * TileMap.tileHeight + TileMap.tileHeight - tileY1;
                    }
                }

                g = TileMap.wrapping || TileMap.showGrid;
            }

            if (g)
            {
                if (TileMap.wrapping)
                {
                    // Hitting a wall halves horizontal speed and marks the vehicle as not on level
                    // ground.
                    this.posX = worldX1 + TileMap.originX;
                    this.velX >>= 1;
                    p = false;
                }

                if (TileMap.showGrid)
                {
                    this.posY = worldY1 + TileMap.originY;
                    this.velY = 0;
                }
            }

            // Ground height is sampled at the left, middle and right of the bottom edge, and the
            // lowest value is kept; any difference among the three means uneven ground.
            tileX1 = this.posX - this.halfWidth;
            tileY1 = this.posY + this.halfHeight;
            this.altitude = TileMap.findTileEdge(tileX1, tileY1);

            if ((tileStartX = TileMap.findTileEdge(tileX1 + (tileX2 >> 1), tileY1)) != this.altitude)
            {
                this.altitude = Math.min(this.altitude, tileStartX);
                p = false;
            }

            if ((tileEndX = TileMap.findTileEdge(tileX1 + (tileX2 >> 1) + (tileX2 >> 1), tileY1))
                    != this.altitude)
            {
                this.altitude = Math.min(this.altitude, tileEndX);
                p = false;
            }

            if (!p)
            {
                // Patrollers reverse on a wall or uneven ground, and updateFacing moves them to
                // the mirrored state.
                if (this.kind == 8 || this.kind == 9)
                {
                    this.velX = -this.velX;
                    this.velY = -this.velY;
                    this.updateFacing();
                }
            }

            this.pushY = this.pushX = 0;
            this.speed = FixedMath.approxLength(this.velX, this.velY);
        }
    }

    /**
     * Rebuilds the velocity at its current magnitude along heading + 90 for facing 0 or heading -
     * 90 for facing 1. With heading 0 and facing 0 the new direction is 90.
     */
    private void turnAround()
    {
        this.speed = FixedMath.approxLength(this.velX, this.velY);

        int angle = this.heading;

        if (this.facing == 0)
        {
            angle += 90;
        }
        else if (this.facing == 1)
        {
            angle -= 90;
        }

        this.velX = this.speed * FixedMath.cos(angle) >> 8;
        this.velY = this.speed * FixedMath.sin(angle) >> 8;
    }

    /**
     * Moves by velocity times mp shifted right by 10, using the magnitude so that both signs
     * truncate alike: vx = -1500 and mp = 50 give -(75000 >> 10) = -73, where shifting the signed
     * product would give -74.
     */
    private void applyMotion(int mp, int vx, int vy)
    {
        int direction = 1;

        if (vx < 0)
        {
            vx = -vx;
            direction = -1;
        }

        int directionY = 1;

        if (vy < 0)
        {
            vy = -vy;
            directionY = -1;
        }

        this.posX += direction * (vx * mp >> 10);
        this.posY += directionY * (vy * mp >> 10);
    }

    /**
     * States 1 and 2 fix the facing. Otherwise the side is taken from the sign of heading minus
     * the direction of travel, wrapped into -180..180, and a moving state is switched to its
     * mirror when the side changes.
     */
    private void updateFacing()
    {
        if (this.state == 1)
        {
            this.facing = 0;

            return;
        }

        if (this.state == 2)
        {
            this.facing = 1;

            return;
        }

        int a = this.heading - FixedMath.atan2(this.velX, this.velY);

        if (a > 180)
        {
            a -= 360;
        }
        else if (a < -180)
        {
            a += 360;
        }

        if (a < 0)
        {
            this.facing = 0;

            switch (this.state)
            {
                case 4:
                    this.setState(3);

                    return;

                case 8:
                    this.setState(7);

                    return;

                case 10:
                    this.setState(9);

                    return;

                case 18:
                    this.setState(17);

                    return;

                case 24:
                    this.setState(23);

                    return;
            }
        }
        else
        {
            this.facing = 1;

            switch (this.state)
            {
                case 3:
                    this.setState(4);

                    return;

                case 7:
                    this.setState(8);

                    return;

                case 9:
                    this.setState(10);

                    return;

                case 17:
                    this.setState(18);

                    return;

                case 23:
                    this.setState(24);

                    return;
            }
        }
    }

    public final void stop()
    {
        this.pushY = this.pushX = this.velX = this.velY = 0;
    }

    /**
     * The world is told of the death before the trigger check, so kind 6 still sends message 5 and
     * then returns without changing state.
     */
    public final void spinDeath(int heading)
    {
        if (this.kind == 9)
        {
            this.world.sendMessage(7, this);
        }
        else
        {
            this.world.sendMessage(5, this);
        }

        if (this.kind == 6)
        {
            (new Exception("[ERROR] Trigger cannot use behaviorSpinDeath()")).printStackTrace();

            return;
        }

        this.stop();

        // The flight angle is heading - 15 plus nextRandom(30).
        int d = heading - 15 + FixedMath.nextRandom(30);

        this.setVelocity(150 * FixedMath.cos(d), 150 * FixedMath.sin(d));
        this.visible = false;
        // A hidden spinning body is released when the 3000 lifeTimer runs out, or sooner by draw
        // once it is inactive.
        this.lifeTimer = 3000;

        if (this.facing == 0)
        {
            this.setState(29);
        }
        else
        {
            this.setState(30);
        }
    }

    /**
     * The player loses one health point, starts the HUD flash and either recoils with a 2200 stun
     * or dies; every other kind dies at once.
     */
    public final void onHit()
    {
        this.wasHit = true;

        if (this.kind == 0)
        {
            boolean die = false;
            int last = Quota.health;

            Quota.health--;

            Quota.changeTimer = GameSystems.gainFlash.getDuration();
            ScreenFlash.startFlash();

            // Health is clamped at 0 before the change is recorded: from 0 it goes to -1, is reset
            // to 0 and adds 0 to change, while from 3 it adds -1.
            if (Quota.health <= 0)
            {
                Quota.health = 0;
                die = true;
                Quota.change += Quota.health - last;
            }
            else
            {
                Quota.change += Quota.health - last;
            }

            if (!die)
            {
                // No recoil animation starts while the player is in a flight or launch state, but
                // the stun still applies.
                if (!this.isDying())
                {
                    if (this.facing == 0)
                    {
                        this.setState(23);
                    }
                    else
                    {
                        this.setState(24);
                    }
                }

                this.stunTimer = 2200;
            }
            else
            {
                this.die();
            }

            this.world.sendMessage(9, this);
        }
        else
        {
            this.die();
        }
    }

    public final void die()
    {
        if (this.kind == 6)
        {
            (new Exception("[ERROR] Trigger cannot use behaviorDie()")).printStackTrace();

            return;
        }

        if (this.facing == 0)
        {
            this.setState(25);
        }
        else
        {
            this.setState(26);
        }

        // Any shot still held is released along with the vehicle.
        if (this.shot != null)
        {
            this.shot.release();
        }
    }

    public final boolean isDying()
    {
        boolean dying = false;

        // True for the flight, crash and launch states 17 to 22, 27, 28 and 50 to 52, which is the
        // set onHit checks before starting a recoil.
        if (this.state == 21
                || this.state == 22
                || this.state == 27
                || this.state == 28
                || this.state == 50
                || this.state == 51
                || this.state == 52
                || this.state == 17
                || this.state == 18
                || this.state == 19
                || this.state == 20)
        {
            dying = true;
        }

        return dying;
    }

    /**
     * The player object stays in the world in state 0; every other kind is also removed from the
     * world.
     */
    public final void release()
    {
        this.targetId = -1;
        this.setState(0);

        if (this.kind != 0)
        {
            this.world.removeUnit(this);
        }
    }

    public final boolean isIdle()
    {
        boolean idle = false;

        if (this.state == 0)
        {
            idle = true;
        }

        return idle;
    }

    public final boolean isStunned()
    {
        boolean stunned = false;

        if (this.stunTimer > 0)
        {
            stunned = true;
        }

        return stunned;
    }

    /**
     * Sets a sideways velocity of magnitude sqrt(thrust * bodyDistance) << 3: true for heading -
     * 90 and false for heading + 90.
     */
    final void applyDrive(boolean direction)
    {
        int t = FixedMath.sqrt(this.getThrust() * this.bodyDistance) << 3;

        this.speed = FixedMath.approxLength(this.velX, this.velY);

        int angle = this.heading;

        if (direction)
        {
            angle -= 90;
        }
        else
        {
            angle += 90;
        }

        this.velX = t * FixedMath.cos(angle) >> 8;
        this.velY = t * FixedMath.sin(angle) >> 8;
    }

    /**
     * Responds to left input by current state. Standing on the right turns to stand left, and
     * standing left starts walking with a drift push. Moving on the right drops to state 4 and
     * falls into evade, while walking left only adds drift. In mode 2 an airborne vehicle gets a
     * horizontal push of -450.
     */
    public final void turnLeft()
    {
        switch (this.state)
        {
            case 1:
                this.setState(7);
                this.drift();

                break;

            case 2:
                this.setState(1);

                break;

            case 3:
                this.setState(7);

                break;

            case 8:
            case 10:
                this.setState(4);

            case 4:
                this.evade();

                break;

            case 7:
            case 9:
                this.drift();

                break;

            case 11:
            case 12:
            case 13:
            case 14:
                if (this.mode == 2)
                {
                    this.addImpulse(-450, 0);
                }

            default:

                break;
        }
    }

    /**
     * Mirror of turnLeft for right input, with an airborne push of +450 in mode 2.
     */
    public final void turnRight()
    {
        switch (this.state)
        {
            case 1:
                this.setState(2);

                break;

            case 2:
                this.setState(8);
                this.drift();

                break;

            case 7:
            case 9:
                this.setState(3);

            case 3:
                this.evade();

                break;

            case 4:
                this.setState(8);

                break;

            case 8:
            case 10:
                this.drift();

                break;

            case 11:
            case 12:
            case 13:
            case 14:
                if (this.mode == 2)
                {
                    this.addImpulse(450, 0);
                }

            default:

                break;
        }
    }

    /**
     * Side push perpendicular to the heading toward the facing side: 220 in mode 1 and 650 in mode
     * 2.
     */
    public final void drift()
    {
        int t = 220;

        if (this.mode == 2)
        {
            t = 650;
        }

        if (this.facing == 0)
        {
            this.pushAlong(this.heading + 90, t);
        }
        else
        {
            this.pushAlong(this.heading - 90, t);
        }
    }

    /**
     * Pushes 1300 toward the side opposite to drift for ground states. Flight states get the same
     * side push plus 1300 along the heading.
     */
    private void evade()
    {
        switch (this.state)
        {
            case 3:
            case 7:
            case 9:
                this.pushAlong(this.heading - 90, 1300);

                break;

            case 4:
            case 8:
            case 10:
                this.pushAlong(this.heading + 90, 1300);

                break;

            case 17:
            case 19:
            case 21:
            case 27:
                this.pushAlong(this.heading - 90, 1300);
                this.pushAlong(this.heading, 1300);

                break;

            case 18:
            case 20:
            case 22:
            case 28:
                this.pushAlong(this.heading + 90, 1300);
                this.pushAlong(this.heading, 1300);

                break;

            default:

                break;
        }
    }

    /**
     * The negative strength pushes against the heading. waitTime 0 overrides the 750 set by
     * setState(50), so state 51 starts on the next update.
     */
    public final void launch(int power)
    {
        this.pushAlong(this.heading, -power);
        this.setState(50);
        this.waitTime = 0;
    }

    /**
     * Copies the template, then places and aims the copy relative to this vehicle. The angle is
     * the template heading + 90, added to this heading for facing 0 and subtracted for facing 1,
     * so shots mirror with the side. With heading 0 and template heading 0 that gives 90 or -90.
     * The copy starts template posX units out along that angle and moves at template maxSpeed.
     */
    private void fireShot()
    {

        if (this.shotTemplate == null)
        {
            return;
        }

        this.shot = this.world.copyUnit(this.shotTemplate);

        int angle = this.shot.heading + 90;

        if (this.facing == 0)
        {
            angle = this.heading + angle;
        }
        else
        {
            angle = this.heading - angle;
        }

        int dist = this.shot.posX;
        int speed = this.shot.maxSpeed;
        int dx = FixedMath.cos(angle);
        int dy = FixedMath.sin(angle);
        int tx = this.posX + (dx * dist >> 8);
        int y = this.posY + (dy * dist >> 8);

        this.shot.setPosition(tx, y);
        this.shot.setVelocity(dx * speed >> 8, dy * speed >> 8);
    }

    /**
     * Adds strength along the angle; the >> 8 divides out the 256 scale of cos and sin used
     * throughout this class.
     */
    public final void pushAlong(int angle, int strength)
    {
        this.pushX += strength * FixedMath.cos(angle) >> 8;
        this.pushY += strength * FixedMath.sin(angle) >> 8;
    }

    public final void addImpulse(int dx, int dy)
    {
        this.pushX += dx;
        this.pushY += dy;
    }

    /**
     * Mode 2 uses fixed thrust, 1000 on the ground (altitude 50 or less) and 1800 in the air; mode
     * 1 uses the waypoint's power, or 0 without a waypoint.
     */
    private int getThrust()
    {
        if (this.mode == 2)
        {
            if (this.altitude <= 50)
            {
                return 1000;
            }
            else
            {
                return 1800;
            }
        }
        else
        {
            if (this.waypoint == null)
            {
                return 0;
            }
            else
            {
                return this.waypoint.power;
            }
        }
    }

    final int getSightRange()
    {
        int range = 7000;

        if (this.mode == 2)
        {
            range = 35000;
        }

        return range;
    }

    public final void setPosition(int x, int y)
    {
        this.posX = x;
        this.posY = y;
    }

    public final void setVelocity(int dx, int dy)
    {
        this.velX = dx;
        this.velY = dy;
        this.speed = FixedMath.approxLength(dx, dy);
    }

    /**
     * Takes a 64-scaled vector as given and derives the heading from it.
     */
    public final void setDirVector(int dx, int dy)
    {
        this.dirX = dx;
        this.dirY = dy;
        this.heading = FixedMath.atan2(dx, dy);
    }

    public final void setHeading(int d)
    {
        this.heading = d;
        // Converts the 256-scaled cos and sin to the 64 scale that move uses: 256 becomes 64.
        this.dirX = FixedMath.cos(d) << 6 >> 8;
        this.dirY = FixedMath.sin(d) << 6 >> 8;
    }

    /**
     * Rescales the velocity to the given magnitude and keeps its direction. The components are
     * first halved until each is within plus or minus 32767, with the cached speed halved
     * alongside, so that velX * speed stays inside int range.
     */
    private void clampSpeed(int speed)
    {
        while (this.velX > 32767 || this.velX < -32767 || this.velY > 32767 || this.velY < -32767)
        {
            this.velY >>= 1;
            this.velX >>= 1;
            this.speed >>= 1;
        }

        // A zero speed has no direction to keep, and dividing by it is avoided.
        if (this.speed == 0)
        {
            return;
        }

        int s = 0;

        // Large targets are reduced and restored afterwards by a shift: 120000 becomes 30000 with
        // s = 2, and the results are shifted left by 2.
        while (speed > 32767)
        {
            speed >>= 1;

            s++;
        }

        this.velX = this.velX * speed / this.speed << s;
        this.velY = this.velY * speed / this.speed << s;
        this.speed = speed << s;
    }

    public final void setActive(boolean active)
    {
        if (this.active == false && active == true)
        {
            // Reactivation restarts the state timer so that time spent inactive does not count.
            this.stateTime = 0;
        }

        this.active = active;
    }

    /**
     * Changes the current gravity source. Leaving one while jumping or falling halves the speed.
     */
    public final void setWaypoint(Gravity w)
    {
        if (this.waypoint == w)
        {
            return;
        }

        if (this.waypoint != null)
        {
            boolean impact = this.state == 13
                    || this.state == 14
                    || this.state == 11
                    || this.state == 12;

            if (impact)
            {
                this.clampSpeed(this.speed >> 1);
            }
        }

        this.waypoint = w;

        if (w == null)
        {
            return;
        }

        // A launch waiting in 50 starts flying as soon as a waypoint arrives; state 102 takes the
        // waypoint range, shifted into world units, as its half-height.
        if (this.state == 50)
        {
            this.setState(51);
        }
        else if (this.state == 102)
        {
            this.halfHeight = w.range << 6;
        }

        if (this.kind == 5)
        {
            this.drawScale = w.spin;
        }
    }

    /**
     * Builds the shot template fireShot copies, not a live unit. After reset(10) it takes the
     * given values, with the thrust argument stored as posX, which fireShot reads as the muzzle
     * distance. With id -1 no frames are loaded and the template has no animations.
     */
    public final void spawnChild(int id, int range, int thrust, int direction, int speed, int lifeTime, boolean flipped)
    {
        Vehicle v = new Vehicle(this.world);

        if (id != -1)
        {
            v.setFrames(new int[] { id });
        }

        v.reset(10, true);
        v.halfHeight = range;
        v.setPosition(thrust, 0);
        v.setHeading(direction);

        v.maxSpeed = speed;
        v.lifeTimer = lifeTime;
        v.flipped = flipped;
        this.shotTemplate = v;
    }

    /**
     * The first shot comes after the panic interval and later ones after shotInterval.
     */
    public final void setTimers(int start, int end, int panic)
    {
        this.startDelay = start;
        this.endDelay = end;
        this.shotInterval = this.shotTimer = panic;
    }

    // turns the airborne look-ahead (CameraController.followTarget) on or off
    public final void setLookAhead(boolean lookAhead)
    {
        this.lookAhead = lookAhead;
    }

    /**
     * Maps each state code to its animation slot. Mirrored flight states share one slot, and
     * unlisted codes, 0 included, use defaultAnim.
     */
    private AnimationPlayer getAnim(int state)
    {
        switch (state)
        {
            case 1:
                return this.walkAnim;

            case 2:
                return this.runAnim;

            case 3:
                return this.chaseAnim;

            case 4:
                return this.fleeAnim;

            case 7:
                return this.idleAnim;

            case 8:
                return this.turnAnim;

            case 9:
                return this.spinAnim;

            case 10:
                return this.defaultAnim;

            case 11:
                return this.hitAnim;

            case 12:
                return this.hitTurnAnim;

            case 13:
                return this.hitAnim;

            case 14:
                return this.hitTurnAnim;

            case 15:
                return this.escapeAnim;

            case 16:
                return this.reverseAnim;

            case 17:
                return this.bounceAnim;

            case 18:
                return this.bounceAnim;

            case 19:
                return this.bounceAnim;

            case 20:
                return this.bounceAnim;

            case 21:
                return this.spawnAnim;

            case 22:
                return this.spawnAnim;

            case 23:
                return this.fallAnim;

            case 24:
                return this.lastAnim;

            case 25:
                return this.deathAnim;

            case 26:
                return this.dieAnim;

            case 27:
                return this.crashAnim;

            case 28:
                return this.crashAnim;

            case 29:
                return this.walkAnim;

            case 30:
                return this.runAnim;

            case 50:
                return this.bounceAnim;

            case 51:
                return this.bounceAnim;

            case 52:
                return this.bounceAnim;

            case 53:
                return this.spinOutAnim;

            case 54:
                return this.stopAnim;

            case 100:
                return this.walkAnim;

            case 101:
                return this.walkAnim;

            case 102:
                return this.walkAnim;

            case 300:
                return this.panicAnim;

            case 301:
                return this.panicTurnAnim;

            case 302:
                return this.ramAnim;

            case 303:
                return this.ramTurnAnim;

            default:
                return this.defaultAnim;
        }
    }

    public final void resetAnimTime()
    {
        if (this.currentAnim != null)
        {
            this.animTime = 0;
        }
    }
}
