// Static holder for shared animation players and tables
public final class Assets {
    static AnimationPlayer[] sprites;
    static int[][] tables;
    static AnimationPlayer font;
    static int width;
    static int count;
    static boolean loaded;
}
