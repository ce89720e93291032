/*
 * Declares what a game scene must provide. It spawns, copies, finds and removes Vehicle units, and
 * gives access to Gravity bodies and the Camera. It passes messages and commands. It takes
 * per-frame tick, render and key-input calls, and it handles input enabling, pausing, restarting,
 * populating and leaving a level.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScene {
   Vehicle spawnUnit(int kind, int[] frameIds);

   Vehicle copyUnit(Vehicle unit);

   Vehicle findUnit(int id);

   Gravity getBody(int id);

   Camera getCamera();

   void finishLevel();

   void quitLevel();

   void removeUnit(Vehicle unit);

   void sendMessage(int message, Vehicle unit);

   void requestScene();

   void showMessage();

   void sendCommand(int command);

   void setInputEnabled(boolean enabled);

   void tick(int dt);

   void render(Graphics g);

   void onKey(int action, int keyCode);

   Vehicle findArrivalUnit(int id);

   void setListener(AnimationListener listener);

   Vehicle getActiveUnit();

   void resetInput();

   void restart();

   void populate();

   boolean isPaused();

   void clearUnits();
}
