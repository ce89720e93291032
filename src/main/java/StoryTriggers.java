/*
 * Runs scripted level events keyed by integer step ids. setTriggerActor records the unit that
 * fired and calls dispatchStep, whose switch picks the reaction for that id. Reactions queue
 * camera, wait and text segments on SceneController and start them through refreshView; they also
 * show timed messages, toggle, spawn, copy or release units found by targetId, and mark the next
 * targets for CarTracker. Steps that span several dispatches keep a per-step counter in
 * stepCounters, keyed by currentStep. Checkpoint phases share the id arrays and outcome steps set
 * by setupPhase. Nested dispatchStep calls overwrite currentStep, so counter calls must be ordered
 * around them.
 */
import java.util.Vector;

/**
 * All state is static, so there is one script state per process. player, world and requiredCount
 * are not assigned anywhere in this class and must be set before any step that reads them runs.
 */
public final class StoryTriggers {

   /**
    * The unit whose step is being handled. Only setTriggerActor assigns it, and a nested
    * dispatchStep leaves it unchanged, so inside a case it still refers to the unit that started
    * the outer dispatch.
    */
   static Vehicle triggerActor;

   /**
    * Key for every counter helper below. dispatchStep overwrites it on entry, nested calls
    * included. After dispatchStep(x) returns inside a case, counter reads and writes therefore
    * address step x's entry, not the outer step's.
    */
   private static int currentStep;

   // each entry is { step id, counter }
   static int[][] stepCounters;

   /**
    * Step dispatched by the -997 watcher when the player starts dying; step 93001 sets it to
    * 93005.
    */
   private static int retryStep;

   /**
    * Latch for the -997 watcher. It is true once the current dying spell has already dispatched
    * retryStep, so one death triggers the retry only once. It is cleared on the first dispatch
    * that sees the player not dying.
    */
   private static boolean waiting;

   /**
    * Cell ids the player must reach in the current phase, matched to swapIds by index; setupPhase
    * rejects arrays of different lengths.
    */
   private static int[] checkIds;

   /**
    * For each index, the cell enabled in place of the check cell once that check is reached;
    * setupPhase moves it onto the check cell's center.
    */
   private static int[] swapIds;

   /**
    * Cells switched off when every check is reached and switched back on by resetPhaseActors;
    * their count is independent of checkIds.
    */
   private static int[] finalIds;

   /**
    * Step dispatched by case -992 once the count of reached checks equals checkIds.length; -1
    * falls to the empty default case.
    */
   private static int successStep;

   /**
    * Step dispatched by case -993 after the phase has been rearmed by resetPhaseActors.
    */
   private static int failStep;

   /**
    * Threshold compared with a step's counter by the collect steps. Most compare with >=, so with
    * requiredCount 3 the third dispatch and any later one pass. Case 12010 compares with == and
    * passes only on the exact count.
    */
   static int requiredCount;

   /**
    * Scene through which every unit and cell lookup, spawn and copy in this class goes.
    */
   static GameScene world;

   /**
    * Filled by showMessage just before world.showMessage(). That call takes no arguments, so the
    * text travels through this field.
    */
   static String pendingText;

   /**
    * Paired with pendingText; callers pass values such as 20000, 3000 or -1.
    */
   static int pendingDuration;

   /**
    * Read by most cases for its position, heading, state and waypoint cell.
    */
   static Vehicle player;



   /**
    * Collects every cell that carries each id in ids, restores CarTracker colors and installs the
    * cells as checkpoints. While searching, each found cell's id is set to -1 before the next
    * getCell call, so the while loop moves on to another cell. The ids of that batch are then
    * written back. A repeated id in ids is collected a second time. An empty ids array installs an
    * empty checkpoint array.
    */
   private static final void markCells(int[] ids) {
      Vector resultList = new Vector();
      for (int i = 0 ; i < ids.length ; i++) {
         int found = 0;
         int targetId = ids[i];
         Gravity cell;
         while ((cell = getCell(targetId)) != null) {
            resultList.addElement(cell);
            cell.id = -1;
            found++;
         }
         // resultList.size() - found is the index of the first cell found for this id. For
         // example, with 2 earlier cells and 3 found now, indices 2 to 4 are restored.
         for (int j = resultList.size() - found ; j < resultList.size() ; j++) {
            Gravity c = (Gravity) resultList.elementAt(j);
            c.id = targetId;
         }
      }

      Gravity[] finalList = new Gravity[resultList.size()];
      for (int i = 0 ; i < resultList.size() ; i++) {
         finalList[i] = (Gravity) resultList.elementAt( i );
      }
      CarTracker.restoreColors();
      CarTracker.setCheckpoints( finalList );
   }

   /**
    * Same collect-and-restore scheme as markCells, but over units matched by targetId, installed
    * through CarTracker.setCars. Each unit's targetId is -1 only during the search and is set back
    * afterward, so the scene's tags are unchanged once this returns.
    */
   private static final void markActors(int[] ids) {
      Vector resultList = new Vector();
      for (int i = 0 ; i < ids.length ; i++) {
         int found = 0;
         int targetId = ids[i];
         Vehicle actor;
         while ((actor = getActor(targetId)) != null) {
            resultList.addElement(actor);
            actor.targetId = -1;
            found++;
         }
         for (int j = resultList.size() - found ; j < resultList.size() ; j++) {
            Vehicle a = (Vehicle) resultList.elementAt(j);
            a.targetId = targetId;
         }
      }

      Vehicle[] finalList = new Vehicle[resultList.size()];
      for (int i = 0 ; i < resultList.size() ; i++) {
         finalList[i] = (Vehicle) resultList.elementAt( i );
      }
      CarTracker.restoreColors();
      CarTracker.setCars( finalList );
   }

   /**
    * Chooses state 1 when facing is 0 and state 2 for any other facing value. Case 15100 uses the
    * same 1/2 pair for its segment units.
    */
   private static final void stopPlayer() {
      if (player.facing == 0) {
         player.setState(1);
      } else {
         player.setState(2);
      }
   }

   /**
    * Freezes the player at its waypoint cell's center. It then queues a camera move to a hidden
    * kind-5 unit at the same point and a 600 wait, sends command 107 and starts music. It only
    * queues segments and never calls refreshView. Its callers add text and call
    * spawnMenuIfMissing, and the first tick of the -99 unit calls refreshView.
    */
   private static final void startStoryPhase() {
      int px = player.waypoint.centerX;
      int py = player.waypoint.centerY;
      player.setActive(false);
      // Uses the center read before the player was deactivated, so the player and the hidden
      // camera unit end up on the same coordinates.
      player.setPosition(px, py);
      player.stop();
      // state is written directly after stop(), so the stopped player is left in state 1.
      player.state = 1;
      int[] frameData = {262173};
      Vehicle camera = world.spawnUnit(5, frameData);
      camera.setPosition(px, py);
      camera.visible = false;
      addStoryCamera(camera, false);
      waitFrames(600);
      world.sendCommand(107);
      Device.playMusic(65542, -1);
   }

   /**
    * Plays the queued segments through refreshView. It then retags actor 6666 with -994 and spawns
    * a kind-6 unit with stepId -994 and repeatDelay 100. When that unit's step is dispatched, case
    * -994 releases every unit tagged -994, the retagged actor among them; this method gives the
    * spawned unit no targetId. If no actor 6666 exists, the retag throws and dispatchStep's catch
    * ends the calling case before its later showMessage and markActors calls.
    */
   private static final void scheduleActorRemoval(int targetId) {
      refreshView();
      Vehicle timer = getActor( 6666 );
      timer.targetId = -994;
      Vehicle trigger = world.spawnUnit(6, null);
      trigger.stepId = -994;
      trigger.repeatDelay = 100;
}

/**
 * Retags actor 1111 with -995 and spawns a kind-6 unit with stepId -995. Case -995 then runs a
 * counter-driven sequence on that actor before spawning the ending unit. Unlike
 * scheduleActorRemoval, it does not call refreshView.
 */
private static final void scheduleActorSequence(int targetId) {
      Vehicle timer = getActor( 1111 );
      timer.targetId = -995;
      Vehicle trigger = world.spawnUnit(6, null);
      trigger.stepId = -995;
      trigger.repeatDelay = 100;
   }

   /**
    * Returns the phase to its armed layout: check cells on, swap cells off, final cells on. It
    * also switches off the -993 timer and resets CountdownTimer. It needs setupPhase to have run
    * first; with the arrays still null the first loop throws and the catch in dispatchStep ends
    * the case.
    */
   private static final void resetPhaseActors() {
      for (int p = 0 ; p < checkIds.length ; p++) {
         getCell(checkIds[p]).active = true;
         getCell(swapIds[p]).active = false;
      }
      for (int p = 0 ; p < finalIds.length ; p++) {
         getCell(finalIds[p]).active = true;
      }
      getActor(-993).setActive(false);
      CountdownTimer.reset();
   }

   /**
    * Arms a reach-the-checkpoints phase. It stores the id arrays and outcome steps and tags each
    * check cell with -992. Each swap cell is parked inactive on top of its check cell, and one
    * -993 timer unit is made to exist, left off. Invalid input prints a stack trace and leaves the
    * previous phase state untouched. Invalid means timerMs of zero or less, or checks and swaps of
    * different lengths.
    */
   private static final void setupPhase(int[] checks, int[] swaps, int[] finals, int timerMs, int successStep, int failStep) {
      if (timerMs <= 0 || checks.length != swaps.length) {
         new IllegalArgumentException().printStackTrace();
         return;
      }
      checkIds = checks;
      swapIds = swaps;
      finalIds = finals;
      StoryTriggers.successStep = successStep;
      StoryTriggers.failStep = failStep;
      for (int p = 0 ; p < checks.length ; p++) {
         Gravity a = getCell(checks[p]);
         Gravity b = getCell(swaps[p]);
         // -992 is the same value as the dispatchStep case that counts reached check cells.
         a.tileHeight = -992;
         b.setCenter(a.centerX, a.centerY);
         a.active = true;
         b.active = false;
      }
      // An existing -993 timer is reused as it is, so it keeps the repeatDelay it was created
      // with; only a newly spawned one takes timerMs.
      Vehicle timer = getActor(-993);
      if (timer == null) {
         timer = world.spawnUnit(6, null);
         timer.targetId = -993;
         timer.stepId = -993;
         timer.repeatDelay = timerMs;
      }
      // New or reused, the timer starts off; case -992 switches it on after the last check.
      timer.setActive(false);
   }

   /**
    * Handles one target pair in the 25xxx puzzle, and only while the trigger unit is still active.
    * It then awards points, switches the trigger off, switches its final unit on and recolors the
    * player's waypoint cell. Last, it dispatches 25999 to count the hit. A second call for the
    * same pair does nothing until something reactivates the trigger, as tick 15 of
    * handleStateTransition does.
    */
   private static final void applyHighlight(int triggerId, int finalId) {
      Vehicle trigger = getActor(triggerId);
      if (trigger.active) {
         awardPoints(200);
         trigger.setActive(false);
         getActor(finalId).setActive(true);
         player.waypoint.color = -8380384;
         // This nested dispatch leaves currentStep at 25999 when the calling case returns.
         dispatchStep(25999);
      }
   }

   /**
    * Cycle driven by the calling step's counter. Tick 1 starts the timer unit and resets its
    * animation. Tick 5 disables the target cell and shows secondId, and tick 11 hides both units.
    * Tick 15 re-enables the cell, shows finalId, stops triggerActor and zeroes the counter, so a
    * later run starts again at tick 1. Other ticks only count. For case 25201 the cell is 25101
    * and finalId is 25301, the unit applyHighlight checks.
    */
   private static final void handleStateTransition(int targetId, int timerId, int finalId, int secondId) {
      incrementStepCounter();
      if (getStepCounter() == 1) {
         Vehicle timer = getActor(timerId);
         timer.setActive(true);
         timer.resetAnimTime();
      } else if (getStepCounter() == 5) {
         getCell(targetId).active = false;
         getActor(secondId).setActive(true);
      } else if (getStepCounter() == 11) {
         getActor(timerId).setActive(false);
         getActor(secondId).setActive(false);
      } else if (getStepCounter() == 15) {
         getCell(targetId).active = true;
         getActor(finalId).setActive(true);
         triggerActor.setActive(false);
         setStepCounter(0);
      }
   }

   /**
    * Blinks a cell by counter parity: even ticks get one color, odd ticks the other. At tick 39,
    * which is odd, the counter is zeroed and triggerActor stopped, so the blink ends on the
    * odd-tick color after 39 dispatches.
    */
   private static final void updateHighlightColor(int cellId) {
      incrementStepCounter();
      int step = getStepCounter();
      if (step % 2 == 0) {
         getCell(cellId).color = -8323073;
      } else {
         getCell(cellId).color = 8421504;
      }
      if (step == 39) {
         setStepCounter( 0 );
         triggerActor.setActive(false);
      }
   }

   /**
    * Spawns a kind-7 unit that takes the source's velocity, position and halfHeight, with points
    * set to 5. Its stepId comes from the source's pendingId. The unit is returned so callers can
    * overwrite stepId, as case 12005 does with 12010.
    */
   private static final Vehicle cloneActor(Vehicle source) {
      int[] frameData = {327752, -1, 393216, 393216};
      Vehicle clone = world.spawnUnit(7, frameData);
      world.sendMessage( 8, clone );
      clone.setVelocity(source.velX, source.velY);
      clone.setPosition(source.posX, source.posY);
      clone.halfHeight = source.halfHeight;
      clone.points = 5;
      clone.stepId = source.pendingId;
      return clone;
   }

   /**
    * Calls getActor again until it returns null, so it ends only if release makes the unit
    * unfindable by targetId. A targetId with no units returns at once.
    */
   private static final void removeAllActors(int targetId) {
      Vehicle actor;
      while ((actor = getActor(targetId)) != null) {
         actor.release();
      }
   }

   /**
    * Creates count kind-1 units around the player's waypoint. The pre-decrement loop runs exactly
    * count times: 3 gives three units, and zero or a negative count gives none. Each unit is
    * placed at a random angle by placeActorOnCell, given that cell as its waypoint, made solid,
    * launched with 80000 and stunned for 1000.
    */
   private static final void spawnBurst(int count) {
      int[] frameData = {196620, -1, 196621, 196621};
      while (--count >= 0) {
         Vehicle drone = world.spawnUnit(1, frameData);
         drone.bonus = 1;
         drone.halfHeight = 960;
         world.sendMessage(8, drone);
         // Placement comes before setWaypoint and launch, so each launch starts from the ring
         // position after the cell's gravity has been applied.
         placeActorOnCell(drone, player.waypoint, FixedMath.nextRandom(360));
         drone.setWaypoint(player.waypoint);
         drone.solid = true;
         drone.launch(80000);
         drone.stunTimer = 1000;
      }
   }

   /**
    * Hands the camera back to the player after a scripted focus on another unit.
    */
   private static final void attachPlayer() {
      getCamera().setTarget(player);
   }

   /**
    * Adds 200 to the score and queues a popup at the player's position holding x, y, 0 and then
    * the digits of 200. Popups.splitDigits returns the digit count and the digits are read from
    * Popups.digits, so the array has count + 3 slots; with 3 digits it holds 6 ints.
    */
   private static final void awardPoints(int packed) {
      LevelProgress.addScore(200, true);
      int digitCount = Popups.splitDigits(200);
      int[] frameIds = new int[digitCount + 3];
      frameIds[0] = player.posX;
      frameIds[1] = player.posY;
      frameIds[2] = 0;
      for (int d = 0 ; d < digitCount ; d++) {
         frameIds[d + 3] = Popups.digits[d];
      }
      Popups.addPopupEntry(frameIds);
   }

   /**
    * Bounds the value from above only: 7 becomes 5, and 3 stays 3.
    */
   private static final void setHealth(int level) {
      Quota.health = Math.min(level, 5);
   }

   /**
    * Places v on a ring around g's center at the given angle, then applies g's gravity to it. Each
    * offset is the fixed-point cos or sin shifted left 6 and right 8, which multiplies by 64/256,
    * one quarter, rounding toward negative infinity. A cos of 1000 gives an x offset of 250, and
    * -1001 gives -251.
    */
   private static final void placeActorOnCell(Vehicle v, Gravity g, int angle) {
      int cosVal = FixedMath.cos(angle);
      int sinVal = FixedMath.sin(angle);
      v.setPosition((cosVal << 6 >> 8) + g.centerX, (sinVal << 6 >> 8) + g.centerY);
      g.applyGravity(v);
   }



   private static final Camera getCamera() {
      return world.getCamera();
   }

   /**
    * Looks a unit up by targetId. Most cases dereference the result directly, so a missing id
    * throws inside dispatchStep and the catch there ends only that case.
    */
   private static final Vehicle getActor(int targetId) {
      return world.findUnit(targetId);
   }

   /**
    * Looks a cell up by its id. markCells and case 17003 set a cell's id to -1, which keeps it out
    * of later lookups for its former id.
    */
   private static final Gravity getCell(int cellId) {
      return world.getBody(cellId);
   }

   /**
    * Linear search for the entry keyed by currentStep. A step with no entry, or a null table,
    * reads as 0. The first-dispatch checks in cases 5002 and 15002 rely on this.
    */
   private static final int getStepCounter() {
      for (int i = 0 ; stepCounters != null && i < stepCounters.length ; i++) {
         if (stepCounters[i][0] == currentStep) {
            return stepCounters[i][1];
         }
      }
      return 0;
   }

   /**
    * Writes every entry keyed by currentStep but never creates one. Setting a count for a step
    * that has never been incremented has no effect, and it still reads 0.
    */
   private static final void setStepCounter(int count) {
      for (int i = 0 ; stepCounters != null && i < stepCounters.length ; i++) {
         if (stepCounters[i][0] == currentStep) {
            stepCounters[i][1] = count;
         }
      }
   }

   /**
    * Bumps the entry for currentStep, or appends {currentStep, 1} when none exists. Appending
    * copies the row references into an array one longer, so the table only grows. With entries for
    * steps 5 and 7, a first increment of step 9 gives three rows, with 9 at count 1.
    */
   private static final void incrementStepCounter() {
      // getStepCounter() + 1 is the count the table will hold after this call, for example 1 on a
      // step's first dispatch. It is passed to PlaybackControl before the table changes.
      PlaybackControl.advanceTo(getStepCounter() + 1, currentStep );
      for (int i = 0 ; stepCounters != null && i < stepCounters.length ; i++) {
         if (stepCounters[i][0] == currentStep) {
            stepCounters[i][1]++;
            return;
         }
      }
      if (stepCounters == null) {
         stepCounters = new int[][] { { currentStep, 1 } };
      } else {
         int[][] newCounters = new int[stepCounters.length + 1][];
         for (int i = 0 ; i < stepCounters.length ; i++) {
            newCounters[i] = stepCounters[i];
         }
         newCounters[stepCounters.length] = new int[] { currentStep, 1 };
         stepCounters = newCounters;
      }
   }

   /**
    * Same effect as setStepCounter(0): zeroes existing entries for currentStep and adds none.
    */
   private static final void resetStepCounter() {
      for (int i = 0 ; stepCounters != null && i < stepCounters.length ; i++) {
         if (stepCounters[i][0] == currentStep) {
            stepCounters[i][1] = 0;
         }
      }
   }

   private static final void finishLevel() {
      world.finishLevel();
   }

   /**
    * Fills the pending fields before world.showMessage() runs, then resets the HUD timer.
    */
   private static final void showMessage(String text, int durationMs) {
      pendingText = text;
      pendingDuration = durationMs;
      world.showMessage();
      Hud.resetTimer();
   }

   /**
    * Queues a camera-track segment for target, passing panToPlayer through unchanged. A null
    * target, which getActor returns for a missing id, prints a stack trace instead of throwing, so
    * the caller goes on queuing its remaining segments.
    */
   private static final void addStoryCamera(Vehicle target, boolean panToPlayer) {
      if (target == null) {
         new Error("[ERROR] Triggers.addStoryCamera() recieved an invalid object.").printStackTrace();
      } else {
         SceneController.addTrackSegment(target, panToPlayer);
      }
   }

   /**
    * Queues a pause; zero or negative values add nothing.
    */
   private static final void waitFrames(int frames) {
      if (frames <= 0) {
         return;
      }
      SceneController.addWaitSegment(frames);
   }

   /**
    * Ends the queued run with a camera track back to the player and starts the scene. Segments
    * must be queued before this call to play in the same run.
    */
   private static final void refreshView() {
      addStoryCamera(player, false);
      SceneController.startScene( world );
   }

   /**
    * Creates the -99 unit, whose third tick finishes the level, only when no unit tagged -99
    * exists. Before spawning, the current trigger's stepId becomes -1. No case handles -1, so
    * dispatching that trigger again reaches the empty default.
    */
   private static final void spawnMenuIfMissing() {
      if (getActor(-99) == null) {
         if (triggerActor != null) {
            triggerActor.stepId = -1;
         }
         Vehicle menu = world.spawnUnit(6, null);
         menu.stepId = -99;
         menu.repeatDelay = 50;
      }
   }

   /**
    * Entry point when a unit reaches its step. The unit is stored first because many cases act on
    * triggerActor, and then its stepId is dispatched.
    */
   public static final void setTriggerActor(Vehicle v) {
      triggerActor = v;
      dispatchStep( v.stepId );
   }

   /**
    * Runs the reaction for stepId. It is re-entrant: cases call it for follow-up steps, and each
    * call overwrites currentStep. Any Exception thrown inside a case is printed and swallowed,
    * ending only that case; for example, a null unit from getActor. An id with no case does
    * nothing.
    */
   public static final void dispatchStep(int stepId) {
      currentStep = stepId;
      try {
         switch (currentStep) {
            // Three-tick ending. Tick 1 restores car colors, resets PlaybackControl and plays the
            // queued segments. Tick 2 turns the player one way or the other by facing and drifts
            // it ten times. Tick 3 finishes the level and stops this unit, and later ticks do
            // nothing.
            case -99: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  CarTracker.restoreColors();
                  PlaybackControl.reset( -1, 0, new int[] { 0 });
                  refreshView();
                  return;
               }
               if (getStepCounter() == 2) {
                  if (player.facing == 0) {
                     player.turnLeft();
                  } else {
                     player.turnRight();
                  }
                  for (int i = 0 ; i < 10 ; i++) {
                     player.drift();
                  }
                  return;
               }
               if (getStepCounter() == 3) {
                  finishLevel();
                  triggerActor.setActive(false);
               }
               return;
            }
            case 1: {
               finishLevel();
               return;
            }
            // Spawns a copy of the trigger; the copy keeps the stepId taken from the trigger's
            // pendingId.
            case 2: {
               cloneActor(triggerActor);
               return;
            }
            case 3: {
               player.launch(15000);
               player.setState(50);
               return;
            }
            // Disables the player's current waypoint cell and marks its center with a visible
            // kind-5 unit. The marker and a kind-6 timer both carry targetId -994. When the
            // timer's step -994 is dispatched, removeAllActors(-994) releases both.
            case 4: {
               Gravity g = player.waypoint;
               g.active = false;
               int[] frameData = {327688};
               Vehicle camera = world.spawnUnit(5, frameData);
               camera.targetId = -994;
               camera.setPosition(g.centerX, g.centerY);
               camera.visible = true;
               Vehicle timer = world.spawnUnit(6, null);
               timer.targetId = -994;
               timer.stepId = -994;
               timer.repeatDelay = 1000;
               return;
            }
            // Creates the -996 timer and shows HUD string 107 only when no such timer exists. A
            // repeat dispatch while it exists restarts its stateTime, but only if the found unit
            // is kind 6. Case -996 later releases the timer and hides the HUD.
            case 5: {
               int timerId = -996;
               Vehicle timer;
               if ((timer = getActor(timerId)) == null) {
                  timer = world.spawnUnit(6, null);
                  timer.targetId = -996;
                  timer.stepId = -996;
                  timer.repeatDelay = 300;
                  Hud.show(Device.getString(107), -1);
                  Hud.resetTimer();
               } else if (timer.kind == 6) {
                  timer.stateTime = 0;
               }
               return;
            }
            case 6: {
               showMessage(Device.getString(108), 15000);
               triggerActor.setActive(false);
               return;
            }
            // Sequence on the unit that scheduleActorSequence tagged -995. Tick 1 puts the camera
            // on it and sends command 106. Ticks 8 and 18 swap its frames and reapply its current
            // state, and tick 18 also sends 107. Tick 28 stops this trigger and spawns the ending
            // unit. Ticks in between only count.
            case -995: {
               incrementStepCounter();
               Vehicle timer = getActor(-995);
               if (getStepCounter() == 1) {
                  getCamera().setTarget( timer );
                  world.sendCommand(106);
               } else if (getStepCounter() == 8) {
                  timer.setFrames( new int[] {327692} );
                  timer.setState(timer.state);
               } else if (getStepCounter() == 18) {
                  timer.setFrames( new int[] {327693} );
                  timer.setState(timer.state);
                  world.sendCommand(107);
               } else if (getStepCounter() == 28) {
                  triggerActor.setActive(false);
                  spawnMenuIfMissing();
               }
               return;
            }
            // Releases every unit tagged -994, including the dispatching trigger when it carries
            // that tag, as case 4's timer does.
            case -994: {
               removeAllActors(-994);
               return;
            }
            // Phase timer expiry: rearms the phase before dispatching failStep. With failStep -1,
            // as step 20001 sets it, nothing further runs.
            case -993: {
               resetPhaseActors();
               dispatchStep(failStep);
               return;
            }
            // A check cell was reached. The loop finds the check cell that is the player's
            // waypoint and swaps it for its paired cell; if none matches, only the count advances.
            // When the count equals the number of checks, the phase completes, for example at 2
            // for step 20001. The counter is reset, the -993 timer starts and feeds
            // CountdownTimer, the final cells go off and successStep runs.
            case -992: {
               incrementStepCounter();
               Gravity g = null;
               for (int p = 0 ; p < checkIds.length ; p++) {
                  g = getCell(checkIds[p]);
                  if (g == player.waypoint) {
                     g.active = false;
                     getCell(swapIds[p]).active = true;
                     break;
                  }
               }
               if (getStepCounter() == checkIds.length) {
                  // The reset must precede dispatchStep(successStep), which changes currentStep.
                  // Done afterwards, it would zero the success step's counter instead.
                  resetStepCounter();
                  Vehicle trigger = getActor(-993);
                  trigger.setActive(true);
                  CountdownTimer.setSource(trigger);
                  for (int p = 0 ; p < finalIds.length ; p++) {
                     getCell(finalIds[p]).active = false;
                  }
                  dispatchStep(successStep);
               }
               return;
            }
            // Queues a pan to 202, a pause, and three text lines with camera stops on 1111 and
            // 202. It then plays them and shows message 91.
            case 200: {
               addStoryCamera(getActor(202), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(133), SceneController.firstSlot );
               addStoryCamera(getActor(1111), false);
               SceneController.addTextSegment(Device.getString(136), 0);
               addStoryCamera(getActor(202), false);
               SceneController.addTextSegment(Device.getString(137), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString( 91 ), -1);
               return;
            }
            // Stops this trigger and gives the camera back to the player.
            case 202: {
               triggerActor.setActive(false);
               attachPlayer();
               return;
            }
            // Awards points on every dispatch and advances a three-stage reveal. Each stage
            // releases one unit (210, 220, 230), activates the next units and aims the camera at a
            // newly active one. Only stage 1 queues text and calls refreshView, and stage 3 also
            // hides the HUD. Cases 212, 222 and 232 hide each stage's units afterwards.
            case 201: {
               incrementStepCounter();
               awardPoints(200);
               if (getStepCounter() == 1) {
                  getActor(210).release();
                  getActor(211).setActive(true);
                  getActor(212).setActive(true);
                  getCamera().setTarget(getActor(211));
                  SceneController.addTextSegment(Device.getString(134), SceneController.firstSlot );
                  refreshView();
               } else if (getStepCounter() == 2) {
                  getActor(220).release();
                  getActor(221).setActive(true);
                  getActor(222).setActive(true);
                  getActor(240).setActive(true);
                  getCamera().setTarget(getActor(221));
               } else if (getStepCounter() == 3) {
                  getActor(230).release();
                  getActor(211).setActive(true);
                  getActor(221).setActive(true);
                  getActor(231).setActive(true);
                  getActor(232).setActive(true);
                  Hud.hide();
                  getCamera().setTarget(getActor(240));
               }
               return;
            }
            // Queues and plays its text on the first dispatch only; later dispatches just count.
            case 266: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  SceneController.addTextSegment(Device.getString(135), SceneController.firstSlot );
                  refreshView();
               }
               return;
            }
            case 212: {
               getActor(211).setActive(false);
               getActor(212).setActive(false);
               attachPlayer();
               return;
            }
            case 222: {
               getActor(221).setActive(false);
               getActor(222).setActive(false);
               attachPlayer();
               return;
            }
            // Hides all four units of the last reveal stage, queues two texts and starts the -995
            // sequence on actor 1111, which does not call refreshView.
            case 232: {
               getActor(211).setActive(false);
               getActor(221).setActive(false);
               getActor(231).setActive(false);
               getActor(232).setActive(false);
               SceneController.addTextSegment(Device.getString(138), 0);
               SceneController.addTextSegment(Device.getString(139), SceneController.firstSlot );
               scheduleActorSequence(1111);
               return;
            }
            // Death watcher spawned by step 93001. While the player stays in the dying state, the
            // latch lets retryStep run once. A later death dispatches it again, but only after at
            // least one dispatch has seen the player alive.
            case -997: {
               if (player.isDying()) {
                  if (!waiting) {
                     waiting = true;
                     dispatchStep(retryStep);
                  }
               } else {
                  waiting = false;
               }
               return;
            }
            // Expiry of the timer created by case 5: it releases itself and hides the HUD text
            // shown there.
            case -996: {
               triggerActor.release();
               Hud.hide();
               return;
            }
            // Queues pans to 1004 and 1009 with text and plays them through scheduleActorRemoval's
            // refreshView. It then shows message 92 and marks units tagged stepId + 1, that is
            // 1002.
            case 1001: {
               addStoryCamera(getActor(1004), true);
               waitFrames( 2200 );
               addStoryCamera(getActor(1009), false);
               SceneController.addTextSegment(Device.getString(140), 0);
               SceneController.addTextSegment(Device.getString(141), SceneController.firstSlot );
               scheduleActorRemoval(6666);
               showMessage(Device.getString(92), 7000);
               markActors(new int[] { stepId + 1 });
               return;
            }
            // Freezes the player, queues closing text and spawns the ending unit; the first tick
            // of that unit calls refreshView.
            case 1002: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(142), 0);
               spawnMenuIfMissing();
               return;
            }
            case 2001: {
               addStoryCamera(getActor(2080), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(143), 0);
               SceneController.addTextSegment(Device.getString(144), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(93), 20000);
               markActors(new int[] { stepId + 1 });
               return;
            }
            // Collect step. Every dispatch counts, and the dispatching unit's targetId becomes -1
            // so later lookups for 2002 skip it. Once the count reaches requiredCount, cell 1010
            // and unit 2010 are enabled and 2010 becomes the only marked target. A camera visit to
            // 2010 is then queued and played.
            case 2002: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  timerId = 2010;
                  int timerId2 = 1010;
                  Vehicle animation = getActor(timerId);
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(145), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 2010: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(146), 0);
               spawnMenuIfMissing();
               return;
            }
            case 3001: {
               addStoryCamera(getActor(3002), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(147), 0);
               SceneController.addTextSegment(Device.getString(148), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(94), 20000);
               markActors(new int[] { stepId + 1 });
               return;
            }
            // Each of these three ids has its own counter, so each spawns three units on its first
            // dispatch only and then dispatches 3080. Case 3080 acts only on its own first
            // dispatch. Reaching 3004 and then 3003 therefore gives two bursts but one reveal.
            case 3003:
            case 3004:
            case 3005: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  spawnBurst( 3 );
                  dispatchStep(3080);
               }
               return;
            }
            // Reveal for the 3000 series, run once: enables cell 1010 and unit 3100, marks 3100
            // and queues a camera visit to it.
            case 3080: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  int timerId = 3100;
                  int timerId2 = 1010;
                  Vehicle animation = getActor(timerId);
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(149), SceneController.firstSlot );
                  refreshView();
               }
               return;
            }
            case 3100: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(150), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(151), 0);
               spawnMenuIfMissing();
               return;
            }
            // Marks stepId + 2, that is 4003; unit 4002 only receives the opening pan.
            case 4001: {
               addStoryCamera(getActor(4002), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(152), 0);
               SceneController.addTextSegment(Device.getString(153), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 2 });
               return;
            }
            // Same collect scheme as case 2002. On reaching requiredCount it enables cells 4010
            // and 4000 and sets PlaybackControl.cooldown to 1000. It then queues camera stops on
            // 4050 and on unit 4100 before playing them.
            case 4003: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 4100;
                  timerId2 = 4000;
                  Vehicle animation = getActor(timerId);
                  sprite = getCell(timerId2);
                  sprite.active = true;
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(4050), false);
                  SceneController.addTextSegment(Device.getString(154), 0);
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(155), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 4100: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(156), 0);
               SceneController.addTextSegment(Device.getString(157), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Three camera stops (1111, 5200, 5100) with pauses and text, then plays them and
            // shows message 96; nothing is marked here.
            case 5001: {
               addStoryCamera(getActor(1111), false);
               waitFrames( 600 );
               addStoryCamera(getActor(5200), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(158), 0);
               addStoryCamera(getActor(5100), false);
               waitFrames( 500 );
               SceneController.addTextSegment(Device.getString(159), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(96), 20000);
               return;
            }
            // Alternates between two ticks. Tick 0 copies whether 5300 to 5302 are active onto
            // indicators 5400 to 5402 and moves to tick 1. Tick 1 zeroes the counter, hides the
            // indicators and accepts at most one target whose heading window holds compass. The
            // windows are 247 to 293 for 5300, 0 to 45 for 5301 and 135 to 180 for 5302, checked
            // in that order.
            case 5002: {
               boolean moveNorth = false;
               boolean moveEast = false;
               boolean moveSouth = false;
               // Maps headings of -360 and above into 0 to 359. For example, -90 gives 270, which
               // falls in the 5300 window.
               int compass = (player.heading + 360) % 360;
               moveNorth = getActor(5300).active;
               moveEast = getActor(5301).active;
               moveSouth = getActor(5302).active;
               boolean moved = false;
               if (getStepCounter() == 0) {
                  incrementStepCounter();
                  getActor(5400).setActive(moveNorth);
                  getActor(5401).setActive(moveEast);
                  getActor(5402).setActive(moveSouth);
               } else if (getStepCounter() == 1) {
                  setStepCounter( 0);
                  getActor(5400).setActive(false);
                  getActor(5401).setActive(false);
                  getActor(5402).setActive(false);
                  // Clearing the local flag on a hit lets the all-cleared check below count that
                  // hit in the same dispatch.
                  if (moveNorth && compass >= 247 && compass <= 293) {
                     moveNorth = false;
                     moved = true;
                     awardPoints(200);
                     getActor(5200).setActive(false);
                     getActor(5300).setActive(false);
                  } else if (moveEast && compass >= 0 && compass <= 45) {
                     moveEast = false;
                     moved = true;
                     awardPoints(200);
                     getActor(5201).setActive(false);
                     getActor(5301).setActive(false);
                  } else if (moveSouth && compass >= 135 && compass <= 180) {
                     moveSouth = false;
                     moved = true;
                     awardPoints(200);
                     getActor(5202).setActive(false);
                     getActor(5302).setActive(false);
                  }
                  // All three cleared: the copies tagged 5999 are released, 5100 is stopped,
                  // closing text is queued and the -995 sequence is started. The return skips
                  // re-enabling 5100.
                  if (!moveNorth && !moveEast && !moveSouth) {
                     removeAllActors(5999);
                     getActor(5100).setActive(false);
                     addStoryCamera(getActor(1111), false);
                     waitFrames( 600 );
                     SceneController.addTextSegment(Device.getString(160), 0);
                     SceneController.addTextSegment(Device.getString(161), SceneController.firstSlot );
                     scheduleActorSequence(1111);
                     return;
                  }
                  // A hit that leaves targets remaining re-enables 5100 so it spawns more copies.
                  if (moved) {
                     getActor(5100).setActive(true);
                  }
               }
               return;
            }
            // Spawns one copy per dispatch around the player's waypoint, with orbitCount 6. Counts
            // 1 to 5 copy 5101 at heading - 180 + count * 60 degrees. Count 6 stops 5100 and
            // refocuses on the player. Counts 7 to 11 copy 5102 at heading - 180 + (count - 6) *
            // 60, and any later count only stops and refocuses. With heading 90 and count 2 the
            // angle is 30. The counter is never reset here.
            case 5100: {
               incrementStepCounter();
               int orbitCount = 6;
               if (getStepCounter() < orbitCount) {
                  int orbitAngle = player.heading - 180 + ( getStepCounter() * 360) / orbitCount;
                  int timerId = 5101;
                  int timerId2 = 5999;
                  Vehicle animation = world.copyUnit(getActor(timerId));
                  animation.setActive(true);
                  world.sendMessage( 8, animation );
                  // Tag 5999 lets case 5002 release every copy with removeAllActors(5999).
                  animation.targetId = timerId2;
                  placeActorOnCell(animation, player.waypoint, orbitAngle);
                  getCamera().setTarget(animation);
               } else if (getStepCounter() == orbitCount) {
                  getActor(5100).setActive(false);
                  attachPlayer();
               } else if (getStepCounter() <= orbitCount * 2 - 1) {
                  int orbitAngle = player.heading - 180 + ( ( getStepCounter() - orbitCount) * 360) / orbitCount;
                  int timerId = 5102;
                  int timerId2 = 5999;
                  Vehicle animation = world.copyUnit(getActor(timerId));
                  animation.setActive(true);
                  world.sendMessage( 8, animation );
                  animation.targetId = timerId2;
                  placeActorOnCell(animation, player.waypoint, orbitAngle);
                  getCamera().setTarget(animation);
               } else {
                  getActor(5100).setActive(false);
                  attachPlayer();
               }
               return;
            }
            // Marks stepId + 4, that is 6005.
            case 6001: {
               addStoryCamera(getActor(6020), true);
               waitFrames( 2200 );
               addStoryCamera(getActor(6002), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(162), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(163), 0);
               scheduleActorRemoval(6666);
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 4 });
               return;
            }
            // Same as case 4003, with unit 6100, cell 6000 and camera stop 6040.
            case 6005: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 6100;
                  timerId2 = 6000;
                  Vehicle animation = getActor(timerId);
                  sprite = getCell(timerId2);
                  sprite.active = true;
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(6040), false);
                  SceneController.addTextSegment(Device.getString(164), SceneController.firstSlot );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 6100: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(165), 0);
               spawnMenuIfMissing();
               return;
            }
            // Marks 7005; case 7003 only spawns a burst on its first dispatch.
            case 7001: {
               addStoryCamera(getActor(7002), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(166), 0);
               SceneController.addTextSegment(Device.getString(167), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 4 });
               return;
            }
            case 7003: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  spawnBurst( 3 );
               }
               return;
            }
            // Collect step for 7001; on reaching requiredCount it enables cells 4010 and 1010 and
            // reveals unit 7100 with camera stop 7040.
            case 7005: {
               incrementStepCounter();
               triggerActor.targetId = -1;
               if (getStepCounter() >= requiredCount) {
                  PlaybackControl.cooldown = 1000;
                  getCell(4010).active = true;
                  getCell(1010).active = true;
                  int timerId = 7100;
                  Vehicle animation = getActor(timerId);
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(7040), false);
                  SceneController.addTextSegment(Device.getString(164), SceneController.firstSlot );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 7100: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(168), 0);
               SceneController.addTextSegment(Device.getString(169), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            case 8001: {
               addStoryCamera(getActor(8002), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(170), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(171), 0);
               refreshView();
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 4 });
               return;
            }
            // Same as case 7005, with cell 8000, unit 8100 and camera stop 8040.
            case 8005: {
               incrementStepCounter();
               triggerActor.targetId = -1;
               if (getStepCounter() >= requiredCount) {
                  PlaybackControl.cooldown = 1000;
                  getCell(4010).active = true;
                  getCell(8000).active = true;
                  int timerId = 8100;
                  Vehicle animation = getActor(timerId);
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(8040), false);
                  SceneController.addTextSegment(Device.getString(164), SceneController.firstSlot );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 8100: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(175), 0);
               SceneController.addTextSegment(Device.getString(176), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            case 9001: {
               addStoryCamera(getActor(9005), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(177), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(178), 0);
               refreshView();
               showMessage(Device.getString(97), 20000);
               markActors(new int[] { stepId + 4 });
               return;
            }
            // Each id spawns three units on its own first dispatch only.
            case 9003:
            case 9004: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  spawnBurst( 3 );
               }
               return;
            }
            // On reaching requiredCount this only activates 9010; the reveal runs in case 9010.
            case 9005: {
               incrementStepCounter();
               triggerActor.targetId = -1;
               if (getStepCounter() >= requiredCount) {
                  getActor(9010).setActive(true);
               }
               return;
            }
            // markActors runs after refreshView here, unlike the other reveals; it still installs
            // 9100 as the only target.
            case 9010: {
               triggerActor.setActive(false);
               int timerId = 9100;
               int timerId2 = 9000;
               Vehicle animation = getActor(timerId);
               Gravity g = getCell(timerId2);
               g.active = true;
               animation.setActive(true);
               waitFrames( 600 );
               addStoryCamera(animation, false);
               SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
               refreshView();
               markActors(new int[] { timerId });
               return;
            }
            case 9100: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(179), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(180), 0);
               spawnMenuIfMissing();
               return;
            }
            // Sets PlaybackControl.active and plays an opening pan to 10303; nothing is marked.
            case 10001: {
               PlaybackControl.active = true;
               SceneController.addTextSegment(Device.getString(181), SceneController.firstSlot );
               waitFrames( 600 );
               addStoryCamera(getActor(10303), false);
               SceneController.addTextSegment(Device.getString(182), 0);
               refreshView();
               showMessage(Device.getString(98), 20000);
               return;
            }
            // On the second dispatch, starts the cue tour in 10099 and then stops this trigger.
            // The nested call leaves triggerActor unchanged, so the unit that dispatched 10002 is
            // the one switched off.
            case 10002: {
               incrementStepCounter();
               if (getStepCounter() == 2) {
                  dispatchStep(10099);
                  triggerActor.setActive(false);
               }
               return;
            }
            // Cases 10011 to 10013 act only while their paired unit 10301 to 10303 is active,
            // which case 10999 arranges one at a time. Each accepted dispatch advances 10999 by
            // one stage and awards points.
            case 10011: {
               if (getActor(10301).active) {
                  dispatchStep(10999);
                  awardPoints(200);
               }
               return;
            }
            case 10012: {
               if (getActor(10302).active) {
                  dispatchStep(10999);
                  awardPoints(200);
               }
               return;
            }
            case 10013: {
               if (getActor(10303).active) {
                  dispatchStep(10999);
                  awardPoints(200);
               }
               return;
            }
            // Makes an active copy of each of the five cue units with stepId 10199. It queues a
            // camera stop on each original cue, then plays them.
            case 10099: {
               int[] segmentCueIds = {10101, 10102, 10103, 10104, 10105};
               for (int c = 0 ; c < segmentCueIds.length ; c++) {
                  Vehicle cue = getActor(segmentCueIds[c]);
                  Vehicle track = world.copyUnit(cue);
                  track.setActive(true);
                  track.stepId = 10199;
                  addStoryCamera(cue, false);
               }
               refreshView();
               return;
            }
            // Acts on the fifth counted dispatch, for instance one per cue copy. The counter is
            // reset before the nested dispatch, which changes currentStep, so the next tour counts
            // from 0. Then 10999 advances and message 110 shows.
            case 10199: {
               incrementStepCounter();
               if (getStepCounter() == 5) {
                  resetStepCounter();
                  dispatchStep(10999);
                  showMessage(Device.getString(110), 10000);
               }
               return;
            }
            // Blinks cell 10011 by parity like updateHighlightColor, but with no stop count. From
            // the second dispatch on, it also hides unit 10311.
            case 10301: {
               incrementStepCounter();
               Gravity g = null;
               if (getStepCounter() % 2 == 0) {
                  g = getCell(10011);
                  g.color = -8323073;
               } else {
                  g = getCell(10011);
                  g.color = 8421504;
               }
               if (getStepCounter() > 1) {
                  getActor(10311).setActive(false);
               }
               return;
            }
            // Same as case 10301, for cell 10012 and unit 10312.
            case 10302: {
               incrementStepCounter();
               Gravity g = null;
               if (getStepCounter() % 2 == 0) {
                  g = getCell(10012);
                  g.color = -8323073;
               } else {
                  g = getCell(10012);
                  g.color = 8421504;
               }
               if (getStepCounter() > 1) {
                  getActor(10312).setActive(false);
               }
               return;
            }
            // Same as case 10301, for cell 10013 and unit 10313.
            case 10303: {
               incrementStepCounter();
               Gravity g = null;
               if (getStepCounter() % 2 == 0) {
                  g = getCell(10013);
                  g.color = -8323073;
               } else {
                  g = getCell(10013);
                  g.color = 8421504;
               }
               if (getStepCounter() > 1) {
                  getActor(10313).setActive(false);
               }
               return;
            }
            // Six stages, one per dispatch. Odd stages 1, 3 and 5 activate the next pair
            // 1030x/1031x and queue three camera stops on it before playing. Even stages recolor
            // the reached cell and hide its units. Stages 2 and 4 also open new units and replay
            // the cue tour through 10099, and stage 6 activates 10500 instead. Stage 1 comes from
            // 10199, and the even stages come from cases 10011 to 10013.
            case 10999: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  getActor(10301).setActive(true);
                  getActor(10311).setActive(true);
                  addStoryCamera(getActor(10301), false);
                  addStoryCamera(getActor(10301), false);
                  addStoryCamera(getActor(10301), false);
                  refreshView();
               } else if (getStepCounter() == 2) {
                  getCell(10011).color = -8380384;
                  getActor(10301).setActive(false);
                  getActor(10201).setActive(false);
                  getActor(10667).setActive(true);
                  dispatchStep(10099);
               } else if (getStepCounter() == 3) {
                  getActor(10302).setActive(true);
                  getActor(10312).setActive(true);
                  addStoryCamera(getActor(10302), false);
                  addStoryCamera(getActor(10302), false);
                  addStoryCamera(getActor(10302), false);
                  refreshView();
               } else if (getStepCounter() == 4) {
                  getCell(10012).color = -8380384;
                  getActor(10302).setActive(false);
                  getActor(10202).setActive(false);
                  getActor(10204).setActive(true);
                  getActor(10668).setActive(true);
                  getActor(10669).setActive(true);
                  dispatchStep(10099);
               } else if (getStepCounter() == 5) {
                  getActor(10303).setActive(true);
                  getActor(10313).setActive(true);
                  addStoryCamera(getActor(10303), false);
                  addStoryCamera(getActor(10303), false);
                  addStoryCamera(getActor(10303), false);
                  refreshView();
               } else if (getStepCounter() == 6) {
                  getCell(10013).color = -8355712;
                  getActor(10303).setActive(false);
                  getActor(10203).setActive(false);
                  getActor(10500).setActive(true);
               }
               return;
            }
            // Queues closing text and starts the -995 sequence on its first dispatch only.
            case 10500: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  SceneController.addTextSegment(Device.getString(183), 0);
                  SceneController.addTextSegment(Device.getString(184), SceneController.firstSlot );
                  scheduleActorSequence(1111);
               }
               return;
            }
            // Marks 11040 directly; the 2200 and 600 waits are queued back to back after the pan.
            case 11001: {
               addStoryCamera(getActor(11041), true);
               waitFrames( 2200 );
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(185), 0);
               SceneController.addTextSegment(Device.getString(186), SceneController.firstSlot );
               scheduleActorRemoval(6666);
               showMessage(Device.getString(92), 20000);
               markActors(new int[] { 11040 });
               return;
            }
            case 11040: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(189), 0);
               SceneController.addTextSegment(Device.getString(190), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            case 12001: {
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(191), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(192), 0);
               refreshView();
               showMessage(Device.getString(99), 20000);
               return;
            }
            // Copies the trigger and redirects the copy to step 12010.
            case 12005: {
               Vehicle clone = cloneActor(triggerActor);
               clone.stepId = 12010;
               return;
            }
            // Unlike the other collect steps, this compares with ==, so the reveal runs only on
            // the dispatch that makes the count equal requiredCount.
            case 12010: {
               incrementStepCounter();
               if (getStepCounter() == requiredCount) {
                  int timerId = 12040;
                  int timerId2 = 12050;
                  Vehicle animation = getActor(timerId);
                  Gravity g = getCell(timerId2);
                  g.active = true;
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(193), SceneController.firstSlot );
                  refreshView();
               }
               return;
            }
            case 12040: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(194), 0);
               SceneController.addTextSegment(Device.getString(195), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Opening pan on the player, then marks units tagged 13003.
            case 13001: {
               addStoryCamera(player, true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(196), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(197), 0);
               refreshView();
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 2 });
               return;
            }
            // Same collect scheme; reveals unit 13020 after a camera stop on 13010.
            case 13003: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 13020;
                  Vehicle animation = getActor(timerId);
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(13010), false);
                  SceneController.addTextSegment(Device.getString(164), SceneController.firstSlot );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            // Each id spawns three units on its own first dispatch only.
            case 13005:
            case 13006: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  spawnBurst( 3 );
               }
               return;
            }
            case 13020: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(198), 0);
               SceneController.addTextSegment(Device.getString(199), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Marks units tagged 14003.
            case 14001: {
               addStoryCamera(getActor(14003), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(200), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(201), 0);
               refreshView();
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 2 });
               return;
            }
            // Same collect scheme; reveals unit 14060 after a camera stop on 14050.
            case 14003: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 14060;
                  Vehicle animation = getActor(timerId);
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(14050), false);
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 14060: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(202), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(203), 0);
               spawnMenuIfMissing();
               return;
            }
            // Queues text, a stop on 15110, a pause and a second text, then plays them and shows
            // message 100 for 5000.
            case 15001: {
               SceneController.addTextSegment(Device.getString(204), 0);
               addStoryCamera(getActor(15110), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(205), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(100), 5000);
               return;
            }
            // Runs once, because the increment inside the branch makes the zero check fail on
            // later dispatches. It activates the 15100 loop and queues a stop on 15101 with text
            // in secondSlot.
            case 15002: {
               if (getStepCounter() == 0) {
                  incrementStepCounter();
                  getActor(15100).setActive(true);
                  addStoryCamera(getActor(15101), false);
                  SceneController.addTextSegment(Device.getString(206), SceneController.secondSlot );
                  refreshView();
                  showMessage(Device.getString(101), 15000);
               }
               return;
            }
            case 15300: {
               getActor(15101).setActive(true);
               return;
            }
            // Loop driven by one counter tick per dispatch. Ticks 1, 20, 25 to 27 and 45 stage
            // units. Ticks 21 to 24 and 46 to 49 slide the active arm between overlord and
            // spawnPoint in fifths, and the ticks in between only wait. Tick 49 zeroes the counter
            // to repeat from tick 1. When 15113 is active while an arm is out, the counter jumps
            // to 100 to clear everything. Ticks 106 to 109 then slide 15113 before zeroing.
            case 15100: {
               incrementStepCounter();
               Vehicle overlord = getActor(15101);
               Vehicle spawnPoint = getActor(15102);
               Vehicle tracker = getActor(15110);
               Vehicle upper = getActor(15111);
               Vehicle lower = getActor(15112);
               // The forced 100 is written after the increment and before the tick checks, so it
               // is handled in this same call.
               if (getActor(15113).active && ( upper.active || lower.active )) {
                  setStepCounter(100);
               }
               if (getStepCounter() == 1) {
                  tracker.setActive(true);
                  tracker.setPosition(overlord.posX, overlord.posY);
                  upper.setActive(false);
                  lower.setActive(false);
                  getActor(15113).setActive(false);
               } else if (getStepCounter() == 20) {
                  tracker.setActive(false);
                  // Upper arm when the player's posX is smaller than cell 15002's center x; lower
                  // otherwise, equality included.
                  if (player.posX < getCell(15002).centerX) {
                     upper.setActive(true);
                     upper.setPosition(overlord.posX, overlord.posY);
                  } else {
                     lower.setActive(true);
                     lower.setPosition(overlord.posX, overlord.posY);
                  }
                  int timerId = 15399;
                  // The copy of 15300 is tagged 15399 so that tick 25 can find and release it if
                  // it still exists.
                  Vehicle orb = world.copyUnit(getActor(15300));
                  orb.targetId = timerId;
                  orb.setActive(true);
                  orb.exploded = true;
               } else if (getStepCounter() > 20 && getStepCounter() < 25) {
                  // Linear interpolation from overlord y to spawnPoint y: tick 21 is one fifth of
                  // the way and tick 24 four fifths. With overlord y 0 and spawn y 1000, tick 22
                  // gives 400. Tick 25 snaps to the spawn point.
                  int loopY = overlord.posY + (spawnPoint.posY - overlord.posY) * (getStepCounter() - 20) / 5;
                  if (upper.active) {
                     upper.setPosition(upper.posX, loopY);
                  } else {
                     lower.setPosition(lower.posX, loopY);
                  }
               } else if (getStepCounter() == 25) {
                  int x = spawnPoint.posX;
                  int y = spawnPoint.posY;
                  Vehicle seg1 = getActor(15201);
                  Vehicle seg2 = getActor(15202);
                  Vehicle seg3 = getActor(15203);
                  if (upper.active) {
                     upper.setPosition(x, y);
                     // Segments take state 1 with the upper arm and 2 with the lower arm.
                     seg1.setState(1);
                     seg2.setState(1);
                     seg3.setState(1);
                  } else {
                     lower.setPosition(x, y);
                     seg1.setState(2);
                     seg2.setState(2);
                     seg3.setState(2);
                  }
                  seg1.setPosition(x, y);
                  seg2.setPosition(x, y);
                  seg3.setPosition(x, y);
                  spawnPoint.setActive(true);
                  Vehicle orb;
                  if ((orb = getActor( 15399)) != null) {
                     orb.release();
                  }
                  getActor(15101).setActive(false);
               } else if (getStepCounter() == 26) {
                  getActor(15202).setActive(true);
               } else if (getStepCounter() == 27) {
                  getActor(15201).setActive(true);
                  getActor(15203).setActive(true);
               } else if (getStepCounter() == 45) {
                  getActor(15201).setActive(false);
                  getActor(15202).setActive(false);
                  getActor(15203).setActive(false);
                  spawnPoint.setActive(false);
               } else if (getStepCounter() > 45 && getStepCounter() < 50) {
                  // Reverse slide from spawnPoint back toward overlord over ticks 46 to 49, with
                  // the same fifths.
                  int loopY = spawnPoint.posY + (overlord.posY - spawnPoint.posY) * (getStepCounter() - 45) / 5;
                  if (upper.active) {
                     upper.setPosition(upper.posX, loopY);
                  } else {
                     lower.setPosition(lower.posX, loopY);
                  }
                  if (getStepCounter() == 49) {
                     setStepCounter( 0 );
                  }
               } else if (getStepCounter() == 100) {
                  upper.setActive(false);
                  lower.setActive(false);
                  getActor(15201).setActive(false);
                  getActor(15202).setActive(false);
                  getActor(15203).setActive(false);
                  spawnPoint.setActive(false);
               } else if (getStepCounter() > 105 && getStepCounter() < 110) {
                  int loopY = spawnPoint.posY + (overlord.posY - spawnPoint.posY) * (getStepCounter() - 105) / 5;
                  getActor(15113).setPosition(spawnPoint.posX, loopY);
                  if (getStepCounter() == 109) {
                     setStepCounter( 0 );
                  }
               }
               return;
            }
            // On every dispatch, pushes the player with strength 1500 along the angle
            // FixedMath.atan2 gives for the offset from overlord to player.
            case 15101: {
               Vehicle overlord = getActor(15101);
               int dx = player.posX - overlord.posX;
               int dy = player.posY - overlord.posY;
               int angle = FixedMath.atan2(dx, dy);
               player.pushAlong(angle, 1500);
               return;
            }
            // Counts only when the player is not stunned and is in state 53 or 54. Each counted
            // hit shows 15113 at the spawn point, hides the spawn point, both arms and the
            // segments, and awards points. The third hit stops the 15100 loop, stuns the player
            // for 3000 and activates 15500.
            case 15102: {
               if (!player.isStunned() && (player.state == 53 || player.state == 54)) {
                  Vehicle tracker = getActor(15113);
                  Vehicle spawnPoint = getActor(15102);
                  tracker.setActive(true);
                  tracker.setPosition(spawnPoint.posX, spawnPoint.posY);
                  tracker.resetAnimTime();
                  spawnPoint.setActive(false);
                  getActor(15111).setActive(false);
                  getActor(15112).setActive(false);
                  getActor(15201).setActive(false);
                  getActor(15202).setActive(false);
                  getActor(15203).setActive(false);
                  awardPoints(200);
                  incrementStepCounter();
                  if (getStepCounter() == 3) {
                     getActor(15100).setActive(false);
                     player.stunTimer = 3000;
                     getActor(15500).setActive(true);
                  }
               }
               return;
            }
            // Stops this trigger, queues closing text on the player and starts the -995 sequence.
            case 15500: {
               triggerActor.setActive(false);
               addStoryCamera(player, false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(207), 0);
               SceneController.addTextSegment(Device.getString(208), SceneController.firstSlot );
               scheduleActorSequence(1111);
               return;
            }
            // Queues pans to 16002 and 16009 with text, plays them through scheduleActorRemoval,
            // and marks units tagged 16003.
            case 16001: {
               addStoryCamera(getActor(16002), true);
               waitFrames( 2200 );
               SceneController.addTextSegment(Device.getString(209), SceneController.firstSlot );
               addStoryCamera(getActor(16009), false);
               waitFrames( 400 );
               SceneController.addTextSegment(Device.getString(210), 0);
               scheduleActorRemoval(6666);
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 2 });
               return;
            }
            // Same collect scheme; reveals unit 16060 after a camera stop on 16050.
            case 16003: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 16060;
                  Vehicle animation = getActor(timerId);
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(16050), false);
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 16060: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(211), 0);
               SceneController.addTextSegment(Device.getString(212), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Marks cells, not units, tagged stepId + 2, that is 17003.
            case 17001: {
               addStoryCamera(getActor(17005), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(213), 0);
               SceneController.addTextSegment(Device.getString(214), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(102), 20000);
               markCells(new int[] { stepId + 2 });
               return;
            }
            // dispatchStep(4) runs first. It disables the reached waypoint cell, spawns the -994
            // marker and timer, and leaves currentStep at 4. The counter incremented and compared
            // below is therefore the entry keyed by 4. Setting the waypoint's id to -1 keeps that
            // cell out of later getCell(17003) lookups.
            case 17003: {
               dispatchStep(4);
               incrementStepCounter();
               player.waypoint.id = -1;
               if (getStepCounter() >= requiredCount) {
                  int timerId = 17060;
                  int timerId2 = 17000;
                  Vehicle animation = getActor(timerId);
                  Gravity g = getCell(timerId2);
                  g.active = true;
                  animation.setActive(true);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 17060: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(215), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(216), 0);
               spawnMenuIfMissing();
               return;
            }
            // Marks units tagged 18003.
            case 18001: {
               addStoryCamera(getActor(18003), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(217), 0);
               SceneController.addTextSegment(Device.getString(218), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(95), 20000);
               markActors(new int[] { stepId + 2 });
               return;
            }
            // Same collect scheme; marks 18060 and queues a camera stop on 18030 and on that unit.
            case 18003: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 18060;
                  Vehicle animation = getActor(timerId);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(18030), false);
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 18060: {
               startStoryPhase();
               spawnMenuIfMissing();
               return;
            }
            // Arms a one-check phase: reaching cell 19030 swaps in 19031 and dispatches 19098, and
            // the -993 timer starts. The timer asks for 90000, and its expiry rearms the phase and
            // dispatches 19099. Only cell 19030 is marked at first.
            case 19001: {
               setupPhase(new int[] {19030}, new int[] {19031}, new int[] {19070}, 90000, 19098, 19099);
               addStoryCamera(getActor(19060), false);
               waitFrames( 700 );
               SceneController.addTextSegment(Device.getString(219), SceneController.firstSlot );
               addStoryCamera(getActor(19002), false);
               waitFrames( 700 );
               SceneController.addTextSegment(Device.getString(221), 0);
               refreshView();
               showMessage(Device.getString(103), 20000);
               markCells(new int[] {19030});
               return;
            }
            case 19060: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(222), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(223), 0);
               spawnMenuIfMissing();
               return;
            }
            // Success: shows message 105 and marks cell 1010 as the next target.
            case 19098: {
               waitFrames( 700 );
               addStoryCamera(getActor(19060), false);
               waitFrames( 700 );
               SceneController.addTextSegment(Device.getString(220), SceneController.firstSlot );
               addStoryCamera(player, false);
               refreshView();
               showMessage(Device.getString(105), 3000);
               markCells(new int[] { 1010 });
               return;
            }
            // Failure: marks the check cell again after resetPhaseActors has re-enabled it.
            case 19099: {
               markCells(new int[] {19030});
               showMessage(Device.getString(104), 3000);
               return;
            }
            // Two-check phase whose outcome steps are both -1, so neither success nor timer expiry
            // dispatches a follow-up; progress goes through case 20400.
            case 20001: {
               setupPhase(new int[] {20110, 20120}, new int[] {20111, 20121}, new int[] {20200}, 10000, -1, -1);
               SceneController.addTextSegment(Device.getString(224), SceneController.firstSlot );
               addStoryCamera(getActor(20401), false);
               waitFrames( 1000 );
               SceneController.addTextSegment(Device.getString(225), 0);
               refreshView();
               showMessage(Device.getString(106), 20000);
               return;
            }
            // Awards points on every dispatch. Stages 1 and 2 swap units and rearm the phase with
            // resetPhaseActors. Stage 3 resets the countdown, queues closing text and starts the
            // -995 sequence.
            case 20400: {
               incrementStepCounter();
               awardPoints(200);
               if (getStepCounter() == 1) {
                  getActor(20401).setActive(false);
                  getActor(20501).setActive(true);
                  resetPhaseActors();
               } else if ( getStepCounter() == 2) {
                  getActor(20402).setActive(false);
                  getActor(20404).setActive(true);
                  getActor(20502).setActive(true);
                  resetPhaseActors();
               } else if (getStepCounter() == 3) {
                  getActor(20403).setActive(false);
                  CountdownTimer.reset();
                  addStoryCamera(getActor(20403), false);
                  waitFrames( 700 );
                  SceneController.addTextSegment(Device.getString(226), 0);
                  SceneController.addTextSegment(Device.getString(227), SceneController.firstSlot );
                  scheduleActorSequence(1111);
               }
               return;
            }
            // One check with three final cells and a 75000 timer. Success runs 21098, which marks
            // unit 21010, and expiry runs 21099, which marks the check cell again.
            case 21001: {
               setupPhase(new int[] {21030}, new int[] {21031}, new int[] {21070, 21080, 21090}, 75000, 21098, 21099);
               addStoryCamera(getActor(21010), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(228), SceneController.firstSlot );
               addStoryCamera(player, false);
               SceneController.addTextSegment(Device.getString(229), 0);
               refreshView();
               showMessage(Device.getString(95), 20000);
               markCells(new int[] {21030});
               return;
            }
            // Same collect scheme; marks 21060 and queues stops on 21020 and on that unit.
            case 21010: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  int timerId2 = 4010;
                  Gravity sprite = getCell(timerId2);
                  sprite.active = true;
                  PlaybackControl.cooldown = 1000;
                  timerId = 21060;
                  Vehicle animation = getActor(timerId);
                  markActors(new int[] { timerId });
                  waitFrames( 600 );
                  addStoryCamera(getActor(21020), false);
                  addStoryCamera(animation, false);
                  SceneController.addTextSegment(Device.getString(174), SceneController.firstSlot );
                  refreshView();
                  return;
               }
               return;
            }
            case 21060: {
               startStoryPhase();
               spawnMenuIfMissing();
               return;
            }
            case 21098: {
               showMessage(Device.getString(105), 3000);
               markActors(new int[] {21010});
               return;
            }
            case 21099: {
               showMessage(Device.getString(104), 3000);
               markCells(new int[] {21030});
               return;
            }
            // Same phase pattern with a 60000 timer; here the pause is queued before the pan to
            // 22060.
            case 22001: {
               setupPhase(new int[] {22030}, new int[] {22031}, new int[] {22090}, 60000, 22098, 22099);
               waitFrames( 600 );
               addStoryCamera(getActor(22060), true);
               SceneController.addTextSegment(Device.getString(230), SceneController.firstSlot );
               addStoryCamera(player, false);
               SceneController.addTextSegment(Device.getString(231), 0);
               refreshView();
               showMessage(Device.getString(103), 10000);
               markCells(new int[] {22030});
               return;
            }
            // Spawns three units on the first dispatch only.
            case 22005: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  spawnBurst( 3 );
               }
               return;
            }
            case 22060: {
               startStoryPhase();
               spawnMenuIfMissing();
               return;
            }
            case 22098: {
               showMessage(Device.getString(105), 3000);
               markActors(new int[] {22060});
               return;
            }
            case 22099: {
               showMessage(Device.getString(104), 3000);
               markCells(new int[] {22030});
               return;
            }
            // Same phase pattern with check 23030, final 23070 and a 90000 timer.
            case 23001: {
               setupPhase(new int[] {23030}, new int[] {23031}, new int[] {23070}, 90000, 23098, 23099);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(232), 0);
               SceneController.addTextSegment(Device.getString(233), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(92), 10000);
               markCells(new int[] {23030});
               return;
            }
            // Spawns three units on the first dispatch only.
            case 23005: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  spawnBurst( 3 );
               }
               return;
            }
            case 23060: {
               startStoryPhase();
               spawnMenuIfMissing();
               return;
            }
            case 23098: {
               showMessage(Device.getString(105), 3000);
               markActors(new int[] {23060});
               return;
            }
            case 23099: {
               showMessage(Device.getString(104), 3000);
               markCells(new int[] {23030});
               return;
            }
            // Marks unit 24060, whose case freezes the player and spawns the ending unit.
            case 24001: {
               addStoryCamera(getActor(24060), true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(234), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(235), 0);
               refreshView();
               showMessage(Device.getString(92), 15000);
               markActors(new int[] {24060});
               return;
            }
            case 24060: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(236), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Opening pan on the player with two texts; nothing is marked.
            case 25001: {
               addStoryCamera(player, true);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(237), 0);
               SceneController.addTextSegment(Device.getString(238), SceneController.firstSlot );
               refreshView();
               return;
            }
            // Closing text after the ninth hit; spawns the ending unit, whose first tick plays the
            // queue.
            case 25500: {
               addStoryCamera(player, false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(239), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(240), 0);
               SceneController.addTextSegment(Device.getString(241), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Counts hits reported by applyHighlight. Only the ninth stops the 25200 driver and
            // activates 25500.
            case 25999: {
               incrementStepCounter();
               if (getStepCounter() == 9) {
                  getActor( 25200 ).setActive(false);
                  getActor( 25500 ).setActive(true);
               }
               return;
            }
            // Six stages, one per dispatch. Stages 1 to 3 each check two final units: 25111/25112,
            // 25113/25114 and 25115/25116. Stages 4 to 6 check one each, 25117 to 25119. A stage
            // whose finals are all already active re-dispatches 25200 to move straight to the next
            // stage. Otherwise it activates the 2520x cycles for the finals still off.
            case 25200: {
               incrementStepCounter();
               if (getStepCounter() == 1) {
                  boolean activeAfromOpposite = false;
                  boolean activeBfromOpposite = false;
                  activeAfromOpposite = getActor( 25111 ).active;
                  activeBfromOpposite = getActor( 25112 ).active;
                  if (activeAfromOpposite && activeBfromOpposite) {
                     dispatchStep( 25200 );
                  } else {
                     if (!activeAfromOpposite) {
                        getActor( 25201 ).setActive(true);
                     }
                     if (!activeBfromOpposite) {
                        getActor( 25202 ).setActive(true);
                     }
                  }
               } else if (getStepCounter() == 2) {
                  boolean activeAfromOpposite = false;
                  boolean activeBfromOpposite = false;
                  activeAfromOpposite = getActor( 25113 ).active;
                  activeBfromOpposite = getActor( 25114 ).active;
                  if (activeAfromOpposite && activeBfromOpposite) {
                     dispatchStep( 25200 );
                  } else {
                     if (!activeAfromOpposite) {
                        getActor( 25203 ).setActive(true);
                     }
                     if (!activeBfromOpposite) {
                        getActor( 25204 ).setActive(true);
                     }
                  }
               } else if (getStepCounter() == 3) {
                  boolean activeAfromOpposite = false;
                  boolean activeBfromOpposite = false;
                  activeAfromOpposite = getActor( 25115 ).active;
                  activeBfromOpposite = getActor( 25116 ).active;
                  if (activeAfromOpposite && activeBfromOpposite) {
                     dispatchStep( 25200 );
                  } else {
                     if (!activeAfromOpposite) {
                        getActor( 25205 ).setActive(true);
                     }
                     if (!activeBfromOpposite) {
                        getActor( 25206 ).setActive(true);
                     }
                  }
               } else if (getStepCounter() == 4) {
                  if (getActor( 25117 ).active) {
                     dispatchStep( 25200 );
                  } else {
                     getActor( 25207 ).setActive(true);
                  }
               } else if (getStepCounter() == 5) {
                  if (getActor( 25118 ).active) {
                     dispatchStep( 25200 );
                  } else {
                     getActor( 25208 ).setActive(true);
                  }
               } else if (getStepCounter() == 6) {
                  // Zeroed before the possible re-dispatch, so a skip from stage 6 wraps to stage
                  // 1 within the same call.
                  setStepCounter( 0);
                  if (getActor( 25119 ).active) {
                     dispatchStep( 25200 );
                  } else {
                     getActor( 25209 ).setActive(true);
                  }
               }
               return;
            }
            // Cases 25101 to 25109 map n to trigger 25300 + n and final 25110 + n, for n from 1 to
            // 9. For example, 25104 uses 25304 and 25114.
            case 25101: {
               applyHighlight(25301, 25111);
               return;
            }
            case 25102: {
               applyHighlight(25302, 25112);
               return;
            }
            case 25103: {
               applyHighlight(25303, 25113);
               return;
            }
            case 25104: {
               applyHighlight(25304, 25114);
               return;
            }
            case 25105: {
               applyHighlight(25305, 25115);
               return;
            }
            case 25106: {
               applyHighlight(25306, 25116);
               return;
            }
            case 25107: {
               applyHighlight(25307, 25117);
               return;
            }
            case 25108: {
               applyHighlight(25308, 25118);
               return;
            }
            case 25109: {
               applyHighlight(25309, 25119);
               return;
            }
            // Cases 25201 to 25209 run the cycle for n from 1 to 9 with cell 25100 + n, timer
            // 25120 + n, final 25300 + n and second 25400 + n.
            case 25201: {
               handleStateTransition(25101, 25121, 25301, 25401);
               return;
            }
            case 25202: {
               handleStateTransition(25102, 25122, 25302, 25402);
               return;
            }
            case 25203: {
               handleStateTransition(25103, 25123, 25303, 25403);
               return;
            }
            case 25204: {
               handleStateTransition(25104, 25124, 25304, 25404);
               return;
            }
            case 25205: {
               handleStateTransition(25105, 25125, 25305, 25405);
               return;
            }
            case 25206: {
               handleStateTransition(25106, 25126, 25306, 25406);
               return;
            }
            case 25207: {
               handleStateTransition(25107, 25127, 25307, 25407);
               return;
            }
            case 25208: {
               handleStateTransition(25108, 25128, 25308, 25408);
               return;
            }
            case 25209: {
               handleStateTransition(25109, 25129, 25309, 25409);
               return;
            }
            // Cases 25301 to 25309 blink cell 25100 + n, for n from 1 to 9.
            case 25301: {
               updateHighlightColor(25101);
               return;
            }
            case 25302: {
               updateHighlightColor(25102);
               return;
            }
            case 25303: {
               updateHighlightColor(25103);
               return;
            }
            case 25304: {
               updateHighlightColor(25104);
               return;
            }
            case 25305: {
               updateHighlightColor(25105);
               return;
            }
            case 25306: {
               updateHighlightColor(25106);
               return;
            }
            case 25307: {
               updateHighlightColor(25107);
               return;
            }
            case 25308: {
               updateHighlightColor(25108);
               return;
            }
            case 25309: {
               updateHighlightColor(25109);
               return;
            }
            // Sets health to 3, enables PlaybackControl, plays a pan to 90003 with text, and marks
            // unit 90003.
            case 90001: {
               setHealth(3);
               PlaybackControl.active = true;
               addStoryCamera(getActor(90003), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(111), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(112), 0);
               refreshView();
               showMessage(Device.getString(86), 20000);
               markActors(new int[] { 90003 });
               return;
            }
            // Shows 90010, stops the player and reports progress 1 for this step to
            // PlaybackControl directly rather than through incrementStepCounter.
            case 90002: {
               getActor(90010).setActive(true);
               stopPlayer();
               PlaybackControl.advanceTo(1, currentStep );
               return;
            }
            // Long guided sequence over the player, 90003 and 90002, ending with 90002 activated
            // and marked. PlaybackControl.active is turned off, and the trigger's visible flag is
            // cleared without calling setActive.
            case 90003: {
               stopPlayer();
               addStoryCamera(player, false);
               addStoryCamera(getActor(90003), false);
               waitFrames( 700 );
               SceneController.addTextSegment(Device.getString(113), SceneController.firstSlot );
               addStoryCamera(player, false);
               SceneController.addTextSegment(Device.getString(114), 0);
               SceneController.addTextSegment(Device.getString(115), 0);
               addStoryCamera(getActor(90002), false);
               SceneController.addTextSegment(Device.getString(116), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(117), 0);
               refreshView();
               showMessage(Device.getString(87), 20000);
               getActor(90002).setActive(true);
               PlaybackControl.active = false;
               markActors(new int[] { 90002 });
               triggerActor.visible = false;
               return;
            }
            // Stops the trigger and the player, queues closing text and spawns the ending unit.
            case 90010: {
               triggerActor.setActive(false);
               stopPlayer();
               addStoryCamera(player, false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(118), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(119), 0);
               spawnMenuIfMissing();
               return;
            }
            // Sets health to 4, plays a pan to 91002 with text, and marks unit 91002.
            case 91001: {
               setHealth(4);
               addStoryCamera(getActor(91002), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(120), 0);
               SceneController.addTextSegment(Device.getString(121), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(88), -1);
               markActors(new int[] { 91002 });
               return;
            }
            case 91002: {
               getActor(91010).setActive(true);
               stopPlayer();
               PlaybackControl.advanceTo(1, currentStep );
               return;
            }
            // Stops the trigger and the player, queues closing text and spawns the ending unit.
            case 91010: {
               triggerActor.setActive(false);
               stopPlayer();
               addStoryCamera(player, false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(122), 0);
               spawnMenuIfMissing();
               return;
            }
            // Pans to 92003 with text, shows message 89, and marks units tagged 92002.
            case 92001: {
               addStoryCamera(getActor(92003), false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(123), 0);
               SceneController.addTextSegment(Device.getString(124), SceneController.firstSlot );
               refreshView();
               showMessage(Device.getString(89), -1);
               markActors(new int[] { 92002 });
               return;
            }
            // Collect step whose reveal only activates unit 92010.
            case 92002: {
               incrementStepCounter();
               int timerId = -1;
               triggerActor.targetId = timerId;
               if (getStepCounter() >= requiredCount) {
                  timerId = 92010;
                  Vehicle animation = getActor(timerId);
                  animation.setActive(true);
               }
               return;
            }
            case 92010: {
               triggerActor.setActive(false);
               stopPlayer();
               addStoryCamera(player, false);
               waitFrames( 600 );
               SceneController.addTextSegment(Device.getString(125), SceneController.firstSlot );
               SceneController.addTextSegment(Device.getString(126), 0);
               spawnMenuIfMissing();
               return;
            }
            // Sets up the retry watcher: retryStep becomes 93005, the latch is cleared, and a
            // kind-6 unit with stepId -997 and repeatDelay 100 is spawned. The usual intro
            // follows, marking 93003.
            case 93001: {
               retryStep = 93005;
               waiting = false;
               Vehicle alert = world.spawnUnit(6, null);
               alert.stepId = -997;
               alert.repeatDelay = 100;
               addStoryCamera(getActor(93003), true);
               waitFrames( 2200 );
               SceneController.addTextSegment(Device.getString(127), 0);
               SceneController.addTextSegment(Device.getString(128), SceneController.firstSlot );
               scheduleActorRemoval(6666);
               showMessage(Device.getString(90), -1);
               markActors(new int[] { stepId + 2 });
               return;
            }
            case 93006: {
               showMessage(Device.getString(90), -1);
               return;
            }
            // Message dispatched by the -997 watcher on a death.
            case 93005: {
               showMessage(Device.getString(109), 10000);
               return;
            }
            case 93003: {
               startStoryPhase();
               SceneController.addTextSegment(Device.getString(131), 0);
               SceneController.addTextSegment(Device.getString(132), SceneController.firstSlot );
               spawnMenuIfMissing();
               return;
            }
            // Ids with no case do nothing, including the -1 given to stopped triggers and to unset
            // outcome steps.
            default: {
               return;
            }
         }
      } catch (Exception ex) {
         // A failure inside a nested dispatch is caught by that inner call, so the outer case
         // carries on after it returns.
         ex.printStackTrace();
      }
   }
}
