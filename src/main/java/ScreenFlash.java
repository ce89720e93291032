/*
 * Draws a timed red flash by tiling a cached 32x32 ARGB block over the whole screen. initBuffer
 * must run before any overlay is drawn. startFlash arms the timer, tick recomputes alpha from the
 * time left, and render draws only while time remains.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenFlash {
    private static int cachedAlpha = -1;
    private static int cachedColor = -1;
    private static int[] pixels;
    private static int duration;
    private static int timeLeft;

    private static int flashColor;
    private static int maxAlpha;
    private static int currentAlpha;

    public static void initBuffer() {
        pixels = new int[32 * 32];
    }

    public static void startFlash() {
        duration = 350;
        // Time left starts at half the duration, so only the branch for the second half of the
        // flash runs.
        timeLeft = 175;
        flashColor = 16711680;
        maxAlpha = 255;
        currentAlpha = 0;
    }

    public static void stopFlash() {
        timeLeft = 0;
    }

    public static void tick(int elapsedMs) {
        if (timeLeft > 0) {
            int alpha;
            // Below half the duration, alpha interpolates between 0 and maxAlpha by the fraction
            // of that half remaining; otherwise it runs from maxAlpha toward 0.
            if (timeLeft < (duration >> 1)) {
                alpha = ResourceReader.interpolate(0, maxAlpha, timeLeft, duration >> 1);
            } else {
                alpha = ResourceReader.interpolate(maxAlpha, 0, timeLeft - (duration >> 1), duration >> 1);
            }
            currentAlpha = alpha;
            timeLeft -= elapsedMs;
        } else {
            duration = 0;
            timeLeft = 0;
        }
    }

    public static void render(Graphics g) {
        if (timeLeft > 0) {
            renderOverlay(g, flashColor, currentAlpha);
        }
    }

    public static void renderOverlay(Graphics g, int color32, int alpha) {
        // Alpha of zero or below draws nothing; anything over 255 is clamped.
        if (alpha < 0 || alpha == 0) return;
        int clampedAlpha = Math.min(255, alpha);

        // The block is refilled only when alpha or colour changes; the colour is ORed under
        // alpha<<24, so its top byte should be zero.
        if (cachedAlpha != clampedAlpha || cachedColor != color32) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = (clampedAlpha << 24) | color32;
            }
            cachedAlpha = clampedAlpha;
            cachedColor = color32;
        }

        int scrW = Device.getWidth();
        int scrH = Device.getHeight();

        // Full 32-pixel blocks are drawn from each origin, so the last row and column may extend
        // past the screen edge.
        for (int sx = 0; sx < scrW; sx += 32) {
            for (int sy = 0; sy < scrH; sy += 32) {
                Device.drawRGB(g, pixels, 0, 32, sx, sy, 32, 32, true);
            }
        }
    }
}
