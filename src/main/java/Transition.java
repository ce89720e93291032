import javax.microedition.lcdui.Graphics;

public final class Transition
{

public static final int STATE_OFF = 0;
public static final int STATE_TRANSITION = 1;
public static final int STATE_FINISHED = 2;

public static final int TRANSITION_MASK_NORMAL = 0;

public static final int TRANSITION_MASK_ADAPTIVE = 1;

public static final int TRANSITION_DITHERING_FLASHING = 2;

public static final int TRANSITION_DITHERING_DITHERED = 3;

public static final int TRANSITION_CUT_NORMAL = 4;

public static final int TRANSITION_CUT_ADAPTIVE = 5;

private static AnimationPlayer image;
private static int transitionType;

private static int duration;

private static int state = STATE_OFF;

private static int elapsed;
private static int color;

private static boolean finished;
private static boolean drawPattern = true;

// Temporary array used when drawing a pattern.

private static int [] pixels;

// Used by fillPixels() to avoid recomputing the pattern if not needed.

private static int cachedAlpha = -1;
private static int cachedColor = -1;
private static TiledBackground background;

/**
 * Initialize the screen clearing/image transition
 */

public static final void startTransition (final int type, final int duration, final int color, int imageID)
{
	if (pixels == null)
		pixels = new int [32 * 32];

	// Transition setup

	transitionType = type;
	
	image = new AnimationPlayer (ResourceReader.load (imageID));
		
	if (transitionType == TRANSITION_CUT_NORMAL || transitionType == TRANSITION_CUT_ADAPTIVE)
		background = new TiledBackground (imageID);
	
	Transition.duration = duration;

	// Save transition color

	Transition.color = color;

	// Set transition state

	state = STATE_TRANSITION;

	// Reset transition time

	elapsed = 0;
	finished = false;
}

/**
 * Updates the state of the transition.
 */

public static final int update (final int timeDelta)
{
	if (state == STATE_TRANSITION)
	{
		elapsed += timeDelta;

		// Color the dither mask according to the elapsed time.

		if (transitionType == TRANSITION_DITHERING_FLASHING)
			// Fade to the color.
			fillPixels (Math.min (255 * elapsed / duration, 255), color);
		else if (transitionType == TRANSITION_DITHERING_DITHERED)
			fillPixels (Math.max (255 - 255 * elapsed / duration, 0), color);

		if (finished)
			// Transition is finished.
			state = STATE_FINISHED;
		else if (elapsed >= duration)
		{
			// Transition is complete.
			// Adaptive masked transitions finish one update later.

			elapsed = duration;

			if (transitionType == TRANSITION_MASK_ADAPTIVE)
				finished = true;
			else
				state = STATE_FINISHED;
		}
	}

	return state;
}

/**
 * Draw the correct transition according to the transition style.
 */

public static final void render (final Graphics g)
{
	// Draw the graphic transition.

	if (state == STATE_OFF)
		return;

	switch (transitionType)
	{
		case TRANSITION_DITHERING_FLASHING:
		case TRANSITION_DITHERING_DITHERED:
			if (drawPattern)
			{
				// Get the screen size and draw pattern onto background.

				final int w = Device.getWidth(), h = Device.getHeight();

				for (int x = 0; x < w; x += 32)
					for (int y = 0; y < h; y += 32)
						Device.drawRGB (g, pixels, 0, 32, x, y, 32, 32, true);
			}

			break;

		case TRANSITION_MASK_NORMAL:
		case TRANSITION_MASK_ADAPTIVE:
			drawTransition (g, true);
			break;

		case TRANSITION_CUT_NORMAL:
		case TRANSITION_CUT_ADAPTIVE:
			drawTransition (g, false);
			break;
	}
}

/**
 * Draw a scaling transition.
 */

private static void drawTransition (final Graphics g, final boolean clean)
{
	final int screenWidth = Device.getWidth();
	final int screenHeight = Device.getHeight();

	// Fill with a solid color.

	g.setColor (color);

	// Cover the whole screen once finished.

	if (finished)
	{
		drawBackgroundArea (g, 0, 0, screenWidth, screenHeight);
		return;
	}
	
	// Compute the scale (1024 is full size).

	int scale = (elapsed << 10) / duration;

	if (transitionType == TRANSITION_MASK_ADAPTIVE || transitionType == TRANSITION_CUT_ADAPTIVE)
		scale = 1024 - scale;

	if (clean && image != null)
		scale *= 3;

	// Compute the center position.

	int cx = screenWidth >> 1;
	int cy = screenHeight >> 1;

	// Compute the image size.

	int imageWidth = screenWidth;
	int imageHeight = screenHeight;

	if (clean && image != null)
	{
		imageWidth = image.getBoundsWidth();
		imageHeight = image.getBoundsHeight();
	}

	// Compute the scaled size used to draw the background area.

	int scaledWidth = (imageWidth * scale) >> 10;
	int scaledHeight = (imageHeight * scale) >> 10;
	int tempWidth2 = scaledWidth >> 1;
	int tempHeight2 = scaledHeight >> 1;
	int tempStartWidth = cx - tempWidth2;
	int tempStartHeight = cy - tempHeight2;

	if (clean && image != null)
	{
		image.drawWithOverrides (g, tempStartWidth, tempStartHeight, -8355712, 0, ((scale << 10) >> 10));
	}

	// Draw the background around the scaled rectangle.

	if (tempStartHeight > 0)
		drawBackgroundArea (g, 0, 0, screenWidth, tempStartHeight);

	if (tempStartHeight + scaledHeight < screenHeight)
		drawBackgroundArea (g, 0, tempStartHeight + scaledHeight, screenWidth, screenHeight - tempStartHeight - scaledHeight);

	if (tempStartWidth > 0)
		drawBackgroundArea (g, 0, 0, tempStartWidth, screenHeight);

	if (tempStartWidth + scaledWidth < screenWidth)
		drawBackgroundArea (g, tempStartWidth + scaledWidth, 0, screenWidth - tempStartWidth - scaledWidth, screenHeight);

	if (transitionType == TRANSITION_CUT_ADAPTIVE)
		drawImageClipped (g, -cx, -cy, cx, cy, elapsed, duration);
	else if (transitionType == TRANSITION_CUT_NORMAL)
		drawImageClipped (g, cx, cy, cx * 3, cy * 3, elapsed, duration);
}

/**
 * Draw one of the background areas around the central screen.
 */

private static void drawBackgroundArea (final Graphics g, final int x, final int y, final int width, final int height)
{
	// Draw specified background area according to transition type.

	switch (transitionType)
	{
		case TRANSITION_MASK_NORMAL:
		case TRANSITION_MASK_ADAPTIVE:
			g.fillRect (x, y, width, height);

			break;

		case TRANSITION_CUT_NORMAL:
		case TRANSITION_CUT_ADAPTIVE:
			background.drawTiledClipped (g, 0, 0, x, y, width, height);
			break;
	}
}

/**
 * Draw at a position interpolated between the start and end points by the elapsed time.
 */

private static void drawImageClipped (final Graphics g, final int x, final int y, final int w, final int h, int clipW, int clipH)
{
	if (clipW > clipH)
		clipW = clipH;
	
	ImageRenderer.paintSprites (g, ResourceReader.interpolate (x, w, clipW, clipH), ResourceReader.interpolate (y, h, clipW, clipH), null);
}

/**
 * Generate a pattern used for dithering.
 */

private static void fillPixels (final int alpha, final int color)
{
	if (cachedAlpha != alpha || cachedColor != color)
	{
		// Set alpha for every pixel in the dither mask.

		for (int i = 0; i < pixels.length; i++)
			pixels [i] = (alpha << 24) | color;

		// Remember the values to avoid refilling the dither mask.

		cachedAlpha = alpha;
		cachedColor = color;
	}
}

}
