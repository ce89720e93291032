/*
 * Runs an achievements screen and the progress store behind it, all in static state. Game code
 * reports events through onEvent, which uses unlock to advance each achievement's progress until
 * it reaches its threshold. On unlock it raises a pending-notification flag that findPending and
 * clearPending hand out. load and save persist progress and the level-visited flags. setup(0) to
 * setup(5) build the sprites, menu, particles, panels and background that tick, paint and
 * handleKey use every frame. handleKey moves the selection and starts a 250 ms swipe, and
 * refreshText rebuilds the HUD title and status lines from lazily cached, formatted strings.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Arrays indexed by achievement id (thresholds, labelIds, descriptionIds, spriteIds, progress,
 * pendingNotify) must all stay ACHIEVEMENT_COUNT long. titleIds has one extra entry because it is
 * indexed by an unlocked count from 0 to ACHIEVEMENT_COUNT.
 */
public final class ImageRenderer {

    // -----------------------------------------------------------------------
    // Constants & static data
    // -----------------------------------------------------------------------

    /**
     * Unlock thresholds for each achievement.
     * Value = progress needed for the achievement to count as unlocked.
     */
    private static final int[] thresholds = {
        0, 1, 1, 1, 1, 1, 1, 5, 250, 600, 1, 1, 1, 10, 50, 1, 5, 15, 30,
        1, 1, 1, 1, 1, 1, 1
    };

    /** Total number of achievements */
    public static final int ACHIEVEMENT_COUNT = ImageRenderer.thresholds.length;

    /**
     * Title text IDs, indexed by the number of unlocked achievements.
     */
    private static final int[] titleIds = {
        -1, 0x014c, 0x014d, 0x014e, 0x014f, 0x0150, 0x0151, 0x0152, 0x0153, 0x0154,
        0x0155, 0x0156, 0x0157, 0x0158, 0x0159, 0x015a, 0x015b, 0x015c, 0x015d, 0x015e,
        0x015f, 0x0160, 0x0161, 0x0162, 0x0163, 0x0164, 0x0165
    };

    /** Label text IDs for each achievement */
    private static final int[] labelIds = {
        0x0118, 0x0119, 0x011a, 0x011b, 0x011c, 0x011d, 0x011e, 0x011f,
        0x0120, 0x0121, 0x0122, 0x0123, 0x0124, 0x0125, 0x0126, 0x0127, 0x0128, 0x0129,
        0x012a, 0x012b, 0x012c, 0x012d, 0x012e, 0x012f, 0x0130, 0x0131
    };

    /** Description text IDs for each achievement */
    private static final int[] descriptionIds = {
        0x0132, 0x0133, 0x0134, 0x0135, 0x0136, 0x0137, 0x0138, 0x0139,
        0x013a, 0x013b, 0x013c, 0x013d, 0x013e, 0x013f, 0x0140, 0x0141, 0x0142, 0x0143,
        0x0144, 0x0145, 0x0146, 0x0147, 0x0148, 0x0149, 0x014a, 0x014b
    };

    /** Sprite resource IDs for achievement icons */
    private static final int[] spriteIds = {
        0x1001b, 0x1001c, 0x1001d, 0x1001f, 0x10026, 0x10022,
        0x10034, 0x10023, 0x1002b, 0x10024, 0x10027, 0x1002a, 0x1002e, 0x1002f, 0x1002c,
        0x10030, 0x10025, 0x10029, 0x10021, 0x1001e, 0x10020, 0x10031, 0x1002d, 0x10028,
        0x10032, 0x10033
    };

    /** Icon sheet resource IDs */
    private static final int[] iconIds = { 0x20000, 0x20001, 0x20002, 0x20003 };

    /** Screen dimensions */
    private static int screenHeight;
    /**
     * Written only by refreshText and read by paint for the black fill, so both stay zero until
     * refreshText first runs.
     */
    private static int screenWidth;

    /** Number of unlocked achievements; also scales the particle movement. */
    private static int unlockedCount;

    /** Currently selected achievement index */
    private static int selectedIndex = 1;

    // -----------------------------------------------------------------------
    // State
    // -----------------------------------------------------------------------

    /** Progress count per achievement. */
    private static int[]     progress = new int[ACHIEVEMENT_COUNT];

    /** Whether each level has been visited (indexed by level ID). */
    private static boolean[]   visited = new boolean[LevelTable.size()];

    /** Grid/list menu widget. */
    private static ListItem menu;

    /** Particle animation array: [i][0]=screen_x (fixed 8.8), [i][1]=screen_y (fixed 8.8), [i][2]=speed, [i][3]=color */
    private static int[][] particles;

    /** Pending-notification flags - set when achievement unlocks, cleared when shown. */
    private static boolean[] pendingNotify = new boolean[ACHIEVEMENT_COUNT];

    /** Enables the debug unlock key. */
    private static boolean   debugEnabled;

    /** Sprite players per achievement (null=not yet loaded). */
    private static AnimationPlayer[] sprites;

    /** Corner sprites drawn around the selected unlocked achievement. */
    private static AnimationPlayer[] iconSprites;

    /** Sprites drawn during the swipe transition. */
    private static AnimationPlayer leftIcon, rightIcon;

    /** Text panel shown while the selected achievement is unlocked. */
    private static MenuPanel unlockedPanel;

    /** Text panel shown otherwise. */
    private static MenuPanel lockedPanel;

    /** Base cel bounds per achievement sprite. */
    private static Behavior[]  frames;

    /** Achievement display title cache. */
    private static String[]    titleCache;

    /** Current HUD text layout - [0]=title, [1]=description. */
    private static String[]    hudText;

    /** Label cache - [achId] -> resolved String */
    private static String[]    labelCache;

    /** Description cache - [achId] -> resolved String (format-substituted) */
    private static String[]    descriptionCache;

    /** Active swipe direction: 0=none, 1=previous, 2=next. */
    private static int         swipeDirection;

    /** Swipe transition countdown timer, decremented by delta. */
    private static int         transitionTimer;

    /** Progress format string template. */
    private static String      statusFormat;

    /** Font whose height places the header separator line. */
    private static BitmapFont  headerFont;

    /** Tiled background. */
    private static TiledBackground background;

    /** Banner sprite shown while the selected achievement is locked. */
    private static AnimationPlayer itemBanner;

    /**
     * Resets the menu and swipe state and refreshes the text.
     */
    public static final void reset() {
        menu.activate();
        // Clearing the direction stops paint from drawing the half-clipped swipe sprites even if
        // transitionTimer is still above zero. selectedIndex is kept.
        swipeDirection = 0;
        refreshText();
    }

    // -----------------------------------------------------------------------
    // setup(int) - resource load
    // -----------------------------------------------------------------------

    public static final void setup(int step, BitmapFont     str) {
        // tick, paint and handleKey dereference what these steps build without null checks, so
        // every step from 0 to 5 must run first. Step 3 reads progress, so saved data should be
        // loaded before it.
        switch (step) {
            case 0: { // setup(0): load achievement sprites and their base cels.
                sprites = new AnimationPlayer[ACHIEVEMENT_COUNT];
                frames = new Behavior[ACHIEVEMENT_COUNT];
                for (int i = 0; i < spriteIds.length; i++) {
                    SpriteFrame ed = ResourceReader.load(spriteIds[i], false);
                    sprites[i] = new AnimationPlayer(ed, true);
                    // The base cel is cached per achievement; paint reads its offset and spacing
                    // to place the four corner sprites.
                    frames[i] = sprites[i].findBaseCel(0);
                }
                break;
            }
            case 1: { // setup(1): load corner sprites, header font and swipe sprites.
                iconSprites = new AnimationPlayer[iconIds.length];
                for (int i = 0; i < iconIds.length; i++) {
                    SpriteFrame ed = ResourceReader.load(iconIds[i], false);
                    iconSprites[i] = new AnimationPlayer(ed, true);
                }
                // The font is kept only for its height, which paint uses to place the header
                // separator line.
                headerFont = str;
                SpriteFrame ed1 = ResourceReader.load(0x10035, false);
                leftIcon = new AnimationPlayer(ed1, true);
                SpriteFrame ed2 = ResourceReader.load(0x10037, false);
                rightIcon = new AnimationPlayer(ed2, true);
                break;
            }
            case 2 : { // setup(2): load achievement banner sprite.
                SpriteFrame ed = ResourceReader.load(0x20005);
                itemBanner = new AnimationPlayer(ed);
                break;
            }
            case 3 : { // setup(3): initialize achievements grid menu and dimensions.
                // unlockedCount is recomputed here and by the debug key only; tick and paint scale
                // the particle motion by it.
                unlockedCount = countUnlocked();
                menu = new ListItem();
                menu.initItem(0, 5, 3);
                // The menu's single item is titled with the rank text for the current number of
                // unlocked achievements.
                String s = getTitle(unlockedCount);

                menu.setHeaderImage(s, null, 1);

                menu.softKeyCommands[1] = 5;
                menu.setType(2);

                // The menu covers the full screen width and the height above the soft-key bar.
                menu.setBounds(0, 0, Device.getWidth(), Device.getHeight() - Device.getBarHeight());
                break;
            }
            case 4 : { // setup(4): create particles and text panels.
                Device.getString(0x0002);

                // Forty particles start at random on-screen positions in 8.8 fixed point, so pixel
                // 100 is stored as 25600. The speed is drawn first because the colour is derived
                // from it.
                particles = new int[40][];
                int sw = Device.getWidth();
                int sh = Device.getHeight();
                for (int i = 0; i < 40; i++) {
                    int spd = randomSpeed();
                    particles[i] = new int[]{
                        FixedMath.nextRandom(sw) << 8,
                        FixedMath.nextRandom(sh) << 8,
                        spd,
                        randomColor(spd)
                    };
                }
                // Besides building hudText, refreshText records the screen size that paint uses.
                refreshText();

                SpriteFrame ed2 = ResourceReader.load(0x60002, false);
                unlockedPanel = new MenuPanel(new AnimationPlayer(ed2, true));

                SpriteFrame ed3 = ResourceReader.load(0x60004, false);
                lockedPanel = new MenuPanel(new AnimationPlayer(ed3, true));

                // Requests resource 0x20006, the same id that step 5 passes to TiledBackground.
                ResourceQueue.getInstance().get(0x20006);
                break;
            }
            case 5 : { // setup(5): load progress format string and tiled background.
                statusFormat = Device.getString(0x0116);

                background = new TiledBackground(0x20006);
                break;
            }
        }
    }

    // -----------------------------------------------------------------------
    // tick(delta) - per-frame update
    // -----------------------------------------------------------------------

    /**
     * @param dt time in ms
     * @return -3 when the menu reports event 0, otherwise -1
     */
    public static final int tick(int dt) {
        int w = Device.getWidth();
        int h = Device.getHeight();

        // -- Always update particles and tick sprites --------
        for (int i = 0; i < 40; i++) {
            int sx = particles[i][0];
            int sy = particles[i][1];
            int spd = particles[i][2];

            // Particles move up and to the left, faster with more unlocks. For example, dt 20,
            // five unlocked and speed 230 give an x step of -92000 >> 8 = -360 (about 1.4 px) and
            // a y step of -69000 >> 8 = -270. With zero unlocked, particles never move.
            int nx = sx + ((dt * -4 * unlockedCount * spd) >> 8);
            int ny = sy + ((dt * -3 * unlockedCount * spd) >> 8);

            // The limit is in raw 8.8 units, so with five unlocked a particle respawns once x
            // falls below -10, which is a small fraction of a pixel past the edge.
            boolean offLeft = nx < ((-4 * unlockedCount) >> 1);
            boolean offTop  = ny < ((-3 * unlockedCount) >> 1);
            if (offLeft || offTop) {
                boolean pickSide = FixedMath.nextRandom(2) == 0;

                // Because motion is up-left, a respawned particle re-enters either on the right
                // edge at a random y or on the bottom edge at a random x.
                int px = pickSide ? w : FixedMath.nextRandom(w);
                int py = pickSide ? FixedMath.nextRandom(h) : h;

                nx = px << 8;
                ny = py << 8;

                // A respawn also rerolls speed and colour, so colour always matches the new speed.
                particles[i][2] = randomSpeed();
                particles[i][3] = randomColor(particles[i][2]);
            }
            particles[i][0] = nx;
            particles[i][1] = ny;
        }
        // Every achievement sprite animates, locked or not, so setup step 0 must have filled all
        // entries.
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++) {
            sprites[i].update(dt);
        }
        itemBanner.update(dt);
        for (int i = 0; i < iconIds.length; i++) {
            iconSprites[i].update(dt);
        }
        leftIcon.update(dt);
        rightIcon.update(dt);
        // The timer can go below zero; paint treats any value of zero or less as no transition.
        if (transitionTimer > 0) transitionTimer -= dt;

        // The menu updates after the animations; any event other than 0 is ignored here.
        int[] ev = menu.update(dt);
        if (ev != null && ev[0] == 0) return -3;  // menu event 0 -> leave this screen

        return -1;
    }

    // -----------------------------------------------------------------------
    // PAINT
    // -----------------------------------------------------------------------

    /**
     * renderer
     */
    public static final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        background.drawTiled(g, 0, 0);
        // dx & dy: steep elongated speed lines
        Graphics g_ = g;
        // The trail length grows with the unlocked count: 8 unlocked gives (2,1). Below 4 unlocked
        // both are 0, so each line is a single point. Lines point down-right, opposite to the
        // particles' motion.
        int dx = (4 * unlockedCount) >> 4;
        int dy = (3 * unlockedCount) >> 4;
        for (int i = 0; i < 40; i++) {
            g_.setColor(particles[i][3]);
            int lx = particles[i][0] >> 8;
            int ly = particles[i][1] >> 8;
            g_.drawLine(lx, ly, lx + dx, ly + dy);
        }

        int cx = Device.getWidth()  >> 1;
        int cy = Device.getHeight() >> 1;

        // Passing a null mask draws every unlocked achievement sprite, all at the screen centre
        // and layered in index order.
        paintSprites(g, cx, cy, null);

        // HUD: title + description panel
        if (hudText != null) {
            // Show corner sprites and the unlocked text while an achievement is selected & unlocked
            if (selectedIndex != 0 && isUnlocked(selectedIndex)) {
                // The corner sprites mark the rectangle that starts at the base cel offset from
                // the centre and spans the cel width by height. For example, offset (-20,-30) and
                // spacing 40×60 at centre (120,160) give corners (100,130), (140,130), (100,190)
                // and (140,190).
                Behavior  f    = frames[selectedIndex];
                int ox = f.x;
                int oy = f.y;
                int rx = frames[selectedIndex].width;
                int ry = frames[selectedIndex].height;
                int px2 = cx + ox;
                int py2 = cy + oy;
                iconSprites[0].draw(g, px2,         py2);
                iconSprites[1].draw(g, px2 + rx,    py2);
                iconSprites[2].draw(g, px2,         py2 + ry);
                iconSprites[3].draw(g, px2 + rx,    py2 + ry);
                // Wraps the text to 80% of the screen width: 240 px gives 1920 / 10 = 192.
                unlockedPanel.setItems(hudText, (Device.getWidth() << 3) / 10);
                // The vertical position is half the panel height above the soft-key bar. For
                // example, height 320, soft keys 20 and a 60 px panel give y = 270.
                unlockedPanel.drawCentered(g, cx, Device.getHeight() - Device.getBarHeight() - (unlockedPanel.getHeight() >> 1), (Device.getWidth() << 3) / 10);
            }
            else {
                // draw achievement banner + wrapped description text
                itemBanner.draw(g, cx, cy);
                // The locked case (and index 0) uses the same width and placement as the unlocked
                // panel, but with the banner sprite and lockedPanel.
                lockedPanel.setItems(hudText, (Device.getWidth() << 3) / 10);
                lockedPanel.drawCentered(g, cx, Device.getHeight() - Device.getBarHeight() - (lockedPanel.getHeight() >> 1), (Device.getWidth() << 3) / 10);
            }
        }

        // Swipe transition split into screen halves
        int tcx = cx;   // touch-center x = horizontal center
        int tcy = cy;   // touch-center y = vertical center
        Graphics g2 = g;
        // For a next-swipe, leftIcon shows only in the left half and rightIcon only in the right
        // half, both at the centre.
        if (swipeDirection == 2 && transitionTimer > 0) {
            // Left half
            g2.setClip(0, 0, Device.getWidth() >> 1, Device.getHeight());
            leftIcon.draw(g2, tcx, tcy);
            // Right half
            g2.setClip(Device.getWidth() >> 1, 0, Device.getWidth() >> 1, Device.getHeight());
            rightIcon.draw(g2, tcx, tcy);
        } else if (swipeDirection == 1 && transitionTimer > 0) {
            // A previous-swipe mirrors the halves: leftIcon is clipped to the right half and
            // rightIcon to the left.
            g2.setClip(Device.getWidth() >> 1, 0, Device.getWidth() >> 1, Device.getHeight());
            leftIcon.draw(g2, tcx, tcy);
            g2.setClip(0, 0, Device.getWidth() >> 1, Device.getHeight());
            rightIcon.draw(g2, tcx, tcy);
        } else {
            // With no running transition, leftIcon alone is drawn unclipped.
            leftIcon.draw(g2, tcx, tcy);
        }
        // The clip must be restored before the menu and header line, or they would be cut to one
        // screen half.
        g2.setClip(0, 0, Device.getWidth(), Device.getHeight());
        // menu on top of the backgrounds
        menu.paint(g);

        // Header separator line
        g.setColor(0xCA8E5C);
        // The separator sits 4 px below the height of the font stored by setup step 1.
        g.drawLine(0, 4 + headerFont.getHeight(), Device.getWidth(), 4 + headerFont.getHeight());
    }

    /**
     * Draws every unlocked achievement sprite at the same point; a true entry in the optional mask
     * skips that achievement.
     */
    public static void paintSprites(Graphics g, int cx, int cy, boolean[] layout) {
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++) {
            if (!isUnlocked(i)) continue;
            if (layout != null && layout[i]) continue;
            getSprite(i).draw(g, cx, cy);
        }
    }

    /**
     * Draws one achievement sprite whether it is unlocked or not, loading it on first use.
     */
    public static void paintSprite(Graphics g, int cx, int cy, int index) {
        getSprite(index).draw(g, cx, cy);
    }

    /**
     * Draws the rank title for the live unlocked count, recounted on every call, then the
     * separator line in the same colour as paint uses.
     */
    public static void paintHeader(Graphics g, int w, int h, BitmapFont header) {
        header.drawString(g, getTitle(countUnlocked()), w, h, 1);
        g.setColor(0xCA8E5C);
        g.drawLine(0, 4 + header.getHeight(), Device.getWidth(), 4 + header.getHeight());
    }

    /**
     * Lazily creates the array and the player, so it works before setup step 0; later calls return
     * the same cached player.
     */
    public static AnimationPlayer getSprite(int i) {
        if (sprites == null) sprites = new AnimationPlayer[ACHIEVEMENT_COUNT];
        if (sprites[i] == null)
            sprites[i] = new AnimationPlayer(ResourceReader.load(spriteIds[i], true), true);
        return sprites[i];
    }
    /**
     * The lazy path reads sprites[i] directly, so that sprite must already exist from setup step 0
     * or getSprite.
     */
    public static Behavior getFrame(int i) {
        if (frames == null) frames = new Behavior[ACHIEVEMENT_COUNT];
        if (frames[i] == null) frames[i] = sprites[i].findBaseCel(0);
        return frames[i];
    }

    // -----------------------------------------------------------------------
    // KEY
    // -----------------------------------------------------------------------

    /**
     * @param action  value forwarded to the menu and text panel
     * @param eventType event type (0 = press)
     * @param keyCode key code
     */
    public static final void handleKey(int action, int eventType, int keyCode) {

        // Every event type reaches the menu and panel before the press-only filter below.
        menu.handleInput(action, eventType);

        if (hudText != null) {
            // Uses the same test as paint, so pointer input goes to whichever panel is visible.
            if (selectedIndex != 0 && isUnlocked(selectedIndex))
                unlockedPanel.handleInput(action, eventType);
            else
                lockedPanel.handleInput(action, eventType);
        }


        if (eventType != 0) return;  // only handle event type 0

        if (keyCode == Canvas.KEY_NUM4) {
            // Key 4 -> previous achievement
            selectedIndex--;
            swipeDirection  = 1;
            transitionTimer = 250;
            // The selection stays within 1 to 25: from 1, moving back gives 0, which wraps to
            // spriteIds.length - 1. Index 0 is never reached by navigation.
            if (selectedIndex < 1)
                selectedIndex = spriteIds.length - 1;
            refreshText();
            return;
        }
        else if (keyCode == Canvas.KEY_NUM6) {
            // Key 6 -> next achievement
            selectedIndex++;
            swipeDirection  = 2;
            transitionTimer = 250;
            // From 25, moving forward gives 26, which wraps to 1.
            if (selectedIndex >= spriteIds.length)
                selectedIndex = 1;
            refreshText();
            return;
        }
        // Debug key 0 - unlock a random achievement (if debug enabled)
        if (debugEnabled && keyCode == Canvas.KEY_NUM0) {
            // Jumps one locked achievement straight to its threshold. It then recounts, so
            // particle speed follows, sets the header to the title for the new count, and re-applies
            // the same bounds as setup step 3.
            unlockRandom();
            unlockedCount = countUnlocked();
            menu.setHeaderImage(getTitle(countUnlocked()), null, 1);
            menu.setBounds(0, 0, Device.getWidth(), Device.getHeight() - Device.getBarHeight() );
            refreshText();
        }
    }

    // -----------------------------------------------------------------------
    // REFRESH TEXT
    // Updates the title and status lines for the currently selected achievement.
    // -----------------------------------------------------------------------

    /**
     * Full regenerate the achievement item title + description strings.
     */
    private static final void refreshText() {
        // The cached size feeds paint's background fill, so any caller that changes the screen
        // size must call refreshText.
        screenHeight = Device.getHeight();
        screenWidth  = Device.getWidth();

        String title;
        // A locked achievement shows its description (the requirement) as the title. An unlocked
        // one shows its label, with the description moved to the second line.
        if (isUnlocked(selectedIndex))
            title = getLabel(selectedIndex);
        else
            title = getDescription(selectedIndex);

        String status;
        // A progress line appears only for locked, multi-step achievements. For example, progress
        // 40 toward 250 formats statusFormat with {"40", "250"}. Single-step locked entries get
        // null.
        if (isUnlocked(selectedIndex))
            status = getDescription(selectedIndex);
        else if (thresholds[selectedIndex] > 1)
            status = "" + Device.format(statusFormat,
                         new String[]{ "" + progress[selectedIndex],
                                       "" + thresholds[selectedIndex] });
        else
            status = null;  // no progress line

        // paint and handleKey test hudText for null, so before the first refresh neither panel is
        // drawn or given input.
        hudText = new String[]{ title, status };
    }

    // -----------------------------------------------------------------------
    // IS UNLOCKED
    // -----------------------------------------------------------------------

    private static final boolean isUnlocked(int achId) {
        // Unlocked means progress has reached the threshold. Achievement 0 has threshold 0, so it
        // counts as unlocked whenever its progress is not negative.
        return progress[achId] >= thresholds[achId];
    }

    // -----------------------------------------------------------------------
    // COUNT UNLOCKED
    // -----------------------------------------------------------------------

    /** Count of unlocked achievements (used for grid navigation & display). */
    public static final int countUnlocked() {
        // Recounts from progress on every call; nothing caches the result except unlockedCount.
        int n = 0;
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++)
            n += isUnlocked(i) ? 1 : 0;
        return n;
    }

    /** True when every achievement is unlocked. */
    public static final boolean allUnlocked() {
        // Returns at the first locked achievement.
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++)
            if (!isUnlocked(i)) return false;
        return true;
    }

    // -----------------------------------------------------------------------
    // UNLOCK
    // -----------------------------------------------------------------------

    /** Single progress increment for an achievement; marks notified if newly unlocked. */
    private static void unlock(int achId) {
        // Progress only grows while locked, so unlock never pushes it past the threshold. With
        // threshold 5 and progress 4, one call reaches 5, sets the flag and zeroes
        // GameConfig.textTime; further calls do nothing.
        if (!isUnlocked(achId)) {
            progress[achId]++;
            if (isUnlocked(achId)) {
                pendingNotify[achId] = true;
                GameConfig.textTime = 0;
            }
        }
    }

    /**
     * Randomly unlock one locked achievement (jump to full progress = thresholds).
     */
    public static final void unlockRandom() {
        // A fresh Random picks the start index; locked achievements are then found by stepping
        // forward from it.
        Random rng = new Random();
        int   id  = rng.nextInt(ACHIEVEMENT_COUNT);
        int   tries = 0;
        // Steps forward with wraparound for at most ACHIEVEMENT_COUNT + 1 checks, so every index
        // is tried before giving up.
        while (tries <= ACHIEVEMENT_COUNT && isUnlocked(id)) {
            tries++;
            id++;
            if (id == ACHIEVEMENT_COUNT) id = 0;
        }
        if (!isUnlocked(id)) {
            // Setting progress straight to the threshold unlocks in one call, even for 600-step
            // achievements. unlockedCount is not updated here.
            progress[id] = thresholds[id];
            GameConfig.textTime = 0;
            pendingNotify[id] = true;
        }
    }

    // -----------------------------------------------------------------------
    // GET LABEL
    // -----------------------------------------------------------------------

    /** Returns the cached label string for an achievement. */
    public static final String getLabel(int i) {
        // Strings are fetched once per id and kept until clearCaches.
        if (labelCache == null) labelCache = new String[labelIds.length];
        if (labelCache[i] == null)
            labelCache[i] = Device.getString(labelIds[i]);
        return labelCache[i];
    }

    // -----------------------------------------------------------------------
    // getTitle
    // -----------------------------------------------------------------------

    /** Returns the cached title string for the given number of unlocked achievements. */
    public static final String getTitle(int i) {
        // i is a count of unlocked achievements, from 0 to ACHIEVEMENT_COUNT inclusive, matching
        // titleIds' extra entry.
        if (titleCache == null) titleCache = new String[titleIds.length];
        if (titleCache[i] == null)
            titleCache[i] = Device.getString(titleIds[i]);
        return titleCache[i];
    }

    /** Clears cached UI text strings. */
    public static final void clearCaches() {
        // The next getter call re-reads through Device.getString. hudText and the menu item keep
        // their old strings until refreshText or setup runs again.
        titleCache = null;
        labelCache = null;
        descriptionCache = null;
    }

    // -----------------------------------------------------------------------
    // GET DESCRIPTION
    // -----------------------------------------------------------------------

    /**
     * Returns the description string for an achievement, formatted with its target value and cached.
     */
    public static final String getDescription(int i) {
        // The cache holds the formatted string, so the formatting below runs only once per
        // achievement until clearCaches.
        if (descriptionCache == null) descriptionCache = new String[descriptionIds.length];
        if (descriptionCache[i] == null) {
            descriptionCache[i] = Device.getString(descriptionIds[i]);
            String[] args = {"0"};
            // Multi-step achievements show their target; for example, achievement 8 is formatted
            // with "250".
            if (thresholds[i] > 1) {
                args[0] = "" + thresholds[i];
            } else {
                // Achievements 10, 11 and 12 get 2, 5 and 10, the combo multipliers that onEvent
                // checks before unlocking each. All other single-step descriptions get "0".
                boolean hasArg = (i == 0x0a || i == 0x0b || i == 0x0c);
                if (hasArg) {
                    if (i == 0x0a) args[0] = "2";
                    else if (i == 0x0b) args[0] = "5";
                    else if (i == 0x0c) args[0] = "10";
                }
            }
            descriptionCache[i] = Device.format(descriptionCache[i], args);
        }
        return descriptionCache[i];
    }

    // -----------------------------------------------------------------------
    // LOAD
    // -----------------------------------------------------------------------

    public static final void load(DataInputStream din) throws IOException {
        if (progress == null)        progress = new int[ACHIEVEMENT_COUNT];
        if (visited   == null) visited   = new boolean[LevelTable.size()];
        // The layout is ACHIEVEMENT_COUNT ints followed by LevelTable.size() booleans, the exact
        // order save writes. Changing either count misaligns data saved earlier. unlockedCount is
        // not recomputed here.
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++)
            progress[i] = din.readInt();
        for (int i = 0; i < LevelTable.size(); i++)
            visited[i] = din.readBoolean();
    }

    // -----------------------------------------------------------------------
    // SAVE
    // -----------------------------------------------------------------------

    public static final void save(DataOutputStream dout) throws IOException {
        // Writes the same layout that load reads; the null checks let save run even before any
        // progress exists.
        if (progress == null)        progress = new int[ACHIEVEMENT_COUNT];
        if (visited   == null) visited   = new boolean[LevelTable.size()];
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++)
            dout.writeInt(progress[i]);
        for (int i = 0; i < LevelTable.size(); i++)
            dout.writeBoolean(visited[i]);
    }

    // -----------------------------------------------------------------------
    // CLEAR ALL
    // -----------------------------------------------------------------------

    /** Clear all progress and visited flags. */
    public static final void clearProgress() {
        // pendingNotify, unlockedCount and the cached strings are left as they were.
        if (progress == null)        progress = new int[ACHIEVEMENT_COUNT];
        if (visited   == null) visited   = new boolean[LevelTable.size()];
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++) progress[i] = 0;
        for (int i = 0; i < LevelTable.size(); i++) visited[i]   = false;
    }

    // -----------------------------------------------------------------------
    // GENERATE RANDOM COLOR
    // -----------------------------------------------------------------------

    /** Random particle color from a base value. */
    private static final int randomColor(int base) {
        int a = base;
        // Brightness falls four times faster than base: base 255 gives 255 (white), and base 213
        // gives 213 - 168 = 45.
        int r = a - ((255 - a) << 2);
        int g = r;
        int b = r;
        // Case 0 keeps grey. Cases 1 to 4 average chosen channels with 198. For example, base 213
        // in case 1 gives g = (45 + 198) >> 1 = 121, so the colour is 0x2D792D.
        switch (FixedMath.nextRandom(5)) {
            case 1: g = (g + 198) >> 1; break;
            case 2: b = (b + 198) >> 1; break;
            case 3: r = (r + 198) >> 1;
                    b = (b + 198) >> 1; break;
            case 4: r = (r + 198) >> 1;
                    g = (g + 198) >> 1; break;
            default: break;
        }
        // Packs the channels as 0xRRGGBB for Graphics.setColor.
        return (r << 16) + (g << 8) + b;
    }

    // -----------------------------------------------------------------------
    // GENERATE RANDOM SPEED
    // -----------------------------------------------------------------------

    /** Random particle speed ((rnd(256) + 1280) / 6). */
    private static final int randomSpeed() {
        // A random value of 0 gives 1280 / 6 = 213, and 255 gives 1535 / 6 = 255.
        return (FixedMath.nextRandom(256) + 1280) / 6;
    }

    // -----------------------------------------------------------------------
    // FIND PENDING
    // -----------------------------------------------------------------------

    /** Returns the first achievement with a pending notification, or -1. */
    public static int findPending() {
        // Returns the lowest index first, so several unlocks are reported one per call, in index
        // order, as each is cleared.
        for (int i = 0; i < ACHIEVEMENT_COUNT; i++) {
            if (pendingNotify[i]) return i;
        }
        return -1;
    }

    /** Clear the pending-notify flag for an achievement. */
    public static void clearPending(int achId) {
        // Only clears the flag; progress is unchanged.
        pendingNotify[achId] = false;
    }

    /**
     * Whether a level has been recorded as visited.
     * @param i level index
     * @return true if the level has been visited
     */
    public static boolean isSeen(int i) {
        // These flags are set by onEvent event 2 and persisted by save and load.
        return visited[i];
    }

    /**
     * Process an achievement event: update progress and trigger unlocks.
     */
    public static void onEvent(int event, Vehicle vehicle) {
        // currentLevel indexes visited, so it must be below LevelTable.size().
        int currentLevel = LevelProgress.getCurrentLevel();
        switch (event) {
            case 2: { // first visit to certain levels
                // The flag is set before unlocking, so only the first visit to a level counts,
                // even across sessions once saved.
                if (!visited[currentLevel]) {
                    visited[currentLevel] = true;
                    if (currentLevel == 6)  unlock(19);
                    if (currentLevel == 8)  unlock(20);
                    if (currentLevel == 10) unlock(21);
                    if (currentLevel == 12) unlock(22);
                    if (currentLevel == 17) unlock(23);
                    if (currentLevel == 22) unlock(24);
                    if (currentLevel == 26) unlock(25);
                }
                break;
            }
            case 3:
                    // Each event 3 adds one step to all three counters: achievement 7 unlocks
                    // after 5 events, 8 after 250 and 9 after 600.
                    unlock(7);
                    unlock(8);
                    unlock(9);
                    break;
            case 5: case 7:
                // Only the highest tier reached advances. For example, a multiplier of 6 unlocks
                // 11 but not 10. Each tier's threshold is 1, so one qualifying event is enough.
                if (LevelProgress.getComboMultiplier() >= 10) unlock(12);
                else if (LevelProgress.getComboMultiplier() >= 5) unlock(11);
                else if (LevelProgress.getComboMultiplier() >= 2) unlock(10);
                break;
            case 6:
                    // Tiered by count: 16 unlocks after 5 events, 17 after 15 and 18 after 30.
                    unlock(16);
                    unlock(17);
                    unlock(18);
                    break;
            case 103:  {
                Vehicle v = vehicle;
                // Event 103 dereferences vehicle, so it must not be null; other events ignore it.
                if (!v.wasHit && currentLevel == 29) unlock(15);
                // Levels 4, 9, 14, 19, 24 and 29 map to achievements 1 to 6, but only when the
                // level counts as unlocked and the best score is above zero.
                if (LevelProgress.isUnlocked(currentLevel) && LevelProgress.getBestScore() > 0) {
                    if (currentLevel == 29) unlock(6);
                    else if (currentLevel == 24) unlock(5);
                    else if (currentLevel == 19) unlock(4);
                    else if (currentLevel == 14) unlock(3);
                    else if (currentLevel == 9) unlock(2);
                    else if (currentLevel == 4) unlock(1);
                }
                // Runs after the unlocks above, so on qualifying levels this value replaces any 0
                // that unlock wrote to GameConfig.textTime.
                if (LevelTable.isEveryFifth(LevelProgress.getCurrentLevel())) {
                    GameConfig.textTime = 0x960;
                }
                break;
            }
            case 10:
                // 13 unlocks after 10 events and 14 after 50.
                unlock(13);
                unlock(14);
                break;
        }
    }

    /**
     * Enable the debug random-unlock key.
     */
    public static void enableDebug() {
        // Only enables the random-unlock key in handleKey; nothing here turns it off again.
        debugEnabled = true;
    }
}
