/*
 * Draws a nine-slice frame from an AnimationPlayer sprite, so a box of any size around a point
 * gets a tiled centre, tiled edges and fixed corners. The constructor works out where the centre
 * cell sits inside the sprite bounds, and setFrame advances the player. drawFrame then draws the
 * same sprite many times, each clipped to one piece of the grid.
 */
import javax.microedition.lcdui.Graphics;

public final class NineSliceRenderer {
    private AnimationPlayer source;
    private int originX;
    private int originY;
    /**
     * marginX/marginY are relative to the anchor; adding originX/originY gives the left and top
     * border widths (offsetX/offsetY in drawFrame).
     */
    private int marginX;
    private int marginY;
    private int cellWidth;
    private int cellHeight;

    /**
     * Anchor and slice values are read once here, so later changes to the player's anchor or base
     * cel are not picked up.
     */
    public NineSliceRenderer(AnimationPlayer player) {
        this.source = player;
        Behavior behavior = player.findBaseCel(0);
        this.originX = player.getAnchorX();
        this.originY = player.getAnchorY();
        if (behavior != null) {
            this.marginX = behavior.x;
            this.marginY = behavior.y;
            this.cellWidth = behavior.width;
            this.cellHeight = behavior.height;
        } else {
            // No slice defined: split the bounds into a 3x3 grid
            int regionWidth = player.getBoundsWidth() / 3;
            int regionHeight = player.getBoundsHeight() / 3;
            // Any remainder from dividing by three goes to the centre cell. Example: bounds width
            // 20 gives regionWidth 6 and cellWidth 8, which leaves a 6-pixel border on each side.
            this.cellWidth = regionWidth + (player.getBoundsWidth() % 3);
            this.cellHeight = regionHeight + (player.getBoundsHeight() % 3);
            // Subtracting originX makes offsetX in drawFrame come out as regionWidth, the same as
            // in the defined-slice case.
            this.marginX = regionWidth - this.originX;
            this.marginY = regionHeight - this.originY;
        }
    }

    public final void setFrame(int frame) {
        source.update(frame);
    }

    /**
     * The box is width by height, centred on (x,y). Borders and corners are drawn outside it, so
     * the whole frame covers more area than the box.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height, int transform) {
        // The clip is saved because each piece below replaces it with setClip. It is restored at
        // the end so that later drawing is not limited to the last corner.
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipWidth = g.getClipWidth();
        int savedClipHeight = g.getClipHeight();
        int offsetX = originX + marginX;
        int offsetY = originY + marginY;
        int drawX = x - (width >> 1);
        int drawY = y - (height >> 1);
        int cols = 1;
        int rows = 1;
        int tileWidth = width;
        int tileHeight = height;
        if (width > cellWidth) {
            tileWidth = cellWidth;
            // This is the ceiling of width/cellWidth. Example: width 20 with cellWidth 8 gives 2+1
            // = 3 columns, and the last one is cut to 20-16 = 4 pixels.
            cols = width / cellWidth + ((width % cellWidth > 0) ? 1 : 0);
        }
        if (height > cellHeight) {
            tileHeight = cellHeight;
            rows = height / cellHeight + ((height % cellHeight > 0) ? 1 : 0);
        }
        // Draw main body
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The last column or row takes whatever is left, so the tiles fill exactly width
                // by height.
                int drawWidth = (col == cols - 1) ? width - col * tileWidth : tileWidth;
                int drawHeight = (row == rows - 1) ? height - row * tileHeight : tileHeight;
                int tileX = col * tileWidth;
                int tileY = row * tileHeight;
                g.setClip(drawX + tileX, drawY + tileY, drawWidth, drawHeight);
                // The draw point is the tile corner plus originX minus offsetX. This moves the
                // sprite so that the part offsetX in from its left bound, the centre cell, falls
                // inside the tile clip.
                source.draw(g, drawX + tileX + originX - offsetX, drawY + tileY + originY - offsetY);
            }
        }
        // Top left corner
        g.setClip(drawX - offsetX, drawY - offsetY, offsetX, offsetY);
        source.draw(g, drawX - offsetX + originX, drawY - offsetY + originY);
        // Top edge
        for (int col = 0; col < cols; col++) {
            int drawWidth = (col == cols - 1) ? width - col * tileWidth : tileWidth;
            int drawHeight = offsetY;
            int tileX = col * tileWidth;
            g.setClip(drawX + tileX, drawY - offsetY, drawWidth, drawHeight);
            source.draw(g, drawX + tileX + originX - offsetX, drawY - offsetY + originY);
        }
        // Top right corner
        g.setClip(drawX + width, drawY - offsetY, source.getBoundsWidth() - offsetX - cellWidth, offsetY);
        source.draw(g, drawX + width + originX - offsetX - cellWidth, drawY - offsetY + originY);
        // Draw left border
        for (int row = 0; row < rows; row++) {
            int drawWidth = offsetX;
            int drawHeight = (row == rows - 1) ? height - row * tileHeight : tileHeight;
            int tileY = row * tileHeight;
            g.setClip(drawX - offsetX, drawY + tileY, drawWidth, drawHeight);
            source.draw(g, drawX - offsetX + originX, drawY + tileY + originY - offsetY);
        }
        // Draw right border
        for (int row = 0; row < rows; row++) {
            // Both the right border and the bottom pieces stay fixed in size. They are drawn from
            // the part of the sprite past the centre cell.
            int drawWidth = source.getBoundsWidth() - offsetX - cellWidth;
            int drawHeight = (row == rows - 1) ? height - row * tileHeight : tileHeight;
            int tileX = drawX + width;
            int tileY = row * tileHeight;
            g.setClip(tileX, drawY + tileY, drawWidth, drawHeight);
            source.draw(g, tileX + originX - source.getBoundsWidth() + drawWidth, drawY + tileY + originY - offsetY);
        }
        // Bottom left corner
        g.setClip(drawX - offsetX, drawY + height, offsetX, source.getBoundsHeight() - offsetY - cellHeight);
        source.draw(g, drawX - offsetX + originX, drawY + height + originY - offsetY - cellHeight);
        // Bottom edge
        for (int col = 0; col < cols; col++) {
            int drawWidth = (col == cols - 1) ? width - col * tileWidth : tileWidth;
            int drawHeight = source.getBoundsHeight() - offsetY - cellHeight;
            int tileX = col * tileWidth;
            int tileY = drawY + height;
            g.setClip(drawX + tileX, tileY, drawWidth, drawHeight);
            source.draw(g, drawX + tileX + originX - offsetX, tileY + originY - offsetY - cellHeight);
        }
        // Bottom right corner
        g.setClip(drawX + width, drawY + height, source.getBoundsWidth() - offsetX - cellWidth, source.getBoundsHeight() - offsetY - cellHeight);
        source.draw(g, drawX + width + originX - offsetX - cellWidth, drawY + height + originY - offsetY - cellHeight);
        // Restore clip
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public final int getCenterX() {
        // This returns half the total border width. Example: (20-8)>>1 = 6.
        return (source.getBoundsWidth() - cellWidth) >> 1;
    }

    public final int getCenterY() {
        return (source.getBoundsHeight() - cellHeight) >> 1;
    }
}
