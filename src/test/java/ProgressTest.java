/*
 * The progress rules the level and map jobs rest on, run without a screen: star rating and level
 * groups (LevelTable) and the best score kept (LevelProgress). Saving, resetting and unlocking are
 * LevelsTest's and OverlayTest's, through GameScreen. freshProgress is their set-up too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ProgressTest {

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
	public void aWorseScoreKeepsTheBestScore() {
		finishLevel(150);
		LevelProgress.advanceLevel();
		LevelProgress.currentLevel = 0;
		finishLevel(100);
		assertEquals(150, LevelProgress.levelData[0][2]);
		assertEquals(100, LevelProgress.getLastScore());
	}
}
