/**
 * Loads level data by index and decodes it sequentially: after 8 skipped bytes come two big-endian
 * sky colours and a stars flag. After 8 more skipped bytes comes a 16-bit entity count, then each
 * entity as a type byte followed by its record. Only type 0 builds an object, a RecordHeader2
 * wrapped in an ObjectWrapper. Any other type leaves a null slot and advances past only the type
 * byte, so the following bytes are read as the next entry's type.
 */
public final class Level {
    int skyTopColor;
    int skyBottomColor;
    boolean starsShown;
    ObjectWrapper[] entities;

    public Level(int levelIndex, Context context) {
        byte[] data = Device.readBytes(levelIndex);
        int pos = 0;

        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;

        this.skyTopColor = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.skyBottomColor = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.starsShown = data[pos++] != 0;

        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;
        pos++;

        // The entity count is two big-endian bytes; the high byte is sign-extended.
        this.entities = new ObjectWrapper[(data[pos++] << 8) | (data[pos++] & 0xFF)];

        for (int i = 0; i < this.entities.length; i++) {
            int type = data[pos++] & 0xFF;
            int[] cursor = new int[1];
            // The record constructor advances this one-element cursor, and pos picks up its new
            // value after the switch.
            cursor[0] = pos;

            ObjectWrapper wrapper = null;
            switch (type) {
                case 0:
                    wrapper = new ObjectWrapper(new RecordHeader2(data, cursor));
                    break;
                default:
                    break;
            }
            this.entities[i] = wrapper;
            pos = cursor[0];
        }
    }
}
