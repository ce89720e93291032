/**
 * Decodes one 39-byte record from a byte array, starting at cursor[0]. Each int field is
 * big-endian signed and each boolean is one byte. The offset past the record is written back into
 * cursor[0] so consecutive records can be read. The layout is the item record's layout with an
 * extra pendingId after stepId, which shifts every later field by four bytes.
 */
public final class TimingRecord {
    int[] position;
    int targetId;
    int stepId;
    int pendingId;
    boolean lookAhead;
    boolean active;
    int halfSize;
    int color;
    int walkAnimId;
    int runAnimId;
    boolean flipped;

    public TimingRecord(byte[] data, int[] cursor) {
        int pos = cursor[0];

        this.position = new int[2];
        // The shift by 24 carries the first byte's sign, and masking the others keeps them
        // unsigned, so bytes FF FF FF FF read as -1.
        this.position[0] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.position[1] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.targetId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.stepId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.pendingId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        // Each flag is one byte; any nonzero value is true.
        this.lookAhead = data[pos++] != 0;
        this.active = data[pos++] != 0;
        this.halfSize = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.color = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.walkAnimId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.runAnimId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.flipped = data[pos++] != 0;

        // The cursor must move by exactly 39 so the next record starts in the right place.
        cursor[0] = pos;
    }
}
