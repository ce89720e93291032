import javax.microedition.lcdui.Graphics;

public final class ScoreDisplay
{

private static AnimationPlayer digitFont;

/**
 * Array containing the digit cel positions.
 */

private static Behavior [] digitPositions;

/**
 * Score value to draw.
 */

private static int currentValue = 0;

private static int displayedValue = 0;

/**
 * Load the digit sprites.
 */

public static final void loadDigits()
{
	// Get a reference to the resource queue.

	final ResourceQueue resources = ResourceQueue.getInstance();

	final AnimationPlayer scoreSprites = resources.get (196702);

	if (digitFont == null)
		digitFont = new AnimationPlayer (ResourceReader.load (196700, true));

	digitPositions = scoreSprites.getCurrentCels();
}

/**
 * Refresh the score value.
 */

public static final void refresh()
{
	// Get the current value.

	currentValue = LevelProgress.getLevelScore();

	// Do nothing, if the value has not changed.

	if (displayedValue != currentValue)
	{
		displayedValue = currentValue;
	}
}

/**
 * Draw the value using digit sprites.
 */

public static final void drawNumber (final Graphics g)
{
	// Start with the last digit position.

	int value = currentValue;
	int width = Device.getWidth();
	int digits = digitPositions.length - 1;

	// Make sure that even a score of 0 is drawn.

	if (currentValue == 0)
	{
		digitFont.resetFrame (0);
		digitFont.draw (g, width + digitPositions [digits].x, digitPositions [digits].y);
	}

	// Draw the digit cels onto the Graphics object supplied.

	while (value > 0)
	{
		int digit = value % 10;

		digitFont.resetFrame (digit);
		digitFont.draw (g, width + digitPositions [digits].x, digitPositions [digits].y);

		value /= 10;
		--digits;
	}
}

/**
 * Set the score to 0.
 */

public static void reset()
{
	currentValue = 0;
}

}
