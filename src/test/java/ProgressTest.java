/*
 * The progress rules the level, map and award jobs rest on, run without a screen: star rating and
 * level groups (LevelTable), unlocking, saving and resetting level progress (LevelProgress through
 * the "gamedata" record store), and award progress (ImageRenderer).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

public class ProgressTest {

	/** A phone with only a record store in memory (unless one runs already): all these rules touch. */
	@BeforeClass
	public static void recordStore() {
		if (MIDletBridge.getMicroEmulator() != null) {
			return;
		}
		final RecordStoreManager records = new MemoryRecordStoreManager();
		MIDletBridge.setMicroEmulator(new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return records; }
			public Launcher getLauncher() { return null; }
			public String getAppProperty(String key) { return null; }
			public InputStream getResourceAsStream(String name) { return null; }
			public void notifyDestroyed(MIDletContext context) { }
			public void destroyMIDletContext(MIDletContext context) { }
			public int checkPermission(String permission) { return 1; }
			public boolean platformRequest(String url) { return false; }
		});
	}

	/** Fresh progress as after command 44: only the first level open, no scores. */
	@Before
	public void freshProgress() {
		LevelProgress.updateUnlocks();
		LevelProgress.reset();
		LevelProgress.updateUnlocks();
		LevelProgress.resultPending = false;
		LevelProgress.dirty = false;
		ImageRenderer.clearProgress();
		while (ImageRenderer.findPending() != -1) {
			ImageRenderer.clearPending(ImageRenderer.findPending());
		}
	}

	/** Finishes the current level with a score the way play and the map do it. */
	private static void finishLevel(int score) {
		LevelProgress.addScore(score, false);
		LevelProgress.finishLevel();
		LevelProgress.markDirty();
	}

	@Test
	public void starRatingComparesTheBestScoreWithTheLevelTarget() {
		// Level 0's target is 140.
		assertEquals(2, LevelTable.starRating(0, 140));
		assertEquals(1, LevelTable.starRating(0, 139));
		assertEquals(1, LevelTable.starRating(0, 70));
		assertEquals(0, LevelTable.starRating(0, 69));
		assertEquals(-1, LevelTable.starRating(0, 0));
	}

	@Test
	public void levelsComeInGroupsOfFiveEndingWithASpecialLevel() {
		assertEquals(0, LevelTable.groupOf(4));
		assertTrue(LevelTable.isEveryFifth(4));
		assertEquals(1, LevelTable.groupOf(5));
		assertFalse(LevelTable.isEveryFifth(5));
		assertEquals(5, LevelTable.groupOf(LevelTable.size() - 1));
		assertTrue(LevelTable.isEveryFifth(LevelTable.size() - 1));
	}

	@Test
	public void onlyTheFirstLevelIsOpenAtTheStart() {
		assertEquals(0, LevelProgress.getCurrentLevel());
		assertTrue(LevelProgress.isUnlocked(0));
		assertFalse(LevelProgress.isUnlocked(1));
	}

	@Test
	public void aFinishedLevelUnlocksTheNextOnTheMap() {
		finishLevel(150);
		LevelProgress.commitScore();       // the map picks up the result...
		assertTrue(LevelProgress.resultPending);
		LevelProgress.advanceLevel();      // ...and moves on once it is shown
		assertTrue(LevelProgress.isUnlocked(1));
		assertEquals(1, LevelProgress.getCurrentLevel());
		assertEquals(150, LevelProgress.levelData[0][2]);
	}

	@Test
	public void aWorseScoreKeepsTheBestScore() {
		finishLevel(150);
		LevelProgress.advanceLevel();
		LevelProgress.currentLevel = 0;
		finishLevel(100);
		assertEquals(150, LevelProgress.levelData[0][2]);
		assertEquals(100, LevelProgress.getLastScore());
	}

	@Test
	public void progressSurvivesARestartThroughTheRecordStore() throws Exception {
		finishLevel(150);                  // quit before the map showed the result
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LevelProgress.save(new DataOutputStream(bytes));
		Device.writeRecord("gamedata", bytes.toByteArray(), 0);

		LevelProgress.reset();
		LevelProgress.load(new DataInputStream(new ByteArrayInputStream(Device.readRecord("gamedata"))));

		assertTrue(LevelProgress.isUnlocked(1));
		assertEquals(1, LevelProgress.getCurrentLevel());
		assertEquals(150, LevelProgress.levelData[0][2]);
	}

	@Test
	public void resetLocksEverythingButTheFirstLevel() {
		finishLevel(150);
		LevelProgress.advanceLevel();
		LevelProgress.reset();
		LevelProgress.updateUnlocks();
		assertTrue(LevelProgress.isUnlocked(0));
		assertFalse(LevelProgress.isUnlocked(1));
		assertEquals(0, LevelProgress.levelData[0][2]);
		assertEquals(0, LevelProgress.getCurrentLevel());
	}

	@Test
	public void theBonusLevelOpensWithABestScoreOnTheLastLevel() {
		assertFalse(LevelProgress.isBonusUnlocked());
		for (int i = 0; i < LevelProgress.unlocked.length; i++) {
			LevelProgress.unlocked[i] = true;
		}
		assertFalse(LevelProgress.isBonusUnlocked());
		LevelProgress.levelData[LevelTable.size() - 1][2] = 10;
		assertTrue(LevelProgress.isBonusUnlocked());
	}

	@Test
	public void anAwardUnlocksAtItsThresholdAndIsAnnouncedOnce() {
		int before = ImageRenderer.countUnlocked();
		for (int i = 0; i < 4; i++) {
			ImageRenderer.onEvent(3, null);    // award 7 needs 5 items
		}
		assertEquals(-1, ImageRenderer.findPending());
		ImageRenderer.onEvent(3, null);
		assertEquals(7, ImageRenderer.findPending());
		assertEquals(before + 1, ImageRenderer.countUnlocked());
		ImageRenderer.clearPending(7);
		ImageRenderer.onEvent(3, null);
		assertEquals(-1, ImageRenderer.findPending());
	}

	@Test
	public void awardProgressIsSavedAndClearedByReset() throws Exception {
		int before = ImageRenderer.countUnlocked();
		for (int i = 0; i < 5; i++) {
			ImageRenderer.onEvent(3, null);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageRenderer.save(new DataOutputStream(bytes));
		ImageRenderer.clearProgress();
		assertEquals(before, ImageRenderer.countUnlocked());
		ImageRenderer.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(before + 1, ImageRenderer.countUnlocked());
	}
}
