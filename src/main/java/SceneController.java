/*
 * Plays a queued cutscene of up to 20 segments: text panels that slide in from the right, stop and
 * slide out, camera moves that aim a Camera at a Vehicle and hold, and timed waits. setupScene(0,
 * …) sizes the panel and loads the sprites. The add methods fill the queue, startScene hands it
 * over, and setHost begins playback. update advances the state machine on each tick and returns −2
 * once finished, paint draws the active panel, and onKey skips segments. All state is static, so
 * only one scene runs at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SceneController {
  private static Camera           camera;
  private static int              currentIndex;
  private static int              stepCounter;
  private static int              screenWidth;
  private static MenuPanel        panel;
  /**
   * Drives update, paint and the soft keys; it is set to 3 in setupScene, so update reports
   * finished until a segment is entered.
   */
  private static int              state;

  // sprites+tiles
  public static int               firstSlot    = 1;
  public static int               secondSlot   = 2;
  private static int              slotCount    = 3;
  private static AnimationPlayer[] slotSprites;      // drawn beside each text segment
  private static AnimationPlayer[] backdrops;       // backgrounds of the text panels

  // scroll support
  private static int              offsetX;
  /**
   * Panel centre x in 24.8 fixed point; paint uses its integer part.
   */
  private static int              scrollPos;
  private static int              startPos;
  private static int              endPos;
  private static int              resetPos;
  /**
   * Movement of scrollPos per tick unit; in smooth mode each update adds accel/256 per tick unit
   * to it.
   */
  private static int              speedStep;
  /**
   * Fixed-point distance covered so far in the current slide, compared with distanceTotal to end
   * it.
   */
  private static int              travelled;
  private static int              distanceTotal;
  private static boolean          smoothScroll = true;
  private static int              accel        = 120;
  private static int              maxSpeed     = 128;
  /**
   * Fixed-point value whose integer part goes to ScreenFlash.renderOverlay while a panel is drawn;
   * it climbs toward maxSpeed << 8 during the slide in.
   */
  private static int              currentSpeed;
  private static int              accelRate;

  private static int              panelWidth;

  //scene queue
  private static int              queueCount;

  private static BitmapFont       textStyle;
  private static ListItem[]       segments;
  private static int[]            segmentSprite;       // index into slotSprites and backdrops

  private static Vehicle[]        segmentTracks;
  private static boolean[]        segmentFlags;       // true = snap the camera to the target

  private static int[]            segmentTimers;

  public final static void setupScene (int dir, BitmapFont bmf, AnimationPlayer sk1, AnimationPlayer sk2) {

    switch (dir) {
      case 0:
        screenWidth = Device.getWidth();
        Device.getHeight();
        state = 3; // no scene until setHost queues one

        panelWidth = screenWidth - 20;

        // Slides start with the panel centre half a panel past the right edge and stop at the
        // screen centre; a width of 240 gives panelWidth 220, start (240+110)<<8 = 89600 and end
        // 120<<8 = 30720.
        int screen_corner_x = screenWidth >> 1; // centre of the screen
        startPos = (screenWidth + (panelWidth >> 1)) << 8;
        endPos = screen_corner_x << 8;
        resetPos = (screenWidth + (panelWidth >> 1)) << 8;

        // (128<<8) / (128000>>8) = 32768/500 = 65, so currentSpeed reaches its cap after about 504
        // tick units.
        accelRate = (maxSpeed << 8) / (128 * 1000 >> 8);
        currentIndex = 0;

        slotSprites = new AnimationPlayer[slotCount];
        slotSprites[0] = new AnimationPlayer(ResourceReader.load(393222, true));
        slotSprites[firstSlot] = new AnimationPlayer(ResourceReader.load(393223, true));
        slotSprites[secondSlot] = new AnimationPlayer(ResourceReader.load(393221, true));

        backdrops = new AnimationPlayer[slotCount];
        // Slot 0 and secondSlot share backdrop sk1, while firstSlot gets sk2.
        backdrops[0] = sk1;
        backdrops[firstSlot] = sk2;
        backdrops[secondSlot] = sk1;

        SceneController.textStyle = bmf; //text overlay
        break;
      default:
        break;
    }

  }
  public final static void setHost (Camera cv) {
    camera = cv;
    // Starting at −1 lets advanceSegment move to index 0 and pick the state that fits the first
    // queued segment.
    currentIndex = -1;

    advanceSegment();
  }
  public final static void refresh () {
    applyState();
  }
  // Entry of the session's cutscene state 11: setHost has already queued the first segment, so
  // only the dim behind the panel is restarted from clear (a scene cut short leaves it raised).
  public final static void show () {
    currentSpeed = 0;
  }
  public final static void applyState () {

    // Text states 0–2 set soft key 12 and fall through to also set key 14; camera and wait states
    // get only key 14, and any other state has both cleared.
    Device.clearSoftKeys();
    switch (state) {

      case 0: // moving into screen + text overlay
      case 1: // ... at screen stopped
      case 2: // scroll out of screen
        Device.setSoftKey (12, 1);
      case 4: // entering camera move stage
      case 5: // at camera stage
      case 6:

        Device.setSoftKey (14, 3);
        break;
      default:
    }
  }
  private final static void advanceSegment () {
    // The segment type depends on which array holds an entry at this index: a text item first,
    // then a track target, then a positive timer. An index past the end, or a slot with none of
    // these, finishes the scene.
    currentIndex++;

    if (segments.length == currentIndex) {
      enterState (3);
      return;
    }

    if (segments[currentIndex] != null) {
      enterState (0);

    } else if (segmentTracks[currentIndex] != null) {
      enterState (4);

    } else if (segmentTimers[currentIndex] > 0) {
      enterState (6); // wait stage
    } else { // nothing left
      enterState (3);
    }
  }
  private static void enterState (int newState) {
    state = newState;
    stepCounter = 0;

    switch (newState) {
      case 0:
        // The panel is rebuilt for each text segment, using the backdrop chosen by that segment's
        // sprite index.
        panel = new MenuPanel (backdrops[segmentSprite[currentIndex]]);

        scrollPos = startPos;

        if (smoothScroll) {
          speedStep = 0;
          // Acceleration takes the sign of the travel; startPos is right of endPos, so accel is
          // −120 and speedStep grows negative.
          accel = (endPos - startPos) > 0 ? 120 : -120;
        } else {
          int duration = 500;
          // Constant step that covers the travel in 500 tick units.
          speedStep = (endPos - startPos) / duration;
        }

        distanceTotal = Math.abs (endPos - startPos);
        travelled = 0;
        offsetX = panelWidth >> 1;
        break;

      case 2: // scroll out of screen
        // The slide out starts from the stop position with the overlay value at its cap; resetPos
        // equals startPos, so the slide-in distance is reused.
        currentSpeed = (maxSpeed << 8);
        travelled = 0;
        scrollPos = endPos;

        if (smoothScroll) {
          speedStep = 0;
          accel = (resetPos - endPos) > 0 ? 120 : -120;
        } else {
          int duration = 500;
          speedStep = (resetPos - endPos) / duration;
        }

        distanceTotal = Math.abs (endPos - startPos);
        break;

      case 3: //all done.
        currentSpeed = 0; //stop scroll
        break;

      case 1: // at screen stopped
        break;
      case 4: // entering camera move stage
        camera.setTarget (segmentTracks[currentIndex]);

        // The segment's flag decides whether snapToTarget is also called.
        if (segmentFlags[currentIndex]) {
          camera.snapToTarget();
        }

        break;
      case 5:
        break;

      case 6:
        break;
      default:
        break;
    }
    applyState();
  }
  public final static int update (int tick) {
    stepCounter += tick;

    if (smoothScroll) {
      // Runs in every state, and enterState resets speedStep when a slide starts; with accel −120
      // and tick 16 each update adds −1920/256, truncated to −7.
      speedStep += accel * tick / 256;
    }

    switch (state) {
      case 0: // moving into screen + text overlay
        panel.update (tick);
        scrollPos += tick * speedStep;
        // Counts magnitude, so the end test works in either direction.
        travelled += Math.abs (tick * speedStep);

        if (currentSpeed < (maxSpeed << 8)) {
          currentSpeed += (accelRate * tick);
        }

        // Snapping to endPos removes any overshoot from the last step.
        if (travelled > distanceTotal || travelled == distanceTotal) {
          scrollPos = endPos;
          currentSpeed = (maxSpeed << 8);
          enterState (1);
        }

        break;

      case 4: // entering camera move stage
        // enterState resets stepCounter, so the hold time in state 5 is counted from the moment
        // the target becomes visible.
        if (camera.isTargetVisible()) {
          enterState (5);
        }
        break;

      case 1: // at screen stopped
        panel.update (tick);
        break;

      case 2: // scroll out of screen
        panel.update (tick);
        scrollPos += tick * speedStep;
        travelled += Math.abs (tick * speedStep);

        // currentSpeed falls during the slide out only when this is the last of the 20 slots or
        // the next segment tracks a vehicle; before another text panel, a wait or an empty slot it
        // stays at its cap.
        if (segments.length == currentIndex || !(segments.length != currentIndex + 1 && segmentTracks[currentIndex + 1] == null)) {
          currentSpeed -= accelRate * tick;
        }

        if (travelled > distanceTotal || travelled == distanceTotal) {
          scrollPos = resetPos;
          advanceSegment();
        }

        break;

      case 5: //if cam delay expired
        // The tracked vehicle's repeatDelay serves as the hold time, and the overlay value is
        // zeroed before moving on.
        if (stepCounter >= segmentTracks[currentIndex].repeatDelay) {
          currentSpeed = 0;
          advanceSegment();
        }

        break;

      case 3: //all done.
        // Every other state returns −1.
        return -2;

      case 6:
        if (stepCounter >= segmentTimers[currentIndex]) {
          advanceSegment();
        }

        break;
      default:
        break;
    }

    return -1;
  }
  public final static void paint (Graphics g) {
    switch (state) {
      case 0: // scrolling in
      case 1: // non-scroll
      case 2: // scrolling out

        ScreenFlash.renderOverlay (g, 0, currentSpeed >> 8);
        // Scale and rotation are set on the AnimationPlayer class, not on an instance, so they are
        // reset before each draw.
        AnimationPlayer.setScale (1024, 1024);
        AnimationPlayer.setRotation (0);

        int trans_x = scrollPos >> 8;
        int trans_y = Device.getHeight() - Device.getBarHeight();

        ListItem item = segments[currentIndex];
        panel.setPanel (item);
        // The panel is anchored at the bottom of the area above the soft-key bar, and the returned
        // height becomes the slot sprite's y coordinate.
        int textRectHeight = panel.drawAbove (g, trans_x,
                                                   trans_y,
                                                   panelWidth,
                                                   1);

        // Sprite x is half a panel to the right of the panel's scroll position.
        int itemHorizPadding = offsetX + trans_x;

        slotSprites[segmentSprite[currentIndex]].draw (g, itemHorizPadding, textRectHeight);

        break;
      case 4:
        break;
      case 5:
        break;

      default:
        break;
    }
  }
  public final static void onKey (int key, int code, int mkey) {

    if (state == 1) {//non-scroll
      // The panel receives keys only while it is stopped on screen.
      panel.handleInput (key, code);
    }

    // Key 5 with code 0, or soft key 12 with code 3, moves straight to the next segment.
    if ( (code == 0) && (mkey == Canvas.KEY_NUM5)) {
      advanceSegment();
    } else if (code == 3 && key == 12) {
      advanceSegment();
    } else if (code == 3 && key == 14) {
      advanceSegment();
      // skip ahead to the end, then replay the last segment
     if (state != 3) {
        do {
          advanceSegment();
        } while (state != 3);

        // With five queued segments the loop stops at empty index 5; subtracting 2 and then
        // advancing lands on index 4.
        currentIndex -= 2;
        advanceSegment();
      }
    }
  }
  public static void addTextSegment (String txt, int vidx) {

    // The queue holds at most 20 segments, and further additions are ignored.
    if (queueCount == 20) {
      return;
    }
    ensureCapacity();

    ListItem item = new ListItem();

    item.initItem (1, 1, 1);
    item.setType (8);
    item.setHeaderImage ( null, null, 0);

    item.setFonts (textStyle, textStyle, textStyle);
    item.setText (0, 1, txt, null, -1);

    // 35% of the screen height is passed with panelWidth to measureHeight, and its result sets the
    // layout height.
    int bw = (Device.getHeight() * 35 / 100);
    int h = item.measureHeight (panelWidth, bw);
    item.layout (panelWidth , h, false);

    segments[queueCount] = item;
    segmentSprite[queueCount] = vidx; // sprite/image index
    queueCount++;
  }
  public static void addTrackSegment (Vehicle target, boolean snapTo) {
    if (queueCount == 20) {
      return;
    }

    ensureCapacity();
    // A null text entry marks this slot as a camera segment for advanceSegment.
    segments[queueCount] = null;
    segmentTracks[queueCount] = target;
    segmentFlags[queueCount] = snapTo;
    queueCount++;
  }
  public static void addWaitSegment (int timer) {
    if (queueCount == 20) {
      return;
    }

    ensureCapacity();
    segments[queueCount] = null;
    // Both other entries are nulled so advanceSegment falls through to the timer; a timer of 0 or
    // less makes this slot end the scene.
    segmentTracks[queueCount] = null;
    segmentTimers[queueCount] = timer;
    queueCount++;

  }
  public static void startScene (GameScene game) {
    if (queueCount == 0) {
      return;
    }

    // Clearing the slots after the last queued one lets advanceSegment treat the first of them as
    // the end; queueCount then returns to 0 so new segments are written from slot 0.
    for (int i = queueCount; i < 20; i++) {
      segments[i] = null;
      segmentTracks[i] = null;
      segmentTimers[i] = 0;
    }

    queueCount = 0;
    game.requestScene();
  }
  /**
   * The arrays are allocated on the first add and reused by every later scene.
   */
  private static void ensureCapacity () {
    if (segments == null) {
      segments = new ListItem[20];
      segmentSprite = new int[20];

      segmentTracks = new Vehicle[20];
      segmentFlags = new boolean[20];

      segmentTimers = new int[20];

      queueCount = 0;
    }
  }
  /**
   * Only rewinds the queue count; array contents remain until they are overwritten or cleared by
   * startScene.
   */
  public final static void reset () {
    queueCount = 0;
  }
}
