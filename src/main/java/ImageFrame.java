/**
 * Reads one fixed-layout frame record from src, starting at the cursor held in i[0], and writes
 * the advanced cursor back. Each int is four bytes, big-endian; each boolean is one byte. The
 * record is 45 bytes, so several records can be read back to back by passing the same i array each
 * time.
 */
public final class ImageFrame {
    int[] center; int range;
    boolean active; boolean visible; boolean locked; boolean solid;
    int id; int tileWidth; int tileHeight;
    int power; int spin; boolean spinning;
    int color; int animId;

    public ImageFrame(byte[] src, int[] i) {
        int p = i[0];
        // Only the first byte is left unmasked, so it carries the sign; the other bytes are masked
        // with 0xff so they don't sign-extend. For example, bytes 00 00 01 2C give 300. For
        // booleans, any non-zero byte counts as true.
        this.center = new int[]{
            src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff,
            src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff
        };
        this.range    = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.active  = src[p++] != 0;
        this.visible  = src[p++] != 0;
        this.locked   = src[p++] != 0;
        this.solid    = src[p++] != 0;
        this.id= src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.tileWidth  = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.tileHeight    = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.power  = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.spin  = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.spinning  = src[p++] != 0;
        this.color    = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        this.animId   = src[p++] << 24 | (src[p++]&0xff) << 16 | (src[p++]&0xff) << 8 | src[p++]&0xff;
        // The cursor is stored only after every field has been read. If src is too short, an
        // ArrayIndexOutOfBoundsException leaves i[0] unchanged.
        i[0] = p;
    }
}
