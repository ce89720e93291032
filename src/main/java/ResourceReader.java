import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads animations (SpriteFrame, cached by id, reference counted) and PNG images (cached by id),
 * keeps the queue of images still to load for the loading bar, and holds the 16-bit trig,
 * interpolation and drawing helpers the animation code uses. Angles: 65536 = 360 degrees;
 * sine results: 32768 = 1.0.
 */
public final class ResourceReader {
    private static final Hashtable frames = new Hashtable();
    private static final Hashtable usage = new Hashtable();
    private static final Hashtable images = new Hashtable();

    // image ids decoded from animations loaded without preloading, made by initialize()
    private static Vector pending;

    // Makes the pending queue; later calls keep it. SpriteFrame calls this before queueing images.
    public static void initialize() {
        if (pending == null) {
            pending = new Vector();
        }
    }

    public static SpriteFrame load(int id) {
        return load(id, false);
    }

    // preloaded: the animation's images are loaded now; otherwise they are queued as pending
    public static SpriteFrame load(int id, boolean preloaded) {
        Integer key = new Integer(id);
        SpriteFrame frame = (SpriteFrame) frames.get(key);
        if (frame == null) {
            frame = new SpriteFrame(id, preloaded);
            frames.put(key, frame);
        }
        return frame;
    }

    // One sequence per id; -1 gives the built-in empty sequence
    public static SpriteFrame[] loadFrames(int[] ids) {
        SpriteFrame[] result = new SpriteFrame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = load(ids[i], false);
        }
        return result;
    }

    public static Image loadImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            byte[] data = Device.readBytes(id);
            image = Image.createImage(data, 0, data.length);
            images.put(key, image);
        }
        return image;
    }

    public static void adjustUsage(SpriteFrame frame, int delta) {
        Integer count = (Integer) usage.get(frame);
        int value = (count == null ? 0 : count.intValue()) + delta;
        usage.put(frame, new Integer(value));
    }

    // Drops the animations no player uses, then the images no cached animation draws
    public static void clearCache() {
        Enumeration keys = frames.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object frame = frames.get(key);
            Integer count = (Integer) usage.get(frame);
            if (count == null || count.intValue() <= 0) {
                frames.remove(key);
                usage.remove(frame);
            }
        }

        Hashtable used = new Hashtable();
        Enumeration kept = frames.elements();
        while (kept.hasMoreElements()) {
            AnimationDecoder[] parts = ((SpriteFrame) kept.nextElement()).parts;
            for (int i = parts.length; --i >= 0;) {
                int[][] entries = parts[i].entries;
                for (int j = entries.length; --j >= 0;) {
                    if (entries[j][0] == 1) {
                        Integer id = new Integer(entries[j][3]);
                        used.put(id, id);
                    }
                }
            }
        }

        keys = images.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (!used.containsKey(key)) {
                images.remove(key);
            }
        }
    }

    public static int pendingCount() {
        return pending.size();
    }

    // Loads the next pending image
    public static void processPending() {
        if (pending.size() > 0) {
            int id = ((Integer) pending.elementAt(0)).intValue();
            pending.removeElementAt(0);
            loadImage(id);
        }
    }

    /**
     * An image command's reference: ret[0] = image id (low 24 bits of packed), ret[1] = the flip
     * bits (bit 0 horizontal, bit 1 vertical): size bits of bits, starting at bit shift.
     */
    public static void decodeFrame(int packed, int bits, int shift, int size, boolean preloaded, int[] ret) {
        int id = packed & 0xFFFFFF;
        ret[0] = id;
        ret[1] = (bits >> shift) & ((1 << size) - 1);
        Integer key = new Integer(id);
        if (preloaded) {
            loadImage(id);
        } else if (!images.containsKey(key) && !pending.contains(key)) {
            pending.addElement(key);
        }
    }

    // A nested animation reference: the animation id is the low 24 bits
    public static int decodeValue(int value) {
        return value & 0xFFFFFF;
    }

    public static int sine(int angle) {
        return (int) Math.floor(Math.sin((angle & 0xFFFF) * Math.PI / 32768) * 32768 + 0.5);
    }

    public static int cosine(int angle) {
        return sine(angle + 16384);
    }

    // a + (b - a) * t / d
    public static int interpolate(int a, int b, int t, int d) {
        return a + (int) ((long) (b - a) * t / d);
    }

    // interpolate on each of the four ARGB channels
    public static int blendColorLinear(int from, int to, int t, int d) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int value = interpolate(from >>> shift & 0xFF, to >>> shift & 0xFF, t, d);
            result |= (value & 0xFF) << shift;
        }
        return result;
    }

    // Filled ellipse inside the box
    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillArc(x, y, w, h, 0, 360);
    }

    /**
     * Filled polygon of count vertices; vertex k is (data[offset + 6k], data[offset + 6k + 1])
     * moved by (x, y). Even-odd rule, sampled at pixel centres, in the current colour.
     */
    public static void drawPrimitive(Graphics g, int x, int y, int[] data, int offset, int count) {
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int k = 0; k < count; k++) {
            int vy = data[offset + k * 6 + 1];
            if (vy < minY) minY = vy;
            if (vy > maxY) maxY = vy;
        }

        int[] crossings = new int[count];
        for (int row = minY; row < maxY; row++) {
            int centre = (row << 1) + 1;
            int n = 0;
            for (int k = 0; k < count; k++) {
                int next = k + 1 == count ? 0 : k + 1;
                int x1 = data[offset + k * 6];
                int y1 = data[offset + k * 6 + 1] << 1;
                int x2 = data[offset + next * 6];
                int y2 = data[offset + next * 6 + 1] << 1;
                if ((y1 <= centre && centre < y2) || (y2 <= centre && centre < y1)) {
                    int cx = x1 + (centre - y1) * (x2 - x1) / (y2 - y1);
                    int i = n++;
                    while (i > 0 && crossings[i - 1] > cx) {
                        crossings[i] = crossings[i - 1];
                        i--;
                    }
                    crossings[i] = cx;
                }
            }
            for (int i = 0; i + 1 < n; i += 2) {
                g.fillRect(x + crossings[i], y + row, crossings[i + 1] - crossings[i], 1);
            }
        }
    }

    public static void drawColoredLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    // Mirrors a w x h pixel block in place: bit 0 left-right, bit 1 top-bottom
    public static void applyColorEffect(int[] pixels, int w, int h, int flip) {
        if ((flip & 1) != 0) {
            for (int row = 0; row < h; row++) {
                for (int l = row * w, r = l + w - 1; l < r; l++, r--) {
                    int swap = pixels[l];
                    pixels[l] = pixels[r];
                    pixels[r] = swap;
                }
            }
        }
        if ((flip & 2) != 0) {
            for (int top = 0, bottom = h - 1; top < bottom; top++, bottom--) {
                for (int col = 0; col < w; col++) {
                    int swap = pixels[top * w + col];
                    pixels[top * w + col] = pixels[bottom * w + col];
                    pixels[bottom * w + col] = swap;
                }
            }
        }
    }

    /**
     * The pixel at (x, y) in 24.8 fixed point, blended from its four neighbours per ARGB channel;
     * neighbours outside the w x h block count as transparent black.
     */
    public static int sampleBilinear(int[] pixels, int x, int y, int w, int h) {
        int col = x >> 8;
        int row = y >> 8;
        int fx = x & 0xFF;
        int fy = y & 0xFF;
        int p00 = pixelAt(pixels, col, row, w, h);
        int p10 = pixelAt(pixels, col + 1, row, w, h);
        int p01 = pixelAt(pixels, col, row + 1, w, h);
        int p11 = pixelAt(pixels, col + 1, row + 1, w, h);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int top = (p00 >>> shift & 0xFF) * (256 - fx) + (p10 >>> shift & 0xFF) * fx;
            int bottom = (p01 >>> shift & 0xFF) * (256 - fx) + (p11 >>> shift & 0xFF) * fx;
            result |= ((top * (256 - fy) + bottom * fy) >> 16) << shift;
        }
        return result;
    }

    private static int pixelAt(int[] pixels, int col, int row, int w, int h) {
        if (col < 0 || row < 0 || col >= w || row >= h) {
            return 0;
        }
        return pixels[row * w + col];
    }
}
