/*
 * The level jobs of issue 7 as GameScreen joins them (Play's game screen on the phone): the world
 * map (screen 35) and the level list (17), the story screens (36 intro, 39 ending), the bonus level
 * (screen 40, opened by branch 50), and progress saved in "gamedata" when a screen is left, read by
 * a new GameScreen (a start) and erased by command 56. And every level of LevelTable loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LevelsTest {
	private static final int FIRE = 53, LEFT = 52, RIGHT = 54;
	private static final int BONUS_GOAL = 900001;

	/** Play's phone with the full version's descriptor (the trial saves no progress). */
	@BeforeClass
	public static void startPhone() throws Exception {
		Play.phone("src/test/resources/DCSuper-full.jad");
		Play.startPhone();
	}

	@Before
	public void freshProgress() {
		new ProgressTest().freshProgress();
		GameScreen3.setStoryPending();
	}

	/** Frames of screen until it gives a link (-1 if none in ms); fire every 300 ms if asked. */
	private static int run(int screen, int ms, boolean fire) {
		for (int t = 0; t < ms; t += 20) {
			int link = Play.game.handleKey(screen, 20);
			Play.game.paint(screen, Play.screen);
			if (link != -1) {
				return link;
			}
			if (fire && t % 300 == 0) {
				key(screen, FIRE);
			}
		}
		return -1;
	}

	/** A key pressed and released on screen. */
	private static void key(int screen, int code) {
		Play.game.onKeyEvent(screen, code, 0);
		Play.game.onKeyEvent(screen, code, 1);
	}

	/** Draws the transition under way over a plain fill; returns the top left pixel. */
	private static int transitionCorner() {
		Play.screen.setColor(0x123456);
		Play.screen.fillRect(0, 0, Device.getWidth(), Device.getHeight());
		Transition.render(Play.screen);
		int[] corner = new int[1];
		Play.image.getRGB(corner, 0, 1, 0, 0, 1, 1);
		return corner[0] & 0xFFFFFF;
	}

	private static int messageIndex() throws Exception {
		return ((Integer) MenuTest.field(null, GameScreen3.class, "messageIndex")).intValue();
	}

	@Test
	public void mapAndListShowLockedLevelsAndStartAnOpenOne() throws Exception {
		Transition.startTransition(4, 600, 2949149, -1);    // a level's opening cut, as the session starts it
		Play.open(35);
		assertTrue("the map's cut shows its tiles after a level's", transitionCorner() != 0x123456);
		run(35, 700, false);
		assertEquals(0, LevelProgress.getCurrentLevel());
		key(35, RIGHT);
		assertEquals(1, LevelProgress.getCurrentLevel());
		assertEquals("the Locked softkey", 41, Device.getPrimarySoftKey());
		key(35, FIRE);
		assertEquals("a locked level does not start", -1, run(35, 1000, false));
		key(35, LEFT);
		key(35, FIRE);
		assertEquals("the start link", 49, run(35, 1000, false));
		assertEquals(LevelTable.codeAt(0), AnimationListener.levelDataId);
		// a level's opening cut has no background image: none of the map's tiles around it
		Transition.startTransition(4, 600, 2949149, -1);
		assertEquals(0x123456, transitionCorner());

		// the level list: a locked level is marked and shows text 52, an open one starts (a finished
		// level opening the next on the map is OverlayTest's finishing test)
		LevelProgress.unlocked[1] = true;
		ListItem list = new ListItem();
		list.initItem(0, LevelTable.size(), 0);
		for (int i = 0; i < LevelTable.size(); i++) {
			Play.game.setLinkItem(17, list, i, 0, "" + i, null, null, 7 + i);
		}
		assertEquals(0, list.locked[1]);
		assertEquals(1, list.locked[2]);
		assertEquals(Device.getString(52), ((String[]) MenuTest.field(list, ListItem.class, "texts"))[2]);
		Play.game.enterScreen(0, 17, list);
		list.selectedIndex = 1;
		Play.game.onCommand(7 + 1);
		assertEquals(1, LevelProgress.getCurrentLevel());
		assertEquals(LevelTable.codeAt(1), AnimationListener.levelDataId);
	}

	@Test
	public void storyIntroBeforeTheFirstLevelEndingAfterTheLast() throws Exception {
		assertTrue("a new game plays the intro", Play.game.isEnabled(49));
		Play.open(36);
		run(36, 2500, false);
		int shown = messageIndex();
		key(36, FIRE);
		assertEquals("fire closes the shown box first", 4, MenuTest.field(null, GameScreen3.class, "phase"));
		assertEquals(shown, messageIndex());
		run(36, 400, false);
		assertEquals("then advances", shown + 1, messageIndex());
		Play.game.onKeyEvent(36, 14, 3);
		assertEquals("skip ends it", -2, run(36, 2000, false));
		assertFalse("then Play goes to the map", Play.game.isEnabled(49));

		for (int i = 0; i < LevelTable.size(); i++) {
			LevelProgress.unlocked[i] = true;
		}
		LevelProgress.currentLevel = LevelTable.size() - 1;
		assertFalse(Play.game.isEnabled(50));
		LevelProgress.addScore(500, false);
		LevelProgress.finishLevel();
		assertTrue("the last level won: ending, then the bonus level", Play.game.isEnabled(50));
		Play.open(39);
		assertEquals("fire reads the ending to its end", -2, run(39, 20000, true));
	}

	@Test
	public void bonusLevelOpensAfterTheLastLevelAndIsPlayedToItsEnd() {
		for (int i = 0; i < LevelTable.size(); i++) {
			LevelProgress.unlocked[i] = true;
		}
		Play play = new Play(LevelTable.size() - 1);
		play.playUntil(3, 20000);
		assertFalse(Play.game.isEnabled(50));
		// walking round the planet wins the last level
		play.key(RIGHT, 0);
		for (int t = 0; t < 60000 && Play.session.mCurrentState != 5; t += 20) {
			play.frame();
			if (Play.session.mCurrentState == 11 && t % 400 == 0) {
				SceneController.onKey(FIRE, 0, FIRE);
				SceneController.onKey(FIRE, 1, FIRE);
			} else if (Play.session.mCurrentState == 3 && t % 3000 == 0) {
				play.key(RIGHT, 1);
				play.key(RIGHT, 0);
			}
		}
		play.key(RIGHT, 1);
		assertEquals("the level-done link", 40, run(27, 20000, true));
		assertTrue("branch 50 opens the bonus level", Play.game.isEnabled(50));

		// from the ending (another group): the game group's dialogs step, then the bonus level
		Play.game.onCommand(48);
		Play.game.onStateChange(2, 0);
		Play.open(40);
		assertEquals(-1, run(40, 1000, false));
		assertEquals(3, Play.session.mCurrentState);
		assertEquals("only its own softkey: Pause", 9, Device.getPrimarySoftKey());
		assertEquals(-1, Device.getKeyAction(12));
		winBonusLevel(play, 40);

		// paused, then resumed or restarted: the pause links lead to screen 27, and the bonus
		// level still ends on the map
		Play.game.onCommand(48);
		Play.open(40);
		run(40, 1000, false);
		Play.game.onKeyEvent(40, 9, 3);
		assertEquals("pause", 37, run(40, 1000, false));
		Play.game.onCommand(41);
		Play.open(27);
		winBonusLevel(play, 27);
		Play.game.onCommand(4);
		Play.open(27);
		run(27, 1000, false);
		winBonusLevel(play, 27);
	}

	/** Puts the player on the bonus level's goal, on screen; its end leads back to the map. */
	private static void winBonusLevel(Play play, int screen) {
		Vehicle goal = Play.session.mCurrentEngine.findUnit(BONUS_GOAL);
		assertNotNull(goal);
		play.player().setPosition(goal.posX, goal.posY);
		assertEquals("its end leads back to the map", 39, run(screen, 20000, true));
		assertEquals(LevelTable.size() - 1, LevelProgress.getCurrentLevel());
	}

	@Test
	public void progressSurvivesARestartAndResetClearsIt() throws Exception {
		LevelProgress.addScore(150, false);
		LevelProgress.finishLevel();
		LevelProgress.markDirty();
		int awards = ImageRenderer.countUnlocked();
		for (int i = 0; i < 5; i++) {
			ImageRenderer.onEvent(3, null);
		}
		Play.game.onReset(35, 0);          // leaving the map saves
		BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0xFFFFFF, -1);

		// a restart: nothing in memory, the new game screen reads the record
		LevelProgress.unlocked = null;
		LevelProgress.levelData = null;
		ImageRenderer.clearProgress();
		new GameScreen(null, font, font, font);
		assertTrue(LevelProgress.isUnlocked(1));
		assertEquals(1, LevelProgress.getCurrentLevel());
		assertEquals(150, LevelProgress.levelData[0][2]);
		assertEquals(awards + 1, ImageRenderer.countUnlocked());

		Play.game.onCommand(56);           // Options, Erase progress, Yes
		assertNull(Device.readRecord("gamedata"));
		new GameScreen(null, font, font, font);
		LevelProgress.updateUnlocks();
		assertTrue(LevelProgress.isUnlocked(0));
		assertFalse(LevelProgress.isUnlocked(1));
		assertEquals(0, LevelProgress.getCurrentLevel());
		assertEquals(0, LevelProgress.levelData[0][2]);
		assertEquals(awards, ImageRenderer.countUnlocked());
	}

	@Test
	public void everyLevelOfTheTableLoads() {
		for (int i = 0; i < LevelTable.size(); i++) {
			Play play = new Play(i);
			play.playUntil(3, 20000);
			assertNotNull("level " + i, play.player());
		}
	}
}
