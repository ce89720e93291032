/**
 * Decodes one 37-byte record from a byte array, starting at cursor[0]. It reads big-endian signed
 * ints for each field plus one byte for the lookAhead flag. The offset past the record is written
 * back to cursor[0] for the next read. Unlike the boss record, it carries a pendingId after
 * stepId, has no active flag and ends at speed without an animation id, so the byte positions of
 * later fields differ.
 */
public final class MovementRecord {
    int[] position;
    int targetId;
    int stepId;
    int pendingId;
    boolean lookAhead;
    int halfSize;
    int repeatDelay;
    int heading;
    int speed;

    public MovementRecord(byte[] data, int[] cursor) {
        int pos = cursor[0];

        this.position = new int[2];
        // The high byte is sign-extended by the shift and the lower three are masked, which gives
        // a signed big-endian 32-bit value.
        this.position[0] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.position[1] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.targetId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.stepId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.pendingId = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.lookAhead = data[pos++] != 0;
        this.halfSize = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.repeatDelay = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.heading = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.speed = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);

        // The caller's cursor ends exactly 37 bytes further on.
        cursor[0] = pos;
    }
}
