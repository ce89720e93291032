/*
 * Predicts where a followed vehicle is heading by copying its size, position, velocity, direction,
 * waypoint and state into one shared Vehicle and stepping that copy forward about 400 time units.
 * When the copy's altitude leaves a band around 4480, the real target is pushed sideways, and
 * sometimes forward. createCamera has to run before followTarget, which writes into that shared
 * copy.
 */
import java.util.Vector;

public final class CameraController {
  private static Vehicle camera;

  static {
    new Vector();
  }

  public static void createCamera () {
    camera = new Vehicle (null);
    camera.reset (0, false);
  }
  public static void followTarget (Vehicle target, int timeStep) {
    camera.halfHeight = target.halfHeight;
    camera.setPosition (target.posX, target.posY);

    camera.setVelocity (target.velX, target.velY);
    camera.setDirVector (target.dirX, target.dirY);
    camera.setWaypoint (target.waypoint);
    camera.state = target.state;

    // run the camera copy ahead of the target
    for (int ti = 0; ti < 400; ti += timeStep) {
      camera.move (timeStep, false, true);
    }

    // Band is ±320 around 4480: an altitude of 4900 gives d = 420 and a push, while 4700 gives 220
    // and none.
    int d = camera.altitude - 4480;

    if (d > 320 || d < -320) {
      if (d < 0) {
        if (target.facing == 0) {
          target.pushAlong (target.heading + 90, 400);
        } else {
          target.pushAlong (target.heading - 90, 400);
        }
      } else {
        if (target.facing == 0) {
          target.pushAlong (target.heading - 90, 600);
        } else {
          target.pushAlong (target.heading + 90, 600);
        }

        if (camera.altitude > 7040 || target.altitude > 7040) {
          target.pushAlong (target.heading, 600);
        }
      }
    }
  }
}
