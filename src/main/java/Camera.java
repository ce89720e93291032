/*
 * Follows a Vehicle and maps world points to screen points with rotation and zoom. Each update
 * eases the camera position toward the target, leading it by part of its velocity, and eases zoom
 * toward a level chosen from the target's state. It can also ease the angle toward the target's
 * heading. It then caches the cos, sin, scale and a screen offset that toScreenX and toScreenY
 * read, so update must run before points are projected each frame. setViewSize supplies the screen
 * centre those projections add. In mode 2, set by enableSnap, update skips all easing and locks
 * onto the target with no rotation.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera {
    /**
     * 1 eases toward the target (the constructor default); 2 snaps to it each update.
     */
    private int mode;
    /**
     * Static, so it is shared by every Camera.
     */
    public static boolean followRotation = false;

    private int camX;
    private int camY;
    private int offsetX;
    private int offsetY;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    private int focusX;
    private int focusY;
    private int halfWidth;
    private int halfHeight;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private int angle;
    private int angleCos;
    private int angleSin;
    /**
     * 256 stands for a zoom factor of 1; it starts there.
     */
    private int zoom = 256;
    private int scale;
    private boolean fixedPoint;
    /**
     * Counts down by dt on each update; jitter applies only while it is positive.
     */
    private int shakeTimer;
    private Vehicle target;

    public Camera() {
        this.mode = 1;
    }

    public final void update(int dt) {
        Vehicle target = this.target;
        // With no target, nothing changes, so projections keep the values cached by the last
        // update.
        if (target == null) return;

        int targetX = target.posX;
        int targetY = target.posY;

        if (!this.fixedPoint) {
            targetX = (targetX << 8) / 256;
            targetY = (targetY << 8) / 256;
        }

        if (this.mode == 2) {
            this.camX = targetX;
            this.camY = targetY;
            this.angleCos = FixedMath.cos(0);
            this.angleSin = FixedMath.sin(0);
            // The camera position is shifted down by 6 to get the units that toScreenX and
            // toScreenY subtract it in.
            this.offsetX = this.camX >> 6;
            this.offsetY = this.camY >> 6;
            this.scale = (this.zoom << 8) / 256;
            return;
        }

        if (target.state != 53 && target.state != 54) {
            // The aim point leads the target by two fifths of its velocity; for example, velX 50
            // adds 20. States 53 and 54 get no lead.
            targetX += (target.velX << 1) / 5;
            targetY += (target.velY << 1) / 5;
        }

        int dx = targetX - this.camX;
        int dy = targetY - this.camY;
        // The camera closes the fraction dt/256 of the gap per update; for example, dx 1000 with
        // dt 64 moves 250. A dt above 256 steps past the target.
        int moveX = (dx * dt) >> 8;
        int moveY = (dy * dt) >> 8;

        // When the eased step is only -1, 0 or 1, the camera moves by exactly one unit toward the
        // target, so it still settles on it instead of stalling short; with no gap it stays put.
        if (moveX > 1 || moveX < -1) {
            this.camX += moveX;
        } else if (dx > 0) {
            this.camX++;
        } else if (dx < 0) {
            this.camX--;
        }

        if (moveY > 1 || moveY < -1) {
            this.camY += moveY;
        } else if (dy > 0) {
            this.camY++;
        } else if (dy < 0) {
            this.camY--;
        }

        // Zoom level wanted for the target's current state
        int targetZoom;
        switch (target.state) {
            case 1:
            case 2:
            case 102:
                targetZoom = 256;
                break;
            case 7:
            case 8:
                targetZoom = 230;
                break;
            case 9:
            case 10:
                targetZoom = 160;
                break;
            case 17:
            case 18:
                targetZoom = 80;
                break;
            case 19:
            case 20:
                targetZoom = 80;
                break;
            case 21:
            case 22:
                targetZoom = 70;
                break;
            case 23:
            case 24:
            case 25:
            case 26:
                targetZoom = 256;
                break;
            case 27:
            case 28:
                targetZoom = 80;
                break;
            case 50:
                targetZoom = 80;
                break;
            case 51:
                targetZoom = 90;
                break;
            case 52:
                targetZoom = 100;
                break;
            case 53:
            case 54:
                targetZoom = 256;
                break;
            default:
                targetZoom = this.zoom;
                break;
        }

        // Zoom eases with the same dt/256 fraction and the same one-unit minimum step as the
        // position.
        int zoomDiff = targetZoom - this.zoom;
        int zoomMove = (zoomDiff * dt) >> 8;
        if (zoomMove > 1 || zoomMove < -1) {
            this.zoom += zoomMove;
        } else if (zoomDiff > 0) {
            this.zoom++;
        } else if (zoomDiff < 0) {
            this.zoom--;
        }
        this.scale = (this.zoom << 8) / 256;

        if (followRotation) {
            // The target angle is the heading minus 90, in degrees.
            int targetAngle = target.heading - 90;
            int angleDiff = targetAngle - this.angle;
            // The difference is wrapped into -180..180 so the turn takes the short way; for
            // example, angle 350 with target 10 gives -340, which becomes +20.
            if (angleDiff < -180) angleDiff += 360;
            if (angleDiff > 180) angleDiff -= 360;

            // Shifting by 7 instead of 8 makes rotation ease twice as fast as position for the
            // same dt.
            int angleMove = (angleDiff * dt) >> 7;
            if (angleMove > 1 || angleMove < -1) {
                this.angle += angleMove;
            } else if (angleDiff > 0) {
                this.angle++;
            } else if (angleDiff < 0) {
                this.angle--;
            }

            // The angle is kept in 0..359, since Java's remainder keeps the sign of a negative
            // value.
            this.angle %= 360;
            if (this.angle < 0) this.angle += 360;
        }

        this.angleCos = FixedMath.cos(this.angle);
        this.angleSin = FixedMath.sin(this.angle);

        int baseX = this.camX >> 6;
        int baseY = this.camY >> 6;
        // The camera point is rotated with the same formula toScreenX and toScreenY use, so the
        // offset cancels it: projecting (camX>>6, camY>>6) lands exactly on halfWidth/halfHeight
        // when there is no shake.
        int rotX = ((baseX * this.angleCos) + (baseY * this.angleSin)) >> 8;
        int rotY = ((baseY * this.angleCos) - (baseX * this.angleSin)) >> 8;

        // While shaking, each axis gets an independent random jitter every update.
        this.offsetX = ((rotX * this.scale) >> 8) + (this.shakeTimer > 0 ? 5 - FixedMath.nextRandom(11) : 0);
        this.offsetY = ((rotY * this.scale) >> 8) + (this.shakeTimer > 0 ? 5 - FixedMath.nextRandom(11) : 0);
        // This counts down on every update, so the value goes negative once the shake ends.
        this.shakeTimer -= dt;
    }

    public final int getCamX() { return this.camX; }
    public final int getCamY() { return this.camY; }
    public final int getAngle() { return this.angle; }
    public final int getScale() { return this.scale; }
    public final int getZoom() { return this.zoom; }
    public final int getExtraX() { return 0; }
    public final int getExtraY() { return 0; }
    public final int getFocusX() { return this.focusX; }
    public final int getFocusY() { return this.focusY; }

    /**
     * halfWidth and halfHeight are the screen centre added in projection, while focusX and focusY
     * hold the full width and height.
     */
    public final void setViewSize(int width, int height) {
        this.viewX = 0;
        this.viewY = 0;
        this.viewWidth = width;
        this.viewHeight = height;

        int vx = 0;
        int vy = 0;

        this.focusX = width + vx;
        this.focusY = height + vy;
        this.halfWidth = vx + (width >> 1);
        this.halfHeight = vy + (height >> 1);
    }

    /**
     * Calls must pair with restoreClip, which puts back the clip stored here; a second saveClip
     * before restoring overwrites the stored clip.
     */
    public final void saveClip(Graphics g) {
        this.clipX = g.getClipX();
        this.clipY = g.getClipY();
        this.clipW = g.getClipWidth();
        this.clipH = g.getClipHeight();
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
    }

    public final void restoreClip(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
    }

    public final void setTarget(Vehicle target) {
        this.target = target;
    }

    /**
     * Jumps straight to the target without easing. Zoom, angle and the cached offsets stay as they
     * are until the next update.
     */
    public final void snapToTarget() {
        if (this.target != null) {
            this.camX = this.target.posX;
            this.camY = this.target.posY;
        }
    }

    public final boolean isTargetVisible() {
        Vehicle target = this.target;
        // The target counts as visible when the camera lies within the larger of its halfHeight
        // and 64, measured with approxDistance.
        int distY = Math.max(target.halfHeight, 64);
        int checkX = target.posX;
        int checkY = target.posY;

        // the point update() aims at: a snapping camera (mode 2) looks at the bare position
        if (this.mode != 2 && target.state != 53 && target.state != 54) {
            checkX += (target.velX << 1) / 5;
            checkY += (target.velY << 1) / 5;
        }

        return FixedMath.approxDistance(this.camX, this.camY, checkX, checkY) <= distY;
    }

    public final void enableSnap() {
        this.mode = 2;
    }

    public final int toScreenX(int worldX, int worldY) {
        // The point is rotated by the cached angle, scaled by scale/256, centred on halfWidth and
        // shifted by the camera offset; with scale 128, distances from the camera come out halved.
        return ((((worldX * this.angleCos) + (worldY * this.angleSin)) >> 8) * this.scale >> 8) + this.halfWidth - this.offsetX;
    }

    public final int toScreenY(int worldX, int worldY) {
        return ((((worldY * this.angleCos) - (worldX * this.angleSin)) >> 8) * this.scale >> 8) + this.halfHeight - this.offsetY;
    }

    /**
     * useScale picks the cached scale; otherwise the current zoom is used. Right after update,
     * both hold the same value.
     */
    public final int scaleValue(int value, boolean useScale) {
        if (useScale) {
            return (value * this.scale) >> 8;
        }
        return (value * this.zoom) >> 8;
    }

    public final void startShake() {
        // Shakes for 400 units of the dt that update subtracts.
        this.shakeTimer = 400;
    }

    /**
     * When enabled, update skips the shift-and-divide step on the target position.
     */
    public final void setFixedPoint(boolean enabled) {
        this.fixedPoint = enabled;
    }
}
