/**
 * Holds per-stage data in rows of three ints and a separate list of codes that codeAt reads by
 * index. Column 2 is the score target that starRating checks. Stages come in groups of five:
 * groupOf gives the group, and isEveryFifth marks the last stage of each group. size counts the 30
 * rows of stageTable, while stageCodes holds 31 entries.
 */
public final class LevelTable
{
	public static final int[][] stageTable = new int[][]
	{
		{ 248, 10, 140 },
		{ 249, 12, 180 },
		{ 250, 20, 550 },
		{ 251, 25, 860 },
		{ 252, 80, 830 },
		{ 253, 90, 1520 },
		{ 254, 90, 1720 },
		{ 255, 70, 1540 },
		{ 256, 170, 1870 },
		{ 257, 90, 1640 },
		{ 258, 80, 1650 },
		{ 259, 130, 920 },
		{ 260, 80, 2750 },
		{ 261, 60, 1500 },
		{ 262, 120, 1960 },
		{ 263, 130, 4670 },
		{ 264, 80, 790 },
		{ 265, 120, 2570 },
		{ 266, 90, 2450 },
		{ 267, 70, 1230 },
		{ 268, 100, 2540 },
		{ 269, 110, 1690 },
		{ 270, 180, 4140 },
		{ 271, 110, 3090 },
		{ 272, 120, 1510 },
		{ 273, 120, 2300 },
		{ 274, 160, 3000 },
		{ 275, 70, 2660 },
		{ 276, 80, 5820 },
		{ 277, 200, 1900 }
	};
	
	private static int[] stageCodes = new int[]
	{
		0x240003, 0x240007, 0x24000B, 0x24000F,
		0x240013, 0x240017, 0x24001D, 0x240023,
		0x240029, 0x24002F, 0x240033, 0x240039,
		0x24003F, 0x240045, 0x240049, 0x250001,
		0x250007, 0x25000B, 0x250011, 0x250015,
		0x250019, 0x25001D, 0x250023, 0x250029,
		0x25002D, 0x250031, 0x250037, 0x25003D,
		0x260001, 0x260005, 0x260009
	};
	
	public static boolean isEveryFifth(int stage)
	{
		if((stage%5)==4)
		{
			return true;
		}
		
		return false;
	}
	
	public static final int groupOf(int stage)
	{
		return (stage/5);
	}
	
	// Compares the score with the stage's target in column 2: full target, half of it, or any score.
	public static int starRating(int stage, int score)
	{
		// For stage 0, with target 140: a score of 140 or more gives 2, 70 to 139 gives 1, 1 to 69
		// gives 0, and 0 or below gives -1.
		if(score >= stageTable[stage][2])
		{
			return 2;
		}
		
		if(score >= (stageTable[stage][2]>>1))
		{
			return 1;
		}
		
		if(score > 0)
		{
			return 0;
		}
		
		return -1;
	}
	
	final static int codeAt(int index)
	{
		return stageCodes[index];
	}
	
	public static final int size()
	{
		return stageTable.length;
	}
}
