import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LevelProgress {
	
	// [2] = bestScore
	// [3] = copied from LevelTable.stageTable[i][1]
	static int[][] levelData;
	
	// Whether a certain level is unlocked or not
	static boolean[] unlocked;
	// Highest unlocked level
	private static int highestLevel = -1;
	// Selected level
	static int currentLevel = -1;
	
	private static boolean initialized;
	
	private static int levelScore;
	static boolean resultPending;
	static boolean dirty;
	
	// Bonus score
	private static int bonusScore;
	// Last score for display
	private static int lastScore;
	
	private static boolean saveDisabled;
	
	// Combo
	private static int comboCount;
	private static int comboDeadline;
	
	static void updateUnlocks() {
		boolean first = false;
		if(levelData == null || unlocked == null) {
			levelData = new int[LevelTable.stageTable.length][4];
			unlocked = new boolean[LevelTable.stageTable.length];
			first = true;
		}
		
		for(int i = 0; i < LevelTable.stageTable.length; i++) {
			levelData[i][3] = LevelTable.stageTable[i][1];
			
			if(first) {
				levelData[i][2] = 0;
				// Level 1 always unlocked
				unlocked[i] = i < 1;
			}
			
			if(!unlocked[i]) {
				if(highestLevel == -1 || currentLevel == -1) {
					// currentLevel will be previous level
					currentLevel = highestLevel = i - 1;
				}
				
			}
			
			// Check if level is unlocked
			if(!initialized && i > 0 
					&& levelData[i - 1][2] > 0 
					&& !unlocked[i]
					&& unlocked[i - 1] 
					&& highestLevel == i - 1) {
				// Unlock next level
				highestLevel = i;
				unlocked[i] = true;
				currentLevel = i;
			}
		}
		
		initialized = true;
	}

  
	public static int getCurrentLevel() {
		return currentLevel;
	}
	
	public static void markDirty() {
		dirty = true;
	}
	
	public static void advanceLevel() {
		if(highestLevel + 1 < unlocked.length 
				&& currentLevel == highestLevel) {
			// Unlock the next level
			unlocked[highestLevel + 1] = true;
			// Move to newly unlocked level
			currentLevel = ++highestLevel;
		}
		
		levelScore = 0;
		bonusScore = 0;
		lastScore = 0;
		
		// Clear result flags
		resultPending = false;
		dirty = false;
		
		// Refresh softkeys
		GameScreen2.updateSoftKeys();
	}
	
	
	public static int getBestScore() {
		return levelData[currentLevel][2];
	}

	public static final void load(DataInputStream dis) {
		try {
			if(unlocked == null) {
				unlocked = new boolean[LevelTable.stageTable.length];
			}
			if(levelData == null) {
				levelData = new int[LevelTable.stageTable.length][4];
			}
			for(int i = 0; i < LevelTable.stageTable.length; i++) {
				unlocked[i] = dis.readBoolean();
				levelData[i][2] = dis.readInt();
			}
			currentLevel = dis.readInt();
			highestLevel = dis.readInt();
		} catch (IOException e) {
			unlocked = null;
			levelData = null;
		}
	}

	public static final void save(DataOutputStream dos) throws IOException {

		if(resultPending || dirty) {
			advanceLevel();
		}
		
		if(saveDisabled || unlocked == null || levelData == null) {
			return;
		}
		
		for(int i = 0; i < LevelTable.stageTable.length; i++) {
			dos.writeBoolean(unlocked[i]);
			dos.writeInt(levelData[i][2]);
		}
		
		// Write selected level
		dos.writeInt(currentLevel);
		dos.writeInt(highestLevel);
	}
	
	public static void disableSave() {
		saveDisabled = true;
	}

	/**
	 * Clears out save data
	 */
	public static final void reset() {
		for(int i = 0; i < LevelTable.stageTable.length; i++) {
			if(unlocked != null) {
				unlocked[i] = false;
			}
			if(levelData != null) {
				levelData[i][2] = 0;
			}
		}
		if(unlocked != null) {
			unlocked[0] = true;
		}
		highestLevel = -1;
		currentLevel = -1;
		
		levelScore = 0;
		bonusScore = 0;
		lastScore = 0;
	}

	public static boolean isUnlocked(int levelID) {
		return unlocked[levelID];
	}
	
	public static final void addScore(int pt, boolean bonus) {
		levelScore += pt;
		if(bonus) {
			bonusScore += pt;
		}
	}

	public static int getBonusTotal() {
		return bonusScore + 100;
	}
	
	public static int getLevelScore() {
		return levelScore;
	}

	public static int getLastScore() {
		return lastScore;
	}

	public static void finishLevel() {
		if(levelData[currentLevel][2] < levelScore) {
			levelData[currentLevel][2] = levelScore;
			lastScore = levelScore;
			if(currentLevel == LevelTable.stageTable.length - 1) {
				levelScore = 0;
				
				resultPending = false;
				
				// Refresh softkeys
				GameScreen2.updateSoftKeys();
				return;
			}
		} else {
			lastScore = levelScore;
			levelScore = 0;
			
			resultPending = false;
			
			// Refresh softkeys
			GameScreen2.updateSoftKeys();
		}
	}

	/**
	 * True when level 30 is unlocked and has a best score
	 */
	public static boolean isBonusUnlocked() {
		if(unlocked == null || levelData == null) return false;
		
		if(!unlocked[29] || levelData[29][2] <= 0) {
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Calculates score for actions
	 * 
	 * @param eventId
	 * @param vehicle
	 * @param worldTime
	 */
	public static void handleEvent(int eventId, Vehicle vehicle, int worldTime) {
		if(!isComboActive(worldTime)) {
			comboCount = 0;
		}
		
		switch(eventId) {
		case 3:
			if(vehicle.points > 0) {
				addScore(vehicle.points, false);
				// Add a score item
				Popups.addPopup(vehicle);
			}
			break;
		case 5:
		case 7:
			int points = vehicle.points;
			
			
			if(isComboActive(worldTime)) {
				comboCount++;
				addScore(points, false);
				addScore(points * comboCount, true);
			} else {
				// No combo active
				addScore(points, false);
				comboCount = 0;
			}
			// Refresh combo deadline
			comboDeadline = worldTime + 1000;
			
			// Add a score item
			Popups.addPopup(vehicle);
			break;
		case 10:
			// Points count as bonus
			addScore(vehicle.points, true);
			// Add a score item
			Popups.addPopup(vehicle);
			break;
		case 103:
			comboDeadline = 0;
			addScore(100, false);
			break;
		}
	}

	/**
	 * True if the combo deadline has not yet passed
	 * @param worldTime
	 * @return
	 */
	public static boolean isComboActive(int worldTime) {
		if(comboDeadline > worldTime) {
			return true;
		}
		return false;
	}

	public static int getComboMultiplier() {
		return comboCount + 1;
	}

	public static void resetCombo() {
		comboDeadline = 0;
		comboCount = 0;
	}

	public static void resetComboAndScore() {
		comboDeadline = 0;
		comboCount = 0;
		lastScore = 0;
	}
	
	public static final void clearScores() {
		levelScore = 0;
		bonusScore = 0;
		lastScore = 0;
	}

	static void clearRunStats() {
		levelScore = bonusScore = lastScore = 0;
	}
	
	/**
	 * Marks a pending result when a dirty level has a score
	 */
	public static void commitScore() {
		if(dirty) {
			if(levelScore > 0) {
				GameScreen2.starRevealTime = 0;
				resultPending = true;
				// Refresh softkeys
				GameScreen2.updateSoftKeys();
			}
			dirty = false;
		}
	}

}
