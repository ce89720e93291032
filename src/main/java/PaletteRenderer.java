/*
 * Holds image, offset and blending settings for palette-based drawing, with nine pixel buffers
 * allocated on demand. getPixels chooses between the first and last buffer from the first palette
 * slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteRenderer {
    Image sourceImage;
    Graphics targetGraphics;
    boolean fromImage;
    int[][] pixelBuffers = new int[9][];
    int pivotX;
    int pivotY;
    int width;
    int height;
    int[] paletteSlots = new int[6];
    int[] appliedSlots;
    int offsetX;
    int offsetY;
    int[] cornerX;
    int[] cornerY;
    int blurRadiusX;
    int blurRadiusY;
    int blendMode;
    int outputWidth;
    int outputHeight;
    Image overlayImage;

    static int[] keyColor;

    /**
     * A new array is made only when the slot is empty or too small; the return value is true then,
     * telling the caller the old contents are gone. allowOverflow adds 20% headroom, so 1000
     * pixels allocate 1200.
     */
    final boolean ensureBuffer(int paletteIndex, int pixelCount, boolean allowOverflow) {
        if (this.pixelBuffers[paletteIndex] == null || pixelCount > this.pixelBuffers[paletteIndex].length) {
            int size = pixelCount;
            if (allowOverflow) {
                size = (pixelCount * 120) / 100;
            }

            this.pixelBuffers[paletteIndex] = new int[size];
            return true;
        }

        return false;
    }

    final int[] getPixels() {
        // Buffer 0 is used unless the first palette slot holds exactly this value, in which case
        // buffer 8 is used.
        if (this.paletteSlots[0] != -8355712) {
            return this.pixelBuffers[0];
        }

        return this.pixelBuffers[8];
    }
}
