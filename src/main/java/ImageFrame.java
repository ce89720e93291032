/**
 * Reads one fixed-layout frame record from src, starting at the cursor held in i[0], and writes
 * the advanced cursor back. Each int is four bytes, big-endian; each boolean is one byte. The
 * record is 45 bytes, so several records can be read back to back by passing the same i array each
 * time.
 */
public final class ImageFrame {
    int[] dimensions; int speed;
    boolean looping; boolean visible; boolean paused; boolean muted;
    int startTime; int endTime; int delay;
    int originX; int originY; boolean enabled;
    int width; int height;

    public ImageFrame(byte[] src, int[] i) {
        int p = i[0];
        // Only the first byte is left unmasked, so it carries the sign; the other bytes are masked
        // with 0xff so they don't sign-extend. For example, bytes 00 00 01 2C give 300. For
        // booleans, any non-zero byte counts as true.
        this.dimensions = new int[]{
            src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff,
            src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff
        };
        this.speed    = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.looping  = src[p++] != 0;
        this.visible  = src[p++] != 0;
        this.paused   = src[p++] != 0;
        this.muted    = src[p++] != 0;
        this.startTime= src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.endTime  = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.delay    = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.originX  = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.originY  = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.enabled  = src[p++] != 0;
        this.width    = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.height   = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        // The cursor is stored only after every field has been read. If src is too short, an
        // ArrayIndexOutOfBoundsException leaves i[0] unchanged.
        i[0] = p;
    }
}
