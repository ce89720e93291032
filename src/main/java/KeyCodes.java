public final class KeyCodes {
   static int keyState;
   static int[][] keyTable;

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
