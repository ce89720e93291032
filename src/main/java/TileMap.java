/**
 * Answers tile queries on a grid that wraps horizontally and is clamped vertically. findTileEdge
 * measures the vertical distance from a world point to the nearest solid-to-empty boundary in its
 * column.
 */
public final class TileMap {
    static ImageRef[] tiles;
    static int columns;
    static int rows;
    static int tileWidth;
    static int tileHeight;
    static int originX;
    static int originY;
    static boolean wrapping;
    static boolean showGrid;

    static final ImageRef getTile(int x, int y) {
        // For example, with 10 columns, x -3 wraps to 7. Rows outside the map reuse the top or
        // bottom row.
        while (x < 0) {
            x += columns;
        }
        while (x >= columns) {
            x -= columns;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= rows) {
            y = rows - 1;
        }
        return TileMap.tiles[x + y * columns];
    }

    /**
     * With tileHeight 16 and worldY 40, the row is 2 and the start offset is 8. If row 2 is empty
     * and row 3 solid, the result is 8, the distance down to row 3. If rows 2 and 1 are solid and
     * row 0 empty, the result is -24, the distance up to the top of row 1.
     */
    public static int findTileEdge(int worldX, int worldY) {
        int edgeOffset = 0;

        int col = worldX / TileMap.tileWidth;
        int row = worldY / TileMap.tileHeight;

        int startRow = row;
        edgeOffset = (row + 1) * TileMap.tileHeight - worldY;

        if (isSolid(col, startRow)) {
            edgeOffset -= TileMap.tileHeight;

            // Because rows are clamped, a solid top row stays solid past the edge; the bound on
            // row stops the loop there.
            while (row >= -1) {
                row--;
                if (!isSolid(col, row)) {
                    break;
                }
                edgeOffset -= TileMap.tileHeight;
            }
        } else {
            while (row <= TileMap.rows) {
                row++;
                if (isSolid(col, row)) {
                    break;
                }
                edgeOffset += TileMap.tileHeight;
            }
        }

        return edgeOffset;
    }

    private static boolean isSolid(int col, int row) {
        ImageRef tile = getTile(col, row);
        // A null tile counts as empty.
        if (tile == null) {
            return false;
        }
        if (tile.solid != 0) {
            return true;
        }
        return false;
    }
}
