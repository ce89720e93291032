/**
 * Tracks either a set of vehicles or a set of checkpoints. It pulses each tracked item's color
 * through a five-step shade ramp and records whichever active item is closest to a given car, so
 * nearestPosition can report it. setCars and setCheckpoints first undo earlier tracking through
 * restoreColors, then save each original color and build one ramp per item. updateNearest then
 * advances the pulse on each tick and drops vehicles that are no longer active. storedColors and
 * shadeSteps are indexed like whichever array was set last.
 */
public final class CarTracker {
  private static Vehicle[]     cars; // store ref
  private static Gravity[]  checkpoints; // store ref
  private static int[]         storedColors; // original colors, restored later
  private static int[][]       shadeSteps; // for cars or checkpoints (one only)
  private static Vehicle       nearestCar;
  private static Gravity    nearestCheckpoint;
  /**
   * Grey ramp used as-is for items whose color already equals its first entry; such rows alias
   * this array and are not given a copy.
   */
  private final static int[]   shadeSeq = new int[] { 0xff808080,
                                            0xff8f8f8f, 0xff9f9f9f,
                                            0xffafafaf, 0xffbfbfbf };
  /**
   * Sum of the ticks passed to updateNearest since tracking was last set; it sets the pulse phase.
   */
  private static int           animTime;

  public static void setCars (Vehicle[] carTrack) {
    // Restoring first puts back the colors of whatever was tracked before, while storedColors
    // still matches that older array.
    restoreColors();
    cars = carTrack;
    storedColors = new int[carTrack.length];
    shadeSteps = new int[cars.length][shadeSeq.length];

    for (int i = 0; i < cars.length; i++) {
      if (cars[i] != null) {
        storedColors[i] = cars[i].color;

        if (cars[i].color == shadeSeq[0]) {
          shadeSteps[i] = shadeSeq;
        } else {
          buildShadeRamp (i);
        }
      }
    }
    animTime = 0;
  }
  public static void setCheckpoints (Gravity[] checkpointRef) {
    restoreColors();
    checkpoints = checkpointRef;

    storedColors = new int[checkpointRef.length];
    shadeSteps = new int[checkpoints.length][shadeSeq.length];

    for (int i = 0; i < checkpoints.length; i++) {
      if (checkpoints[i] != null) {
        storedColors[i] = checkpoints[i].color;

        if (checkpoints[i].color == shadeSeq[0]) {
          shadeSteps[i] = shadeSeq;
        } else {
          buildShadeRamp (i);
        }
      }
    }
    animTime = 0;
  }

  // shades from the stored color towards light grey
  private static void buildShadeRamp (int i) {
    // Each step adds a quarter of the gap to 0xbf per channel: a red of 0x40 has gap 0x7f and step
    // 0x1f, giving 0x40, 0x5f, 0x7e, 0x9d, 0xbc. A channel above 0xbf has a negative gap, so its
    // steps darken toward 0xbf instead.
    int br = (storedColors[i] >> 16) & 0xff;
    int bg = (storedColors[i] >> 8) & 0xff;
    int bb = storedColors[i] & 0xff;
    int cr = 0xbf - br;
    int cg = 0xbf - bg;
    int cb = 0xbf - bb;
    int sr = cr >> 2; // range per step
    int sg = cg >> 2; // range per step
    int sb = cb >> 2; // range per step

    for (int i2 = 0; i2 < shadeSeq.length; i2++) {
      shadeSteps[i][i2] = 0xff000000 + ( (br + (sr * i2)) << 16)
          + ( (bg + (sg * i2)) << 8) + (bb + (sb * i2));
    }
  }
  /**
   * Writes each saved color back, then drops both arrays so a later updateNearest scans nothing
   * and records no nearest item.
   */
  public static void restoreColors () {
    if (cars != null) {
      for (int i = 0; i < cars.length; i++) {
        if (cars[i] != null) {
          cars[i].color = storedColors[i];
          shadeSteps[i] = null;
        }
      }
      cars = null;
    }
    if (checkpoints != null) {
      for (int i = 0; i < checkpoints.length; i++) {
        if (checkpoints[i] != null) {
          checkpoints[i].color = storedColors[i];
          shadeSteps[i] = null;
        }
      }
      checkpoints = null;
    }
    storedColors = null;
    shadeSteps = null;
    animTime = 0;
  }
  public static void updateNearest (int tick, Vehicle car) {
    animTime += tick;

    // Splits animTime % 1000 into eight 125-unit slots and folds them as |slot − 4|, so the index
    // runs 4,3,2,1,0,1,2,3 and stays inside the five-entry ramp; for example animTime 1375 gives
    // slot 3 and index 1.
    int shadeIndex = Math.abs ( (animTime % 1000) / 125 - 4);

    Vehicle closestCar = null;
    Gravity closestCheckpoint = null;
    int closestCarDistance = Integer.MAX_VALUE;
    int closestCheckpointDistance = Integer.MAX_VALUE;

    // Vehicles take priority: when cars is set, checkpoints are not examined in this call.
    if (cars != null) {
      for (int i = 0; i < cars.length; i++) {
        Vehicle carVehicle;
        if ( (carVehicle = cars[i]) != null) {
          int distance;

          // Only vehicles with a nonzero state and a targetId other than -1 count; any other
          // vehicle gets its saved color back and its slot cleared, so later calls skip it.
          if (carVehicle.state != 0 && carVehicle.targetId != -1) {

            if ( (distance = FixedMath.approxDistance (carVehicle.posX,
                                                 carVehicle.posY,
                                                 car.posX, car.posY)) <
                closestCarDistance) {
              closestCarDistance = distance;
              closestCar = carVehicle;
            }

            if (shadeSteps[i] != null) {
              carVehicle.color = shadeSteps[i][shadeIndex];
            }
          } else { // restore car color and stop tracking it
            if (cars != null) {
              if (carVehicle != null) {
                for (int i2 = 0; i2 < cars.length; i2++)
                {
                  if (cars[i2] == carVehicle) {
                    carVehicle.color = storedColors[i2];
                    shadeSteps[i2] = null;
                    cars[i2] = null;
                    break;
                  }
                }
              }
            }
          }
        }
      }
    } else {
      if (checkpoints != null) {
        for (int i = 0; i < checkpoints.length; i++) {
          Gravity checkpoint;
          if ( (checkpoint = checkpoints[i]) != null) {
            int distance;

            if ( (checkpoint.active && (checkpoint.id != -1))) {
              // Checkpoint distance is measured to the edge of its range, not its center, so it
              // goes negative once the car is inside.
              if ( (distance = FixedMath.approxDistance (checkpoint.centerX,
                                                   checkpoint.centerY,
                                                   car.posX,
                                                   car.posY) -
                    checkpoint.range) < closestCheckpointDistance) {
                closestCheckpointDistance = distance;
                closestCheckpoint = checkpoint;
              }

              if (shadeSteps[i] != null) {
                checkpoint.color = shadeSteps[i][shadeIndex];
              }
            }
          }
        }
      }
    }
    nearestCar = null;
    nearestCheckpoint = null;
    // Only one array is scanned per call, so when a vehicle was found the checkpoint distance is
    // still Integer.MAX_VALUE and the vehicle wins.
    if (closestCar != null) {
      if (closestCarDistance < closestCheckpointDistance) {
        nearestCar = closestCar;
        return;
      }
    }

    if (closestCheckpoint != null) {
      nearestCheckpoint = closestCheckpoint;
    }
  }
  /**
   * Returns a new {x, y} array on each call, or null when the last updateNearest found nothing.
   */
  public final static int[] nearestPosition () {
    if (nearestCar != null) {
      return new int[] { nearestCar.posX, nearestCar.posY };
    } else if (nearestCheckpoint != null) {
      return new int[] { nearestCheckpoint.centerX,
          nearestCheckpoint.centerY };
    } else {
      return null;
    }
  }
}
