/**
 * Holds a group of tile images together with the column and row values given for it.
 */
public final class TileSet
{
    final ImageRef[] tiles;
    final int column;
    final int row;
    
    public TileSet(final ImageRef[] tiles, final int column, final int row) {
        this.tiles = tiles;
        this.column = column;
        this.row = row;
    }
}
