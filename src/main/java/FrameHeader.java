// Record decoded from a big-endian byte stream; advances the shared offset

public final class FrameHeader {
    /**
     * Pixel position, x then y, read as the first two big-endian ints of the record.
     */
    int[] position;
    int targetId;
    int stepId;
    boolean lookAhead;
    boolean visible;
    int halfSize, color, walkAnimId, deathAnimId;
    boolean flipped;

    /**
     * Reads 35 bytes from offset[0]: eight ints of 4 bytes plus three single-byte flags. The
     * one-element offset array is an in/out cursor, so several records can be decoded in turn from
     * the same buffer. Too few bytes left throws ArrayIndexOutOfBoundsException.
     */
    public FrameHeader(byte[] data, int[] offset) {
        int pos = offset[0];

        // 2x int (8 bytes)
        this.position = new int[2];
        // The top byte is left unmasked because shifting it left 24 drops its sign-extended bits
        // and its sign becomes the int's sign. The lower bytes are masked with 0xFF so sign
        // extension cannot spill into the high bits. For example, FF FF FF FE reads as -2.
        this.position[0] = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.position[1] = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;

        // 2x int, 2x boolean, 4x int
        this.targetId = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.stepId = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        // Any nonzero byte reads as true; each flag takes one byte and moves the cursor by one.
        this.lookAhead = data[pos++] != 0;
        this.visible = data[pos++] != 0;
        this.halfSize = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.color = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.walkAnimId = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;
        this.deathAnimId = (data[pos] << 24) | ((data[pos + 1] & 0xFF) << 16) |
                ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
        pos += 4;

        // 1x boolean (1 byte)
        this.flipped = data[pos++] != 0;

        // Writing the cursor back leaves it just past the flipped byte, where the next record
        // starts.
        offset[0] = pos;
    }
}
