import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Shipped animations read by ResourceReader/SpriteFrame and played by AnimationPlayer: the menu
 * markers 196777-196782 (two frames of 200 ms, a layer-0 cel on the arrow, one PNG per sequence).
 */
public class AnimationTest {

    @BeforeClass
    public static void headlessDevice() throws Exception {
        // Image needs MicroEmulator's device: Play's small MIDlet runs on it
        Play.phone("src/main/jad/DCSuper.jad");
        ResourceReader.initialize();
    }

    @Test
    public void loopingPlayerAdvancesFramesAndWraps() {
        AnimationPlayer player = new AnimationPlayer(ResourceReader.loadFrames(new int[] {196780, 196781, 196782}), true);
        assertEquals(3, player.sequenceCount());
        assertEquals(9, player.getBoundsHeight());
        assertEquals(4, player.getAnchorY());
        assertEquals(2, player.frameCount());

        assertEquals(0, player.findBaseCel(0).x);
        assertEquals(5, player.findBaseCel(0).width);
        player.update(199);
        assertEquals(0, player.findBaseCel(0).x);
        player.update(1);
        assertEquals(1, player.findBaseCel(0).x);
        player.update(200);
        assertEquals(0, player.findBaseCel(0).x);
        assertFalse(player.isFinished());
        assertEquals(400, player.getDuration());

        player.setSequence(2, -1, true);
        assertSame(ResourceReader.load(196782), player.getCurrentSequence());
    }

    @Test
    public void playOnceStopsOnLastFrame() {
        AnimationPlayer player = new AnimationPlayer(ResourceReader.load(196781), false);
        // a player advances at most one frame per update: the rest of the time is dropped
        player.update(1000);
        assertEquals(1, player.findBaseCel(0).x);
        assertFalse(player.hasMoreFrames());
        assertFalse(player.isFinished());
        player.update(200);
        assertTrue(player.isFinished());
        assertEquals(1, player.findBaseCel(0).x);
    }

    @Test
    public void drawsTheFrameImageAtTheAnchor() {
        AnimationPlayer player = new AnimationPlayer(ResourceReader.load(196780, true), true);
        Image canvas = Image.createImage(20, 20);
        Graphics g = canvas.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        // anchor (0, 4) inside the box: the box's top-left lands at (10, 6); the arrow tip is
        // the middle row's fifth pixel
        player.draw(g, 10, 10);
        assertEquals(0xFFFFFF, pixel(canvas, 14, 10));
        assertEquals(0, pixel(canvas, 15, 10));
        assertEquals(0, pixel(canvas, 11, 6));

        player.update(200);
        g.setColor(0);
        g.fillRect(0, 0, 20, 20);
        player.draw(g, 10, 10);
        assertEquals(0xFFFFFF, pixel(canvas, 15, 10));
        assertEquals(0, pixel(canvas, 10, 10));
    }

    @Test
    public void imagesOfAnAnimationLoadedLaterWaitInThePendingQueue() {
        int before = ResourceReader.pendingCount();
        SpriteFrame frame = ResourceReader.load(196777, false);
        assertEquals(before + 1, ResourceReader.pendingCount());
        assertSame(frame, ResourceReader.load(196777, true));
        while (ResourceReader.pendingCount() > 0) {
            ResourceReader.processPending();
        }
        Image arrow = ResourceReader.loadImage(frame.parts[0].entries[0][3]);
        assertEquals(5, arrow.getWidth());

        // no player uses it: clearCache drops it and its image, a later load reads it again
        ResourceReader.clearCache();
        assertNotSame(frame, ResourceReader.load(196777, true));
        assertNotSame(arrow, ResourceReader.loadImage(frame.parts[0].entries[0][3]));
    }

    @Test
    public void fixedPointRules() {
        // 65536 = 360 degrees, 32768 = 1.0, any int angle
        assertEquals(32768, ResourceReader.sine(16384));
        assertEquals(-32768, ResourceReader.sine(-16384));
        assertEquals(-32768, ResourceReader.cosine(32768 + 65536 * 3));
        assertEquals(23170, ResourceReader.sine(8192), 1);
        assertEquals(ResourceReader.sine(-1000), -ResourceReader.sine(1000));
        // a + (b - a) * t / d, also where (b - a) * t passes 2^31 (rotations are s16 << 8)
        assertEquals(15, ResourceReader.interpolate(10, 20, 5, 10));
        assertEquals(1 << 22, ResourceReader.interpolate(0, 1 << 23, 1000, 2000));
        // per ARGB channel, the alpha byte included
        assertEquals(0x807F7F7F, ResourceReader.blendColorLinear(0xFF000000, 0x00FFFFFF, 1, 2));
        // 24.8: halfway between an opaque black and an opaque white pixel, at the bottom edge
        // the row below counts as transparent
        int[] pixels = {0xFF000000, 0xFFFFFFFF};
        assertEquals(0xFF7F7F7F, ResourceReader.sampleBilinear(pixels, 128, 0, 2, 1));
        assertEquals(0x7F3F3F3F, ResourceReader.sampleBilinear(pixels, 128, 128, 2, 1));
        int[] block = {1, 2, 3, 4, 5, 6};
        ResourceReader.applyColorEffect(block, 3, 2, 3);
        assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1}, block);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
