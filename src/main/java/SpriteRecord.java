public final class SpriteRecord {
	int[] coords;
	int rotation;
	boolean visible;
	int width, height, offsetX, offsetY;
	boolean flipped;

  public SpriteRecord (byte[] db, int[] ks) {
    int i = ks[0];
    coords = new int[] {
        db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
            | db[i++] & 0xff,
        db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
            | db[i++] & 0xff
    };

    rotation = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    visible = db[i++] != 0;
    width = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    height = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    offsetX = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    offsetY = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;
    flipped = db[i++] != 0;
    ks[0] = i;
  }
}
