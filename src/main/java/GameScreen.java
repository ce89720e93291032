/*
 * Routes every per-screen callback of the game's screen-state machine to the subsystem that owns
 * that screen, keyed by an integer screen id. handleKey advances the active screen by a time step
 * and returns either -1 to stay or a code or screen id for the next transition. paint draws that
 * screen, and onKeyEvent and onCommand feed input and menu commands to the same subsystems. The
 * constructor must run first, because it restores the "gamedata" and "settings" records.
 * lastMusic, the static bonusCharge and the current panel are shared across these calls, so
 * updateMusic skips restarting the track already playing and the 36/39 screens can slide their
 * sprites.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen controller: manages screen transitions, states and rendering
public final class GameScreen
{
    /**
     * Receives reset(language) whenever a language is restored from settings or picked in a
     * language panel.
     */
    private DCSuper owner;
    /**
     * Gameplay session built from the viewport font; its mCurrentState selects how screens 27 and
     * 40 are ticked, painted and given keys.
     */
    private AnimationListener session;
    /**
     * Created in onStateChange(4, 0) and released in releaseScreens(4); screen 19 plays it until
     * it reports finished.
     */
    private AnimationPlayer introScreen;
    /**
     * Built by createSplashScreen for screen 20 and rebuilt when the language changes, since it is
     * loaded again after owner.reset.
     */
    private AnimationPlayer splashScreen;
    /**
     * Panel handed in by enterScreen; onCommand reads its selectedIndex and choiceIndices to apply
     * the user's choice.
     */
    private ListItem currentPanel;
    /**
     * Animation centred on the loading screen by paintProgress; rebuilt on a language change.
     */
    private AnimationPlayer overlay;
    /**
     * Read by updateOptionState and paintProgress to choose panel selection and loading
     * background.
     */
    private int screenId;           // current screen ID
    /**
     * Set by resetKeyState so the next handleKey call first does its one-off resume or music work.
     */
    private boolean keyPending;
    /**
     * Track id passed last to Device.playMusic, or -1 after a stop or reset, which forces the next
     * updateMusic to start a track again.
     */
    private int lastMusic = -1;
    /**
     * True after the link menu ended by opening a URL; while set, updateMusic does nothing for
     * screen 23 or when coming from it.
     */
    private boolean suspended;
    /**
     * Previous screen id from enterScreen, checked by updateMusic together with suspended.
     */
    private int prevScreenId;
    /**
     * -1 means no language chosen yet; isEnabled(41) then returns true and isScreenAvailable lets
     * kind 8 appear.
     */
    private int language = -1;
    // Key sequence that enables cheat mode
    private static final int[] cheatCode = {
        Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM2,
        Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM8 };
    /**
     * Once set it stays set: saveGame stops writing and key 1 on screen 17 unlocks every level.
     */
    private boolean cheatActivated;           // cheat code entered
    /**
     * Ring buffer of the last cheatCode.length key codes, allocated on the first key press on
     * screen 0.
     */
    private int[] keyHistory;              // recent key presses
    /**
     * Grows by one per recorded press; the slot used is this value modulo the cheat length.
     */
    private int keyHistoryIndex;
    private ListItem cheatPopup;          // popup panel shown after the cheat code
    /**
     * Set to 2000 on activation and counted down by handleKey's time step until the popup is
     * released.
     */
    private int cheatPopupTimer;         // popup timer (ms)
    /**
     * Stored as settings byte 4; isAllowed uses it to choose which of keys 1 and 8 appears on
     * screen 0 when links exist.
     */
    private boolean soundEnabled;
    /**
     * True when device property 23 exists; getLabel then formats string 43 with that property.
     */
    private boolean hasAltText;
    /**
     * True when device property 5 exists, the same property parsed into link entries by
     * handleAction.
     */
    private boolean hasLinks;
    /**
     * True when the menu controller has exactly four buttons, or after it returns result 4;
     * saveGame writes nothing in four-button mode and getLabel swaps in string 20.
     */
    private boolean isRestrictedMode = false;
    private MenuController hud;
    /**
     * True only after entering screen 27; when false, every handleKey call sets
     * GameMidlet.skipFrame.
     */
    private boolean inMenu;
    /**
     * Result of hud.handleInput(2) during load phase 3; gates buildMenus and what isEnabled(42)
     * reports.
     */
    private boolean hasContinue;
    private boolean skipKey;            // skip next keypress
    /**
     * Small proportional system font for panel kinds 7 and 8; stays null if building it throws.
     */
    private BitmapFont fontLabel;
    private BitmapFont focusFont;
    private BitmapFont buttonFont;
    private BitmapFont normalFont;
    /**
     * Guards the one-time StarfieldEffect.initialize in onStateChange(0) and makes getLoadSteps(0)
     * return 0 once done; releaseScreens(0) clears it.
     */
    private boolean bgmStarted;

    // Static assets shared across screens
    private static TiledBackground backgroundSprite;
    /**
     * Both tiled backgrounds are created in onStateChange(4, 3); paintProgress draws them and
     * needs that step to have run.
     */
    private static TiledBackground foregroundSprite;
    /**
     * enterScreen zeroes it for screens 36 and 39; handleKey adds the time step until it reaches
     * 600, and paint clamps it to 600 before using it as slide progress.
     */
    private static int bonusCharge;  // transition progress (0-600ms)

    /**
     * Stores fonts and builds the session, then reads device properties and the menu controller
     * before restoring saved data and settings, and finally prepares math tables and the
     * GameScreen2 fonts.
     */
    public GameScreen(DCSuper owner,
                        BitmapFont viewport,
                        BitmapFont rootView,
                        BitmapFont displayArea)
    {
        this.owner = owner;
        this.session = new AnimationListener(viewport);
        this.focusFont = viewport;
        this.buttonFont = rootView;
        this.normalFont = displayArea;

        // Check system properties
        this.hasLinks = Device.getProperty(5) != null;
        this.hasAltText = Device.getProperty(23) != null;

        hud = Device.getMenuController();
        // A four-button controller turns on restricted mode, which also stops saveGame from
        // writing.
        isRestrictedMode = hud.getButtonCount() == 4;

        // Init fonts
        try {
            // Font failure is swallowed, leaving fontLabel null for updateOptionState.
            fontLabel = new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch(IOException e) {
            // ignore
        }

        // Load save data from RMS
        byte[] savedGame;
        // The read order must match the write order in saveGame: GameScreen3, LevelProgress,
        // ImageRenderer, GameScreen4, then one trailing byte. An IOException part way leaves the
        // earlier sections loaded and the rest at their defaults.
        if((savedGame = Device.readRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream input = new ByteArrayInputStream(savedGame);
                DataInputStream dataIn;
                GameScreen3.load(dataIn = new DataInputStream(input));
                LevelProgress.load(dataIn);
                ImageRenderer.load(dataIn);
                GameScreen4.loadRecords(dataIn);
                // Consumes the single 0 byte that saveGame appends after the four sections.
                dataIn.read();
            } catch(IOException e) {
                // ignore
            }
        }

        this.lastMusic = -1;

        // Load settings
        if(Device.getProperty(7) != null) {
            // If property 7 exists the device language is used; if only one language exists it is
            // index 0; otherwise language stays -1 so a chooser is offered.
            this.language = Device.getLanguage();
        } else if (Device.getLanguages().length == 1) {
            this.language = 0;
        }

        byte[] settings;
        if((settings = Device.readRecord("settings")) != null) {
            // Settings layout: byte 0 language, 2 vibration, 3 camera rotation following, 4
            // soundEnabled, 5 HUD; byte 1 is neither read here nor written by saveSettings. A
            // stored language overrides the device choice above.
            this.language = settings[0];

            this.owner.reset(this.language);

            Device.setVibration(settings[2] == 1);
            Camera.followRotation = settings[3] == 1;
            this.soundEnabled = settings[4] == 1;
            Hud.setEnabled(settings[5] == 1);
        } else {
            // Without a settings record vibration defaults to on and the other flags keep their
            // defaults.
            Device.setVibration(true);
        }

        // Tables must exist before paint calls FixedMath.sin for the scrolling text.
        FixedMath.initTables();

        GameScreen2.setFonts(viewport, displayArea);
    }

    /**
     * Arms the one-shot work at the top of the next handleKey and forgets the current track so
     * music is started again.
     */
    public final void resetKeyState()
    {
        keyPending = true;
        lastMusic = -1;
    }

    /**
     * Advances the screen given by key by the time step value and returns -1 to stay, -2 or -3 as
     * exit codes, or a screen id (37, 39, 40) to switch to; GameScreen2 and ImageRenderer results
     * are passed through unchanged.
     */
    public final int handleKey(int key, int value)
    {
        if(!this.inMenu) {
            GameMidlet.skipFrame = true;
        }

        // A pending skip swallows the whole update, not just a key, and returns 0 instead of the
        // usual -1.
        if(this.skipKey) {
            this.skipKey = false;
            return 0;
        }

        // Runs once after resetKeyState. On screen 27 it returns 37 unless the session is in state
        // 5, which is resumed with music refreshed; screen 38 shows results without touching
        // music; others refresh music.
        if(keyPending) {
            keyPending = false;
            if(key == 27) {
                if(!(this.session.mCurrentState == 5)) {
                    return 37;
                }
                this.session.resume();
                updateMusic(key);
            } else if(key == 38) {
                GameScreen4.showResults();
            } else {
                updateMusic(key);
            }
        }

        switch(key)
        {
        // Returns -2 once the intro animation has finished, otherwise steps it by value.
        case 19:
            if(introScreen.isFinished())
                return -2;
            introScreen.update(value);
            break;

        case 20:
            if(splashScreen.isFinished())
                return -2;
            splashScreen.update(value);
            break;

        // Link-menu screens: pendingResult names the wanted panel (index 0 or more into menuItems,
        // -1 help, -2 exit). If it differs from the active panel, that panel is activated and
        // recorded in scoreDisplayed; otherwise the active panel is updated until it returns ids.
        case 21:
        case 22:
        case 23:
        case 28:
        case 31:
            {
            int amount = value;
            GameMidlet.skipFrame = true;
            int result = 0;
            // Accumulated time that paint turns into the arrow pulse.
            ItemMenu.spacing += amount;
            int outcome;
            // With no titles the menu ends at once with outcome 2.
            if(ItemMenu.titles.length == 0) {
                outcome = 2;
            } else {
                ListItem item = null;
                if(ItemMenu.pendingResult >= 0)
                    item = ItemMenu.menuItems[ItemMenu.pendingResult];
                else
                if(ItemMenu.pendingResult == -1)
                    item = ItemMenu.helpPanel;
                else
                if(ItemMenu.pendingResult == -2)
                    item = ItemMenu.exitPanel;
                if(ItemMenu.menuItemsA != null && ItemMenu.menuItemsA == item) {
                    int[] ids;
                    if((ids = ItemMenu.menuItemsA.update(amount)) != null) {
                        // Finishing the exit panel (-2) returns to the entry stored in
                        // layoutIndex; finishing the help panel (-1) ends the menu with result 2.
                        if(ItemMenu.scoreDisplayed < 0) {
                            if(ItemMenu.scoreDisplayed == -2)
                                ItemMenu.pendingResult = ItemMenu.layoutIndex;
                            else
                                result = 2;
                        } else
                        if(ids[1] == ItemMenu.itemHeight) {
                            if((ItemMenu.selectedName = ItemMenu.titles[ItemMenu.scoreDisplayed]).equals("nolink")) {
                                ItemMenu.layoutIndex = ItemMenu.scoreDisplayed;
                                ItemMenu.pendingResult = -2;
                            } else {
                                boolean linked = GameMidlet.openUrl(ItemMenu.selectedName);
                                if(linked)
                                    result = 1;
                                else
                                    ItemMenu.pendingResult = -1;
                            }
                        } else {
                            result = 2;
                        }
                    }
                } else {
                    ItemMenu.scoreDisplayed = ItemMenu.pendingResult;
                    ItemMenu.menuItemsA = item;
                    item.activate();
                }
                // Ending the menu clears all ItemMenu panels, icons and soft keys, so handleAction
                // must build the menu again before these screens are used next.
                if(result != 0) {
                    ItemMenu.scoreDisplayed = 0;
                    ItemMenu.pendingResult = 0;
                    Device.clearSoftKeys();
                    ItemMenu.menuItemsA = null;
                    ItemMenu.menuItems = null;
                    ItemMenu.helpPanel = null;
                    ItemMenu.exitPanel = null;
                    ItemMenu.leftIcon = null;
                    ItemMenu.rightIcon = null;
                }
                outcome = result;
            }
            int flag = outcome;
            // Result 1 (a URL was opened) sets suspended, which holds music off around screen 23;
            // both results leave with -3.
            if(outcome != 0) {
                this.suspended = flag == 1;
                return -3;
            }
            break;
            }

        case 24:
        case 25:
        case 26:
        case 29:
        case 30:
            {
            int result;
            // A nonzero controller result ends the screen: result 4 enables restricted mode,
            // screen 26 returns -3 and the others -2.
            if((result = this.hud.update(value)) != 0) {
                this.isRestrictedMode = result == 4;
                if(key == 26)
                    return -3;
                return -2;
            }
            break;
            }

        case 27:
            {
            int result;
            // Session result 1 goes to 37, 3 to 39, and 2 to 39 only when levelDataId holds the
            // value handleAction(40) sets, else to 40.
            if((result = this.session.tick(value)) == 1)
                return 37;
            if(result == 3)
                return 39;
            if(result == 2)
                return AnimationListener.levelDataId == 2490377 ? 39 : 40;
            break;
            }

        case 35:
            {
            int score = GameScreen2.update(value);
            return score;
            }

        case 36:
            {
            int code;
            // While GameScreen3 reports 2, the charge grows by value until 600; e.g. with value 50
            // that takes 12 calls. Only code 2 with a full charge returns -2; every other path
            // returns -1.
            if((code = GameScreen3.update(value)) == 2 && bonusCharge < 600) {
                bonusCharge += value;
                return -1;
            }
            if(code == 1 && this.lastMusic == -1)
                return -1;
            if(code == 2)
                return -2;
            return -1;
            }

        case 37:
            {
            int code = ImageRenderer.tick(value);
            return code;
            }

        case 38:
            {
            int r;
            if((r = GameScreen4.update(value)) == 1)
                saveGame();
            else
            if(r == 4) {
                this.lastMusic = -1;
                Device.stopAll();
            } else
            if(r == 2) {
                updateMusic(key);
            } else
            if(r == 3) {
                saveGame();
                return -2;
            }
            return -1;
            }

        // Reverse order to screen 36: GameScreen3 is not updated until the charge reaches 600;
        // e.g. with value 100 six calls fill it, and from the seventh call code 2 returns -2.
        case 39:
            if(bonusCharge >= 600)
            {
                int code;
                if((code = GameScreen3.update(value)) == 2 && bonusCharge < 600)
                {
                    bonusCharge += value;
                    return -1;
                }
                if(code == 1 && this.lastMusic == -1)
                    return -1;
                if(code == 2)
                    return -2;
            } else
            {
                bonusCharge += value;
            }
            return -1;

        case 40:
            {
            // Screen 40 maps session results like 27, except that result 2 always goes to 39.
            int r = this.session.tick(value);
            if(r == 1)
                return 37;
            if(r == 2 || r == 3)
                return 39;
            break;
            }
        }
        // The starfield behind menus keeps moving on every screen except 27, 38 and 49.
        if(key != 27 && key != 38 && key != 49) {
            StarfieldEffect.update(value);
        }
        // Counts the cheat popup down by the time step; e.g. 2000 with steps of 50 lasts 40 calls
        // before the popup is released.
        if(this.cheatPopupTimer > 0)
        {
            this.cheatPopupTimer -= value;
            if(this.cheatPopupTimer <= 0 && cheatPopup != null)
            {
                cheatPopup.release();
                cheatPopup = null;
            }
        }
        return -1;
    }

    /**
     * Draws the screen given by key. Gameplay screens render by session state and then reset the
     * shared AnimationPlayer overlay, rotation and scale.
     */
    public final void paint(int key, Graphics graphics)
    {
        switch(key)
        {
        case 19:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            // Halving width and height with >> 1 centres the intro on a white background.
            introScreen.draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
            return;

        case 20:
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            splashScreen.draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
            return;

        case 21:
        case 22:
        case 23:
        case 28:
        case 31:
            paintBackground(graphics, key);
            // Help and exit panels fill the screen with no arrows.
            if(ItemMenu.scoreDisplayed < 0)
            {
                Graphics g = graphics;
                if(ItemMenu.scoreDisplayed == -1) {
                    ItemMenu.helpPanel.paintAt(g, 0, 0);
                }
                if(ItemMenu.scoreDisplayed == -2) {
                    ItemMenu.exitPanel.paintAt(g, 0, 0);
                }
                return;
            }
            if(ItemMenu.menuItemsA != null)
            {
                // With more than one item the panel is shifted right by the right icon's width
                // plus 5, leaving room for the left arrow.
                int offsetX = 0;
                if(ItemMenu.itemCount > 1) {
                    offsetX = ItemMenu.rightIcon.getWidth() + 5;
                }
                ItemMenu.menuItemsA.paintAt(graphics, offsetX, 0);
                if(ItemMenu.scoreDisplayed > -1 && ItemMenu.itemCount > 1) {
                    // pulse steps through 0 to 4, one step per 120 units of spacing; e.g. spacing
                    // 840 gives 7 % 5 = 2, moving both arrows 2 pixels outward.
                    int pulse = ItemMenu.spacing / 120 % 5;
                    graphics.drawImage(ItemMenu.leftIcon, 5 - pulse, Device.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(ItemMenu.rightIcon, Device.getWidth() - 5 + pulse, Device.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                }
                return;
            }
            break;

        case 24:
        case 25:
        case 26:
        case 29:
        case 30:
            {
            paintBackground(graphics, key);
            MenuController hudCopy = this.hud;
            Graphics g = graphics;
            if(hudCopy.available && hudCopy.activeMenu != null) {
                hudCopy.activeMenu.paintAt(g, 0, 0);
            }
            return;
            }

        case 27:
        case 40:
            {
            AnimationListener lad = this.session;
            Graphics g = graphics;
            Device.getWidth();
            Device.getHeight();
            // Each session state picks which layers to draw; every state except 5 renders the
            // engine first, and state 5 does so only when GameMenu is in its menu state.
            switch(lad.mCurrentState)
            {
            case 1:
            case 12:
            case 13:
                lad.mCurrentEngine.render(g);
                Popups.renderPopups(g, lad.mCurrentEngine.getCamera());
                Transition.render(g);
                break;

            case 2:
            case 11:
                lad.mCurrentEngine.render(g);
                Popups.renderPopups(g, lad.mCurrentEngine.getCamera());
                SceneController.paint(g);
                break;

            case 3:
                {
                lad.mCurrentEngine.render(g);
                Popups.renderPopups(g, lad.mCurrentEngine.getCamera());
                Hud.paint(g);
                Graphics g2 = g;
                GameSystems.healthPanel.draw(g2, 0, 0);
                // The gain flash plays while health is rising, the low warning at 1 health or
                // less; otherwise the gain flash is rewound to frame 0.
                if(Quota.change > 0)
                    GameSystems.gainFlash.draw(g2, 0, 0);
                else
                if(Quota.health <= 1)
                    GameSystems.lowWarning.draw(g2, 0, 0);
                else
                    GameSystems.gainFlash.resetFrame(0);
                // blink is on for the second half of each 300-unit period; e.g. changeTimer 420
                // gives 120, so off, and 470 gives 170, so on.
                int blink = Quota.changeTimer % 300 > 150 ? 1 : 0;

                // One marker per health point at its cell position; while gaining, the last change
                // markers switch to frame 1 when blink is on.
                for(int idx = 0; idx < Quota.health; idx++)
                {
                    if(Quota.change > 0 && idx >= Quota.health - Quota.change && blink != 0)
                        GameSystems.healthMarker.resetFrame(1);
                    else
                        GameSystems.healthMarker.resetFrame(0);
                    AnimationPlayer marker = GameSystems.healthMarker;
                    Behavior lbp = GameSystems.markerCels[idx];
                    marker.draw(g2, lbp.x, GameSystems.markerCels[idx].y);
                }

                // On a loss, markers in frame 2 blink at cells health + idx for idx = 0, -1, ...
                // down to change + 1, clamped at 0; e.g. health 3 and change -2 draws at cells 3
                // and 2.
                if(Quota.change < 0 && blink != 0)
                {
                    GameSystems.healthMarker.resetFrame(2);

                    for(int idx = 0; idx > Quota.change; idx--)
                    {
                        int max = Math.max(Quota.health + idx, 0);
                        AnimationPlayer marker = GameSystems.healthMarker;
                        Behavior lbp = GameSystems.markerCels[max];
                        marker.draw(g2, lbp.x, GameSystems.markerCels[max].y);
                    }

                }
                ScoreDisplay.drawNumber(g);
                CountdownTimer.paint(g);
                PlaybackControl.paint(g);
                Graphics g3 = g;
                // Letter-by-letter text shown while textTime is below 2400: x starts so the whole
                // string is centred, and each letter's height comes from y scaled over 2400 minus
                // a quarter of a sine term. y grows by idx * 4 per letter, so later letters rise
                // further; e.g. with screenH 320 and y 1200 the linear part is 320 - 160.
                if(GameConfig.textTime < 2400)
                {
                    int screenW = Device.getWidth();
                    int screenH = Device.getHeight();
                    int x = (screenW >> 1) - (GameConfig.font.stringWidth(GameConfig.text) >> 1);
                    int y = GameConfig.textTime - GameConfig.letters.length * 5;
                    for(int idx = 0; idx < GameConfig.letters.length; idx++)
                    {
                        int ty = screenH - y * screenH / 2400 - (FixedMath.sin(y * 360 / 2400) >> 2);
                        GameConfig.font.drawString(g3, GameConfig.letters[idx], x, ty, Graphics.BOTTOM | Graphics.LEFT);
                        y += idx << 2;
                        x += GameConfig.font.stringWidth(GameConfig.letters[idx]);
                    }

                }
                ScreenFlash.render(g);
                break;
                }

            case 5:
                if(GameMenu.isMenuState())
                    lad.mCurrentEngine.render(g);
                GameMenu.paint(g);
                break;
            }
            // Gameplay rendering may change these shared values, so they are put back to no
            // overlay, no rotation and scale (1024, 1024) before any other drawing.
            AnimationPlayer.setOverlay(0, null);
            AnimationPlayer.setRotation(0);
            AnimationPlayer.setScale(1024, 1024);
            return;
            }

        case 35:
            GameScreen2.render(graphics);
            return;

        case 36:
        case 39:
            GameScreen3.render(graphics);
            // For screen 36 the sprite centre is interpolated from (-halfW, -halfH) toward (halfW,
            // halfH) over charge 0 to 600; for 39 from (halfW, halfH) toward (3·halfW, 3·halfH).
            if(bonusCharge > 0)
            {
                int halfW = Device.getWidth() >> 1;
                int halfH = Device.getHeight() >> 1;
                if(bonusCharge > 600) {
                    bonusCharge = 600;
                }
                if(key == 36)
                {
                    ImageRenderer.paintSprites(graphics, ResourceReader.interpolate(-halfW, halfW, bonusCharge, 600), ResourceReader.interpolate(-halfH, halfH, bonusCharge, 600), null);
                    return;
                }
                if(key == 39)
                {
                    ImageRenderer.paintSprites(graphics, ResourceReader.interpolate(halfW, halfW * 3, bonusCharge, 600), ResourceReader.interpolate(halfH, halfH * 3, bonusCharge, 600), null);
                    return;
                }
            }
            break;

        case 37:
            ImageRenderer.paint(graphics);
            return;

        case 38:
            GameScreen4.render(graphics);
            return;

        default:
            break;
        }
    }

    /**
     * Called on a screen switch: resets the subsystem for the new screen, saves settings when
     * leaving an option panel, refreshes music unless held by suspended, and records the panel and
     * screen id used later by onCommand and paint.
     */
    public final void enterScreen(int prev, int screenKind, ListItem panel)
    {
        this.inMenu = false;
        switch(screenKind)
        {
        case 27:
            this.inMenu = true;
            break;

        case 35:
            GameScreen2.resetGame();
            break;

        case 36:
        case 39:
            bonusCharge = 0;
            GameScreen3.start();
            break;

        case 37:
            ImageRenderer.reset();
            break;

        case 38:
            GameScreen4.resetGame();
            break;
        }
        // Screens 4 and 10 are the option panels whose choiceIndices updateOptionState fills, so
        // their changes are written when they are left.
        if(prev == 4 || prev == 10)
            saveSettings();
        prevScreenId = prev;
        if(!suspended || prev != 23)
            updateMusic(screenKind);
        currentPanel = panel;
        screenId = screenKind;
    }

    /**
     * Passes a key event for screen eventType to the owning handler; isFire is true for the 5 key
     * in mode 0, or for game action 0 in mode 3.
     */
    public final void onKeyEvent(int eventType, int keyArg, int mode)
    {
        int code = Device.getKeyCode(keyArg);
        boolean isFire;
        isFire = ((mode == 0) && (code == Canvas.KEY_NUM5)) ||
            (mode == 3 && Device.getKeyAction(keyArg) == 0);

        switch(eventType)
        {
        // On screen 0, when property 16 exists, each press in mode 0 goes into the ring buffer and
        // the buffer is compared from the oldest slot to the newest. E.g. the tenth press (index
        // 9) fills slot 9, and the check starts at slot 0.
        case 0:
            if(mode == 0 && Device.getProperty(16) != null) {
                if(keyHistory == null) {
                    keyHistory = new int[cheatCode.length];
                }
                keyHistory[keyHistoryIndex % cheatCode.length] = code;
                boolean mismatch = false;
                for(int idx = 0; idx < cheatCode.length && !mismatch; idx++) {
                    if(keyHistory[(keyHistoryIndex + idx + 1) % cheatCode.length] != cheatCode[idx]) {
                        mismatch = true;
                    }
                }
                if(!mismatch) {
                    cheatActivated = true;
                    this.session.mCheatMode = true;
                    ImageRenderer.enableDebug();
                    GameScreen2.unlockAll();
                    LevelProgress.disableSave();
                    // The popup takes three quarters of the width and of the height minus the bar,
                    // centred; e.g. 240x320 with a 20-pixel bar gives 180x220 at (30, 50).
                    int popupW = Device.getWidth() - (Device.getWidth() >> 2);
                    int popupH = Device.getHeight() - (Device.getHeight() >> 2) - Device.getBarHeight();
                    int popupX = Device.getWidth() - popupW >> 1;
                    int popupY = Device.getHeight() - popupH >> 1;
                    this.cheatPopupTimer = 2000;
                    this.cheatPopup = new ListItem();
                    this.cheatPopup.initItem(1, 1, 3);
                    this.cheatPopup.setText(0, 1, Device.getString(21), null, -1);
                    this.cheatPopup.softKeyCommands[0] = 1;
                    this.cheatPopup.setType(4);
                    this.cheatPopup.setBounds(popupX, popupY, popupW, popupH);
                }
                keyHistoryIndex++;
                return;
            }
            break;

        case 8:
            // Keys 2 and 8 on the language screen load that language's texts at once, using the
            // list entry at the panel's selectedIndex.
            if(mode == 0 && (code == Canvas.KEY_NUM2 || code == Canvas.KEY_NUM8)) {
                int id = this.currentPanel.selectedIndex;
                Device.loadTexts(Device.getLanguages()[id][1]);
                return;
            }
            break;

        case 17:
            // After the cheat, key 1 on screen 17 marks every level unlocked.
            if(cheatActivated && code == Canvas.KEY_NUM1) {
                System.out.println("Unlocking all Levels");
                for(int idx = 0; idx < LevelProgress.unlocked.length; idx++) {
                    LevelProgress.unlocked[idx] = true;
                }
            }
            break;

        // Fire on the intro jumps to its last frame so it finishes next update; the fall-through
        // does nothing more because the following test requires screen 20.
        case 19:
            if(isFire) {
                introScreen.resetFrame(introScreen.frameCount() - 1);
            }
            // fall through
        case 20:
            if(eventType == 20 && isFire) {
                splashScreen.resetFrame(splashScreen.frameCount() - 1);
                return;
            }
            break;

        case 21:
        case 22:
        case 23:
        case 28:
        case 31:
            {
            int mode1 = mode;
            int key = keyArg;
            // Keys 4 and 6 (codes 52 and 54) cycle pendingResult through the menu panels with
            // wrap-around, e.g. 0 minus one becomes length - 1. handleKey activates the new panel
            // on its next call.
            if(ItemMenu.menuItemsA != null) {
                if(ItemMenu.menuItems != null) {
                    int action = 0;
                    if(mode1 == 0) {
                        action = Device.getKeyCode(key);
                    }
                    if(ItemMenu.scoreDisplayed >= 0) {
                        if(action == 52) {
                            if(--ItemMenu.pendingResult < 0) {
                                ItemMenu.pendingResult = ItemMenu.menuItems.length - 1;
                            }
                        } else if(action == 54 && ++ItemMenu.pendingResult > ItemMenu.menuItems.length - 1) {
                            ItemMenu.pendingResult = 0;
                        }
                    }
                }
                ItemMenu.menuItemsA.handleInput(key, mode1);
            }
            return;
            }

        case 24:
        case 25:
        case 26:
        case 29:
        case 30:
            {
            MenuController hudCopy = this.hud;
            // Input reaches the menu only while the controller is available and not yet done.
            if(hudCopy.available && !hudCopy.done) {
                if(hudCopy.activeMenu != null) {
                    hudCopy.activeMenu.handleInput(keyArg, mode);
                }
                return;
            }
            return;
            }

        case 27:
        case 40:
            {
            AnimationListener lad = this.session;
            // State 2 ignores keys; in state 3, key 9 in mode 3 queues state 4 instead of reaching
            // the engine; state 11 feeds both the scene and the engine.
            switch(lad.mCurrentState)
            {
            case 2:
                return;

            case 3:
                if(keyArg == 9 && mode == 3) {
                    lad.mQueuedState = 4;
                    return;
                }
                lad.mCurrentEngine.onKey(mode, code);
                return;

            case 5:
                GameMenu.handleKey(keyArg, mode, code);
                return;

            case 11:
                SceneController.onKey(keyArg, mode, code);
                lad.mCurrentEngine.onKey(mode, code);
                break;
            }
            return;
            }

        case 32:
        case 33:
        case 34:
        case 35:
            GameScreen2.handleKey(keyArg, mode, code);
            return;

        case 36:
        case 39:
            GameScreen3.onKeyEvent(keyArg, mode, code);
            return;

        case 37:
            ImageRenderer.handleKey(keyArg, mode, code);
            return;

        case 38:
            GameScreen4.handleKey(keyArg, mode, code);
            return;
        }
    }

    /**
     * Answers whether a menu option is shown, by option id; ids 45, 46 and 49 to 51 ask other
     * subsystems.
     */
    public final boolean isEnabled(int screenKind)
    {
        switch(screenKind)
        {
        case 41:
            if(language == -1)
                return true;
            else
                return false;

        case 42:
            return hasContinue;

        case 43:
            return true;

        case 44:
            return false;

        case 45:
            return hud.handleInput(3);

        case 46:
            return hud.handleInput(5);

        case 47:
        case 48:
            return false;

        case 49:
            return GameScreen3.isStoryPending();

        case 50:
            // The bonus entry appears only when the bonus is unlocked and the current level is the
            // last in LevelTable.
            if(LevelProgress.isBonusUnlocked() && LevelProgress.getCurrentLevel() == LevelTable.size() - 1)
                return true;
            else
                return false;

        case 51:
            return GameScreen4.isBonusUnlocked();

        case 52:
            return true;

        case 53:
            return true;

        default:
            return false;
        }
    }

    /**
     * Overlay panels (type 4 or 5) sit on plain white; others get the screen background. The cheat
     * popup is drawn over panel kind 0 while it exists.
     */
    public final void paintPanel(int kind, Graphics graphics, ListItem panel)
    {
        if(isOverlay(panel)) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        } else {
            paintBackground(graphics, kind);
        }
        panel.paint(graphics);
        if(kind == 0 && cheatPopup != null) {
            cheatPopup.paint(graphics);
        }
    }

    /**
     * Kinds 7, 8, 24 and 28 are plain white; any other kind gets the dark blue fill with the
     * starfield.
     */
    private static void paintBackground(Graphics graphics, int kind)
    {
        if(kind == 7 || kind == 8 || kind == 24 || kind == 28) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        } else {
            graphics.setColor(0x0e328d);
            graphics.fillRect(0, 0, Device.getWidth(), Device.getHeight());
            StarfieldEffect.render(graphics);
        }
    }

    /**
     * Applies a menu command, usually reading the user's choice from currentPanel.
     */
    public final void onCommand(int command)
    {
        switch(command)
        {
        case 2:
            this.soundEnabled = true;
            return;

        case 4:
            session.reset();
            return;

        case 6:
            GameMidlet.instance.destroyed = true;
            return;

        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
            {
            // Commands 7 to 36 take the level from the panel selection, look up its code in
            // LevelTable, then fall into 48 to reset the session.
            ListItem panel = this.currentPanel;
            LevelProgress.currentLevel = panel.selectedIndex;
            int b1 = LevelTable.codeAt(LevelProgress.currentLevel);
            AnimationListener.levelDataId = b1;
            }
            // fall through
        case 48:
            session.reset();
            break;

        case 41:
            session.resume();
            return;

        case 42:
        case 52:
            {
            // Command 52 reads choice 0 and 42 reads choice 1, the music slots that
            // updateOptionState fills for panels 4 and 10.
            int idx = command == 52 ? 0 : 1;
            ListItem panel2 = this.currentPanel;
            int flag = panel2.choiceIndices[idx];
            setVolume(flag != 0);
            Device.playMusic(65543, 1);
            return;
            }

        case 43:
        case 45:
        case 53:
        case 54:
            {
            // Command 54 reads choice 2, the rest read choice 4: the vibration slots of panels 4
            // and 10; the 200 ms vibration gives feedback.
            int i1 = command == 54 ? 2 : 4;
            ListItem panel3 = this.currentPanel;
            int l1 = panel3.choiceIndices[i1];
            Device.setVibration(l1 != 0);
            Device.vibrate(200);
            saveSettings();
            return;
            }

        // Wipes all progress in each subsystem and writes a null "gamedata" record, then turns the
        // HUD back on.
        case 44:
        case 56:
        case 58:
            Hud.enable();
            GameScreen3.setStoryPending();
            LevelProgress.reset();
            ImageRenderer.clearProgress();
            GameScreen4.resetRecords();
            Device.writeRecord("gamedata", null, 1);
            Hud.setEnabled(true);
            return;

        case 46:
            {
            ListItem panel5 = this.currentPanel;
            // Choice 6 is the HUD slot of panel 10; command 55 below reads slot 3 of panel 4.
            int enableHud = panel5.choiceIndices[6];
            Hud.setEnabled(enableHud != 0);
            saveSettings();
            return;
            }

        case 49:
            session.reset();
            return;

        case 55:
            {
            ListItem panel4 = this.currentPanel;
            int showHud = panel4.choiceIndices[3];
            Hud.setEnabled(showHud != 0);
            saveSettings();
            return;
            }

        case 57:
            {
            ListItem panel1 = this.currentPanel;
            // Command 57 reloads strings, caches, overlay and splash only when the picked index
            // differs from the device language; if it matches, nothing is reloaded or saved.
            this.language = panel1.selectedIndex;
            if(this.language != Device.getLanguage()) {
                this.owner.reset(this.language);
                ImageRenderer.clearCaches();
                GameMenu.clearStrings();
                createOverlay();
                createSplashScreen();
                saveSettings();
                return;
            }
            break;
            }

        case 59:
            setVolume(true);
            return;

        case 60:
            setVolume(false);
            return;

        case 61:
            {
            ListItem panel6 = this.currentPanel;
            // Command 61 always resets to the picked language and saves it.
            this.language = panel6.selectedIndex;
            this.owner.reset(this.language);
            saveSettings();
            return;
            }

        default:
            break;
        }
    }

    /**
     * Returns the display text for a label. Kind 3 may be replaced by string 20 in restricted
     * mode, kind 0 with mode 0 yields the controller's link URL, and string 43 is formatted with
     * property 23 when that exists.
     */
    public final String getLabel(int kind, int id, int mode)
    {
        if(kind == 3) {
            if(mode == 0 && this.isRestrictedMode) {
                id = 20;
            }
            return Device.getString(id);
        }
        if(kind == 0) {
            if(mode == 0) {
                return this.hud.getLinkUrl();
            }
        } else
        if(!(id == -2 && (kind == 4 && mode == 4 || kind == 10 && mode == 3)) &&
            id == 43 && this.hasAltText) {
            return Device.format(Device.getString(id), new String[] {
                Device.getProperty(23)
            });
        }
        return Device.getString(id);
    }

    /**
     * State 1 sets the small font on panels 7 and 8; state 2 copies the current music, vibration
     * and HUD flags into the option slots of panels 4 and 10 and preselects entries for panels 0
     * and 17.
     */
    public final void updateOptionState(int kind, ListItem panel, int state)
    {
        if(state == 0)
            return;
        if(state == 1)
        {
            switch(kind)
            {
            case 7:
                panel.setFonts(null, this.fontLabel, this.fontLabel);
                break;

            case 8:
                panel.setFonts(null, this.fontLabel, this.fontLabel);
                return;
            }
            return;
        }
        if(state == 2) {
            int musicOn;
            // Music mode 0 counts as off; setVolume uses 0 for off and 3 for on.
            if(Device.getMusicMode() == 0) {
                musicOn = 0;
            } else {
                musicOn = 1;
            }
            switch(kind)
            {
            case 0:
                if(this.screenId == 23) {
                    panel.setSelectedIndex(8);
                    return;
                }
                break;

            case 4:
                panel.choiceIndices[0] = musicOn;
                panel.choiceIndices[2] = Device.isVibrationOn() ? 1 : 0;
                panel.choiceIndices[3] = Hud.isEnabled() ? 1 : 0;
                return;

            case 10:
                panel.choiceIndices[1] = musicOn;
                panel.choiceIndices[4] = Device.isVibrationOn() ? 1 : 0;
                panel.choiceIndices[6] = Hud.isEnabled() ? 1 : 0;
                return;

            case 17:
                panel.setSelectedIndex(LevelProgress.getCurrentLevel());
                break;
            }
        }
    }

    /**
     * Language screens 8 and 9 are hidden with a single language, and screen 8 also once a
     * language is set.
     */
    public final boolean isScreenAvailable(int kind)
    {
        if(kind == 8 || kind == 9) {
            if(kind == 8 && language != -1) {
                return false;
            }
            if(Device.getLanguages().length == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Key 1 is allowed for kinds 0 and 2, key 5 only for kind 2, and any other key for no kind.
     */
    public static boolean isKeyEnabled(int kind, int key)
    {
        if(key == 1) {
            if(kind != 0 && kind != 2) {
                return false;
            }
            return true;
        }
        if(key == 5) {
            if(kind == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Number of loading steps for each load phase; phase 0 needs none once the starfield has been
     * initialised.
     */
    public final int getLoadSteps(int phase)
    {
        switch(phase)
        {
        case 0:
            if(this.bgmStarted)
                return 0;
            return 1;

        case 2:
            return 1;

        case 3:
            return 6;

        case 4:
            return 20;

        case 5:
            return 1;

        default:
            return 0;
        }
    }

    /**
     * Performs one loading step for a phase; phase 4 steps 0 to 3 create the intro, splash, music
     * and shared backgrounds in turn.
     */
    public final void onStateChange(int kind, int value)
    {
        switch(kind)
        {
        case 0:
            if(!this.bgmStarted)
            {
                StarfieldEffect.initialize();
                this.bgmStarted = true;
                return;
            }
            break;

        case 2:
            initDialogs(value);
            return;

        case 3:
            if(value == 0)
            {
                // Step 0 stores whether continuing is possible, and step 1 builds the menus only
                // in that case.
                this.hasContinue = this.hud.handleInput(2);
                return;
            }
            if(value == 1)
            {
                if(this.hasContinue) {
                    this.hud.buildMenus();
                    return;
                }
                break;
            }
            if(value == 2 || value == 3 || value == 4)
            {
                break;
            }
            if(value == 5)
                return;
            break;

        case 4:
            if(value == 0)
            {
                this.introScreen = new AnimationPlayer(ResourceReader.load(65555), false);
                return;
            }
            if(value == 1)
            {
                createSplashScreen();
                return;
            }
            if(value == 2)
            {
                Device.preloadMusic(65542);
                Device.preloadMusic(65543);
                return;
            }
            if(value == 3)
            {
                // Both tiled backgrounds, the resource drawn in paintProgress and every
                // achievement sprite are loaded here so later screens find them cached.
                GameScreen.backgroundSprite = new TiledBackground(196753);
                ResourceQueue.getInstance().get(196752);
                GameScreen.foregroundSprite = new TiledBackground(131078);
                for(int i = 0; i < ImageRenderer.ACHIEVEMENT_COUNT; i++)
                    ImageRenderer.getSprite(i);

                createOverlay();
                return;
            }
            break;

        case 5:
            LevelProgress.updateUnlocks();
            initDialogs(value);
            break;
        }
    }

    /**
     * Loads both dialog sheets and hands them, with the fonts, to GameMenu, Hud and
     * SceneController.
     */
    private void initDialogs(int value)
    {
        AnimationPlayer dialogSheet = new AnimationPlayer(ResourceReader.load(393218, true));
        AnimationPlayer dialogSheet2 = new AnimationPlayer(ResourceReader.load(393219, true));
        GameMenu.init(dialogSheet, this.focusFont, this.normalFont);
        Hud.init(dialogSheet, this.buttonFont);
        SceneController.setupScene(value, this.focusFont, dialogSheet, dialogSheet2);
    }

    /**
     * Phase 4 release assumes the intro was created; the splash is released only if present.
     */
    public final void releaseScreens(int kind)
    {
        switch(kind)
        {
        case 0:
            this.bgmStarted = false;
            break;

        case 4:
            this.introScreen.release();
            this.introScreen = null;
            if(this.splashScreen != null)
            {
                this.splashScreen.release();
                this.splashScreen = null;
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Per-screen time value: 100 for the menu screens, 30 for gameplay and smaller values for the
     * other screens.
     */
    public final int getTransitionTime(int kind)
    {
        switch(kind)
        {
        case 21:
        case 22:
        case 23:
        case 26:
        case 34:
            return 100;

        case 27:
        case 40:
            return 30;

        case 35:
            return 6;

        case 36:
        case 39:
            return 4;

        case 37:
            return 6;

        case 38:
            return 3;

        default:
            return 0;
        }
    }

    /**
     * true stops every sound and forgets the track so music is started again later; false only
     * resets the midlet's timing.
     */
    public final void setSoundOn(boolean on)
    {
        if(on)
        {
            Device.stopAll();
            this.lastMusic = -1;
            return;
        }
        GameMidlet.instance.resetTiming();
    }

    /**
     * Prepares a screen before it is entered, by action id and value.
     */
    public final void handleAction(int action, int value)
    {
        switch(action)
        {
        case 21:
        case 26:
            if(value == 1) {
                hud.handleInput(4);
                hud.buildMenus();
                return;
            }
            break;

        case 22:
        case 23:
            if(value == 1)
            {
                // Colour table: one count byte, then four ints per item stored column-wise; e.g.
                // count 2 means 8 ints, with item 0's four colours first.
                byte[] data = Device.readBytes(65550);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream dataIn = new DataInputStream(input);
                try {
                    byte count = dataIn.readByte();
                    ItemMenu.itemColors = new int[4][count];
                    for(int idx = 0; idx < count; idx++)
                    {
                        for(int j = 0; j < 4; j++)
                            ItemMenu.itemColors[j][idx] = dataIn.readInt();

                    }

                    dataIn.close();
                    input.close();
                } catch(IOException e) {
                    // ignore
                }
                Device.defineCommand(34, 379, null, 0);
                String linkText;
                String links[];
                if((linkText = Device.getProperty(5)) != null) {
                    // Count the "!.!"-separated entries
                    int count = 0;
                    int separator;
                    // Counts "!.!"-separated entries: "a!.!b" gives 2, while a trailing separator
                    // adds none ("a!.!" gives 1).
                    for(int idx = 0; idx < linkText.length(); idx = separator + "!.!".length()) {
                        count++;
                        if((separator = linkText.indexOf("!.!", idx)) == -1) {
                            break;
                        }
                    }
                    links = new String[count];
                    int i = 0;
                    String lang = Device.getString(380);
                    for(int j = 0; j < count; j++)
                    {
                        // Each entry between separators: empty becomes "nolink", "none" becomes
                        // null, "nolink" stays, and any other link gets the aid, clk, car and lng
                        // parameters it lacks.
                        int k = linkText.indexOf("!.!", i);
                        if(k == -1)
                            k = linkText.length();
                        if(i < k) {
                            String link = linkText.substring(i, k);
                            if("none".equals(link)) {
                                links[j] = null;
                            } else if("nolink".equals(link)) {
                                links[j] = "nolink";
                            } else {
                                if(link.indexOf("aid=") == -1)
                                    link += "&aid=YOUR_APP_ID";
                                if(link.indexOf("clk=") == -1)
                                    link += "&clk=0";
                                if(link.indexOf("car=") == -1)
                                    link = link + "&car=" + Device.getProperty(2);
                                if(link.indexOf("lng") == -1)
                                    link = link + "&lng=" + lang;
                                links[j] = link;
                            }
                        } else {
                            links[j] = "nolink";
                        }
                        String override;
                        // A non-empty per-index property overrides the entry after trimming;
                        // "none" or a value equal to property 25 makes it null.
                        if((override = Device.getPropertyValue(new StringBuffer().append("DCHOC-GMG-").append(j).toString())) != null &&
                            !override.equals("")) {
                            override = override.trim();
                            if(override.equals("none") || override.equals(Device.getProperty(25))) {
                                override = null;
                            }
                            links[j] = override;
                        }
                        i = k + "!.!".length();
                    }

                } else {
                    // Without property 5 the menu gets a single "none" entry.
                    links = (new String[] {
                        "none"
                    });
                }
                // The colour columns are passed in the order 1, 3, 0, 2.
                ItemMenu.buildMenu(ItemMenu.itemColors[1], ItemMenu.itemColors[3], ItemMenu.itemColors[0], ItemMenu.itemColors[2], links, 34, 5);
                return;
            }
            if(value == 2) {
                saveSettings();
                return;
            }
            break;

        case 27:
        case 34:
            // Progress is saved before the session runs its next step.
            saveGame();
            session.runStep(value);
            return;

        case 35:
            GameScreen2.init(value);
            return;

        case 36:
            {
            int bomb[] = {
                196712, 196713, 196714
            };
            int endLevel[] = {
                71, 72, 73, 74, 75, 76, 77, -1, 78, 79,
                80, 81
            };
            GameScreen3.init(value, this.normalFont, bomb, endLevel, 196716);
            return;
            }

        case 37:
            ImageRenderer.setup(value, this.normalFont);
            break;

        case 38:
            GameScreen4.initStage(value, this.focusFont);
            return;

        case 39:
            {
            int a_effectangleOff[] = {
                196711
            };
            int startLevel[] = {
                82, 83, 84, 85
            };
            GameScreen3.init(value, this.normalFont, a_effectangleOff, startLevel, 196716);
            return;
            }

        case 40:
            saveGame();
            // This levelDataId makes a session result 2 on screen 27 lead to screen 39.
            AnimationListener.levelDataId = 2490377;
            session.runStep(value);
            return;

        default:
            break;
        }
    }

    private void createSplashScreen()
    {
        this.splashScreen = new AnimationPlayer(ResourceReader.load(65561, false), false);
    }

    /**
     * For gameplay screens, unless value is 10, clears each cached engine's units and releases
     * flagged cached animations; then saves the game. Screens 35, 36, 38 and 39 only save.
     */
    public final void onReset(int kind, int value)
    {
        switch(kind)
        {
        case 11:
        case 27:
        case 40:
            if(value != 10)
            {
                AnimationListener menuState;
                if((menuState = this.session).mEngineCache != null)
                {
                    for(int idx = 0; idx < menuState.mEngineCache.length; idx++)
                    {
                        if(menuState.mEngineCache[idx] != null)
                            menuState.mEngineCache[idx].clearUnits();
                    }

                    menuState.mEngineCache = null;
                }
                ResourceQueue queue;
                ObjectCache objCache = (queue = ResourceQueue.getInstance()).cache;
                for(int idx = 0; idx < objCache.keys.length; idx++)
                {
                    if(objCache.values[idx] != null)
                    {
                        for(int j = 0; j < objCache.values[idx].length; j++)
                        {
                            // A flagged slot is released and emptied with key 0; its flag stays
                            // true.
                            if(objCache.flags[idx][j])
                            {
                                if(objCache.values[idx][j] != null)
                                    ((AnimationPlayer)objCache.values[idx][j]).release();
                                objCache.values[idx][j] = null;
                                objCache.keys[idx][j] = 0;
                                objCache.flags[idx][j] = true;
                            }
                        }

                    }
                }
                queue.pending = null;
            }
            saveGame();
            break;

        case 35:
        case 36:
        case 38:
        case 39:
            saveGame();
            return;

        default:
            break;
        }
    }

    private static void setVolume(boolean on) {
        int volume;
        if(on) {
            volume = 3;
        } else {
            volume = 0;
        }
        Device.setMusicMode(volume);
    }

    /**
     * Maps a screen id to a music track. 27 refreshes the session instead, and an unmapped id
     * stops all sound. A track equal to lastMusic is not restarted; e.g. moving from 36 to 39
     * keeps the same track playing.
     */
    private void updateMusic(int event)
    {
        if(this.suspended && (event == 23 || this.prevScreenId == 23)) {
            return;
        }
        int mode = -1;
        switch(event)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 5:
        case 16:
        case 18:
        case 36:
        case 37:
        case 39:
            mode = 65542;
            break;

        case 27:
            this.session.refreshState();
            return;

        case 35:
            mode = 65545;
            break;

        case 38:
            mode = 65544;
            break;

        default:
            break;
        }
        if(mode == -1) {
            Device.stopAll();
        } else
        if(mode != this.lastMusic) {
            Device.playMusic(mode, -1);
        }
        // -1 is stored after a stop, so the next mapped screen starts its track.
        this.lastMusic = mode;
    }

    /**
     * Writes the same byte layout the constructor reads; byte 1 stays 0.
     */
    private void saveSettings()
    {
        byte[] saved;
        (saved = new byte[6])[0] = (byte)this.language;
        saved[2] = Device.isVibrationOn() ? (byte)1 : (byte)0;
        saved[3] = Camera.followRotation ? (byte)1 : (byte)0;
        saved[4] = this.soundEnabled ? (byte)1 : (byte)0;
        saved[5] = Hud.isEnabled() ? (byte)1 : (byte)0;
        Device.writeRecord("settings", saved, 1);
    }

    /**
     * Writes nothing in four-button mode or after the cheat; otherwise writes the four sections
     * plus a trailing 0 byte, in the order the constructor reads them.
     */
    private void saveGame()
    {
        if(Device.getMenuController().getButtonCount() == 4) {
            return;
        }
        if(this.cheatActivated) {
            return;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(output);
        try {
            GameScreen3.save(dataOut);
            LevelProgress.save(dataOut);
            ImageRenderer.save(dataOut);
            GameScreen4.saveRecords(dataOut);
            dataOut.write(0);
            dataOut.close();
            Device.writeRecord("gamedata", output.toByteArray(), 0);
        } catch(IOException e) {
            // ignore
        }
    }

    /**
     * The next handleKey call returns 0 without updating anything.
     */
    public final void skipNextKey()
    {
        this.skipKey = true;
    }

    /**
     * Panel types 4 and 5 are treated as centred overlays by paintPanel and layoutPanel.
     */
    private static boolean isOverlay(ListItem panel)
    {
        if(panel.type != 4 && panel.type != 5) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether option index key appears on menu screen screen; any combination not listed
     * is allowed.
     */
    private boolean isAllowed(int screen, int key)
    {
        switch(screen)
        {
        case 0:
            if(key == 4)
                return true;
            if(key == 9)
                return false;
            if(key == 1)
                if(this.hasLinks && !this.soundEnabled)
                    return true;
                else
                    return false;
            if(key == 8)
                if(this.hasLinks && this.soundEnabled)
                    return true;
                else
                    return false;
            if(key == 5)
                return false;
            if(key == 0)
                if(this.hud.getLinkUrl() != null)
                    return true;
                else
                    return false;
            if(key == 13)
                return false;
            if(key == 6)
                return false;
            if(key == 11)
                return this.hasAltText;
            if(key == 3)
                return false;
            break;

        case 2:
            if(key == 2)
                return GameScreen4.isBonusUnlocked();
            break;

        case 4:
            if(key == 0)
                return true;
            if(key == 1)
                return false;
            if(key == 2)
                return true;
            if(key == 5)
                if(Device.getLanguages().length > 1)
                    return true;
                else
                    return false;
            if(key == 4)
                return false;
            break;

        case 10:
            if(key == 1)
                return true;
            if(key == 2)
                return false;
            if(key == 4)
                return true;
            if(key == 3)
                return false;
            break;

        case 17:
            if(key >= 10 && key <= 29)
                return true;
            break;
        }
        return true;
    }

    /**
     * Language screens 8 and 9 get one row per language, tagged with command 61 for screen 8 or 57
     * for screen 9, which onCommand handles.
     */
    public final void setItem(int kind, ListItem panel, int index, int row, int mode)
    {
        if(kind != 8 && kind != 9)
        {
            panel.initItem(index, row, mode);
        } else
        {
            String levels[][] = Device.getLanguages();
            panel.initItem(index, levels.length, mode);
            int mode2 = kind != 8 ? 57 : 61;
            for(int idx = 0; idx < levels.length; idx++) {
                panel.setText(idx, 0, levels[idx][0], null, mode2);
            }
        }
    }

    /**
     * Text is passed only when there is no icon, so an icon replaces the text.
     */
    public static void setButton(ListItem panel, String text, AnimationPlayer icon, int mode)
    {
        panel.setHeaderAnimation(icon == null ? text : null, icon, mode);
    }

    public static void setButtonImage(ListItem panel, String text, Image image, int mode)
    {
        panel.setHeaderImage(image == null ? text : null, image, mode);
    }

    public final void setDataValue(ListItem panel, int value, int index)
    {
        panel.softKeyCommands[index] = value;
    }

    /**
     * Locked levels on screen 17 are flagged and shown with string 52. Entry 1 of screen 0 gets a
     * per-frame timing list, with the timings array allocated on first use to itemCount rows.
     */
    public final void setLinkItem(int kind, ListItem panel, int index, int row, String text, AnimationPlayer icon, Image[] images, int mode)
    {
        if(!isAllowed(kind, index))
            return;
        if(kind == 17 && !LevelProgress.unlocked[index])
        {
            panel.locked[index] = 1;
            text = Device.getString(52);
        }
        if(icon != null)
        {
            panel.setText(index, row, text, null, mode);
            panel.icons[index] = icon;
        } else
        {
            panel.setText(index, row, text, images, mode);
        }
        if(kind == 0 && index == 1)
        {
            int timings[] = {
                300, 300, 300, 300, 1000, 300
            };
            if(panel.timings == null)
                panel.timings = new int[panel.itemCount][];
            panel.timings[index] = timings;
        }
    }

    /**
     * With icons, the option's choice count is raised to at least the value animation's sequence
     * count so each sequence can be chosen.
     */
    public final void setLinkItemPair(int kind, ListItem panel, int index, String text, AnimationPlayer icon, Image[] images, String[] labels, AnimationPlayer icon2, Image[] images2, int mode)
    {
        if(!isAllowed(kind, index))
            return;
        if(icon == null && icon2 == null)
        {
            panel.setOptions(index, text, images, labels, images2, mode);
            return;
        }
        panel.setOptions(index, text, null, labels, null, mode);
        panel.choiceCounts[index] = Math.max(panel.choiceCounts[index], icon2 != null ? icon2.sequenceCount() : 0);
        panel.icons[index] = icon;
        panel.valueAnims[index] = icon2;
    }

    public static void showPanel(ListItem panel, int mode)
    {
        panel.setType(mode);
    }

    /**
     * Non-overlay panels fill the screen. Overlays are laid out at unlimited height, sized from
     * their content and the widest cell entry (slot 2 of each 4-int cellData group), then centred
     * above the bar.
     */
    public final void layoutPanel(ListItem panel)
    {
        int width = Device.getWidth();
        int height = Device.getHeight();
        int x = 0;
        int y = 0;
        if(isOverlay(panel))
        {
            int screenW = Device.getWidth();
            int availH = Device.getHeight() - Device.getBarHeight();
            panel.layout(screenW, Integer.MAX_VALUE, true);
            int left = 0;
            if(!panel.noScroll)
                left = Math.max(0, panel.marginTop + panel.marginBottom);
            int maxRow = 0;
            for(int idx = 0; idx < panel.itemCount; idx++)
                maxRow = Math.max(maxRow, panel.cellData[(idx << 2) + 2]);

            width = Math.max(left, panel.contentHeight - (panel.viewHeight - maxRow));
            height = panel.measureHeight(width, availH);
            x = screenW - width >> 1;
            y = availH - height >> 1;
        }
        panel.setBounds(x, y, width, height);
    }

    /**
     * Kinds 7, 8, 19 and 20 cannot be selected.
     */
    public static boolean isSelectable(int kind)
    {
        switch(kind)
        {
            case 7:
            case 8:
            case 19:
            case 20:
                return false;

            default:
                return true;
        }
    }

    /**
     * Geometry example at 240x320: barW 192, barH max(10, 7) = 10, barX 24, barY 320 - 35 = 285,
     * and progress 50 fills (190 * 50) / 100 = 95 pixels.
     */
    public final void paintProgress(Graphics graphics, int progress)
    {
        int screenW = Device.getWidth();
        int screenH = Device.getHeight();
        int barW = screenW * 80 / 100;
        int barH = Math.max(screenH >> 5, 7);

        int barX = screenW - barW >> 1;
        int barY = screenH - ((screenH >> 2) - barH >> 1);
        int fillW = (barW - 2) * progress / 100;

        // Screens 27, 35, 36, 50 and 52 use the foreground tiles with achievement sprites and
        // header; others get white, and except 48 and 8 also the blue background, loading resource
        // and overlay.
        if(this.screenId != 27 && this.screenId != 35 && this.screenId != 36 &&
            this.screenId != 50 && this.screenId != 52)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenW, screenH);
            if(this.screenId != 48 && this.screenId != 8) {
                graphics.setColor(0x0e328d);
                graphics.fillRect(0, 0, screenW, screenH);
                GameScreen.backgroundSprite.drawTiled(graphics, 0, 0);
                ResourceQueue.getInstance().get(196752).draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
                graphics.setColor(0xffffff);
                this.overlay.draw(graphics, Device.getWidth() >> 1, Device.getHeight() >> 1);
            }
        } else {
            GameScreen.foregroundSprite.drawTiled(graphics, 0, 0);
            ImageRenderer.paintSprites(graphics, screenW >> 1, screenH >> 1, null);
            ImageRenderer.paintHeader(graphics, screenW >> 1, this.focusFont.getHeight(), this.focusFont);
        }

        graphics.setColor(0x0);
        graphics.fillRect(barX, barY, barW, barH);
        graphics.setColor(0x949494);
        graphics.drawRect(barX, barY + 1, barW - 1, barH - 1);
        graphics.setColor(0xffffff);
        graphics.drawRect(barX, barY, barW - 1, barH - 1);

        // Clipping to the filled width makes the gradient show only the filled part; the
        // full-screen clip is restored afterwards.
        graphics.setClip(barX + 1, barY, fillW, barH);
        Gradient.fillGradient(graphics,
                barX + 1, barY + 2, barW - 2, barH - 3, 0xfb5b00, 0xffff00, 2, false);

        graphics.setColor(0x5d1414);
        graphics.drawLine(barX, barY + 1, barX + (barW - 2), barY + 1);

        graphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Also rebuilt after a language change, because it is loaded again after owner.reset.
     */
    private void createOverlay()
    {
        this.overlay = new AnimationPlayer(ResourceReader.load(65554));
    }

}
