/*
 * Runs the results and achievement screens shown after a level as a state machine kept in static
 * fields. setState picks the entry state. enterState stores screenState, rebuilds the text rows
 * through loadRows and sets the soft keys through updateSoftKeys. update advances the timers and
 * fade level each frame and returns a code to the caller; handleKey moves between states on input;
 * paint draws whatever the current state needs from rows and the cached value strings. init and
 * initAssets must run before any state is entered, because loadRows and paint read the fonts,
 * frame, icons and texts they set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMenu {
   private static int mineCount = 0;
   private static int cardCount = 0;
   private static int keyCount = 0;
   private static int gemCount = 0;
   private static int mineTotal = 0;
   private static int keyTotal = 0;
   private static int gemTotal = 0;
   private static NineSliceRenderer menuFrame;
   private static String[][] rows;
   private static int[] rowCounts;
   private static int[] rowExtras;
   private static int rowWidthMax;
   private static int extraWidthMax;
   /**
    * One flag per achievement index: loadRows state 2 sets the flag of each achievement it
    * announces, state 4 reveals flagged ones from index 1 upward, and handleKey clears each flag
    * once confirmed, so index 0 never gets revealed.
    */
   private static boolean[] doneFlags = new boolean[ImageRenderer.ACHIEVEMENT_COUNT];
   /**
    * Value 0 means nothing is left to reveal; enterState(4) then jumps straight to state 8.
    */
   private static int selectedIndex;
   private static BitmapFont titleFont;
   private static BitmapFont bodyFont;
   private static AnimationPlayer[] progressBars;
   private static int tickCounter;
   private static int barIndex;
   private static int totalGain = 0;
   /**
    * Current state; 1 to 11 are used, and paint, update and handleKey each branch on it.
    */
   private static int screenState;
   /**
    * Level passed to ScreenFlash.renderOverlay; update ramps it toward 256, or toward 170 while
    * achievements are pending, and state 9 takes it back down to 0.
    */
   private static int fillOffset;
   private static int stateTicks;
   /**
    * State of the last loadRows call; it lets state 2 keep its fade when several achievements are
    * shown one after another.
    */
   private static int prevState;
   private static int stepTimer;
   private static AnimationPlayer[] iconSet;
   private static AnimationPlayer mainIcon;
   private static int maxIconHeight;
   private static int maxIconWidth;
   /**
    * A sixteenth of the screen width; twice this is the side margin, so a 240 pixel screen gives
    * 15 and a 30 pixel margin.
    */
   private static final int iconCellSize = Device.getWidth() >> 4;
   private static TiledBackground background;
   /**
    * Set only when entered through setState(5); update in state 8 then returns 4 instead of 2, and
    * handleKey in state 4 goes to state 7 instead of 8.
    */
   private static boolean exitFlag;
   /**
    * Text ids passed to Device.getString; strings[i] holds the text for textIds[i].
    */
   private static final int[] textIds = {358, 359, 360, 361, 364, 365, 366, 367, 368, 53, 373};
   private static String[] strings;
   /**
    * Becomes true 1100 ms into state 10; until then the hint blinks and confirm is ignored.
    */
   private static boolean introDone;
   /**
    * Text forms of rowExtras, built once in loadRows so paint does no string building;
    * countTexts holds rowCounts the same way.
    */
   private static String[] extraTexts;
   private static String[] countTexts;

   /**
    * Only 1 and 5 are entry states; any other value leaves screenState as it was but still zeroes
    * the timers.
    */
   public static void setState(int state) {
      exitFlag = false;
      switch(state) {
      case 1:
         enterState(1);
         break;
      case 5:
         exitFlag = true;
         // With a pending achievement index above 0 the state 6 banner is shown, which leads on to
         // state 2 on confirm.
         if (ImageRenderer.findPending() > 0) {
            enterState(6);
         } else {
            enterState(5);
         }
      }

      tickCounter = 0;
      stateTicks = 0;
      fillOffset = 0;
   }

   private static void enterState(int state) {
      switch(state) {
      case 1:
         loadRows(state, -1);
         break;
      case 2:
         loadRows(state, ImageRenderer.findPending());
         break;
      case 3:
      default:
         break;
      case 4:
         // Picks the lowest flagged index from 1 up; with nothing flagged, selectedIndex keeps its
         // value, which handleKey has set to 0 before the fade-out.
         for(int i = 1; i < doneFlags.length; ++i) {
            if (doneFlags[i]) {
               selectedIndex = i;
               break;
            }
         }

         loadRows(state, -1);
         // loadRows has already run for index 0; the recursive call stores state 8 and returns, so
         // the screenState assignment below is not reached for 4.
         if (selectedIndex == 0) {
            enterState(8);
            return;
         }
         break;
      case 5:
         loadRows(state, -1);
         break;
      case 6:
         loadRows(state, -1);
         break;
      case 7:
         loadRows(state, -1);
         break;
      case 8:
      case 11:
         break;
      case 9:
         // Restarts the timers so the state 9 fade in update runs down from 256.
         tickCounter = 0;
         stateTicks = 0;
         fillOffset = 0;
         break;
      case 10:
         tickCounter = 0;
         introDone = false;
         loadRows(state, -1);
      }

      screenState = state;
      // Every state change goes through here, so the soft keys always match the new state.
      updateSoftKeys();
   }

   public static void initAssets() {
      iconSet = new AnimationPlayer[4];
      iconSet[0] = new AnimationPlayer(ResourceReader.load(196707));
      iconSet[1] = new AnimationPlayer(ResourceReader.load(196706));
      iconSet[2] = new AnimationPlayer(ResourceReader.load(196705));
      progressBars = new AnimationPlayer[3];
      progressBars[0] = new AnimationPlayer(ResourceReader.load(196708));
      progressBars[1] = new AnimationPlayer(ResourceReader.load(196709));
      progressBars[2] = new AnimationPlayer(ResourceReader.load(196710));
      mainIcon = new AnimationPlayer(ResourceReader.load(131076));
      background = new TiledBackground(131078);
      extraTexts = new String[10];
      countTexts = new String[10];
      // Texts stay cached across calls until clearStrings drops them.
      if (strings == null) {
         strings = new String[textIds.length];

         for(int i = 0; i < textIds.length; ++i) {
            if (strings[i] == null) {
               strings[i] = Device.getString(textIds[i]);
            }
         }

      }
   }

   public static final void paint(Graphics g) {
      int screenWidth = Device.getWidth();
      int screenHeight = Device.getHeight();
      int areaHeight = screenHeight - Device.getBarHeight();
      int centerY = areaHeight >> 1;
      // The frame spans the screen minus the margin on each side; text runs from one icon width
      // inside the left margin to the right margin.
      int frameWidth = screenWidth - (iconCellSize << 1);
      int textLeft = (iconCellSize << 1) + maxIconWidth;
      int textRight = screenWidth - (iconCellSize << 1);
      int halfWidth = screenWidth >> 1;
      int halfHeight = screenHeight >> 1;
      int titleHeight = titleFont.getHeight() + 2;
      // A line is at least as tall as the tallest icon, so icons never overlap the next row.
      int lineHeight = Math.max(bodyFont.getHeight() + 2, maxIconHeight);
      int slashWidth = 0;
      int frameHeight = titleHeight;
      if (screenState == 1) {
         // State 1 reserves twice the progress bar height below its rows.
         frameHeight = titleHeight + (progressBars[barIndex].getBoundsHeight() << 1);
      }

      // Row 0 is counted by titleHeight; each non-null string in later rows adds one line, so a
      // title plus three wrapped lines gives titleHeight + 3 * lineHeight.
      for(int row = 1; row < rows.length; ++row) {
         if (rows[row] != null) {
            for(int col = 0; col < rows[row].length; ++col) {
               if (rows[row][col] != null) {
                  frameHeight += lineHeight;
               }
            }
         }
      }

      // Top of the content when the frame is centred on centerY.
      int y = centerY - (frameHeight >> 1);
      if (isMenuState()) {
         // The overlay goes down first so the frame and text sit over it.
         ScreenFlash.renderOverlay(g, 2949149, fillOffset);
      }

      switch(screenState) {
      case 1:
         slashWidth = bodyFont.stringWidth(" / ");
         menuFrame.drawFrame(g, halfWidth, centerY, frameWidth, frameHeight, 3);
         titleFont.drawString(g, rows[0][0], halfWidth, y, Graphics.TOP | Graphics.HCENTER);
         y += titleHeight;
         g.setColor(13274716);

         // Rows 1 to 3 each pair with iconSet[row - 1] drawn left of the text; row 4 is never
         // filled in state 1.
         for(int row = 1; row < 4; ++row) {
            if (rows[row] != null && rows[row][0] != null) {
               iconSet[row - 1].draw(g, textLeft - (maxIconWidth >> 1) - 3, y + (maxIconHeight >> 1) + 2);
               bodyFont.drawString(g, rows[row][0], textLeft, y, Graphics.TOP | Graphics.LEFT);
               // With an extra value, the row reads "count / extra": the extra is right-aligned at
               // textRight, the slash sits extraWidthMax further left, and the count sits one
               // slash width beyond that, so the slashes of rows 1 and 2 line up.
               if (rowExtras[row] != -1) {
                  bodyFont.drawString(g, extraTexts[row], textRight, y, Graphics.TOP | Graphics.RIGHT);
                  bodyFont.drawString(g, " / ", textRight - extraWidthMax, y, Graphics.TOP | Graphics.RIGHT);
                  bodyFont.drawString(g, countTexts[row], textRight - slashWidth - extraWidthMax, y, Graphics.TOP | Graphics.RIGHT);
               } else {
                  bodyFont.drawString(g, countTexts[row], textRight, y, Graphics.TOP | Graphics.RIGHT);
               }

               g.fillRect(textLeft, y + lineHeight, textRight - textLeft, 1);
               y += lineHeight;
            }
         }

         // Rows 5 and 6 have no icon, so they start at the icon column; row 6 gets a filled band
         // one line tall behind its text.
         bodyFont.drawString(g, rows[5][0], textLeft - maxIconWidth, y, Graphics.TOP | Graphics.LEFT);
         bodyFont.drawString(g, countTexts[5], textRight, y, Graphics.TOP | Graphics.RIGHT);
         y += lineHeight;
         g.fillRect(textLeft - maxIconWidth, y, textRight - (textLeft - maxIconWidth), lineHeight);
         bodyFont.drawString(g, rows[6][0], textLeft - maxIconWidth, y, Graphics.TOP | Graphics.LEFT);
         bodyFont.drawString(g, countTexts[6], textRight, y, Graphics.TOP | Graphics.RIGHT);
         y += lineHeight;
         // The bar is seeked to tickCounter until tickCounter reaches getDuration, after which
         // it holds the last frame it was given.
         if (tickCounter < progressBars[barIndex].getDuration()) {
            progressBars[barIndex].seek(tickCounter);
         }

         progressBars[barIndex].draw(g, halfWidth, y + progressBars[0].getBoundsHeight());
         break;
      case 2:
         menuFrame.drawFrame(g, halfWidth, centerY, frameWidth, frameHeight, 3);
         g.setColor(13274716);

         for(int row = 0; row < rows.length; ++row) {
            if (rows[row] != null) {
               // Rows 0 and 4 are headings in the title font; after row 3, the single-space
               // spacer, a rule is drawn halfway back up that line.
               if (row != 0 && row != 4) {
                  y = paintRows(g, bodyFont, rows[row], halfWidth, y, 17);
               } else {
                  y = paintRows(g, titleFont, rows[row], halfWidth, y, 17);
               }

               if (row == 3) {
                  g.fillRect(textLeft - maxIconWidth, y - (lineHeight >> 1), textRight - textLeft + maxIconWidth, 1);
               }
            }
         }
         break;
      case 3:
         background.drawTiled(g, 0, 0);
         // stepTimer runs from 0 to 1000, moving the sprite origin from minus a quarter screen to
         // the centre; on a 240 wide screen x goes from -60 to 120.
         ImageRenderer.paintSprites(g, (screenWidth - (halfWidth >> 1)) * stepTimer / 1000 - (halfWidth >> 1), (screenHeight - (halfHeight >> 1)) * stepTimer / 1000 - (halfHeight >> 1), doneFlags);
         break;
      case 4:
         // With selectedIndex above 0, state 4 drops through the 8 and 11 labels, and the check
         // below only returns for those two states.
         if (selectedIndex == 0) {
            return;
         }
      case 8:
      case 11:
         if (screenState == 8 || screenState == 11) {
            return;
         }

         background.drawTiled(g, 0, 0);
         ImageRenderer.paintSprites(g, halfWidth, halfHeight, doneFlags);
         ImageRenderer.paintHeader(g, halfWidth, titleFont.getHeight(), titleFont);
         // The frame gives the selected sprite's bounds relative to the screen centre; the icon
         // animation is centred on that box.
         Behavior frame = ImageRenderer.getFrame(selectedIndex);
         Object placeholder = null;
         int iconX = halfWidth + frame.x + (frame.width >> 1);
         int iconY = halfHeight + frame.y + (frame.height >> 1);
         if (tickCounter < mainIcon.getDuration()) {
            mainIcon.draw(g, iconX, iconY);
            mainIcon.seek(tickCounter);
         }

         // The sprite itself appears once half of the icon sequence has passed.
         if (tickCounter > mainIcon.getDuration() >> 1) {
            ImageRenderer.paintSprite(g, halfWidth, halfHeight, selectedIndex);
         }

         frameHeight = frameHeight - lineHeight;
         // drawFrame takes the frame centre, so this puts the frame near the bottom bar, and the
         // text starts half a frame height above that centre.
         y = Device.getHeight() - Device.getBarHeight() - menuFrame.getCenterY() - (frameHeight >> 1);
         menuFrame.drawFrame(g, halfWidth, y, frameWidth, frameHeight, 3);
         y = paintRows(g, bodyFont, rows[1], halfWidth, y - (frameHeight >> 1), 17);
         paintRows(g, bodyFont, rows[2], halfWidth, y, 17);
         break;
      case 5:
      case 6:
         // For these states only row 0 is filled, so frameHeight is just titleHeight.
         menuFrame.drawFrame(g, halfWidth, centerY, frameWidth, frameHeight, 3);
         titleFont.drawString(g, rows[0][0], halfWidth, y, Graphics.TOP | Graphics.HCENTER);
         break;
      case 7:
         background.drawTiled(g, 0, 0);
         ImageRenderer.paintSprites(g, halfWidth, halfHeight, doneFlags);
         ImageRenderer.paintHeader(g, halfWidth, titleFont.getHeight(), titleFont);
         break;
      case 9:
         background.drawTiled(g, 0, 0);
         ScreenFlash.renderOverlay(g, 2949149, fillOffset);
         break;
      case 10:
         background.drawTiled(g, 0, 0);
         ImageRenderer.paintSprites(g, halfWidth, halfHeight, doneFlags);
         ImageRenderer.paintHeader(g, halfWidth, titleFont.getHeight(), titleFont);
         AnimationPlayer hint = ResourceQueue.getInstance().get(196624);
         int hintHeight = hint.getBoundsHeight();
         int halfHint = hintHeight >> 1;
         // The frame grows by the hint height; the title moves up half a hint, the hint goes below
         // it and the body row below the hint.
         menuFrame.drawFrame(g, halfWidth, centerY, frameWidth, frameHeight + hintHeight, 3);
         y = paintRows(g, titleFont, rows[0], halfWidth, y - halfHint, 17) + halfHint;
         // Blink the hint until the intro has finished
         if (introDone || tickCounter % 200 < 100) {
            hint.draw(g, halfWidth, y);
         }

         paintRows(g, bodyFont, rows[1], halfWidth, y + halfHint, 17);
      }

   }

   /**
    * Stacks the non-null lines one font height apart, so nulls take no space, and returns the y
    * just below the last line drawn, which lets calls be chained.
    */
   private static int paintRows(Graphics g, BitmapFont font, String[] lines, int x, int y, int anchor) {
      int offset = 0;

      for(int i = 0; i < lines.length; ++i) {
         if (lines[i] != null) {
            font.drawString(g, lines[i], x, y + offset, Graphics.TOP | Graphics.HCENTER);
            offset += font.getHeight();
         }
      }

      return y + offset;
   }

   /**
    * Wraps only the first string of each row to the frame width; null rows stay null, and a
    * wrapped row may then hold several lines.
    */
   private static String[][] wrapRows(String[][] source) {
      int maxWidth = Device.getWidth() - (iconCellSize << 1);
      String[][] wrapped = new String[source.length][];

      for(int i = 0; i < source.length; ++i) {
         if (source[i] != null && source[i][0] != null) {
            wrapped[i] = ListItem.wrap(source[i][0], bodyFont, maxWidth);
         }
      }

      return wrapped;
   }

   /**
    * Returns 1 to stay on this screen; state 8 returns 2, or 4 when exitFlag is set, and state 11
    * returns 3.
    */
   public static final int update(int delta) {
      menuFrame.setFrame(delta);
      tickCounter += delta;
      stateTicks += delta;
      int result = 1;
      boolean hasPending = ImageRenderer.findPending() >= 0;
      switch(screenState) {
      case 1:
      case 6:
         // The fade-in reaches its level in 1000 ms; with something pending it stops at 170, so
         // 500 ms gives 85.
         if (stateTicks <= 1000 && hasPending) {
            fillOffset = 170 * stateTicks / 1000;
         } else if (stateTicks <= 1000) {
            fillOffset = 256 * stateTicks / 1000;
         } else if (hasPending) {
            fillOffset = 170;
         } else {
            fillOffset = 256;
         }
         break;
      case 2:
         if (stateTicks <= 1000) {
            // Continues from 170 up to 256 over 1000 ms, so 500 ms gives 213.
            fillOffset = 170 + 86 * stateTicks / 1000;
         } else {
            fillOffset = 256;
         }
         break;
      case 3:
         stepTimer += delta;
         // After 1000 ms the slide ends and the reveal state starts with the timer back at 0.
         if (stepTimer > 1000) {
            stepTimer = 0;
            enterState(4);
         }
         break;
      case 4:
         fillOffset = 256;
         break;
      case 5:
      case 7:
         if (stateTicks < 1000) {
            fillOffset = 256 * stateTicks / 1000;
         } else {
            fillOffset = 256;
         }
         break;
      case 8:
         if (exitFlag) {
            exitFlag = false;
            result = 4;
         } else {
            result = 2;
         }
         break;
      case 9:
         // Fades from 256 to 0 over 500 ms, so 250 ms gives 128; at 500 ms the slide state starts.
         fillOffset = 256 - 256 * stateTicks / 500;
         if (stateTicks >= 500) {
            enterState(3);
         }
         break;
      case 10:
         ResourceQueue.getInstance().get(196624).update(delta);
         // From here on confirm is accepted and the hint stops blinking.
         if (tickCounter > 1100 && !introDone) {
            Device.setSoftKey(1, 0);
            introDone = true;
         }
         break;
      case 11:
         result = 3;
         break;
      default:
         break;
      }

      return result;
   }

   public static void clearStrings() {
      // The next initAssets call loads the texts again.
      strings = null;
   }

   private static void loadRows(int state, int achievement) {
      // Ten rows of one string each; counts and extras default to 0 for rows that are not set.
      String[][] lines = new String[10][1];
      int[] counts = new int[10];
      int[] extras = new int[10];
      switch(state) {
      case 1:
         lines[0][0] = strings[0];
         // Row 1 shows gemCount over the larger of gemCount and gemTotal: 3 gems with a bonus of
         // 5 read "3 / 5", 7 gems read "7 / 7".
         if (gemTotal > 0) {
            lines[1][0] = strings[1];
            counts[1] = gemCount;
            if (gemTotal < gemCount) {
               extras[1] = gemCount;
            } else {
               extras[1] = gemTotal;
            }
         }

         if (mineTotal > 0) {
            lines[2][0] = strings[2];
            counts[2] = mineCount;
            extras[2] = mineTotal;
         }

         if (keyTotal > 0) {
            lines[3][0] = strings[3];
            counts[3] = keyCount;
            // -1 marks a row that paint draws as a count only, without the slash.
            extras[3] = -1;
         }

         lines[5][0] = strings[4];
         counts[5] = LevelProgress.getBonusTotal();
         extras[5] = -1;
         lines[6][0] = strings[5];
         counts[6] = LevelProgress.getLastScore();
         extras[6] = -1;
         // The star rating picks which progress bar is drawn, and the bar restarts from its first
         // frame.
         barIndex = LevelTable.starRating(LevelProgress.getCurrentLevel(), LevelProgress.getBestScore());
         progressBars[barIndex].resetFrame(0);
         tickCounter = 0;
         stateTicks = 0;
         fillOffset = 0;
         break;
      case 2:
         lines[0][0] = strings[6];
         lines[1][0] = ImageRenderer.getLabel(achievement);
         lines[2][0] = ImageRenderer.getDescription(achievement);
         lines[3][0] = " ";
         lines[4][0] = strings[7];
         lines[5][0] = ImageRenderer.getTitle(ImageRenderer.countUnlocked());
         lines = wrapRows(lines);
         // Marks the achievement so state 4 reveals it later.
         doneFlags[achievement] = true;
         // The fade restarts only on first entering state 2; showing the next achievement keeps
         // the current level.
         if (prevState != 2) {
            stateTicks = 0;
            fillOffset = 170;
         }
         break;
      case 3:
      default:
         break;
      case 4:
         // Restarts the icon animation for the newly selected achievement.
         tickCounter = 0;
         lines[0][0] = ImageRenderer.getTitle(ImageRenderer.countUnlocked());
         lines[1][0] = ImageRenderer.getLabel(selectedIndex);
         lines[2][0] = ImageRenderer.getDescription(selectedIndex);
         lines = wrapRows(lines);
         break;
      case 5:
      case 6:
      case 7:
         lines[0][0] = strings[8];
         break;
      case 10:
         String header = strings[9];
         lines[0][0] = header;
         lines[1][0] = strings[10];
         lines = wrapRows(lines);
      }

      rows = lines;
      rowCounts = counts;
      rowExtras = extras;
      rowWidthMax = 0;
      extraWidthMax = 0;
      prevState = state;

      int i;
      for(i = 0; i < rowCounts.length; ++i) {
         // Only rows 1 and 2, the rows drawn with a slash, set the widths used to align the slash
         // columns.
         if (i < 3 && i > 0) {
            rowWidthMax = Math.max(bodyFont.stringWidth("" + rowCounts[i]), rowWidthMax);
            extraWidthMax = Math.max(bodyFont.stringWidth("" + rowExtras[i]), extraWidthMax);
         }
      }

      // Icon bounds are measured once, on the first call, and kept after that.
      if (maxIconHeight == 0 && maxIconWidth == 0) {
         for(i = 0; i < iconSet.length; ++i) {
            if (iconSet[i] != null) {
               maxIconHeight = Math.max(maxIconHeight, iconSet[i].getBoundsHeight());
               maxIconWidth = Math.max(maxIconWidth, iconSet[i].getBoundsWidth());
            }
         }
      }

      for(i = 0; i < rowExtras.length; ++i) {
         extraTexts[i] = "" + rowExtras[i];
      }

      for(i = 0; i < rowCounts.length; ++i) {
         countTexts[i] = "" + rowCounts[i];
      }

   }

   /**
    * Clears the per-level counters and timers; doneFlags, rows and screenState are kept.
    */
   public static void reset() {
      mineCount = 0;
      cardCount = 0;
      keyCount = 0;
      gemCount = 0;
      totalGain = 0;
      mineTotal = 0;
      keyTotal = 0;
      gemTotal = 0;
      stepTimer = 0;
      fillOffset = 0;
      stateTicks = 0;
   }

   /**
    * Must run before any state is entered, since paint and loadRows use these fonts and the frame.
    */
   public static void init(AnimationPlayer frameSprite, BitmapFont title, BitmapFont body) {
      menuFrame = new NineSliceRenderer(frameSprite);
      titleFont = title;
      bodyFont = body;
   }

   public static void addMine() {
      ++mineCount;
   }

   public static void addCard() {
      ++cardCount;
   }

   public static void addKey() {
      ++keyCount;
   }

   public static void addGem() {
      ++gemCount;
   }

   public static void countMine() {
      ++mineTotal;
   }

   public static void setGemTotal(int bonus) {
      gemTotal = bonus;
   }

   public static void countKey() {
      ++keyTotal;
   }

   public static void addGain(int amount) {
      totalGain += amount;
   }

   public static void handleKey(int key, int type, int code) {
      // Confirm is type 0 with code 53, or type 3 with key 1; other input is only acted on when
      // type is 3.
      boolean confirm = type == 0 && code == Canvas.KEY_NUM5 || type == 3 && key == 1;
      if (type == 3 || confirm) {
         switch(screenState) {
         case 1:
            if (confirm) {
               // Confirm shows the pending achievement, or fades out toward the reveal with
               // nothing selected; any other type 3 key skips straight to state 8.
               if (ImageRenderer.findPending() != -1) {
                  enterState(2);
               } else {
                  selectedIndex = 0;
                  enterState(9);
               }
            } else {
               enterState(8);
            }
            break;
         case 2:
            if (confirm) {
               // The current achievement is cleared before the next lookup, so each pending one is
               // shown once.
               ImageRenderer.clearPending(ImageRenderer.findPending());
               if (ImageRenderer.findPending() != -1) {
                  enterState(2);
               } else {
                  enterState(9);
               }
            }
            break;
         case 3:
         case 8:
         case 9:
         default:
            break;
         case 4:
            if (confirm) {
               // Clears the shown flag; if another remains from index 1 up, re-entering state 4
               // picks the lowest one left.
               doneFlags[selectedIndex] = false;
               tickCounter = 0;

               for(int i = 1; i < doneFlags.length; ++i) {
                  if (doneFlags[i]) {
                     enterState(4);
                     return;
                  }
               }

               // When all are revealed, state 10 runs once while sound is on and records are not
               // yet marked loaded; otherwise the exit path decides between 7 and 8.
               if (GameScreen4.isBonusUnlocked() && !GameScreen4.isUnlockNoticeShown()) {
                  enterState(10);
               } else if (exitFlag) {
                  enterState(7);
               } else {
                  enterState(8);
               }
            }
            break;
         case 5:
         case 7:
            if (confirm || type == 3 && (key == 23 || key == 42)) {
               // Key 23 or confirm ends with state 11, so update returns 3; key 42 fades out from
               // state 5 or goes to state 8 from state 7.
               if (key == 23 || confirm) {
                  enterState(11);
                  return;
               }

               if (screenState == 5) {
                  selectedIndex = 0;
                  enterState(9);
               } else {
                  enterState(8);
               }
            }
            break;
         case 6:
            if (confirm || type == 3 && key == 1) {
               enterState(2);
            }
            break;
         case 10:
            // Confirm counts only after the intro has finished.
            if (confirm && introDone) {
               GameScreen4.markUnlockNoticeShown();
               enterState(8);
            }
         }

      }
   }

   public static void updateSoftKeys() {
      // Only soft keys are set here: states 1, 2, 4 and 6 offer key 1, states 5 and 7 offer keys
      // 23 and 42, and all others show none.
      Device.clearSoftKeys();
      switch(screenState) {
      case 1:
      case 2:
      case 4:
      case 6:
         Device.setSoftKey(1, 0);
         break;
      case 3:
      default:
         break;
      case 5:
      case 7:
         Device.setSoftKey(23, 0);
         Device.setSoftKey(42, 0);
         break;
      case 8:
      case 9:
         Device.clearSoftKeys();
      }

   }

   /**
    * States that draw the overlay behind a centred frame.
    */
   public static final boolean isMenuState() {
      return screenState == 1 || screenState == 5 || screenState == 6 || screenState == 2;
   }
}
