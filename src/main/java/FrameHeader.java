// Record decoded from a big-endian byte stream; advances the shared offset

public final class FrameHeader {
    int[] bounds;
    int offset;
    int size;
    boolean visible;
    boolean enabled;
    int x, y, w, h;
    boolean active;

    public FrameHeader(byte[] data, int[] offset) {
        int pos = offset[0];

        // 2x int (8 bytes)
        this.bounds = new int[2];
        this.bounds[0] = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.bounds[1] = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;

        // 2x int, 2x boolean, 4x int
        this.offset = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.size = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.visible = data[pos++] != 0;
        this.enabled = data[pos++] != 0;
        this.x = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.y = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.w = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.h = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;

        // 1x boolean (1 byte)
        this.active = data[pos++] != 0;

        offset[0] = pos;
    }
}
