import javax.microedition.lcdui.Graphics;

public interface GameScene {
   Vehicle spawnUnit(int id, int[] params);

   Vehicle copyUnit(Vehicle animation);

   Vehicle findUnit(int id);

   Gravity getBody(int id);

   Camera getCamera();

   void finishLevel();

   void quitLevel();

   void removeUnit(Vehicle animation);

   void sendMessage(int index, Vehicle animation);

   void requestScene();

   void showMessage();

   void sendCommand(int layer);

   void setInputEnabled(boolean visible);

   void tick(int opacity);

   void render(Graphics g);

   void onKey(int x, int y);

   Vehicle findArrivalUnit(int index);

   void setListener(AnimationListener listener);

   Vehicle getActiveUnit();

   void resetInput();

   void restart();

   void populate();

   boolean isPaused();

   void clearUnits();
}
