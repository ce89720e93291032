/**
 * Holds a static dot color and dot table; isNavigationKey returns true only for key codes 50, 51
 * and 53.
 */
public final class KeyCodes {
   static int dotColor;
   static int[][] dots;

   static final boolean isNavigationKey(int keyCode) {
      boolean result;
      if(keyCode != 50 && keyCode != 51 && keyCode != 53) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }
}
