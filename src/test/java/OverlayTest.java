/*
 * The in-game overlays and the end-of-level menu (issue 6), one test a job, each on a level played
 * through screen 27 as the program joins them: GameScreen ticks its AnimationListener and paints by
 * the session state (HUD in 3, SceneController in 11, GameMenu in 5), and hands keys to the engine,
 * SceneController or GameMenu. What an overlay shows is read off the painted screen: the part it
 * covers differs from the world painted alone. The results and retry tests are also issue 5's level
 * won and lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class OverlayTest {
	private static final int FIRE = 53, OK = 1, RETRY = 23, QUIT = 42, NEXT = 12, PAUSE = 9;
	private static final int W = 176, H = 220;

	private static Image world;
	private Play play;

	@BeforeClass
	public static void startPhone() throws Exception {
		Play.startPhone();
		world = Image.createImage(W, H);
	}

	@Before
	public void freshProgress() {
		new ProgressTest().freshProgress();
	}

	/** Loads level index level and plays it through its opening cutscene. */
	private void start(int level) {
		play = new Play(level);
		play.viaScreen = true;
		play.playUntil(3, 30000);
	}

	/** Frames of screen 27 until it gives a link (-1: none yet); fire every second. */
	private int untilLink() {
		for (int t = 0; t < 10000; t += 20) {
			int link = play.screenFrame();
			if (link != -1) {
				return link;
			}
			if (t % 1000 == 980) {
				play.press(FIRE, 0);
			}
		}
		return -1;
	}

	/** Whether screen 27's last paint differs from the world painted alone inside the box. */
	private boolean shown(int x, int y, int w, int h) {
		play.session.mCurrentEngine.render(world.getGraphics());
		int[] a = new int[w * h];
		int[] b = new int[w * h];
		Play.image.getRGB(a, 0, w, x, y, w, h);
		world.getRGB(b, 0, w, x, y, w, h);
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return true;
			}
		}
		return false;
	}

	/** Touches a unit of the kind, then puts the player back where it stood, at rest. */
	private void collect(int kind) {
		Vehicle p = play.player();
		int x = p.posX, y = p.posY;
		play.touch(play.unitOfKind(kind));
		for (int i = 0; i < 10; i++) {
			play.screenFrame();
		}
		p.setPosition(x, y);
		p.stop();
		for (int i = 0; i < 10; i++) {
			play.screenFrame();
		}
	}

	/** The level played to its goal (issue 5's play job; moving is in the losing test). */
	@Test
	public void finishingShowsTheResultsAddsTheScoreAndGoesOnToTheMap() throws Exception {
		start(0);
		int mines = ExtrasTest.number(GameMenu.class, "mineTotal");
		play.touch(play.unitOfKind(2));
		// a second try, started as a retry starts it, counts only its own mines
		start(0);
		assertEquals("none taken yet", 0, ExtrasTest.number(GameMenu.class, "mineCount"));
		int score = LevelProgress.getLevelScore();
		play.touch(play.unitOfKind(2));
		assertTrue("a coin scores", LevelProgress.getLevelScore() > score);
		play.touch(90003);
		play.playUntil(3, 30000);
		play.touch(90002);
		play.playUntil(3, 30000);
		play.touch(90010);
		play.playUntil(5, 30000);
		play.screenFrame();

		assertTrue(GameMenu.isMenuState());
		assertTrue("the results panel", shown(W / 2 - 20, H / 2 - 20, 40, 40));
		assertEquals("OK on the results", 0, Device.getKeyAction(OK));
		assertTrue("the score row", LevelProgress.getLastScore() > 0);
		assertEquals("the score is the level's best", LevelProgress.getLastScore(), LevelProgress.levelData[0][2]);
		assertEquals("mines of this try", mines, ExtrasTest.number(GameMenu.class, "mineTotal"));
		play.press(FIRE, 0);
		assertEquals("on to the level list", 40, untilLink());

		// the world map (screen 35) takes the result: the next level opens and is chosen
		Play.open(35);
		for (int i = 0; i < 500 && !LevelProgress.isUnlocked(1); i++) {
			Play.game.handleKey(35, 20);
		}
		assertTrue(LevelProgress.isUnlocked(1));
		assertEquals(1, LevelProgress.getCurrentLevel());
	}

	/** Standing still on an enemy costs the last health: the level ends without a score. */
	private void lose() {
		Quota.health = 1;
		Vehicle enemy = play.unitOfKind(8);
		play.player().setPosition(enemy.posX, enemy.posY);
		play.player().setState(1);
		play.playUntil(5, 10000);
		assertEquals(0, Quota.health);
		assertEquals(0, LevelProgress.levelData[0][2]);
		play.screenFrame();
	}

	@Test
	public void losingOffersRetryThatReloadsAndQuitThatLeaves() {
		start(0);
		int x = play.player().posX;
		play.key(54, 0);
		for (int i = 0; i < 25; i++) {
			play.screenFrame();
		}
		play.key(54, 1);
		assertTrue("moves right with 6", play.player().posX > x);

		lose();
		assertTrue(GameMenu.isMenuState());
		assertTrue("retry offered", Device.getKeyAction(RETRY) != -1);
		assertTrue("quit offered", Device.getKeyAction(QUIT) != -1);
		play.press(RETRY, 3);
		play.playUntil(3, 30000);
		assertEquals("the level starts again", x, play.player().posX);
		assertTrue(Quota.health > 1);

		lose();
		play.press(QUIT, 3);
		assertEquals("back to the menus", 39, untilLink());
	}

	@Test
	public void aStoryStepPausesPlayForItsDialogUntilFireEndsIt() {
		play = new Play(0);
		play.viaScreen = true;
		for (int i = 0; i < 40 && play.session.mCurrentState != 11; i++) {
			play.screenFrame();
		}
		assertEquals(11, play.session.mCurrentState);
		int time = AnimationListener.mPlayTime;
		int fires = 0;
		boolean panel = false;
		while (play.session.mCurrentState == 11 && fires < 20) {
			for (int i = 0; i < 50 && play.session.mCurrentState == 11; i++) {
				play.screenFrame();
				assertEquals("play is paused", time, AnimationListener.mPlayTime);
				panel |= Device.getKeyAction(NEXT) == 0 && shown(0, H - 60, W, 40);
			}
			play.press(FIRE, 0);
			play.press(FIRE, 1);
			fires++;
		}
		assertTrue("the dialog panel", panel);
		assertTrue("fire advances segment by segment", fires > 2);
		play.playUntil(3, 2000);
		assertEquals(0, Device.getKeyAction(PAUSE));
		play.screenFrame();
		assertTrue("play resumes", AnimationListener.mPlayTime > time);
	}

	@Test
	public void theHudShowsDuringPlay() {
		start(0);
		// the message blinks for its first 600 ms
		for (int i = 0; i < 40; i++) {
			play.screenFrame();
		}
		assertTrue("message", shown(W / 2 - 10, H * 20 / 100 - 4, 20, 8));
		Behavior pip = GameSystems.markerCels[0];
		assertTrue("health pips", shown(pip.x - 2, pip.y - 2, 4, 4));
		assertTrue("score", shown(W - 14, 4, 8, 12));
		assertTrue("objective progress", shown(2, 20, 60, 14));

		// a jump onto an enemy and its copy: both defeated within a second
		Vehicle enemy = play.unitOfKind(8);
		play.session.mCurrentEngine.copyUnit(enemy);
		play.press(FIRE, 0);
		for (int i = 0; i < 5; i++) {
			play.screenFrame();
		}
		play.touch(enemy);
		play.press(FIRE, 1);
		assertEquals(2, LevelProgress.getComboMultiplier());
		assertTrue("score popups", Popups.popups != null);
		assertTrue("combo", shown(W / 2 - 10, H / 2 - H / 8 - 8, 20, 6));

		int health = Quota.health;
		play.player().onHit();
		play.screenFrame();
		assertEquals(health - 1, Quota.health);
		int[] a = new int[1];
		Play.image.getRGB(a, 0, 1, W / 2, H - 30, 1, 1);
		int[] b = new int[1];
		play.session.mCurrentEngine.render(world.getGraphics());
		world.getRGB(b, 0, 1, W / 2, H - 30, 1, 1);
		assertTrue("hit flash", (a[0] >> 16 & 0xFF) > (b[0] >> 16 & 0xFF));

		// a timed phase: the pound on its check cell starts the countdown
		start(23);
		assertFalse(shown(W - 48, H - 24, 46, 22));
		// what the engine reports when the player pounds onto a cell
		Vehicle player = play.player();
		player.waypoint = play.session.mCurrentEngine.getBody(19030);
		play.session.onMessage(12, player);
		play.playUntil(3, 30000);
		assertTrue("countdown", shown(W - 48, H - 24, 46, 22));
	}

	@Test
	public void anAwardReachedInPlayIsAnnouncedAfterTheLevel() throws Exception {
		start(2);
		for (int n = 0; n < 5; n++) {
			assertEquals("no award before the fifth item", -1, ImageRenderer.findPending());
			collect(2);
		}
		assertEquals("five items: award 7", 7, ImageRenderer.findPending());
		assertTrue("the notice during play", GameConfig.textTime < 2400);
		// award 0 reached in play too
		((boolean[]) MenuTest.field(null, ImageRenderer.class, "pendingNotify"))[0] = true;
		play.touch(92010);
		play.playUntil(5, 30000);
		play.screenFrame();

		play.press(FIRE, 0);
		play.screenFrame();
		assertEquals("announced", 0, Device.getKeyAction(OK));
		assertEquals("award 0 first", 0, ImageRenderer.findPending());
		play.press(FIRE, 0);
		assertEquals(7, ImageRenderer.findPending());
		play.press(FIRE, 0);
		assertEquals(-1, ImageRenderer.findPending());
		assertEquals("award 7 revealed, not award 0, then on to the level list", 40, untilLink());
		ImageRenderer.onEvent(3, null);
		assertEquals("announced once", -1, ImageRenderer.findPending());
	}
}
