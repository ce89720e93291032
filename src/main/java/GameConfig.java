/**
 * Static shared fields holding a bitmap font, a text string, letters and a time value.
 */
public final class GameConfig {
   static BitmapFont font;
   static String text;
   static String[] letters;
   static int textTime;
}
