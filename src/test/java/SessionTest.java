/*
 * The game session (issue 5) driven the way GameScreen drives its AnimationListener: a level is
 * chosen (levelDataId, reset), loaded in runStep 0..29 plus the pending images, then ticked frame by
 * frame with the keys handed to the current engine (state 3) or to SceneController (state 11).
 * It plays the first level (LevelTable's first code): paused, through its door, and the cases of
 * its story markers. The level won and lost (the play job) runs through screen 27 in OverlayTest's
 * finishing and losing tests. The phone, the level loading and the frame/key helpers are Play's.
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
		Quota.health = 5;
		play.playUntil(3, 20000);
	}

	/** The goal reached in a jump: the story camera that looks at the player ends by itself. */
	@Test
	public void theGoalReachedInAJumpFinishesTheLevel() {
		play.touch(TOUCH_FIRST);
		play.playUntil(3, 30000);
		play.touch(SHOWN_NEXT);
		play.playUntil(3, 30000);
		Vehicle goal = session.mCurrentEngine.findUnit(GOAL);
		play.player().setPosition(goal.posX - 64 * 64, play.player().posY);
		for (int i = 0; i < 25; i++) {
			play.frame();
		}
		play.key(53, 0);
		play.frame();
		play.frame();
		play.key(53, 1);
		play.touch(goal);
		// fire only while a text is shown (Next on the left softkey), as a player reads them
		for (int t = 0; t < 10000 && session.mCurrentState != 5; t += 20) {
			play.frame();
			if (Device.getPrimarySoftKey() == 12 && t % 400 == 0) {
				SceneController.onKey(53, 0, 53);
				SceneController.onKey(53, 1, 53);
			}
		}
		assertEquals(5, session.mCurrentState);
	}

	/** The second marker is taken once: standing on its spot neither holds nor revives the player. */
	@Test
	public void theLastHealthLostOnTheSecondMarkerEndsTheLevel() {
		play.touch(TOUCH_FIRST);
		play.playUntil(3, 30000);
		Vehicle marker = session.mCurrentEngine.findUnit(SHOWN_NEXT);
		play.touch(marker);
		play.playUntil(3, 5000);
		Quota.health = 1;
		play.player().setPosition(marker.posX, marker.posY);
		play.player().onHit();
		play.playUntil(5, 10000);
		assertEquals(0, LevelProgress.levelData[0][2]);
	}

	/** Round the map (it wraps) or over the first marker: the second one is out of reach until then. */
	@Test
	public void theSecondMarkerIsOutOfReachBeforeTheFirst() {
		int x = play.player().posX;
		play.key(52, 0);
		for (int i = 0; i < 150; i++) {
			play.frame();
		}
		play.key(52, 1);
		assertTrue("no way round to the left", play.player().posX <= x);
		// a jump 100 px before it would clear a marker of the player's size
		play.key(54, 0);
		for (int i = 0; i < 150 && session.mCurrentState == 3; i++) {
			play.key(53, play.player().posX >> 6 >= 100 ? 0 : 1);
			play.frame();
		}
		play.key(54, 1);
		assertEquals("the first marker stops a jump over it", 11, session.mCurrentState);
		assertNotNull(session.mCurrentEngine.findUnit(SHOWN_NEXT));
	}

	@Test
	public void pauseStopsPlayAndContinueResumes() {
		// the pause softkey: command 9 as GameScreen gets it in state 3
		session.mQueuedState = 4;
		play.frame();
		assertEquals(4, session.mCurrentState);
		int x = play.player().posX;
		int time = AnimationListener.mPlayTime;
		for (int i = 0; i < 20; i++) {
			assertEquals("GameScreen shows the pause menu", 1, session.tick(20));
		}
		assertEquals(x, play.player().posX);
		assertEquals(time, AnimationListener.mPlayTime);

		session.resume();
		play.playUntil(3, 1000);
		play.frame();
		play.frame();
		assertTrue(AnimationListener.mPlayTime > time);
	}

	/** A second jump in the air keeps the facing: to the right it is state 18, not the left one 17. */
	@Test
	public void aSecondJumpKeepsTheFacing() {
		play.key(54, 0);
		for (int i = 0; i < 10; i++) {
			play.frame();
		}
		play.key(53, 0);
		play.frame();
		play.key(53, 1);
		assertEquals(12, play.player().state);
		play.frame();
		play.key(53, 0);
		play.key(53, 1);
		play.key(54, 1);
		assertEquals(18, play.player().state);
	}

	/** A unit's shot spawned without art (id -1) flies on and hits: its timed states do not stop the frames. */
	@Test
	public void aShotWithoutArtDoesNotStopTheGame() {
		Vehicle gun = session.mCurrentEngine.spawnUnit(8, play.player().frameIds);
		gun.setTimers(0, 100000, 20);
		gun.spawnChild(-1, 0, 0, 0, 0, 20000, false);
		for (int i = 0; i < 60; i++) {
			play.frame();
		}
		Vehicle shot = play.unitOfKind(10);
		assertTrue("past its timed state", shot.state == 21 || shot.state == 22);
		int health = Quota.health;
		shot.setPosition(play.player().posX, play.player().posY);
		play.frame();
		play.frame();
		assertEquals("it hit the player", health - 1, Quota.health);
	}

	@Test
	public void aDoorSwitchesEngineAndComingBackReturns() {
		GameScene tiles = session.mCurrentEngine;
		// a second item unit in the tile world: both stay found (the way back arrives at the first)
		Tagged item = null;
		for (Tagged t : ((GameWorld) tiles).settings.commands) {
			item = t.tag == 8 ? t : item;
		}
		ItemRecord record = (ItemRecord) item.payload;
		int id = record.targetId;
		record.targetId = 800099;
		((GameWorld) tiles).world.createUnit(item);
		record.targetId = id;
		assertNotNull(tiles.findArrivalUnit(800099));
		play.key(56, 0);
		play.touch(DOOR_TO_PLANET);
		play.key(56, 1);
		play.playUntil(3, 5000);
		assertTrue(session.mCurrentEngine instanceof MapEngine);
		Vehicle arrival = session.mCurrentEngine.findUnit(ARRIVAL_PLANET);
		assertTrue(FixedMath.approxDistance(arrival.posX, arrival.posY, play.player().posX, play.player().posY) < 64 * 64);
		// the view turning with the player (byte 3 of the "settings" record) still has the player at its centre
		Camera.followRotation = true;
		for (int i = 0; i < 100; i++) {
			play.frame();
		}
		Camera camera = session.mCurrentEngine.getCamera();
		Vehicle player = play.player();
		assertTrue(camera.getAngle() != 0);
		assertEquals(Device.getHeight() >> 1, camera.toScreenY(player.posX >> 6, player.posY >> 6), 3);
		Camera.followRotation = false;

		play.key(56, 0);
		play.touch(DOOR_BACK);
		play.key(56, 1);
		play.playUntil(3, 5000);
		assertSame(tiles, session.mCurrentEngine);
		arrival = session.mCurrentEngine.findUnit(ARRIVAL_TILE);
		assertTrue(FixedMath.approxDistance(arrival.posX, arrival.posY, play.player().posX, play.player().posY) < 64 * 64);
	}
}
