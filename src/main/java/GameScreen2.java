/*
 * Runs a level-select map as a state machine: state 1 plays an entry transition, state 2 takes
 * input, states 3 and 4 play exit transitions, and state 0 is idle. The init steps 0 to 5 and
 * setFonts must all have run before update or render, which use the loaded sprites, tables and
 * fonts unchecked. handleKey moves the selection in LevelProgress at once but only queues select
 * or back in pendingKey, which update consumes in state 2. update also eases a scroll position
 * toward the selected node, and render draws everything offset by it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 {
    /**
     * 0 idle, 1 entry transition, 2 interactive map, 3 exit that makes update return 50, 4 exit
     * that makes update return 49.
     */
    private static int state;
    private static final int[] stageIds;
    /**
     * Five resource ids per group: columns 0 to 3 become the buttons for unlocked every-fifth,
     * locked every-fifth, unlocked other and locked other levels; the last column is -1 except in
     * row 0, where it supplies lockIcon.
     */
    private static final int[][] tileIds;
    private static final int[][] tileColors;
    private static String[] stageNames;
    private static String[] stageTitles;
    private static AnimationPlayer[][] buttons;
    private static AnimationPlayer[] hudSprites;
    private static AnimationPlayer board;
    private static AnimationPlayer cursor;
    private static AnimationPlayer lockIcon;
    private static BitmapFont titleFont;
    private static BitmapFont textFont;
    /**
     * Press queued for the next state-2 update: {0, 13} means back, and any other pair, including
     * the zero-filled default, is handled as select.
     */
    private static int[] pendingKey;
    private static int moveDirection;
    /**
     * Set to 250 ms by each move and reduced by dt in update; it can drop below zero, which render
     * treats as no move in progress.
     */
    private static int moveTimer;
    private static AnimationPlayer leftArrow;
    private static AnimationPlayer rightArrow;
    private static TiledBackground background;
    static int starRevealTime;
    private static String[] stageSubtitles;
    private static int frameCounter;
    /**
     * View position in board coordinates; render subtracts it from the screen centre, so the node
     * at scrollX, scrollY is drawn centred.
     */
    private static int scrollX;
    private static int scrollY;
    private static int centerX;
    private static int centerY;
    /**
     * Set by unlockAll; enables key 0 to unlock the current level and key 1 to unlock all levels.
     */
    private static boolean debugUnlocked;

    static {
        state = 0;
        stageIds = new int[] {242, 243, 244, 245, 246, 247};
        tileIds = new int[][] {{196725, 196724, 196727, 196726, 196728}, {196730, 196729, 196732, 196731, -1}, {196734, 196733, 196736, 196735, -1}, {196738, 196737, 196740, 196739, -1}, {196742, 196741, 196744, 196743, -1}, {196746, 196745, 196748, 196747, -1}};
        tileColors = new int[][] {{10772053, 6372941}, {8621904, 5134666}, {1478990, 1137225}, {2327209, 1593980}, {748242, 738451}, {7618758, 4598925}};
        moveDirection = 0;
        moveTimer = 0;
        frameCounter = 0;
        scrollX = 0;
        scrollY = 0;
        debugUnlocked = false;
    }

    /**
     * Loads one piece per step number, other values doing nothing; step 3 writes node positions
     * into levelData columns 0 and 1, which update and render read, and step 5 keeps an existing
     * background.
     */
    public static final void init(int app) {
        switch (app) {
            case 0:
                stageNames = new String[LevelTable.stageTable.length];
                for (int c = 0; c < LevelTable.stageTable.length; ++c)
                    stageNames[c] = Device.getString(LevelTable.stageTable[c][0]);

                return;
            case 1:
                LevelProgress.updateUnlocks();
                return;
            case 2:
                computeCenter();
                cursor = new AnimationPlayer(ResourceReader.load(196717, false), true);
                leftArrow = new AnimationPlayer(ResourceReader.load(65589, false), true);
                rightArrow = new AnimationPlayer(ResourceReader.load(65591, false), true);
                return;
            case 3:
                // Level node positions come from the cels of the board sprite
                Behavior[] cels = (board = new AnimationPlayer(ResourceReader.load(196719, false), true)).getCurrentCels();

                // Cel i gives node i's position, so the board's current frame needs at least one
                // cel per stageTable row.
                for (int i = 0; i < LevelTable.stageTable.length; ++i) {
                    LevelProgress.levelData[i][0] = cels[i].x;
                    LevelProgress.levelData[i][1] = cels[i].y;
                }

                hudSprites = new AnimationPlayer[3];
                hudSprites[0] = new AnimationPlayer(ResourceReader.load(196749, false), true);
                hudSprites[1] = new AnimationPlayer(ResourceReader.load(196750, false), true);
                hudSprites[2] = new AnimationPlayer(ResourceReader.load(196751, false), true);
                stageSubtitles = new String[LevelTable.stageTable.length];

                // String 60, a space and the best value as stored now; stageSubtitles is not
                // rebuilt anywhere else in this class.
                for (int i = 0; i < LevelTable.stageTable.length; ++i) {
                    int best = LevelProgress.levelData[i][2];
                    stageSubtitles[i] = (new StringBuffer()).append(Device.getString(60)).append(" ").append(best).toString();
                }

                return;
            case 4:
                loadTables();
                lockIcon = new AnimationPlayer(ResourceReader.load(tileIds[0][4], false), true);
                return;
            case 5:
                if (background == null) {
                    background = new TiledBackground(196718);
                }

                return;
            default:
        }
    }

    /**
     * buttons gets four columns, sized from row 0, and the inner loop stops before each row's last
     * column, so the -1 placeholders are never loaded.
     */
    private static void loadTables() {
        stageTitles = new String[stageIds.length];
        buttons = new AnimationPlayer[tileIds.length][tileIds[0].length - 1];

        for (int r = 0; r < stageIds.length; ++r) {
            stageTitles[r] = Device.getString(stageIds[r]);

            for (int c = 0; c < tileIds[r].length - 1; ++c)
                buttons[r][c] = new AnimationPlayer(ResourceReader.load(tileIds[r][c], false), true);
        }

    }

    public static void setFonts(BitmapFont title, BitmapFont text) {
        textFont = text;
        titleFont = title;
    }

    /**
     * Device.flushInput runs before every switch; state 2 refreshes the soft keys, states 1, 3 and
     * 4 start a transition, and 0 only stores the state.
     */
    private static final void setMode(int newState) {
        Device.flushInput();
        switch (newState) {
            case 1:
                Transition.startTransition(Transition.TRANSITION_CUT_NORMAL, 600, 2949149, 131078);
                break;
            case 2:
                updateSoftKeys();
                break;
            case 3:
            case 4:
                Transition.startTransition(Transition.TRANSITION_CUT_ADAPTIVE, 600, 2949149, 131078);
        }

        state = newState;
    }

    /**
     * Returns -1 except on the call where an exit transition ends: 50 from state 3 and 49 from
     * state 4, after which the state is 0 and later calls return -1 without work.
     */
    public static final int update(int dt) {
        int result = -1;

        switch (state) {
            case 1:
                if (Transition.update(dt) == Transition.STATE_FINISHED)
                    setMode(2);

                break;
            case 2:
                LevelProgress.commitScore();
                board.update(dt);
                cursor.update(dt);
                lockIcon.update(dt);
                AnimationPlayer hud;
                int dx;
                int selected;
                // The level advances once the reveal time passes the rating sprite's duration, or
                // at once when the level has no sprite; the test uses the time from before this
                // frame's dt is added.
                if (LevelProgress.resultPending) {
                    if ((hud = getHudSprite(LevelProgress.currentLevel, LevelProgress.levelData[LevelProgress.currentLevel][2])) == null || starRevealTime > hud.getDuration())
                        LevelProgress.advanceLevel();

                    starRevealTime += dt;
                    dx = dt;
                    hudSprites[0].update(dx);
                    hudSprites[1].update(dx);
                    hudSprites[2].update(dx);
                }

                dx = dt;
                leftArrow.update(dx);
                rightArrow.update(dx);
                if (moveTimer > 0)
                    moveTimer -= dt;

                // Ease the view towards the selected level node
                if ((frameCounter += dt) >= 33) {
                    // The step runs once 33 ms have built up, using all of them: each axis moves
                    // distance times elapsed over 256, so 200 px at 40 ms gives 31 px and -200 px
                    // gives -32, as the shift rounds down; a step between -1 and 1 becomes one
                    // pixel toward the target so the view does not stall short of it.
                    selected = frameCounter;
                    frameCounter = 0;
                    int sx2 = LevelProgress.levelData[LevelProgress.currentLevel][0];
                    int sy2 = LevelProgress.levelData[LevelProgress.currentLevel][1];
                    int scrollDX = sx2 - scrollX;
                    int scrollDY = sy2 - scrollY;
                    int shiftX = scrollDX * selected >> 8;
                    int shiftY = scrollDY * selected >> 8;
                    if (shiftX <= 1 && shiftX >= -1)  {
                        if (scrollDX > 0)
                            ++scrollX;
                        else if (scrollDX < 0)
                            --scrollX;
                    } else {
                        scrollX += shiftX;
                    }

                    if (shiftY <= 1 && shiftY >= -1)  {
                        if (scrollDY > 0)
                            ++scrollY;
                        else if (scrollDY < 0)
                            --scrollY;
                    } else {
                        scrollY += shiftY;
                    }
                }

                // Taken and cleared so each press acts once: back starts state 3, select on an
                // unlocked level stores its code in AnimationListener.levelDataId and starts state
                // 4, and select on a locked level changes nothing beyond the cleared run stats.
                int[] key = pendingKey;
                pendingKey = null;
                if (key != null) {
                    LevelProgress.clearRunStats();
                    if (key[0] == 0 && key[1] == 13) {
                        setMode(3);
                    } else if (LevelProgress.unlocked[LevelProgress.currentLevel]) {
                        AnimationListener.levelDataId = LevelTable.codeAt(LevelProgress.currentLevel);
                        setMode(4);
                    } else {
                        System.out.println("LOCKED");
                    }
                }

                return result;
            case 3:
                if (Transition.update(dt) == Transition.STATE_FINISHED) {
                    setMode(0);
                    result = 50;
                }

                return result;
            case 4:
                if (Transition.update(dt) == Transition.STATE_FINISHED) {
                    setMode(0);
                    result = 49;
                }
        }

        return result;
    }

    /**
     * Null when LevelTable.starRating gives a negative index for the level and its stored value.
     */
    private static AnimationPlayer getHudSprite(int level, int priority) {
        int flashCase;
        return (flashCase = LevelTable.starRating(level, priority)) > -1 ? hudSprites[flashCase] : null;
    }

    /**
     * Draws only in states 1 to 4; overlay, rotation and scale are reset on the AnimationPlayer
     * class, not per sprite, before any sprite is drawn.
     */
    public static final void render(Graphics g) {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
                int sw = Device.getWidth();
                int sh = Device.getHeight();
                g.setClip(0, 0, sw, sh);
                AnimationPlayer.setOverlay(0, null);
                AnimationPlayer.setRotation(0);
                AnimationPlayer.setScale(1024, 1024);
                int originX = centerX - scrollX;
                int originY = centerY - scrollY;
                // Half-speed background: with scrollX 100 the board shifts 100 px left of centre
                // and the background only 50.
                background.drawTiled(g, centerX - (scrollX >> 1), centerY - (scrollY >> 1));
                board.draw(g, originX, originY);

                for (int i = 0; i < LevelTable.stageTable.length; ++i) {
                    int sx = originX + LevelProgress.levelData[i][0];
                    int sy = originY + LevelProgress.levelData[i][1];
                    int ny = 0;
                    int nx = 0;
                    if (i < LevelTable.stageTable.length - 1) {
                        nx = originX + LevelProgress.levelData[i + 1][0];
                        ny = originY + LevelProgress.levelData[i + 1][1];
                    }

                    // Lines join each node to the next inside its group, the shadow one pixel
                    // lower and drawn first; i % 5 == 4 skips the fifth node so groups are not
                    // joined.
                    int colShadow = tileColors[i / 5][1];
                    int trk = tileColors[i / 5][0];
                    if (i % 5 < 4) {
                        g.setColor(colShadow);
                        g.drawLine(sx, sy + 1, nx, ny + 1);
                        g.setColor(trk);
                        g.drawLine(sx, sy, nx, ny);
                    }

                    int priority = LevelProgress.levelData[i][2];
                    AnimationPlayer hud = getHudSprite(i, priority);
                    // Once the view is within 10 px of the current, unlocked node on both axes,
                    // lockIcon replaces its button; otherwise lock state and isEveryFifth pick the
                    // button column.
                    if (LevelProgress.currentLevel == i && scrollX >= LevelProgress.levelData[i][0] - 10 && scrollX <= LevelProgress.levelData[i][0] + 10 && scrollY >= LevelProgress.levelData[i][1] - 10 && scrollY <= LevelProgress.levelData[i][1] + 10 && LevelProgress.unlocked[LevelProgress.currentLevel]) {
                        lockIcon.draw(g, sx, sy);
                    } else if (LevelProgress.unlocked[i]) {
                        if (LevelTable.isEveryFifth(i)) {
                            buttons[LevelTable.groupOf(i)][0].draw(g, sx, sy);
                        } else {
                            buttons[LevelTable.groupOf(i)][2].draw(g, sx, sy);
                        }
                    } else if (LevelTable.isEveryFifth(i)) {
                        buttons[LevelTable.groupOf(i)][1].draw(g, sx, sy);
                    } else {
                        buttons[LevelTable.groupOf(i)][3].draw(g, sx, sy);
                    }

                    if (priority > 0 && LevelProgress.currentLevel != i && hud != null) {
                        hud.resetFrame(hud.frameCount() - 1);
                        hud.draw(g, sx, sy);
                    }

                    if (LevelProgress.currentLevel == i) {
                        cursor.draw(g, sx, sy);
                        if (hud != null)
                            if (LevelProgress.resultPending) {
                                hud.seek(starRevealTime);
                                hud.draw(g, sx, sy);
                            } else {
                                hud.resetFrame(hud.frameCount() - 1);
                                hud.draw(g, sx, sy);
                            }
                    }
                }

                // Header rows: group title at y 2, a separator below it, the level name, and the
                // best-score line only when getBestScore is positive.
                titleFont.drawString(g, stageTitles[LevelTable.groupOf(LevelProgress.currentLevel)], Device.getWidth() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
                g.setColor(13274716);
                g.drawLine(0, 4 + titleFont.getHeight(), sw, 4 + titleFont.getHeight());
                textFont.drawString(g, stageNames[LevelProgress.currentLevel], Device.getWidth() >> 1, 4 + titleFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                if (LevelProgress.getBestScore() > 0)
                    textFont.drawString(g, stageSubtitles[LevelProgress.currentLevel], Device.getWidth() >> 1, 4 + titleFont.getHeight() + textFont.getHeight(), Graphics.TOP | Graphics.HCENTER);

                int halfH = sh >> 1;
                int horizontalCenter = sw >> 1;
                Graphics g2 = g;
                // While moving, each half of the screen shows one of the arrow animations
                if (moveDirection == 2 && moveTimer > 0) {
                    g2.setClip(0, 0, Device.getWidth() >> 1, Device.getHeight());
                    leftArrow.draw(g2, horizontalCenter, halfH);
                    g2.setClip(Device.getWidth() >> 1, 0, Device.getWidth() >> 1, Device.getHeight());
                    rightArrow.draw(g2, horizontalCenter, halfH);
                } else if (moveDirection == 1 && moveTimer > 0) {
                    g2.setClip(Device.getWidth() >> 1, 0, Device.getWidth() >> 1, Device.getHeight());
                    leftArrow.draw(g2, horizontalCenter, halfH);
                    g2.setClip(0, 0, Device.getWidth() >> 1, Device.getHeight());
                    rightArrow.draw(g2, horizontalCenter, halfH);
                } else {
                    leftArrow.draw(g2, horizontalCenter, halfH);
                }

                g2.setClip(0, 0, Device.getWidth(), Device.getHeight());
                if (state == 1 || state == 4 || state == 3)
                    Transition.render(g);
        }

    }

    /**
     * Moves and debug unlocks act at once on type 0 events; type 3 events and the select key queue
     * a press for update, and any type 0 or 3 event advances a pending result.
     */
    public static final void handleKey(int command, int type, int key) {
        // Key 53 ('5') on a press acts as the select key
        boolean select = false;
        if (type == 0 && key == Canvas.KEY_NUM5)
            select = true;

        if (type == 0 && !select) {
            // Moves only in state 2, and the index changes only when LevelProgress is neither
            // dirty nor holding a result, though the arrow effect still starts; with six stages, 6
            // from level 5 wraps to 0 and 4 from level 0 wraps to 5.
            if (key == Canvas.KEY_NUM4 && state == 2) {
                if (!LevelProgress.dirty && !LevelProgress.resultPending)
                    --LevelProgress.currentLevel;

                moveDirection = 1;
                moveTimer = 250;
                if (LevelProgress.currentLevel < 0)
                    LevelProgress.currentLevel = LevelTable.stageTable.length - 1;

                computeCenter();
            } else if (key == Canvas.KEY_NUM6 && state == 2) {
                if (!LevelProgress.dirty && !LevelProgress.resultPending)
                    ++LevelProgress.currentLevel;

                moveDirection = 2;
                moveTimer = 250;
                if (LevelProgress.currentLevel >= LevelTable.stageTable.length)
                    LevelProgress.currentLevel = 0;

                computeCenter();
            } else if (debugUnlocked && key == Canvas.KEY_NUM0) {
                LevelProgress.unlocked[LevelProgress.currentLevel] = true;
            } else if (debugUnlocked && key == Canvas.KEY_NUM1) {
                for (int i = 0; i < LevelProgress.unlocked.length; ++i)
                    LevelProgress.unlocked[i] = true;
            }

            updateSoftKeys();
        } else if (type == 3 || select) {
            // Command 13 queues back; any other command except 14 queues select, as does the
            // select key unless the primary soft key is 14. Command 14, or select with that soft
            // key, instead advances a pending or dirty result and drops the queue, returning early
            // so the check below cannot advance twice; with nothing pending, the zero-filled queue
            // stays and acts as select.
            pendingKey = new int[2];
            if (command == 13) {
                pendingKey[0] = 0;
                pendingKey[1] = 13;
            } else if (command != 14 && (Device.getPrimarySoftKey() != 14 || !select)) {
                if (command == 0 || select) {
                    pendingKey[0] = 0;
                    pendingKey[1] = 0;
                }
            } else if (LevelProgress.resultPending || LevelProgress.dirty) {
                LevelProgress.advanceLevel();
                pendingKey = null;
                return;
            }
        }

        if (LevelProgress.resultPending && (type == 0 || type == 3))
            LevelProgress.advanceLevel();

    }

    private static final void computeCenter() {
        centerX = Device.getWidth() >> 1;
        centerY = Device.getHeight() >> 1;
    }

    public static final void resetGame() {
        LevelProgress.resetComboAndScore();
        pendingKey = null;
        computeCenter();
        setMode(1);
    }

    /**
     * Soft key 1 shows command 14 while an unlocked level has a pending or dirty result, 0 when
     * unlocked otherwise and 41 when locked; soft key 3 always shows 13, which handleKey treats as
     * back.
     */
    public static final void updateSoftKeys() {
        if (LevelProgress.isUnlocked(LevelProgress.currentLevel)) {
            if (LevelProgress.resultPending || LevelProgress.dirty) {
                Device.setSoftKey(14, 1);
            } else {
                Device.setSoftKey(0, 1);
            }
        } else {
            Device.setSoftKey(41, 1);
        }

        Device.setSoftKey(13, 3);
    }

    public static void unlockAll() {
        debugUnlocked = true;
    }
}
