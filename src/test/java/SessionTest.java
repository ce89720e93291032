/*
 * The game session (issue 5) driven the way GameScreen drives its AnimationListener: a level is
 * chosen (randomSeed, reset), loaded in runStep 0..29 plus the pending images, then ticked frame by
 * frame with the keys handed to the current engine (state 3) or to SceneController (state 11).
 * It plays the first level (LevelTable's first code): won, lost, paused, and through its door.
 * The phone, the level loading and the frame/key helpers are Play's (shared with OverlayTest).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SessionTest {
	// actors of the first level's data (story steps 90001..90010, a door each way)
	private static final int TOUCH_FIRST = 90003, SHOWN_NEXT = 90002, GOAL = 90010;
	private static final int DOOR_TO_PLANET = 800011, DOOR_BACK = 800012;
	private static final int ARRIVAL_TILE = 800001, ARRIVAL_PLANET = 800002;

	private Play play;
	private AnimationListener session;

	@BeforeClass
	public static void startPhone() throws Exception {
		Play.startPhone();
	}

	/** As GameScreen: the first level is chosen, loaded behind the progress bar, then started. */
	@Before
	public void chooseAndLoadTheFirstLevel() {
		LevelProgress.updateUnlocks();
		LevelProgress.reset();
		play = new Play(0);
		session = play.session;
		Quota.count = 5;
		play.playUntil(3, 20000);
	}

	private int frame() {
		return play.frame();
	}

	private void playUntil(int state, int ms) {
		play.playUntil(state, ms);
	}

	private void key(int code, int mode) {
		play.key(code, mode);
	}

	private Vehicle player() {
		return play.player();
	}

	private void touch(int actor) {
		play.touch(actor);
	}

	private void touch(Vehicle v) {
		play.touch(v);
	}

	private Vehicle unitOfKind(int kind) {
		return play.unitOfKind(kind);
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

	/** The goal reached in a jump: the story camera that looks at the player ends by itself. */
	@Test
	public void theGoalReachedInAJumpFinishesTheLevel() {
		touch(TOUCH_FIRST);
		playUntil(3, 30000);
		touch(SHOWN_NEXT);
		playUntil(3, 30000);
		Vehicle goal = session.mCurrentEngine.getAnimation(GOAL);
		player().setPosition(goal.posX - 64 * 64, player().posY);
		for (int i = 0; i < 25; i++) {
			frame();
		}
		key(53, 0);
		frame();
		frame();
		key(53, 1);
		touch(goal);
		// fire only while a text is shown (Next on the left softkey), as a player reads them
		for (int t = 0; t < 10000 && session.mCurrentState != 5; t += 20) {
			frame();
			if (Device.getPrimarySoftKey() == 12 && t % 400 == 0) {
				SceneController.onKey(53, 0, 53);
				SceneController.onKey(53, 1, 53);
			}
		}
		assertEquals(5, session.mCurrentState);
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

	/** The second marker is taken once: standing on its spot neither holds nor revives the player. */
	@Test
	public void theLastHealthLostOnTheSecondMarkerEndsTheLevel() {
		touch(TOUCH_FIRST);
		playUntil(3, 30000);
		Vehicle marker = session.mCurrentEngine.getAnimation(SHOWN_NEXT);
		touch(marker);
		playUntil(3, 5000);
		Quota.count = 1;
		player().setPosition(marker.posX, marker.posY);
		player().onHit();
		playUntil(5, 10000);
		assertEquals(0, LevelProgress.levelData[0][2]);
	}

	/** Round the map (it wraps) or over the first marker: the second one is out of reach until then. */
	@Test
	public void theSecondMarkerIsOutOfReachBeforeTheFirst() {
		int x = player().posX;
		key(52, 0);
		for (int i = 0; i < 150; i++) {
			frame();
		}
		key(52, 1);
		assertTrue("no way round to the left", player().posX <= x);
		// a jump 100 px before it would clear a marker of the player's size
		key(54, 0);
		for (int i = 0; i < 150 && session.mCurrentState == 3; i++) {
			key(53, player().posX >> 6 >= 100 ? 0 : 1);
			frame();
		}
		key(54, 1);
		assertEquals("the first marker stops a jump over it", 11, session.mCurrentState);
		assertNotNull(session.mCurrentEngine.getAnimation(SHOWN_NEXT));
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
