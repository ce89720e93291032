import javax.microedition.lcdui.Graphics;

public interface GameScene {
   Vehicle createAnimation(int id, int[] params);

   Vehicle addAnimation(Vehicle animation);

   Vehicle getAnimation(int id);

   Gravity getSprite(int id);

   Camera getState();

   void start();

   void stop();

   void removeAnimation(Vehicle animation);

   void setAnimation(int index, Vehicle animation);

   void pause();

   void resume();

   void setLayer(int layer);

   void setVisible(boolean visible);

   void setOpacity(int opacity);

   void render(Graphics g);

   void setPosition(int x, int y);

   Vehicle getAnimationAt(int index);

   void addListener(AnimationListener listener);

   Vehicle getCurrentAnimation();

   void reset();

   void update();

   void dispose();

   boolean isFinished();

   void finish();
}
