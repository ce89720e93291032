/**
 * Holds a group of tile images together with their tile width and height.
 */
public final class TileSet
{
    final ImageRef[] tiles;
    final int tileWidth;
    final int tileHeight;
    
    public TileSet(final ImageRef[] tiles, final int column, final int row) {
        this.tiles = tiles;
        this.tileWidth = column;
        this.tileHeight = row;
    }
}
