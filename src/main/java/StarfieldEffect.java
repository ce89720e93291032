/*
 * Animates a full-screen starfield kept entirely in static state. initialize loads the animations
 * and sets up two particles at the screen center and five rings with staggered ages. update grows,
 * recolors and moves the particles and ages the rings. render draws the tiled background, a
 * centered animation, the rings and then the particles. Particles move out from the center along
 * one of eight directions with a cubic or quadratic ease and respawn once their scale passes 1024.
 * Rings respawn after 1500 time units. initialize must run before render, which reads the arrays
 * without checking them.
 */
import javax.microedition.lcdui.Graphics;

public final class StarfieldEffect {
   // 7 ints per particle: scale, direction, x, y, growth mode, effect index, tint
   private static int[] particles;
   private static TiledBackground ringEffect;
   /**
    * Animations drawn for particles; each particle picks one by index at spawn.
    */
   private static final int[] effectIds = new int[]{262144, 262145, 262154, 262157, 262158, 262159};
   /**
    * Entry 0 is drawn once at the screen center; entry 1 is drawn for every ring.
    */
   private static final int[] ringIds = new int[]{196752, 196783};
   // 3 ints per ring: start x, start y, age
   private static int[] rings;

   /**
    * Draws values from 0 to 7 until one differs from particles[index], and returns it.
    */
   private static int randomExcluding(int index) {
      int value;
      for(value = FixedMath.nextRandom(8); value == particles[index]; value = FixedMath.nextRandom(8)) {
         ;
      }

      return value;
   }

   public static void initialize() {
      ResourceQueue queue = ResourceQueue.getInstance();
      queue.enqueue(effectIds);
      queue.enqueue(ringIds);
      queue.process(100);
      ringEffect = new TiledBackground(196753);

      int i;
      for(i = 0; i < effectIds.length; ++i) {
         queue.release(effectIds[i], false);
      }

      for(i = 0; i < ringIds.length; ++i) {
         queue.release(ringIds[i], false);
      }

      // Two particles of 7 ints each.
      particles = new int[14];

      for(i = 0; i < particles.length; i += 7) {
         int particle = i / 7;
         // Starting scales are staggered by 512 per particle (2 and 514), so the two do not
         // respawn at the same time.
         particles[i] = 2 + (particle << 9);
         particles[i + 1] = randomExcluding(particle);
         particles[i + 2] = Device.getWidth() >> 1;
         particles[i + 3] = Device.getHeight() >> 1;
         particles[i + 4] = FixedMath.nextRandom(2);
         particles[i + 5] = FixedMath.nextRandom(effectIds.length);
         particles[i + 6] = 0;
      }

      // Five rings of 3 ints each.
      rings = new int[15];

      for(i = 0; i < 15; i += 3) {
         spawnRing(i);
         // Random starting ages spread the rings across the 1500-unit cycle.
         rings[i + 2] = FixedMath.nextRandom(1500);
      }

   }

   public static void update(int elapsed) {
      int height = Device.getHeight();
      int width = Device.getWidth();
      int centerY = height >> 1;
      int centerX = width >> 1;
      // update does nothing until initialize has built the particles.
      if(particles == null) {
         return;
      }

      for(int index = 0; index < particles.length; index += 7) {
         int scale = particles[index];
         // Past 1024 the particle restarts at the center at scale 2, with a new effect, direction
         // and ease mode.
         if(scale > 1024) {
            particles[index] = 2;
            particles[index + 5] = FixedMath.nextRandom(effectIds.length);
            particles[index + 1] = randomExcluding(index / 7);
            particles[index + 2] = centerX;
            particles[index + 3] = centerY;
            particles[index + 4] = FixedMath.nextRandom(2);
            particles[index + 6] = 0;
         }

         // Scale grows by half the elapsed time, so a particle starting at 2 passes 1024 after
         // about 2046 time units.
         particles[index] += elapsed >> 1;
         // Color follows scale, clamped at 128 per channel: at scale 512, red is 127, green
         // min(165, 128) = 128 and blue max(173, 128) = 173.
         int red = Math.min(scale * 255 >> 10, 128);
         int green = Math.min(75 + (scale * 180 >> 10), 128);
         int blue = Math.max(200 - (scale * 55 >> 10), 128);
         particles[index + 6] = red << 16 | green << 8 | blue;
         int offsetY;
         int offsetX;
         // Mode 0 eases cubically and mode 1 quadratically; at scale 1024 both offsets equal the
         // full screen width or height. At scale 512, mode 0 gives 1/8 of the width and mode 1
         // gives 1/4.
         if(particles[index + 4] == 0) {
            offsetY = height * (scale * scale * scale >> 20) / 1024;
            offsetX = width * (scale * scale * scale >> 20) / 1024;
         } else {
            offsetY = height * (scale * scale >> 10) >> 10;
            offsetX = width * (scale * scale >> 10) >> 10;
         }

         // diagonal directions (4-7) fall through to also set the other axis
         switch(particles[index + 1]) {
         // Directions 0 to 3 are right, left, up and down; 4 to 7 are up-right, down-left, up-left
         // and down-right.
         case 4:
            particles[index + 3] = centerY - offsetY;
         case 0:
            particles[index + 2] = centerX + offsetX;
            break;
         case 7:
            particles[index + 3] = centerY + offsetY;
         case 1:
            particles[index + 2] = centerX - offsetX;
            break;
         case 6:
            particles[index + 2] = centerX - offsetX;
         case 2:
            particles[index + 3] = centerY - offsetY;
            break;
         case 5:
            particles[index + 2] = centerX + offsetX;
         case 3:
            particles[index + 3] = centerY + offsetY;
            break;
         default:
            break;
         }
      }

      if(rings != null) {
         for(int index = 0; index < 15; index += 3) {
            // Each ring's age grows by elapsed, and a ring past 1500 respawns at age 0.
            rings[index + 2] += elapsed;
            if(rings[index + 2] > 1500) {
               spawnRing(index);
               rings[index + 2] = 0;
            }
         }
      }

      // Both ring animations and the background advance by the same elapsed time.
      ResourceQueue queue = ResourceQueue.getInstance();
      queue.get(ringIds[0]).update(elapsed);
      queue.get(ringIds[1]).update(elapsed);
      ringEffect.setFrame(elapsed);
   }

   private static void spawnRing(int index) {
      // Picks a random point on one screen edge: case 0 is the left edge, 1 the right, 2 the top
      // and 3 the bottom.
      switch(FixedMath.nextRandom(4)) {
      case 0:
         rings[index] = 0;
         rings[index + 1] = FixedMath.nextRandom(Device.getHeight());
         break;
      case 1:
         rings[index] = Device.getWidth();
         rings[index + 1] = FixedMath.nextRandom(Device.getHeight());
         break;
      case 2:
         rings[index] = FixedMath.nextRandom(Device.getWidth());
         rings[index + 1] = 0;
         break;
      case 3:
         rings[index] = FixedMath.nextRandom(Device.getWidth());
         rings[index + 1] = Device.getHeight();
         break;
      default:
         return;
      }

   }

   public static void render(Graphics g) {
      ringEffect.drawTiled(g, 0, 0);
      ResourceQueue queue = ResourceQueue.getInstance();
      queue.get(ringIds[0]).draw(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
      g.setColor(16777215);

      for(int index = 0; index < 15; index += 3) {
         int age = Math.max(rings[index + 2], 1);
         // Each ring moves from the center toward the point opposite its spawn point. On a
         // 240-wide screen, a ring spawned at x 0 reaches 120 + 120*750/1500 = 180 at age 750.
         int x = (Device.getWidth() >> 1) + ((Device.getWidth() >> 1) - rings[index]) * age / 1500;
         int y = (Device.getHeight() >> 1) + ((Device.getHeight() >> 1) - rings[index + 1]) * age / 1500;
         // A ring's scale equals its age, so it grows as it moves out. Overlay and scale are
         // static AnimationPlayer settings, so both are reset right after this draw.
         AnimationPlayer.setScale(rings[index + 2], rings[index + 2]);
         AnimationPlayer.setOverlay(3, null);
         queue.get(ringIds[1]).draw(g, x, y);
         AnimationPlayer.setOverlay(0, null);
         AnimationPlayer.setScale(1024, 1024);
      }

      for(int index = 0; index < particles.length; index += 7) {
         // The shift and the division cancel, so each particle is drawn at its own scale value.
         int scale = (particles[index] << 8) / 256;
         AnimationPlayer.setScale(scale, scale);
         AnimationPlayer.setOverlay(3, null);
         // The particle's tint applies to this draw only, and the tint, overlay and scale are put
         // back right after it.
         AnimationPlayer.setTint(particles[index + 6]);
         queue.get(effectIds[particles[index + 5]]).draw(g, particles[index + 2], particles[index + 3]);
         AnimationPlayer.setTint(-8355712);
         AnimationPlayer.setOverlay(0, null);
         AnimationPlayer.setScale(1024, 1024);
      }

   }
}
