/**
 * Drives a level load that is split into steps, and then a per-frame state machine for the game
 * session. runStep is called many times with different step numbers. Step 0 builds the map and
 * level data, step 1 groups behaviours into item scripts, and other step numbers build one engine
 * per script over several calls. Step 29 loads shared sprites and ends with loadLevel. After that,
 * tick applies any queued state's entry actions and then advances the current state with clamped
 * elapsed time. onCommand and onMessage take engine events, queue state changes and feed score and
 * overlay systems, while refreshState sets the device mode through mCurrentMusic.
 */
public final class AnimationListener
{
    // Game data
    private MapLoader mTileSet;
    /**
     * Created in runStep step 0; later steps and loadLevel read its behaviours, looping flag,
     * start, end and duration values.
     */
    private LevelData mLevelData;
    /**
     * Mode value that refreshState passes to Device.playMusic during state 3; loadLevel sets it
     * according to LevelTable.isEveryFifth, and command 107 overwrites it.
     */
    private int mGameplayMusic;
    
    // Engine
    private int mTimeAccumulator;
    /**
     * tick handles these values: 1 and 12 run transitions, 3 runs gameplay, 5 runs GameMenu, 2 and
     * 11 run SceneController, 13 runs the outgoing transition and 4 makes tick return 1; runStep
     * works only in -1 and 2.
     */
    int mCurrentState;
    /**
     * -1 means nothing is queued; any other value becomes mCurrentState at the start of the next
     * tick.
     */
    int mQueuedState;
    /**
     * Set by command 102 and used by the next gameplay step, which opens SceneController and
     * queues state 11.
     */
    private boolean mPauseRequested;
    /**
     * Makes the next tick run enterState once before counting time; resume and reset set it.
     */
    private boolean mReenterState;
    /**
     * While true (the cheat code), runStep makes each engine's world interactive (the debug keys)
     * once it has finished building that engine.
     */
    boolean mCheatMode;
    
    /**
     * Set to cache entry 0 by loadLevel and later swapped by state 12 to the engine that command
     * 105 chose.
     */
    GameScene mCurrentEngine;
    /**
     * One engine per item script, with the same index as mItemScripts; recreated lazily on the
     * first build call after step 1.
     */
    GameScene[] mEngineCache;
    
    /**
     * Index of the target engine that command 105 chose, or -1 to return to mCachedEngine; read
     * when state 12 is entered.
     */
    private int mEngineTransitionIndex;

    /**
     * Engine stored by command 105 before a switch, so that a later 105 without a vehicle can
     * return to it.
     */
    private GameScene mCachedEngine;

    /**
     * Resource id of the level data that runStep step 0 loads.
     */
    static int levelDataId;
    /**
     * Gameplay milliseconds summed in state 3; passed with score events to LevelProgress and
     * GameMenu, and cleared when a level ends or is quit.
     */
    static int mPlayTime;
    
    /**
     * Static, so all instances share the font from the most recent constructor; step 29 copies it
     * into GameConfig.
     */
    private static BitmapFont sFont;
    
    // State transition tracking
    private int mCurrentMusic;
    
    /**
     * Starting mCurrentMusic at -1 means the first refreshState with a real mode always calls
     * Device.playMusic.
     */
    public AnimationListener(final BitmapFont font) {
        sFont = font;
        this.mCurrentMusic = -1;
    }
   
    /**
     * Up to four groups of consecutive behaviours. A three-entry group becomes a MapEngine and a
     * two-entry group becomes a GameWorld.
     */
    private Behaviour[][] mItemScripts;
    /**
     * Sub-step 0 to 3 of the engine being built; when it reaches 4, building moves to the next
     * script.
     */
    private int mSubStep;
    /**
     * Index of the script being built, used for both mItemScripts and mEngineCache.
     */
    private int mItemIndex;
    /**
     * -1 means the next call only chooses the engine type, 1 builds a MapEngine and 2 builds a
     * GameWorld.
     */
    private int mEngineType;
    
    /**
     * Does one unit of loading per call, so the caller can spread loading over frames. Steps 0, 1
     * and 29 are fixed stages, and any other step number advances engine building by one sub-step.
     * Building needs step 1 first, and step 29 needs the built engines because it ends in
     * loadLevel.
     */
    public final void runStep(final int step) {
        // In any state other than -1 and 2, the call does nothing.
        if (this.mCurrentState != -1 && this.mCurrentState != 2) {
            return;
        }
        if (step == 0) {
            final int randomSeed = AnimationListener.levelDataId;
            final AnimationListener animationListener = this;
            final Context context = new Context();
            // MapLoader, LevelData and every tile image load share one Context, and tiles load
            // only after the level data has been read.
            animationListener.mTileSet = new MapLoader(2490385, context);
            animationListener.mLevelData = new LevelData(randomSeed, context, animationListener.mTileSet);
            // Walks sections and tiles from the last one down, skipping null tile slots.
            for (int n = animationListener.mTileSet.sections.length - 1; n >= 0; --n) {
                final TileSet set = animationListener.mTileSet.sections[n];
                for (int i = set.tiles.length - 1; i >= 0; --i) {
                    final ImageRef tile;
                    if ((tile = set.tiles[i]) != null) {
                        tile.load(context);
                    }
                }
            }
            ScoreDisplay.reset();
            return;
        }
        if (step == 1) {
            final AnimationListener animationListener2 = this;
            final Behaviour[] elements = this.mLevelData.behaviours;
            animationListener2.mItemScripts = new Behaviour[4][];
            int mItemCount = 0;
            // Scans the behaviours in order and stops after four groups. An entry with tag 0 takes
            // itself and the next two entries; an entry with tag 3 takes itself and the next one.
            // For example, tags [0, x, y, 3, z] give a three-entry group at index 0 and a
            // two-entry group at index 3.
            for (int i = 0; i < elements.length && mItemCount < 4; ++i) {
                final int tag;
                if ((tag = elements[i].tag) == 0) {
                    animationListener2.mItemScripts[mItemCount] = new Behaviour[] { elements[i], elements[i + 1], elements[i + 2] };
                    ++mItemCount;
                }
                else if (tag == 3) {
                    animationListener2.mItemScripts[mItemCount] = new Behaviour[] { elements[i], elements[i + 1] };
                    ++mItemCount;
                }
            }
            // Clearing the cache and the counters restarts engine building from the first script,
            // with its type not yet chosen.
            this.mEngineCache = null;
            this.mItemIndex = 0;
            this.mSubStep = 0;
            this.mEngineType = -1;
            return;
        }
        // Creates or rewinds shared effect sprites, copies the font and a device string into
        // GameConfig, passes a fixed list of resource ids to ResourceQueue.release, and then
        // starts the level.
        if (step == 29) {
            ScreenFlash.initBuffer();
            // The four effect players are created only once; later loads just rewind the marker
            // player to frame 0.
            if (GameSystems.healthPanel == null) {
                GameSystems.healthPanel = new AnimationPlayer(ResourceReader.load(196696, true));
                GameSystems.gainFlash = new AnimationPlayer(ResourceReader.load(196697, true));
                GameSystems.lowWarning = new AnimationPlayer(ResourceReader.load(196698, true));
                GameSystems.healthMarker = new AnimationPlayer(ResourceReader.load(196699, true));

                GameSystems.markerCels = GameSystems.healthPanel.getCurrentCels();
            }
            GameSystems.healthMarker.resetFrame(0);
            if (PlaybackControl.digitSprite == null) {
                PlaybackControl.digitSprite = new AnimationPlayer(ResourceReader.load(196700, true));
            }
            PlaybackControl.active = false;
            CountdownTimer.init();

            ResourceHolder.startSprite = ResourceQueue.getInstance().get(196689);
            // endSprite is assigned inside the expression, and frameStart takes base cel 0 from
            // that same sprite.
            ResourceHolder.frameStart = (ResourceHolder.endSprite = ResourceQueue.getInstance().get(196690)).findBaseCel(0);
            ScoreDisplay.loadDigits();
            final BitmapFont font = AnimationListener.sFont;
            final String s = Device.getString(62);
            GameConfig.font = font;
            GameConfig.text = s;
            // Splits the label into one-character strings; for example "ABC" gives {"A", "B",
            // "C"}.
            GameConfig.letters = new String[s.length()];
            for (int i = 0; i < GameConfig.letters.length; ++i) {
                GameConfig.letters[i] = s.substring(i, i + 1);
            }
            GameConfig.textTime = 2400;
            final int[] array2 = { 196669, 196670, 196673, 196674, 196682, 196683, 196659, 196660, 196675, 196676, 196679, 196680, 196668, 196677, 196661, 196671, 196662, 196663, 196666, 196667, 196678, 196672, 327750, 327751, 196646, 196647, 262170, 262171, 262172, 262173, 196618, 196619, 196620, 196621, 196622, 196623 };
            final ResourceQueue resourceQueue = ResourceQueue.getInstance();
            for (int j = 0; j < array2.length; ++j) {
                resourceQueue.release(array2[j], false);
            }
            this.loadLevel();
            return;
        }
        // Builds one engine per item script, one of four sub-steps per call
        if (this.mItemIndex >= this.mItemScripts.length) {
            return;
        }
        final Behaviour[] array3 = this.mItemScripts[this.mItemIndex];
        if (this.mEngineCache == null) {
            this.mEngineCache = new GameScene[this.mItemScripts.length];
        }
        // Slots after the last group stay null; reaching one stops building, because mItemIndex no
        // longer advances.
        if (array3 == null) {
            return;
        }
        // The first call for a script builds nothing. It only picks the engine type from the group
        // length: three entries give a MapEngine and any other length gives a GameWorld.
        if (this.mEngineType == -1) {
            if (array3.length == 3) {
                this.mEngineType = 1;
                return;
            }
            this.mEngineType = 2;
            return;
        }
        if (this.mEngineType == 1) {
            // Reuses the engine cached for this slot by an earlier sub-step, so all four sub-steps
            // work on one object. A new MapEngine is kept only on sub-step 0.
            MapEngine mapEngine = new MapEngine();
            if (this.mEngineCache[this.mItemIndex] != null) {
                mapEngine = (MapEngine) this.mEngineCache[this.mItemIndex];
            }
            mapEngine.setListener(this);
            final int subStep = this.mSubStep;
            final LevelData levelData = this.mLevelData;
            // Entries are in the order level, sprite data, script reader, as grouped in step 1.
            final Level level = (Level) array3[0].value;
            final SpriteData sprite = (SpriteData) array3[1].value;
            final ScriptReader script = (ScriptReader) array3[2].value;
            if (subStep == 0) {
                mapEngine.clear();
            }
            else if (subStep == 1) {
                mapEngine.sprite = sprite;
                mapEngine.script = script;
            }
            else if (subStep == 2) {
                if (sprite != null && sprite.frames != null) {
                    for (int i = 0; i < sprite.frames.length; ++i) {
                        if (sprite.frames[i].kind == 0) {
                            final int[] dimensions = ((ImageFrame) sprite.frames[i].payload).center;
                            // Raises Assets.extentX and extentY to the largest scaled body centre:
                            // each coordinate is multiplied by 5, halved, then shifted left by 6.
                            // A centre at x 10 gives 50, then 25, then 1600.
                            Assets.extentX = Math.max(Assets.extentX, 5 * dimensions[0] >> 1 << 6);
                            Assets.extentY = Math.max(Assets.extentY, 5 * dimensions[1] >> 1 << 6);
                        }
                    }
                }
                if (level != null) {
                    // The level's two sky colours are read as two packed 0xRRGGBB colours, the
                    // start and end of the gradient.
                    Gradient.topColor = level.skyTopColor;
                    Gradient.bottomColor = level.skyBottomColor;
                    Gradient.ready = Assets.starsShown = level.starsShown;
                    Gradient.gradientTable = new int[100];
                    final int red = Gradient.topColor >> 16 & 0xFF;
                    final int green = Gradient.topColor >> 8 & 0xFF;
                    final int blue = Gradient.topColor & 0xFF;
                    final int redDelta = (Gradient.bottomColor >> 16 & 0xFF) - red;
                    final int greenDelta = (Gradient.bottomColor >> 8 & 0xFF) - green;
                    final int blueDelta = (Gradient.bottomColor & 0xFF) - blue;
                    // Fills 100 entries by linear interpolation of each channel, from the start
                    // colour at entry 0 to the end colour at entry 99. For red going from 0 to
                    // 198, entry 50 gets 0 + 50*198/99 = 100.
                    for (int l = 0; l < 100; ++l) {
                        Gradient.gradientTable[l] = (red + l * redDelta / 99 << 16) + (green + l * greenDelta / 99 << 8) + (blue + l * blueDelta / 99);
                    }
                    if (level.entities != null) {
                        // Any old player is released before a new one is made from the first
                        // entity's animation id, so at most one is held.
                        if (Assets.backdrop != null) {
                            Assets.backdrop.release();
                            Assets.backdrop = null;
                        }
                        if (0 < level.entities.length) {
                            final ObjectWrapper entity = level.entities[0];
                            Assets.backdrop = new AnimationPlayer(ResourceReader.load(((RecordHeader2) entity.wrapped).animationId, true), true);
                        }
                    }
                }
                else {
                    // With no level, the gradient runs from white (0xFFFFFF) to 0.
                    Gradient.topColor = 16777215;
                    Gradient.bottomColor = 0;
                    Assets.starsShown = false;
                }
                // Twenty star players get random positions bounded by the longer screen side.
                final int size = Math.max(Device.getHeight(), Device.getWidth());
                Assets.starSprites = new AnimationPlayer[20];
                Assets.starPositions = new int[20][];
                for (int i = 0; i < 20; ++i) {
                    Assets.starSprites[i] = new AnimationPlayer(ResourceReader.load(131085, true), true);
                    Assets.starPositions[i] = new int[] { FixedMath.nextRandom(size), FixedMath.nextRandom(size) };
                }
                // Averages the two gradient colours, then averages that result with white twice,
                // which moves it three quarters of the way to white.
                KeyCodes.dotColor = FixedMath.averageColor(16777215, FixedMath.averageColor(16777215, FixedMath.averageColor(Gradient.topColor, Gradient.bottomColor)));
                KeyCodes.dots = new int[15][2];
                for (int i = 0; i < 15; ++i) {
                    // Random coordinates bounded by the longer screen side, shifted left by 11
                    // into the fixed-point scale.
                    KeyCodes.dots[i][0] = FixedMath.nextRandom(size) << 11;
                    KeyCodes.dots[i][1] = FixedMath.nextRandom(size) << 11;
                }
                GameMenu.initAssets();
                Popups.popupFont = new AnimationPlayer(ResourceReader.load(196701, false), false);
                // Digit spacing is the advance of the popup font's first base cel, and scrollY is
                // twice that cel's height.
                Popups.digitSpacing = Popups.popupFont.findBaseCel(0).width;
                Popups.scrollY = Popups.popupFont.findBaseCel(0).height << 1;
                Popups.comboSprite = new AnimationPlayer(ResourceReader.load(196687, false), false);
                Popups.digitSprites = new AnimationPlayer(ResourceReader.load(196688, false), false);
                Popups.popups = null;
                Popups.digits = null;
                Popups.digits = new int[10];
            }
            else if (subStep == 3) {
                mapEngine.world.paused = levelData.paused;
            }
            // The counter advances and the engine is stored on every sub-step, even on sub-steps
            // that change nothing.
            this.mSubStep++;
            this.mEngineCache[this.mItemIndex] = mapEngine;
            // After sub-step 3 the engine is complete. The next script becomes current, and the
            // next call chooses its engine type again.
            if (this.mSubStep >= 4) {
                if (this.mCheatMode) {
                    mapEngine.world.interactive = true;
                }
                this.mItemIndex++;
                this.mSubStep = 0;
                this.mEngineType = -1;
                final ResourceQueue c2 = ResourceQueue.getInstance();
                // Every-fifth levels request a different pair of resources.
                if (LevelTable.isEveryFifth(LevelProgress.getCurrentLevel())) {
                    c2.get(327692);
                    c2.get(327693);
                    return;
                }
                c2.get(327688);
                c2.get(262173);
                return;
            }
        }
        else if (this.mEngineType == 2) {
            GameWorld gameWorld = new GameWorld();
            if (this.mEngineCache[this.mItemIndex] != null) {
                gameWorld = (GameWorld) this.mEngineCache[this.mItemIndex];
            }
            final int subStep = this.mSubStep;
            final LevelData levelData = this.mLevelData;
            // A GameWorld group holds a tile map and then settings; sub-step 2 changes nothing for
            // a GameWorld.
            final TileMap2 tileMap = (TileMap2) array3[0].value;
            final ScriptReader settings = (ScriptReader) array3[1].value;
            if (subStep == 0) {
                gameWorld.level = tileMap;
                gameWorld.settings = settings;
            }
            else if (subStep == 1) {
                gameWorld.worldTileWidth = 2560;
                gameWorld.worldTileHeight = 2560;
                // Wrap size is the column count times the 2560 offset; 10 columns give 25600.
                gameWorld.wrapSize = tileMap.columns * gameWorld.worldTileWidth;
            }
            else if (subStep == 3) {
                gameWorld.world.paused = levelData.paused;
            }
            ++this.mSubStep;
            this.mEngineCache[this.mItemIndex] = gameWorld;
            if (this.mSubStep >= 4) {
                if (this.mCheatMode) {
                    gameWorld.world.interactive = true;
                }
                // A GameWorld gets this listener only once, after its last sub-step, while a
                // MapEngine has setListener called on every sub-step.
                this.mEngineCache[this.mItemIndex].setListener(this);
                ++this.mItemIndex;
                this.mSubStep = 0;
                this.mEngineType = -1;
            }
        }
    }
    
    /**
     * Makes the first built engine current, then disposes and resets every cached engine and
     * resets the subsystems from mLevelData. mEngineCache entry 0 must be non-null, because
     * initEngine restarts it.
     */
    private void loadLevel() {
        // The current engine is chosen before the loop, so it is also populated and reset before
        // initEngine restarts it.
        mCurrentEngine = mEngineCache[0];
        GameMenu.reset();
        CarTracker.restoreColors();
        for (int i = 0; i < mEngineCache.length; ++i) {
            if (mEngineCache[i] != null) {
                mEngineCache[i].populate();
                mEngineCache[i].resetInput();
            }
        }
        initEngine();
        StoryTriggers.stepCounters = null;
        StoryTriggers.requiredCount = mLevelData.requiredCount;
        PlaybackControl.reset(mLevelData.objectiveAnimId, mLevelData.requiredCount, mLevelData.countedSteps);
        LevelProgress.resetCombo();
        LevelProgress.clearScores();
        GameMenu.setGemTotal(mLevelData.gemTotal);
        SceneController.refresh();
        StoryTriggers.dispatchStep(mLevelData.firstStep);
        // Forgetting the last mode makes the next refreshState call Device.playMusic even if the
        // value has not changed.
        mCurrentMusic = -1;
        Device.stopAll();
        if (LevelTable.isEveryFifth(LevelProgress.getCurrentLevel())) {
            mGameplayMusic = 65546;
        }
        else {
            mGameplayMusic = 65544;
        }
        ScreenFlash.stopFlash();
        CountdownTimer.reset();
    }
    
    /**
     * Restarts the current engine hidden and points StoryTriggers at it and its current animation;
     * this must run whenever mCurrentEngine changes or the level restarts.
     */
    private void initEngine() {
        mCurrentEngine.restart();
        mCurrentEngine.setInputEnabled(false);
        StoryTriggers.player = mCurrentEngine.getActiveUnit();
        StoryTriggers.world = mCurrentEngine;
        GameConfig.textTime = 2400;
        LevelProgress.resetCombo();
    }
    
    /**
     * Advances the session by n milliseconds. It returns 1 in state 4, returns 2 or 3 when
     * GameMenu.update reports 2 or 4, and returns 0 otherwise. A queued state is applied first,
     * and that call uses no time.
     */
    public final int tick(final int n) {
        // Entry actions use the new state's values. After the switch, stopEngine resets the
        // current engine, enterState runs for the new state, and refreshState updates the mode.
        if (this.mQueuedState != -1) {
            final AnimationListener animationListener = this;
            switch (this.mQueuedState) {
                case 13: {
                    animationListener.mCurrentEngine.setInputEnabled(false);
                    Transition.startTransition(Transition.TRANSITION_DITHERING_FLASHING, 400, 16777215, -1);
                    break;
                }
                // Switches to the engine chosen by command 105, or to mCachedEngine for -1; any
                // index below -1 keeps the current engine.
                case 12: {
                    if (animationListener.mEngineTransitionIndex >= 0) {
                        animationListener.mCurrentEngine = animationListener.mEngineCache[animationListener.mEngineTransitionIndex];
                    }
                    else if (animationListener.mEngineTransitionIndex == -1) {
                        animationListener.mCurrentEngine = animationListener.mCachedEngine;
                    }
                    Transition.startTransition(Transition.TRANSITION_DITHERING_DITHERED, 400, 16777215, -1);
                    Hud.hide();
                    animationListener.initEngine();
                    break;
                }
                case 1: {
                    Transition.startTransition(Transition.TRANSITION_CUT_NORMAL, 600, 2949149, -1);
                    animationListener.initEngine();
                    break;
                }
                case 11: {
                    animationListener.mCurrentEngine.setInputEnabled(false);
                    SceneController.show();
                    break;
                }
                case 3: {
                    animationListener.mCurrentEngine.setInputEnabled(true);
                    break;
                }
            }
            animationListener.mCurrentState = animationListener.mQueuedState;
            animationListener.mQueuedState = -1;
            animationListener.stopEngine();
            animationListener.enterState();
            animationListener.refreshState();
            return 0;
        }
        if (this.mReenterState) {
            this.enterState();
            this.mReenterState = false;
        }
        this.mTimeAccumulator += n;
        // Under 16 ms the time keeps building up; above 333 ms it is clamped and the excess is
        // dropped. For example, 500 ms accumulated runs one step of 333.
        if (this.mTimeAccumulator < 16) {
            return 0;
        }
        int i;
        if ((i = this.mTimeAccumulator) > 333) {
            i = 333;
        }
        this.mTimeAccumulator = 0;
        final int n2 = i;
        // Each live popup moves up 64 units and ages by the step. popupsAlive ends true only if
        // some popup is alive; otherwise the popup array is dropped.
        if (Popups.popups != null) {
            Popups.popupsAlive = false;
            for (int j = 0; j < Popups.popups.length; ++j) {
                final int n3 = j;
                if (!Popups.isPopupAlive(n3)) {
                    Popups.popupsAlive = (Popups.popupsAlive ? Popups.popupsAlive : false);
                }
                else {
                    final int[] array = Popups.popups[n3];
                    array[1] -= 64;
                    final int[] array2 = Popups.popups[n3];
                    array2[2] += n2;
                    Popups.popupsAlive = (Popups.popupsAlive ? Popups.popupsAlive : true);
                }
            }
            if (!Popups.popupsAlive) {
                Popups.popups = null;
            }
            // The combo sprite animates only while the combo multiplier is above 1.
            if (LevelProgress.getComboMultiplier() > 1) {
                Popups.comboSprite.update(n2);
                Popups.comboTimer += n2;
            }
        }
        switch (this.mCurrentState) {
            case 3: {
                // A pause request is handled before any gameplay update and uses up this step.
                if (this.mPauseRequested) {
                    SceneController.setHost(this.mCurrentEngine.getCamera());
                    this.mPauseRequested = false;
                    this.mQueuedState = 11;
                    return 0;
                }
                AnimationListener.mPlayTime += i;
                this.mCurrentEngine.tick(i);
                CarTracker.updateNearest(i, this.mCurrentEngine.getActiveUnit());
                GameSystems.updateAll(i);
                Hud.tick(i);
                CountdownTimer.tick(i);
                ScoreDisplay.refresh();
                GameConfig.textTime += i;
                ScreenFlash.tick(i);
                break;
            }
            case 1:
            case 12: {
                this.mCurrentEngine.tick(i);
                // When Transition.update returns 2 the transition is over, and gameplay state 3 is
                // queued.
                if (Transition.update(i) == Transition.STATE_FINISHED) {
                    this.mQueuedState = 3;
                    break;
                }
                break;
            }
            case 11:
            case 2: {
                this.mCurrentEngine.tick(i);
                GameSystems.updateAll(i);
                CarTracker.updateNearest(i, this.mCurrentEngine.getActiveUnit());
                if (SceneController.update(i) != -1) {
                    this.mQueuedState = 3;
                    break;
                }
                break;
            }
            case 4: {
                return 1;
            }
            case 5: {
                this.mCurrentEngine.tick(i);
                final int update;
                // GameMenu result 2 or 4 ends the session through tick's return value; result 3
                // reloads the level and queues the start transition.
                if ((update = GameMenu.update(i)) == 2) {
                    return 2;
                }
                if (update == 4) {
                    return 3;
                }
                if (update == 3) {
                    this.mQueuedState = 1;
                    this.loadLevel();
                    break;
                }
                break;
            }
            case 13: {
            	this.mCurrentEngine.tick(i);
            	// When the outgoing transition ends, state 12 is queued so the engine switch
            	// happens.
            	if (Transition.update(n2) == Transition.STATE_FINISHED) {
            		this.mQueuedState = 12;
            	}
            	break;
            }
        }
        return 0;
    }
    
    /**
     * Resets the current engine and makes the next tick run enterState. It forgets the mode so the
     * next refreshState sets it again, and resets GameMidlet timing.
     */
    public final void resume() {
        this.stopEngine();
        this.mReenterState = true;
        this.mCurrentMusic = -1;
        GameMidlet.instance.resetTiming();
        // From state 4, play goes back to gameplay by queuing state 3.
        if (this.mCurrentState == 4) {
            this.mQueuedState = 3;
        }
    }
    
    /**
     * Clears scores and gameplay time, sets the state to -1 and queues state 1, so the next tick
     * starts the level behind the start transition.
     */
    public final void reset() {
        AnimationListener.mPlayTime = 0;
        this.mReenterState = true;
        LevelProgress.clearScores();
        this.mCurrentState = -1;
        this.mQueuedState = 1;
    }
    
    private void stopEngine() {
        this.mCurrentEngine.resetInput();
    }
    
    /**
     * Clears input, then runs the action tied to the current state: device command 9 for state 3,
     * menu music for state 5, and SceneController.applyState for state 11.
     */
    private void enterState() {
        Device.flushInput();
        switch (this.mCurrentState) {
            case 3: {
                Device.setSoftKey(9, 0);
                return;
            }
            case 5: {
                GameMenu.updateSoftKeys();
                return;
            }
            case 11: {
                SceneController.applyState();
                break;
            }
        }
    }
    
    /**
     * Handles engine commands; most of them only queue a state, which takes effect on the next
     * tick.
     */
    public final void onCommand(final int n, final Vehicle vehicle) {
        final AnimationListener animationListener = this;
        switch (n) {
            case 107: {
                // Switches the gameplay mode value and applies it immediately.
                animationListener.mGameplayMusic = 65542;
                animationListener.refreshState();
                break;
            }
            case 106: {
                Device.stopAll();
                // Forgetting the mode makes the next refreshState set it again.
                animationListener.mCurrentMusic = -1;
                break;
            }
            case 105: {
                // With a vehicle, the first cached engine that has an animation for
                // vehicle.pendingId becomes the target, and the current engine is kept for the
                // return. If no engine matches, the old index stays. Without a vehicle, the switch
                // goes back to mCachedEngine.
                animationListener.mQueuedState = 13;
                if (vehicle != null) {
                    final int pendingId = vehicle.pendingId;
                    for (int i = 0; i < animationListener.mEngineCache.length; ++i) {
                        if (animationListener.mEngineCache[i] != null) {
                            if (animationListener.mEngineCache[i].findArrivalUnit(pendingId) != null) {
                                animationListener.mCachedEngine = animationListener.mCurrentEngine;
                                animationListener.mEngineTransitionIndex = i;
                                return;
                            }
                        }
                    }
                } else {
                    if (animationListener.mCachedEngine == null) {
                        System.out.println("[ERROR] We have no where to return to (mPreviousEngine == null)");
                        // With nowhere to return to, the current engine is used, so state 12 still
                        // has a target.
                        animationListener.mCachedEngine = animationListener.mCurrentEngine;
                    }
                    animationListener.mEngineTransitionIndex = -1;
                }
                break;
            }
            case 104: {
                // Quitting and finishing act only in states 3 and 11; quitting opens menu state 5
                // without recording any score.
                if (animationListener.mCurrentState != 3 && animationListener.mCurrentState != 11) {
                    break;
                }
                Device.stopAll();
                LevelProgress.resetCombo();
                GameMenu.setState(5);
                animationListener.mQueuedState = 5;
                AnimationListener.mPlayTime = 0;
                break;
            }
            case 103: {
                if (animationListener.mCurrentState != 3 && animationListener.mCurrentState != 11) {
                    break;
                }
                // Finishing reports gameplay time to LevelProgress and GameMenu before opening
                // menu state 1 through state 5.
                LevelProgress.handleEvent(103, vehicle, mPlayTime);
                LevelProgress.finishLevel();
                LevelProgress.markDirty();
                GameMenu.addGain(mPlayTime);
                ImageRenderer.onEvent(103, vehicle);
                GameMenu.setState(1);
                animationListener.mQueuedState = 5;
                AnimationListener.mPlayTime = 0;
                break;
            }
            case 102: {
                animationListener.mPauseRequested = true;
                break;
            }
            case 101: {
                Hud.show(StoryTriggers.pendingText, StoryTriggers.pendingDuration);
                break;
            }
        }
    }

    /**
     * Routes gameplay messages. Pickups update GameMenu counters, and most also send the current
     * gameplay time to LevelProgress and notify ImageRenderer; message 4 and unknown codes are
     * ignored.
     */
    public final void onMessage(final int n, final Vehicle cn) {
        switch (n) {
            default: {
                break;
            }
            case 4: {
                break;
            }
            case 6: {
                ImageRenderer.onEvent(n, cn);
                break;
            }
            case 12: {
                // Waypoint messages advance story triggers with a cell coordinate of the vehicle's
                // waypoint. Message 12 uses tileHeight and also vibrates and shakes the camera,
                // while message 11 uses tileWidth.
                StoryTriggers.dispatchStep(cn.waypoint.tileHeight);
                Device.vibrate(400);
                this.mCurrentEngine.getCamera().startShake();
                break;
            }
            case 11: {
                StoryTriggers.dispatchStep(cn.waypoint.tileWidth);
                break;
            }
            case 10: {
                GameMenu.addKey();
                LevelProgress.handleEvent(n, cn, AnimationListener.mPlayTime);
                ImageRenderer.onEvent(n, cn);
                Device.vibrate(200);
                break;
            }
            case 9: {
                Device.vibrate(200);
                break;
            }
            case 8: {
                // Only active vehicles count; kind 2 calls countMine, kind 7 calls countKey, and
                // other kinds are ignored.
                if (cn.active) {
                    final int kind;
                    if ((kind = cn.kind) == 2) {
                        GameMenu.countMine();
                        break;
                    }
                    if (kind == 7) {
                        GameMenu.countKey();
                        break;
                    }
                }
                break;
            }
            case 5:
            case 7: {
                GameMenu.addGem();
                LevelProgress.handleEvent(n, cn, AnimationListener.mPlayTime);
                ImageRenderer.onEvent(n, cn);
                break;
            }
            case 3: {
                GameMenu.addMine();
                LevelProgress.handleEvent(n, cn, AnimationListener.mPlayTime);
                ImageRenderer.onEvent(n, cn);
                break;
            }
            case 2: {
                GameMenu.addCard();
                ImageRenderer.onEvent(n, cn);
                break;
            }
            case 1: {
                // Passes the vehicle's bonus to Quota.tryAdd.
                Quota.tryAdd(cn.bonus);
                break;
            }
        }
    }
    
    /**
     * Maps the current state to a mode value and stores it in mCurrentMusic. A result of -1 stops
     * all device output, a changed value is passed to Device.playMusic, and an unchanged value does
     * nothing. States 12 and 13 keep whatever mode was last set.
     */
    public final void refreshState() {
        int n = -1;
        switch (this.mCurrentState) {
            case -1:
            case 1: {
                n = -1;
                break;
            }
            case 3: {
                n = this.mGameplayMusic;
                break;
            }
            case 4: {
                // State 4 leaves n at -1, so device output stops.
                this.mCurrentMusic = -1;
                break;
            }
            case 5: {
                n = 65542;
                break;
            }
            case 11: {
                // Coming from no mode, state 11 uses the gameplay mode; otherwise it keeps the
                // previous mode.
                if (this.mCurrentMusic == -1) {
                    if (this.mCurrentMusic == 65542) {
                        return;
                    }
                    n = this.mGameplayMusic;
                    break;
                }
                n = this.mCurrentMusic;
                break;
            }
            case 12:
            case 13: {
                n = this.mCurrentMusic;
                break;
            }
            default: {
                break;
            }
        }
        if (n == -1) {
            Device.stopAll();
        }
        else if (n != this.mCurrentMusic) {
            Device.playMusic(n, -1);
        }
        this.mCurrentMusic = n;
    }
}
