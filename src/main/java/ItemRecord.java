public final class ItemRecord {
    int[] frameOffsets;
    int frameCount;
    int startFrame;
    boolean flipX;
    boolean flipY;
    int offsetX;
    int offsetY;
    int scaleX;
    int rotation;
    boolean solid;

    public ItemRecord(byte[] data, int[] cursor) {
        int pos = cursor[0];

        this.frameOffsets = new int[2];
        this.frameOffsets[0] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.frameOffsets[1] = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.frameCount = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.startFrame = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.flipX = data[pos++] != 0;
        this.flipY = data[pos++] != 0;
        this.offsetX = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.offsetY = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.scaleX = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.rotation = (data[pos++] << 24) | ((data[pos++] & 0xFF) << 16) | ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
        this.solid = data[pos++] != 0;

        cursor[0] = pos;
    }
}
