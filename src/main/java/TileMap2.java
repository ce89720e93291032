/**
 * Builds a tile grid from a byte resource. The resource gives a big-endian column count and row
 * count, then indices into the loader's tile-set sections, then one signed byte per cell. Tile
 * size comes from the first referenced set. A cell of -1 stays null, and any other value is a
 * running index across the sets in order, so with sets of 4 and 6 tiles, index 5 resolves to tile
 * 1 of the second set. That tile is loaded with the context and then stored.
 */
public final class TileMap2 {
   int columns;
   int rows;
   ImageRef[] tiles;
   final int tileWidth;
   final int tileHeight;

   public TileMap2(int resourceId, Context context, MapLoader loader) {
      byte[] data = Device.readBytes(resourceId);
      int offset = 0;
      this.columns = data[offset++] << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
      this.rows = data[offset++] << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
      int setCount = data[offset++] & 255;
      TileSet[] sets = new TileSet[setCount];

      for(int i = 0; i < setCount; ++i) {
         int sectionIndex = data[offset++] & 255;
         sets[i] = loader.sections[sectionIndex];
      }

      this.tileWidth = sets[0].tileWidth;
      this.tileHeight = sets[0].tileHeight;
      this.tiles = new ImageRef[this.columns * this.rows];

      for(int i = 0; i < this.tiles.length; ++i) {
         int tileIndex = data[offset++];
         if(tileIndex != -1) {
            // the index runs across all tile sets; find the set it falls into
            int setIndex = -1;
            TileSet set;
            int length;
            do {
               ++setIndex;
               set = sets[setIndex];
               length = set.tiles.length;
            } while((tileIndex -= length) >= 0);

            ImageRef tile = set.tiles[tileIndex + length];
            tile.load(context);
            this.tiles[i] = tile;
         }
      }

   }
}
