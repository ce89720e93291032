import javax.microedition.lcdui.Graphics;

/**
 * Manages the tiled background image.
 */

public final class TiledBackground
{

/**
 * The tile image.
 */

private AnimationPlayer tiles;

/**
 * ID of the loaded tile image.
 */

private int imageId = -1;

private int clipX;
private int clipY;
private int clipWidth;
private int clipHeight;

/**
 * Constructor.
 */

public TiledBackground (final int aImageId)
{
	// Load the tile.

	if (aImageId != -1 && aImageId != imageId)
	{
		imageId = aImageId;
		tiles = new AnimationPlayer (ResourceReader.load (aImageId, true));
	}
}

/**
 * Updates the tile.
 */

public final void setFrame (final int index)
{
	// Do nothing if a graphic was not loaded.

	if (tiles == null)
		return;

	tiles.update (index);
}

/**
 * Redraw the tiled background to the whole screen.
 */

public final void drawTiled (final Graphics g, final int x0, final int y0)
{
	// Do not draw if a graphic was not loaded.

	if (tiles == null)
		return;

	drawTileRegion (g, x0, y0, 0, 0, Device.getWidth(), Device.getHeight());
}

/**
 * Redraws the tiled background to the specified clip.
 */

public final void drawTiledClipped (final Graphics g, final int x0, final int y0,
									final int clipLeft, final int clipTop, final int clipWidth, final int clipHeight)
{
	// Do not draw if a graphic was not loaded.

	if (tiles == null)
		return;

	// Buffer the current clipping region.

	clipX = g.getClipX();
	clipY = g.getClipY();
	this.clipWidth = g.getClipWidth();
	this.clipHeight = g.getClipHeight();

	// Tile the background into the given region.

	drawTileRegion (g, 0, 0, clipLeft, clipTop, clipWidth, clipHeight);

	// Reset the clipping region.

	g.setClip (clipX, clipY, this.clipWidth, this.clipHeight);
}

/**
 * Tile the background.
 */

private final void drawTileRegion (final Graphics g, final int x0, final int y0,
        						   final int clipLeft, final int clipTop, final int clipWidth, final int clipHeight)
{
	// Set clipping region.

	g.setClip (clipLeft, clipTop, clipWidth, clipHeight);

	// Check the width and height of the graphic, then tile it.

	final int albumWidth = tiles.getBoundsWidth();
	final int tractionY = tiles.getBoundsHeight();
	final int x = tiles.getAnchorX();
	final int y = tiles.getAnchorY();
	int xOffset = x0 % albumWidth;
	int yOffset = y0 % tractionY;

	// Shift positive offsets back so the tiling starts left of and above the region.

	if (xOffset > 0)
		xOffset -= albumWidth;

	if (yOffset > 0)
		yOffset -= tractionY;

	// Draw the tiled background.

	for (int screenY = yOffset + (clipTop - clipTop % tractionY); screenY < clipTop + clipHeight; screenY += tractionY)
		for (int screenX = xOffset + (clipLeft - clipLeft % albumWidth); screenX < clipLeft + clipWidth; screenX += albumWidth)
			tiles.draw (g, screenX + x, screenY + y);
}

}
