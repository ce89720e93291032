/*
 * Simulates one moving projectile in screen coordinates with 8 fraction bits. The constructor
 * takes radius, speed cap, draw scale and two animations from the type. While in state 1, update
 * applies the accumulated acceleration, caps the speed, moves the projectile and wraps it around
 * the screen. render draws the moving sprite in state 1 and the destroy animation in state 2, and
 * state 3 follows once that animation has played. applyForce only affects the next update, because
 * update clears the acceleration. destroy switches to state 2, and for types 3 and 4 it adds two
 * smaller fragments through GameScreen4.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {
   private int type;
   int radius;
   private int maxMagnitude;
   private int size;
   int posX;
   int posY;
   int velX;
   int velY;
   int angle;
   private int magnitude;
   int accelX;
   int accelY;
   int turnRate;
   private AnimationPlayer sprite;
   private AnimationPlayer animation;
   /**
    * 1 while moving, 2 while the destroy animation plays, 3 once it has finished.
    */
   int state;
   /**
    * Time since the last setState, in the units update receives; state changes reset it to 0.
    */
   private int age;

   public Projectile(int type, int posX, int posY) {
      this.type = type;
      this.posX = posX;
      this.posY = posY;
      int spriteId = -1;
      int animationId = -1;
      switch(type) {
      case 1:
         this.radius = 2304;
         this.maxMagnitude = 25600;
         this.size = 600;
         spriteId = 196787;
         animationId = 196788;
         break;
      case 2:
         this.radius = 1280;
         this.maxMagnitude = 76800;
         this.size = 1024;
         spriteId = 196784;
         animationId = 196785;
         break;
      case 3:
         this.radius = 6656;
         this.maxMagnitude = 10240;
         this.size = 450;
         spriteId = 327752;
         animationId = 393216;
         break;
      case 4:
         this.radius = 3328;
         this.maxMagnitude = 10240;
         this.size = 240;
         spriteId = 327752;
         animationId = 393216;
         break;
      case 5:
         this.radius = 2048;
         this.maxMagnitude = 10240;
         this.size = 128;
         spriteId = 327752;
         animationId = 393216;
      }

      ResourceQueue queue = ResourceQueue.getInstance();
      this.sprite = queue.get(spriteId);
      this.animation = queue.get(animationId);
      // Starts in state 1, the only state in which update moves the projectile.
      this.setState(1);
   }

   public final void setState(int state) {
      this.state = state;
      this.age = 0;
   }

   public final void update(int elapsed) {
      this.age += elapsed;
      switch(this.state) {
      case 1:
         this.velX += this.accelX;
         this.velY += this.accelY;
         this.magnitude = FixedMath.approxLength(this.velX, this.velY);
         if(this.magnitude > this.maxMagnitude) {
            this.limitSpeed(this.maxMagnitude);
         }

         int speedX = this.velX;
         int signX = 1;
         if(speedX < 0) {
            speedX = -speedX;
            signX = -1;
         }

         int speedY = this.velY;
         int signY = 1;
         if(speedY < 0) {
            speedY = -speedY;
            signY = -1;
         }

         // The shift is applied to the absolute speed so it rounds toward zero for both signs. For
         // example, velX -3000 with elapsed 1 moves by -(3000>>10) = -2, while -3000>>10 would
         // give -3.
         this.posX += signX * (speedX * elapsed >> 10);
         this.posY += signY * (speedY * elapsed >> 10);
         // Positions carry 8 fraction bits, so the wrap size is the screen size shifted left by 8;
         // a width of 240 gives 61440.
         int wrapWidth = Device.getWidth() << 8;
         int wrapHeight = Device.getHeight() << 8;

         // Loops instead of adding once, so a move longer than a whole screen still lands inside
         // the range.
         while(this.posX < 0) {
            this.posX += wrapWidth;
         }

         while(this.posY < 0) {
            this.posY += wrapHeight;
         }

         while(this.posX >= wrapWidth) {
            this.posX -= wrapWidth;
         }

         while(this.posY >= wrapHeight) {
            this.posY -= wrapHeight;
         }

         if(this.type != 1) {
            // Other types face along their velocity: the atan2 result is treated as degrees and
            // rescaled so 360 maps to 65536, the same circle that applyForce directions use.
            this.angle = (FixedMath.atan2(this.velX, this.velY) << 16) / 360;
         } else {
            // Type 1 turns by the rate set since the last update, and the rate is cleared, so
            // turning continues only while a caller keeps setting it.
            this.angle += this.turnRate * elapsed >> 1;
            this.turnRate = 0;
         }

         // Forces are one-shot: a caller must call applyForce again before each update to keep
         // pushing.
         this.accelX = 0;
         this.accelY = 0;
         // Type 2 ends by itself after 750 time units in flight.
         if(this.type == 2 && this.age >= 750) {
            this.setState(2);
         }
         break;
      case 2:
         // After the destroy animation has run its full duration the state becomes 3, which
         // neither update nor render acts on.
         if(this.age >= this.animation.getDuration()) {
            this.setState(3);
         }
      }

   }

   public final void render(Graphics g) {
      // Rotation and scale are static settings on AnimationPlayer, so they are set right before
      // every draw.
      AnimationPlayer.setRotation(this.angle);
      AnimationPlayer.setScale(this.size, this.size);
      switch(this.state) {
      case 1:
         this.sprite.draw(g, this.posX >> 8, this.posY >> 8);
         break;
      case 2:
         this.animation.seek(this.age);
         this.animation.draw(g, this.posX >> 8, this.posY >> 8);
      }

   }

   public final void destroy() {
      this.setState(2);
      boolean splits = false;
      int fragmentType = 0;
      if(this.type == 3) {
         splits = true;
         fragmentType = 4;
      } else if(this.type == 4) {
         splits = true;
         fragmentType = 5;
      }

      if(splits) {
         for(int i = 0; i < 2; ++i) {
            Projectile fragment = new Projectile(fragmentType, this.posX, this.posY);
            // Each fragment gets a random direction on the 65536-unit circle and a fixed push that
            // takes effect on its first update.
            fragment.applyForce(FixedMath.nextRandom(65536), 15000);
            GameScreen4.addEnemy(fragment);
         }
      }

   }

   public final void applyForce(int direction, int strength) {
      // The shift by 15 treats cosine and sine as fractions of 32768; strength 15000 at a cosine
      // of 16384 adds 7500.
      this.accelX += strength * ResourceReader.cosine(direction) >> 15;
      this.accelY += strength * ResourceReader.sine(direction) >> 15;
   }

   /**
    * Rescales the velocity to length limit and keeps its direction; a limit of 0 stops the
    * projectile and clears any pending acceleration.
    */
   public final void limitSpeed(int limit) {
      if(limit == 0) {
         this.velY = 0;
         this.velX = 0;
         this.accelY = 0;
         this.accelX = 0;
      } else {
         // Halving the components and the magnitude together keeps the ratio while bringing
         // positive components to at most 32767, so the products below stay within int range.
         while(this.velX > 32767 || this.velY > 32767) {
            this.velX >>= 1;
            this.velY >>= 1;
            this.magnitude >>= 1;
         }

         int shift = 0;

         // The limit is halved into range and the result is shifted back. For example, limit 76800
         // becomes 19200 with shift 2, and a velocity (90000, 0) of magnitude 90000 first halves
         // to (22500, 0) with magnitude 22500. It then ends at 22500*19200/22500 << 2 = 76800.
         while(limit > 32767) {
            limit >>= 1;
            ++shift;
         }

         this.velX = this.velX * limit / this.magnitude << shift;
         this.velY = this.velY * limit / this.magnitude << shift;
         this.magnitude = limit << shift;
      }

   }

   public final void setPosition(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }
}
