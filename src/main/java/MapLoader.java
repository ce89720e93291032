/**
 * Parses a map resource into TileSet sections. It reads a count byte, then for each section three
 * unsigned bytes (tile count, tiles per row, row count) and one big-endian image resource id per
 * tile. An id of −1 leaves that tile null, and the ImageRefs are created here but not loaded.
 */
public final class MapLoader {
  final TileSet[]   sections;

  public MapLoader (int id, Context c) {
    //parse
    byte[] mapBuf = Device.readBytes (id);

    int position = 0;
    int len = mapBuf[position++] & 0xff;
    sections = new TileSet[len];

    for (int i = 0; i < sections.length; i++) {
      int tileCount = mapBuf[position++] & 0xff;
      int tilesRow = mapBuf[position++] & 0xff;
      int rowCount = mapBuf[position++] & 0xff;

      ImageRef[] images = new ImageRef[tileCount];

      for (int j = 0; j < images.length; j++) {
        int ii = (mapBuf[position++] << 24)
            | ( (mapBuf[position++] & 0xff) << 16)
            | ( (mapBuf[position++] & 0xff) << 8)
            | (mapBuf[position++] & 0xff);

        if (ii != -1) {
          images[j] = new ImageRef (ii);
        }
      }

      sections[i] = new TileSet (images, tilesRow, rowCount);
    }
  }
}
