// Record decoded from a big-endian byte stream; advances the shared offset

public final class RecordHeader {
    /**
     * Position, x then y, read as the first two big-endian ints.
     */
    int[] position;
    int halfWidth;
    boolean lookAhead;
    int targetId, facing, halfHeight, color;

    /**
     * Reads 29 bytes from offset[0]: two position ints, halfWidth, one flag byte, then four ints.
     * offset is a one-element in/out cursor shared with the caller, and a short buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    public RecordHeader(byte[] stream, int[] offset) {
        int pos = offset[0];

        // 2 ints (8 bytes)
        this.position = new int[2];
        // The top byte is unmasked because the shift by 24 discards its sign extension, while the
        // lower bytes are masked to keep them unsigned.
        this.position[0] = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.position[1] = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;

        // 1 int (4 bytes)
        this.halfWidth = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        // The next field is a single byte, so the ints after it start one byte past a 4-byte
        // boundary.
        pos += 4;

        // 1 boolean (1 byte)
        this.lookAhead = stream[pos++] != 0;

        // 4 ints (16 bytes)
        this.targetId = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.facing = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.halfHeight = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        pos += 4;
        this.color = (stream[pos] << 24) | ((stream[pos + 1] & 0xFF) << 16) |
                ((stream[pos + 2] & 0xFF) << 8) | (stream[pos + 3] & 0xFF);
        // After this step pos points just past color. The value stored back in offset is where the
        // next record begins.
        pos += 4;

        // Update offset
        offset[0] = pos;
    }
}
