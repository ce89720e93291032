/**
 * Decodes one fixed 30-byte record from a byte buffer, starting at the offset in ks[0], and writes
 * the offset just past it back to ks[0], so repeated constructions walk consecutive records.
 * Fields are read in order as big-endian ints: centre x and y, range, then id, color, power and
 * animId. The visible flag is a single byte read after range, and the solid flag is a single byte
 * at the end.
 */
public final class SpriteRecord {
	int[] center;
	int range;
	boolean visible;
	int id, color, power, animId;
	boolean solid;

  public SpriteRecord (byte[] db, int[] ks) {
    int i = ks[0];
    center = new int[] {
        db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
            | db[i++] & 0xff,
        db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
            | db[i++] & 0xff
    };

    range = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    visible = db[i++] != 0;
    id = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    color = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    power = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;

    animId = db[i++] << 24 | (db[i++] & 0xff) << 16 | (db[i++] & 0xff) << 8
        | db[i++] & 0xff;
    solid = db[i++] != 0;
    ks[0] = i;
  }
}
