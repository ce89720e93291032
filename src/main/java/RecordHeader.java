// Record decoded from a big-endian byte stream; advances the shared offset

public final class RecordHeader {
    int[] data;
    int kind;
    boolean flagged;
    int left, top, right, bottom;

    public RecordHeader(byte[] stream, int[] offset) {
        int pos = offset[0];

        // 2 ints (8 bytes)
        this.data = new int[2];
        this.data[0] = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.data[1] = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;

        // 1 int (4 bytes)
        this.kind = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;

        // 1 boolean (1 byte)
        this.flagged = stream[pos++] != 0;

        // 4 ints (16 bytes)
        this.left = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.top = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.right = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.bottom = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;

        // Update offset
        offset[0] = pos;
    }
}
