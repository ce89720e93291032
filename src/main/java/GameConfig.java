public final class GameConfig {
   static BitmapFont images;
   static String label;
   static String[] labels;
   static int selectedIndex;
}
