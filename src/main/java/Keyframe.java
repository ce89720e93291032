/**
 * Holds a table of timed entries decoded from a byte buffer: readTable fills parallel keys, flags
 * and values arrays, and format decides how many value bytes each entry has. duration is stored and
 * not read here.
 */
public final class Keyframe {
    int format;

    /**
     * Parallel to keys and flags, and the same length as both.
     */
    int[] values;

    int[] keys;

    byte[] flags;
    int duration;

    public Keyframe(int fmt, int mode) {
        this.format = fmt;
        this.duration = mode;
    }

    // Reads the entry table from data at offset
    // Returns the offset just past the table
    public final int readTable(byte data[], int offset, boolean useByte) {
        // Number of entries is a single unsigned byte
        int count = data[offset++] & 0xFF;

        // Each call replaces the arrays, so only the last table read is kept.
        values = new int[count];
        keys = new int[count];
        flags = new byte[count];

        for (int i = 0; i < count; i++) {
            // Key: 4 bytes, big-endian
            int timestamp = ((data[offset++] & 0xFF) << 24) |
                            ((data[offset++] & 0xFF) << 16) |
                            ((data[offset++] & 0xFF) << 8) |
                            (data[offset++] & 0xFF);

            keys[i] = timestamp;

            // One flag byte per entry
            this.flags[i] = data[offset++];

            // Stays -1 for formats without a value
            int value = -1;

            // Value encoding depends on the format
            switch (format) {
                case 0:
                case 3:
                case 4:
                    // 4 bytes, big-endian signed int
                    value = ((data[offset++] & 0xFF) << 24) |
                            ((data[offset++] & 0xFF) << 16) |
                            ((data[offset++] & 0xFF) << 8) |
                            (data[offset++] & 0xFF);
                    break;

                case 1:
                case 2:
                    // useByte: one signed byte; otherwise a big-endian signed short
                    if (useByte) {
                        value = data[offset++];
                    } else {
                        // The high byte keeps its sign, so bytes 0xFF 0xFE give -2.
                        value = (short) ((data[offset++] << 8) | (data[offset++] & 0xFF));
                    }
                    break;

                case 5:
                    // Big-endian signed short, shifted left by 8
                    value = (short) ((data[offset++] << 8) | (data[offset++] & 0xFF)) << 8;
                    break;
            }

            // Any other format reads no value bytes and stores -1.
            values[i] = value;
        }

        return offset;
    }
}
