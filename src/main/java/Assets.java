// Static holder for shared animation players and tables
public final class Assets {
    static AnimationPlayer[] starSprites;
    static int[][] starPositions;
    static AnimationPlayer backdrop;
    static int extentX;
    static int extentY;
    static boolean starsShown;
}
