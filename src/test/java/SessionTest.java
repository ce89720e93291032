/*
 * The game session (issue 5) driven the way GameScreen drives its AnimationListener: a level is
 * chosen (randomSeed, reset), loaded in runStep 0..29 plus the pending images, then ticked frame by
 * frame with the keys handed to the current engine (state 3) or to SceneController (state 11).
 * It plays the first level (LevelTable's first code): won, lost, paused, and through its door.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
	/** A MIDlet that only gives Device its screen; the test thread plays. */
	public static class Phone extends GameMidlet {
		public void render(Graphics graphics) {
		}

		public void update(int dt) {
		}

		public void onPointer(int keyArg, int type) {
		}

		public void setState(int state) {
		}
	}

	// actors of the first level's data (story steps 90001..90010, a door each way)
	private static final int TOUCH_FIRST = 90003, SHOWN_NEXT = 90002, GOAL = 90010;
	private static final int DOOR_TO_PLANET = 800011, DOOR_BACK = 800012;
	private static final int ARRIVAL_TILE = 800001, ARRIVAL_PLANET = 800002;

	private static BitmapFont font;
	private static Graphics screen;
	private AnimationListener session;

	@BeforeClass
	public static void startPhone() throws Exception {
		if (GameMidlet.instance == null) {
			Emulator.start("src/main/jad/DCSuper-trial.jad", Phone.class);
			for (int i = 0; i < 200 && GameMidlet.instance == null; i++) {
				Thread.sleep(20);
			}
		}
		Thread.sleep(200);
		Device.start();
		FixedMath.initTables();
		Device.setMusicMode(0);
		// what GameScreen's dialogs step (initDialogs) sets up for the session
		font = new BitmapFont(null, null, Font.getDefaultFont(), 0xFFFFFF, -1);
		AnimationPlayer sheet = new AnimationPlayer(ResourceReader.load(393218, true));
		AnimationPlayer sheet2 = new AnimationPlayer(ResourceReader.load(393219, true));
		GameMenu.init(sheet, font, font);
		Hud.init(sheet, font);
		SceneController.setupScene(0, font, sheet, sheet2);
		screen = Image.createImage(Device.getWidth(), Device.getHeight()).getGraphics();
	}

	/** As GameScreen: the first level is chosen, loaded behind the progress bar, then started. */
	@Before
	public void chooseAndLoadTheFirstLevel() {
		LevelProgress.updateUnlocks();
		LevelProgress.reset();
		LevelProgress.currentLevel = 0;
		session = new AnimationListener(font);
		AnimationListener.randomSeed = LevelTable.codeAt(0);
		session.reset();
		for (int step = 0; step < 30; step++) {
			session.runStep(step);
		}
		while (ResourceReader.pendingCount() > 0) {
			ResourceReader.processPending();
		}
		Quota.count = 5;
		playUntil(3, 20000);
	}

	/** One frame of screen 27: tick, paint; returns tick's result. */
	private int frame() {
		int result = session.tick(20);
		if (session.mCurrentState != 4) {
			session.mCurrentEngine.render(screen);
		}
		return result;
	}

	/**
	 * Plays frames until the session has stayed in the state for 5 frames (a queued cutscene
	 * starts on the first gameplay frame), reading every cutscene text with 5.
	 */
	private void playUntil(int state, int ms) {
		int stayed = 0;
		for (int t = 0; t < ms && stayed < 5; t += 20) {
			frame();
			stayed = session.mCurrentState == state ? stayed + 1 : 0;
			if (session.mCurrentState == 11 && t % 400 == 0) {
				SceneController.onKey(53, 0, 53);
				SceneController.onKey(53, 1, 53);
			}
		}
		assertEquals(state, session.mCurrentState);
	}

	/** A key as GameScreen hands it on in state 3: mode 0 pressed, 1 released. */
	private void key(int code, int mode) {
		session.mCurrentEngine.setPosition(mode, code);
	}

	private Vehicle player() {
		return session.mCurrentEngine.getCurrentAnimation();
	}

	private void touch(int actor) {
		Vehicle v = session.mCurrentEngine.getAnimation(actor);
		assertNotNull("actor " + actor, v);
		touch(v);
	}

	private void touch(Vehicle v) {
		player().setPosition(v.posX, v.posY);
		frame();
		frame();
	}

	/** A unit of the kind in the tile world the level starts in. */
	private Vehicle unitOfKind(int kind) {
		SpriteList units = ((GameWorld) session.mCurrentEngine).world.unitPool;
		for (int i = 0; i < units.count; i++) {
			if (units.sprites[i].kind == kind) {
				return units.sprites[i];
			}
		}
		return null;
	}

	@Test
	public void playsTheLevelToItsGoal() {
		assertTrue(session.mCurrentEngine instanceof GameWorld);
		int x = player().posX;
		key(54, 0);
		for (int i = 0; i < 25; i++) {
			frame();
		}
		key(54, 1);
		assertTrue("moves right with 6", player().posX > x);

		int score = LevelProgress.getLevelScore();
		touch(unitOfKind(2));
		assertTrue("a coin scores", LevelProgress.getLevelScore() > score);

		touch(TOUCH_FIRST);
		playUntil(3, 30000);
		touch(SHOWN_NEXT);
		playUntil(3, 30000);
		touch(GOAL);
		playUntil(5, 30000);
		assertTrue("won: the level has a score", LevelProgress.levelData[0][2] > 0);
	}

	@Test
	public void losingAllHealthEndsTheLevel() {
		Quota.count = 1;
		Vehicle enemy = unitOfKind(8);
		assertNotNull(enemy);
		// standing still on an enemy costs the last health
		player().setPosition(enemy.posX, enemy.posY);
		player().setState(1);
		playUntil(5, 10000);
		assertEquals(0, Quota.count);
		assertEquals(0, LevelProgress.levelData[0][2]);
	}

	@Test
	public void pauseStopsPlayAndContinueResumes() {
		// the pause softkey: command 9 as GameScreen gets it in state 3
		session.mQueuedState = 4;
		frame();
		assertEquals(4, session.mCurrentState);
		int x = player().posX;
		int time = AnimationListener.mLastUpdateTime;
		for (int i = 0; i < 20; i++) {
			assertEquals("GameScreen shows the pause menu", 1, session.tick(20));
		}
		assertEquals(x, player().posX);
		assertEquals(time, AnimationListener.mLastUpdateTime);

		session.resume();
		playUntil(3, 1000);
		frame();
		frame();
		assertTrue(AnimationListener.mLastUpdateTime > time);
	}

	@Test
	public void aDoorSwitchesEngineAndComingBackReturns() {
		GameScene tiles = session.mCurrentEngine;
		key(56, 0);
		touch(DOOR_TO_PLANET);
		key(56, 1);
		playUntil(3, 5000);
		assertTrue(session.mCurrentEngine instanceof MapEngine);
		Vehicle arrival = session.mCurrentEngine.getAnimation(ARRIVAL_PLANET);
		assertTrue(FixedMath.approxDistance(arrival.posX, arrival.posY, player().posX, player().posY) < 64 * 64);

		key(56, 0);
		touch(DOOR_BACK);
		key(56, 1);
		playUntil(3, 5000);
		assertSame(tiles, session.mCurrentEngine);
		arrival = session.mCurrentEngine.getAnimation(ARRIVAL_TILE);
		assertTrue(FixedMath.approxDistance(arrival.posX, arrival.posY, player().posX, player().posY) < 64 * 64);
	}
}
