import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen4
{

public static final int STATE_BEFORE_WAVE = 1;
public static final int STATE_WAVE_LIFE = 2;
public static final int STATE_GAME_OVER = 3;
public static final int STATE_AFTER_WAVE = 4;

private static final int SCORE_PER_ENEMY = 10;
private static final int SCORE_PER_LIFE_BONUS = 1000;
private static final int MAX_SHOTS = 10;
private static final int MAX_ENEMIES = 40;


/** The user-controlled projectile. */
private static Projectile player;
/** The enemies. */
private static Projectile [] enemies;
/** The weapon shots. */
private static Projectile [] shots;
private static int shotIndex;

private static int level;
private static int lives;
private static int score;
private static int bonusProgress;
private static int bestScore;

private static int state;

/** Time spent in the current state. */
private static int elapsedTicks;

private static boolean firePressed;
private static boolean quitPressed;
private static boolean menuPressed;

/** The font used for the scores. */
private static BitmapFont font;

/** Sprite that shows the number of lives. */
private static AnimationPlayer lifeIcon;

/** The string that indicates the current level. */
private static String levelLabel;
/** The string shown at the end of the game (when player loses all lives). */
private static String gameOverText;

/** Prefix for the label that shows the best score. */
private static String bestLabel;
/** Prefix for the label that shows the current score. */
private static String scoreLabel;

/** Message shown while the game is paused. */
private static String messageText;

private static boolean unlockNoticeShown;

private static boolean keyFire = false;
private static boolean keyLeft = false;
private static boolean keyRight = false;
private static boolean keyUp = false;
private static boolean keyDown = false;

public static final void initStage (int stage, BitmapFont labelFont)
{
	switch (stage)
	{
		case 0:
			font = labelFont;
			player = new Projectile (1, Device.getWidth() << 7, Device.getHeight() << 7);
			enemies = new Projectile [MAX_ENEMIES];
			shots = new Projectile [MAX_SHOTS];
			break;

		case 1:
			lifeIcon = new AnimationPlayer (ResourceReader.load (196786, true));

			break;

		case 2:
			levelLabel = Device.getString (369) + ' ';
			
			gameOverText = Device.getString (370);

			bestLabel = Device.getString (371) + ' ';

			scoreLabel = Device.getString (372) + ' ';

			messageText = Device.getString (40);

			break;
	}
}

public static final void resetGame()
{
	resetStats();
}

public static final void showResults()
{
	// Pause the game while a wave is being played.

	if (state == STATE_WAVE_LIFE)
		setState (STATE_AFTER_WAVE);
}

private static final void resetStats()
{
	level = 0;

	lives = 3;

	score = 0;
	bonusProgress = 0;

	spawnWave();
}

private static final void spawnWave()
{
	// Start wave of comets (called from resetStats() and update()).

	level++;

	// Destroy all shots and enemies.

	clearShots();

	for (int i = 0; i < enemies.length; i++)
		enemies [i] = null;

	int individualComets = level / 2;
	int smallComets = level % 2;

	int [] position = new int [2];

	for (int i = 0; i < individualComets + smallComets; i++)
	{
		// Find a position at the edge of the screen.

		randomPosition (position);

		// Create an enemy.

		int type = 3;

		if (i < smallComets)
			type = 4;

		Projectile enemy = new Projectile (type, position [0], position [1]);

		// Throw the enemy in a random direction.

		enemy.applyForce (FixedMath.nextRandom (65536), 15000);

		addEnemy (enemy);
	}

	// Reset the user-controlled spaceship.

	resetPlayer();
}

private static void resetPlayer()
{
	player.setPosition (Device.getWidth() << 7, Device.getHeight() << 7);
	player.limitSpeed (0);
	player.setState (1);

	clearKeys();

	setState (STATE_BEFORE_WAVE);
}

private static final void setState (int s)
{
	// Transition to a new game state (see rules in update()).

	state = s;
	elapsedTicks = 0;
	firePressed = false;
	quitPressed = false;
	menuPressed = false;

	Device.clearSoftKeys();

	switch (state)
	{
		case STATE_BEFORE_WAVE:
			Device.setSoftKey (19, 0);
			Device.setSoftKey (13, 0);

			break;

		case STATE_WAVE_LIFE:
			Device.setSoftKey (9, 0);

			break;

		case STATE_GAME_OVER:
			Device.setSoftKey (23, 0);
			Device.setSoftKey (13, 0);

			break;

		case STATE_AFTER_WAVE:
			Device.setSoftKey (15, 0);
			Device.setSoftKey (13, 0);

			break;
	}
}

public static final int update (int delay)
{
	if (quitPressed)
		return 3;

	elapsedTicks += delay;

	switch (state)
	{
		case STATE_BEFORE_WAVE:
		case STATE_AFTER_WAVE:
			// Wait for a key to be pressed.

			if (firePressed)
			{
				setState (STATE_WAVE_LIFE);
				return 2;
			}

			break;

		case STATE_WAVE_LIFE: // Normal state - playing a wave.
		{
			if (menuPressed)
			{
				showResults();
				return STATE_AFTER_WAVE;
			}

			// Player's keys.

			if (keyFire)
			{
				// Launch a missile.

				Projectile shot = new Projectile (2, player.posX, player.posY);

				shot.applyForce (player.angle, 60000);

				if (++shotIndex >= MAX_SHOTS)
					shotIndex = 0;

				shots [shotIndex] = shot;
			}

			if (keyLeft)
				// Rotate left.
				player.turnRate -= 100;

			if (keyRight)
				// Rotate right.
				player.turnRate += 100;

			if (keyUp)
				// Accelerate.
				player.applyForce (player.angle, 1000);

			if (keyDown)
			{
				// Brake.
				player.accelX -= player.velX >> 4;
				player.accelY -= player.velY >> 4;
			}

			keyFire = false;

			// Move all projectiles.

			for (int i = 0; i < enemies.length; i++)
			{
				Projectile enemy = enemies [i];

				if (enemy != null && enemy.state != 3)
					enemy.update (delay);
			}

			for (int i = 0; i < shots.length; i++)
			{
				Projectile shot = shots [i];

				if (shot != null && shot.state != 3)
					shot.update (delay);
			}

			player.update (delay);

			// Check projectile collisions.

			for (int i = 0; i < enemies.length; i++)
			{
				Projectile enemy = enemies [i];

				if (enemy == null || enemy.state == 2 || enemy.state == 3)
					continue; // Skip the already destroyed enemy.

				// Check enemy/shot collisions.

				for (int j = 0; j < shots.length; j++)
				{
					Projectile shot = shots [j];

					if (shot == null || shot.state == 2 || shot.state == 3)
						continue; // Skip the destroyed shot.

					// Test collision.

					if (FixedMath.approxDistance (enemy.posX, enemy.posY, shot.posX, shot.posY) <= enemy.radius + shot.radius)
					{
						// Shot hit enemy, destroy them both.

						score += SCORE_PER_ENEMY;

						// Check if we need to award a free life to the player.

						bonusProgress += SCORE_PER_ENEMY;

						if (bonusProgress >= SCORE_PER_LIFE_BONUS)
						{
							// Award a free life.

							bonusProgress -= SCORE_PER_LIFE_BONUS;
							lives++;

							if (lives > 99) lives = 99;
						}

						// Update high score.

						if (score > bestScore)
						{
							bestScore = score;
						}

						enemy.destroy();
						shot.destroy();
						break;
					}
				}

				// Check enemy/player collision, unless a shot has just destroyed the enemy.

				if (player.state == 1 && enemy.state != 2)
					if (FixedMath.approxDistance (enemy.posX, enemy.posY, player.posX, player.posY) <= enemy.radius + player.radius)
					{
						// Player collided with enemy.

						lives--;

						// Destroy the player.
						player.destroy();
					}
			}

			// Check if the wave is over.

			boolean gameOver = true;

			for (int i = 0; i < enemies.length; i++)
			{
				Projectile enemy = enemies [i];

				if (enemy != null && enemy.state != 3)
				{
					gameOver = false;
					break;
				}
			}

			if (gameOver)
				spawnWave(); // Start a new wave.

			if (player.state == 3)
			{
				if (lives < 0)
				{
					setState (STATE_GAME_OVER); // Game over.

					return STATE_BEFORE_WAVE;
				}

				// Remove all shots.

				clearShots();

				// Move the enemies back to the screen edges.

				int [] position = new int [2];

				for (int i = 0; i < enemies.length; i++)
				{
					Projectile enemy = enemies [i];

					if (enemy == null)
						continue;

					randomPosition (position);

					enemy.setPosition (position [0], position [1]);
				}

				// Reset the spaceship.

				resetPlayer();
			}

			break;
		}

		case STATE_GAME_OVER:
			if (firePressed)
				resetStats();

			break;
	}

	return 0;
}

public static final void render (Graphics g)
{
	// Clear screen.

	g.setColor (0x000000);
	g.fillRect (0, 0, Device.getWidth(), Device.getHeight());

	// Draw the objects in the correct order.

	AnimationPlayer.setOverlay (3, null);

	// Draw enemies.

	for (int i = 0; i < enemies.length; i++)
	{
		Projectile enemy = enemies [i];

		if (enemy != null && enemy.state != 3)
			enemy.render (g);
	}

	// Draw shots.

	for (int i = 0; i < shots.length; i++)
	{
		Projectile shot = shots [i];

		if (shot != null && shot.state != 3)
			shot.render (g);
	}

	// Draw the user-controlled projectile.

	player.render (g);

	// Reset the sprite drawing parameters.

	AnimationPlayer.setOverlay (0, null);
	AnimationPlayer.setRotation (0);
	AnimationPlayer.setScale (1024, 1024);

	final int w = Device.getWidth(), cx = w >> 1;

	// Draw the best score.

	font.drawString (g, bestLabel + bestScore, w, 0, Graphics.RIGHT | Graphics.TOP);

	// Draw the current score.

	font.drawString (g, scoreLabel + score, 0, 0, Graphics.LEFT | Graphics.TOP);

	// Draw the number of lives.

	if (lives > 0)
	{
		int y = (lifeIcon.getBoundsHeight() >> 1);
		y += (y >> 1);

		lifeIcon.draw (g, cx - lifeIcon.getBoundsWidth(), y);

		if (lives > 1)
			lifeIcon.draw (g, cx, y);

		if (lives > 3)
			font.drawString (g, "" + lives, cx + lifeIcon.getBoundsWidth(), y - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
		else if (lives == 3)
			lifeIcon.draw (g, cx + lifeIcon.getBoundsWidth(), y);
	}

	// Draw text panels over the background, if required.

	switch (state)
	{
		case STATE_BEFORE_WAVE:
			drawMessageBox (g, levelLabel + level);
			break;

		case STATE_WAVE_LIFE:
			break;

		case STATE_GAME_OVER:
			drawMessageBox (g, gameOverText);
			break;

		case STATE_AFTER_WAVE:
			drawMessageBox (g, messageText);
			break;
	}
}

private static void drawMessageBox (Graphics g, String s)
{
	// Make the text box three times as tall as the font.

	final int w = Device.getWidth(), h = Device.getHeight(), cx = w >> 1;

	int bw = w / 2, x = (w - bw) >> 1;
	int m = font.getHeight();
	int bh = 3 * m, y = (h - bh) >> 1;

	g.setColor (0x000000);
	g.fillRect (x, y, bw, bh);

	g.setColor (0x0000ff);
	g.drawRect (x, y, bw, bh);

	font.drawString (g, s, cx, y + m, Graphics.TOP | Graphics.HCENTER);
}

public static final void handleKey (int stage, int pressedKey, int gameKey)
{
	if (pressedKey == 3 && stage == 13)
	{
		quitPressed = true;
		return;
	}

	switch (state)
	{
		case STATE_WAVE_LIFE: // Normal state - playing a wave.

			if (pressedKey == 0)
			{
				keyFire = false;
				keyLeft = false;
				keyRight = false;
				keyUp = false;
				keyDown = false;

				if (gameKey == Canvas.KEY_NUM5)
					keyFire = true;

				if (gameKey == Canvas.KEY_NUM4)
					keyLeft = true;

				if (gameKey == Canvas.KEY_NUM6)
					keyRight = true;

				if (gameKey == Canvas.KEY_NUM2)
					keyUp = true;

				if (gameKey == Canvas.KEY_NUM8)
					keyDown = true;
			}
			else if (pressedKey == 1)
				clearKeys();
			else if (pressedKey == 3 && stage == 9)
				menuPressed = true;

			break;

		case STATE_BEFORE_WAVE:
		case STATE_GAME_OVER:
		case STATE_AFTER_WAVE:
			// Continue on the soft keys, or on fire after 400 ms (avoid accidentally skipping messages).

			boolean any = pressedKey == 3 && stage == 19;

			any = any || pressedKey == 3 && stage == 15;
			any = any || pressedKey == 3 && stage == 23;
			any = any || pressedKey == 0 && gameKey == Canvas.KEY_NUM5 && elapsedTicks > 400;

			if (any)
				firePressed = true;

			break;
	}
}

private static final void clearKeys()
{
	keyFire = false;
	keyLeft = false;
	keyRight = false;
	keyUp = false;
	keyDown = false;
}

public static final void addEnemy (Projectile enemy)
{
	// Put the enemy into the first free slot of the enemy array.

	for (int i = 0; i < MAX_ENEMIES; i++)
	{
		if (enemies [i] == null || enemies [i].state == 3)
		{
			enemies [i] = enemy;
			break;
		}
	}
}

private static final void clearShots()
{
	// Remove all shots.

	for (int i = 0; i < shots.length; i++)
		shots [i] = null;
}

private static final void randomPosition (int [] position)
{
	final int w = Device.getWidth(), h = Device.getHeight();
	int x = w, y = h;

	// Find a position at the edge of the screen.

	if (FixedMath.nextRandom (2) == 0)
	{
		// Choose a random X.

		x = FixedMath.nextRandom (x);

		if (FixedMath.nextRandom (2) == 0)
			y = 0;
	}
	else
	{
		// Choose a random Y.

		y = FixedMath.nextRandom (y);

		if (FixedMath.nextRandom (2) == 0)
			x = 0;
	}

	position [0] = x << 8;
	position [1] = y << 8;
}

/**
 * Loads the records from a stream.
 */

public static final void loadRecords (final DataInputStream is) throws IOException
{
	bestScore = is.readInt ();
	unlockNoticeShown = is.readBoolean ();
}

/**
 * Saves the records to an output stream.
 */

public static final void saveRecords (final DataOutputStream os) throws IOException
{
	os.writeInt (bestScore);
	os.writeBoolean (unlockNoticeShown);
}

/**
 * Initializes the records on first-time start.
 */

public static final void resetRecords()
{
	bestScore = 0;
	unlockNoticeShown = false;
}

public static final boolean isBonusUnlocked() 
{
	return ImageRenderer.allUnlocked();
}

public static final boolean isUnlockNoticeShown()
{
	return unlockNoticeShown;
}

public static final void markUnlockNoticeShown()
{
	unlockNoticeShown = true;
}

}
