/*
 * Paints colour gradients and maps values to entries of a shared gradient table. lookup turns a
 * value in 0..maxValue into an index of gradientTable, which must have at least 100 entries
 * because the index is capped at 99. fillGradient fills a rectangle as bands of equal thickness,
 * with the colour stepped linearly between two 0xRRGGBB colours. It uses 12-bit fixed point so
 * that fractional colour steps add up without drift.
 */
import javax.microedition.lcdui.Graphics;

public final class Gradient {
    static int[] gradientTable;
    static int topColor;
    static int bottomColor;
    static boolean ready;

    /**
     * Example with currentValue 30, maxValue 100 and breakRatio 20: percent = 30*100/50 = 60,
     * threshold = 40, index = 10 + 40*60/100 = 34. A full value gives percent 200 and index 90,
     * and a value at or below 0 gives breakRatio/2. A maxValue below 2 divides by zero.
     */
    public static final int lookup(int currentValue, int breakRatio, int maxValue) {
        int percent = Math.max(Math.min(currentValue, maxValue), 0) * 100 / (maxValue / 2);
        int threshold = 50 - breakRatio / 2;
        int index = Math.min(50 - threshold + threshold * percent / 100, 99);
        return gradientTable[index];
    }

    /**
     * steps is the band thickness in pixels, and steps and the gradient's extent must be nonzero.
     * Example: red 0 to 255 over height 100 with steps 10 gives dr = (255<<12)*10/100, which is
     * 25.5 in fixed point, so the 10 bands get red 0, 25, 51, 76 and so on.
     */
    public static void fillGradient(Graphics g, int startX, int startY, int width, int height,
            int startColor, int endColor, int steps, boolean vertical) {
        if (startColor != endColor) {
            int r1 = (startColor >> 16 & 0xFF) << 12;
            int g1 = (startColor >> 8 & 0xFF) << 12;
            int b1 = (startColor & 0xFF) << 12;
            int r2 = (endColor >> 16 & 0xFF) << 12;
            int g2 = (endColor >> 8 & 0xFF) << 12;
            int b2 = (endColor & 0xFF) << 12;
            int segments;
            int limitX;
            int limitY;
            int dr;
            int dg;
            int db;
            int i;
            if (vertical) {
                dr = (r2 - r1) * steps / height;
                dg = (g2 - g1) * steps / height;
                db = (b2 - b1) * steps / height;
                segments = height / steps;
                limitY = startY + height;
                // startY moves in the loop's update clause while i counts bands in the body. After
                // the loop, startY points just below the last full band.
                for (i = 0; i < segments; startY += steps) {
                    g.setColor(r1 >> 12, g1 >> 12, b1 >> 12);
                    g.fillRect(startX, startY, width, steps);
                    r1 += dr;
                    g1 += dg;
                    b1 += db;
                    i++;
                }

                // When height is not a multiple of steps, the leftover strip is filled in the next
                // stepped colour.
                if (startY < limitY) {
                    g.setColor(r1 >> 12, g1 >> 12, b1 >> 12);
                    g.fillRect(startX, startY, width, limitY - startY);
                }
            } else {
                dr = (r2 - r1) * steps / width;
                dg = (g2 - g1) * steps / width;
                db = (b2 - b1) * steps / width;
                segments = width / steps;
                limitX = startX + width;
                for (i = 0; i < segments; startX += steps) {
                    g.setColor(r1 >> 12, g1 >> 12, b1 >> 12);
                    g.fillRect(startX, startY, steps, height);
                    r1 += dr;
                    g1 += dg;
                    b1 += db;
                    i++;
                }

                if (startX < limitX) {
                    g.setColor(r1 >> 12, g1 >> 12, b1 >> 12);
                    g.fillRect(startX, startY, limitX - startX, height);
                }
            }
        } else {
            // With equal colours there is one solid fill and no division, so a zero extent or step
            // count is harmless here.
            g.setColor(startColor);
            g.fillRect(startX, startY, width, height);
        }
    }
}
