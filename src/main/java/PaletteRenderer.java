import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PaletteRenderer {
    Image sourceImage;
    Graphics targetGraphics;
    boolean paletteReady;
    int[][] paletteBuffers = new int[9][];
    int activePalette;
    int width;
    int height;
    int stride;
    int[] paletteSlots = new int[6];
    int[] redTable;
    int offsetX;
    int offsetY;
    int[] greenTable;
    int[] blueTable;
    int frameCount;
    int frameIndex;
    int frameHeight;
    int outputWidth;
    int outputHeight;
    Image paletteImage;

    static int[] scratchBuffer;

    final boolean allocatePalette(int paletteIndex, int pixelCount, boolean allowOverflow) {
        if (this.paletteBuffers[paletteIndex] == null || pixelCount > this.paletteBuffers[paletteIndex].length) {
            int size = pixelCount;
            if (allowOverflow) {
                size = (pixelCount * 120) / 100;
            }

            this.paletteBuffers[paletteIndex] = new int[size];
            return true;
        }

        return false;
    }

    final int[] getPalette() {
        if (this.paletteSlots[0] != -8355712) {
            return this.paletteBuffers[0];
        }

        return this.paletteBuffers[8];
    }
}
