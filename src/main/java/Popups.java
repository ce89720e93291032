import javax.microedition.lcdui.Graphics;

public final class Popups
{

/**
 * The table of active popups: position, age counter and digits.
 */

static int [][] popups;

static int digitSpacing;

static int scrollY;

static int [] digits;

/**
 * Combo message sprite.
 */

static AnimationPlayer comboSprite;

/**
 * Font used for the popup digits.
 */

static AnimationPlayer popupFont;

/**
 * Digits used for displaying the combo multiplier.
 */

static AnimationPlayer digitSprites;

static int comboTimer;

static boolean popupsAlive;

private static int lastWave;

/**
 * Create a popup with a points number.
 * @param bioclass Current object.
 */

public static final void addPopup (final Vehicle bioclass)
{
	// Don't draw if the number of hits is too low.

	if (bioclass.points <= 0)
		return;

	// Calculate the points earned for the object.

	int pointsEarned = 0;

	switch (bioclass.kind)
	{
		case 2:
			pointsEarned = bioclass.points;
			break;

		case 7:
			pointsEarned = bioclass.points;
			break;

		case 8:
		case 9:
			pointsEarned = bioclass.points * LevelProgress.getComboMultiplier();
			break;
	}

	// Store points in the popups array.

	final int count = splitDigits (pointsEarned);
	final int [] newarray = new int [3 + count];

	newarray [0] = bioclass.posX;
	newarray [1] = bioclass.posY;

	// Age counter of the popup.

	newarray [2] = 0;

	for (int i = 0; i < count; ++i)
		newarray [3 + i] = digits [i];

	// Look for a free spot in an existing array.

	addPopupEntry (newarray);
}

/**
 * Split a score into digits.
 */

static final int splitDigits (int n)
{
	// Write individual digits into the array until the number is fully split.

	int i = 0;

	do
	{
		digits [i] = n % 10;
		n /= 10;

		++i;
	}

	while (n > 0);

	return i;
}

/**
 * Adds an entry to the list.
 */

static final void addPopupEntry (final int [] newarray)
{
	// Create the popup table if it is not already present.

	if (popups == null)
		popups = new int [5] [];

	// Look for a free spot in an existing array.

	int entry = -1;

    if (popups != null)
		for (int i = 0; i < popups.length; ++i)
			if (popups [i] == null)
			{
				entry = i;
				break;
			}

	// Increase array size to store another popup.

	if (entry == -1)
	{
		final int [][] old = popups;

        popups = new int [old.length + 3] [];

		for (int i = 0; i < old.length; ++i)
			popups [i] = old [i];

		entry = old.length + 1;
	}

	// Store popup in the popup array.

	popups [entry] = newarray;
}

/**
 * Return true if the popup has not faded out.
 */

static final boolean isPopupAlive (final int entry)
{
	// Return false if the entry is not active.

	if (popups [entry] == null)
		return false;

	// Remove the popup once its counter exceeds 1200.

	if (popups [entry] [2] > 1200)
	{
		popups [entry] = null;
		return false;
	}

	return true;
}

/**
 * Render popup effects.
 * @param g Graphics on which they are drawn.
 * @param camera Camera used to find the screen position.
 */

public static final void renderPopups (final Graphics g, final Camera camera)
{
	// Nothing to draw if the array was not allocated.

	if (popups == null)
		return;

	// Draw the combo message if there is a big combo.

	final int waveNumber = LevelProgress.getComboMultiplier();

	if (waveNumber > 1 && LevelProgress.isComboActive (AnimationListener.mPlayTime))
	{
		// Restart the message when the multiplier changes.

		if (lastWave != waveNumber)
		{
			comboSprite.resetFrame (0);

			// Store last multiplier value.

			lastWave = waveNumber;

			// Reset timer count.

			comboTimer = 0;
		}

		// Compute the display offset.

		int offset = Math.min (comboTimer >> 5, Device.getHeight() >> 4);

		int pop = (Device.getHeight() >> 1) - (Device.getHeight() >> 3);

		pop -= offset;

		// Show the message centered horizontally.

		int kib = Device.getWidth();

		kib >>= 1;

		comboSprite.draw (g, kib, pop);

		// Get the cel positions and if not empty use as coordinates for the digits.

		final Behavior [] cels = comboSprite.getCurrentCels();

		if (cels != null && cels.length > 0)
		{
			int i0 = waveNumber / 10;
			boolean first = i0 > 0;

			if (first)
			{
				// Display first (tens number) digit.

				digitSprites.resetFrame (i0);

				digitSprites.draw (g, kib + cels [0].x, pop + cels [0].y);
			}

			int j = first ? 1 : 0;

			digitSprites.resetFrame (waveNumber % 10);

			digitSprites.draw (g, kib + cels [j].x, pop + cels [j].y);
		}
	}
	else
	{
		// Disable message.

		lastWave = 0;
		comboTimer = 0;
	}

	for (int i = 0; i < popups.length; ++i)
	{
		// Skip the popup if it is not alive.

		if (!isPopupAlive (i))
			continue;

		// Find screen position.

		int screenX = camera.toScreenX (popups [i] [0] >> 6, popups [i] [1] >> 6);
		int screenY = camera.toScreenY (popups [i] [0] >> 6, popups [i] [1] >> 6);

		screenY -= scrollY;

		int x;

		// Draw the digits of the number.

		int currentDigit = 3;

		x = screenX;

		while (currentDigit < popups [i].length)
		{
			popupFont.resetFrame (popups [i] [currentDigit]);

			popupFont.draw (g, x - (currentDigit - 3) * digitSpacing, screenY);

			++currentDigit;
		}

		// Draw the symbol (frame 10) after the digits.

		popupFont.resetFrame (10);

		popupFont.draw (g, x - (currentDigit - 3) * digitSpacing, screenY);
	}
}

}
