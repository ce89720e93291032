import javax.microedition.lcdui.Graphics;

public final class PlaybackControl
{

	static AnimationPlayer objectiveSprite;
	static AnimationPlayer digitSprite;
	static Behavior[] countCels;
	static int requiredCount;
	static int reachedCount;

	private static int[] timeMarks;
	static int cooldown;
	static boolean active;

	private static int lastPosition;
	private static int lastTarget;

	public static final void reset( int resourceId, int newPosition, int[] newTimeMarks )
	{
		if ( newPosition == -1 )
		{
			newPosition = 0;
		}
		if ( objectiveSprite != null )
		{
			objectiveSprite.release();
			objectiveSprite = null;
		}
		if ( resourceId != -1 )
		{
			objectiveSprite = new AnimationPlayer( ResourceReader.load( resourceId, true ) );
		}
		if ( objectiveSprite != null )
		{
			countCels = objectiveSprite.getCurrentCels();
		}
		PlaybackControl.requiredCount = newPosition;
		if ( lastPosition != PlaybackControl.requiredCount )
		{
			lastPosition = PlaybackControl.requiredCount;
		}
		reachedCount = 0;
		PlaybackControl.timeMarks = newTimeMarks;
		active = false;
	}

	public static final void advanceTo( int value, int mark )
	{
		// Only a registered mark moves the reached count, which never passes the required count
		for ( int i = 0; i < timeMarks.length; i++ )
		{
			if ( timeMarks[ i ] != mark )
			{
				continue;
			}
			if ( value <= requiredCount && reachedCount != requiredCount )
			{
				cooldown = 600;
			}
			reachedCount = Math.min( value, requiredCount );
			if ( lastTarget != reachedCount )
			{
				lastTarget = reachedCount;
			}
			break;
		}
	}

	// Draws the objective progress during play: the level's objective sprite at the screen origin,
	// then the reached and the required count in `digitSprite`, right-aligned on cels
	// 0 and 1 of the objective sprite, one cel width per digit; it blinks while the cooldown runs
	public static final void paint( Graphics g )
	{
		if ( objectiveSprite == null || cooldown % 200 > 100 )
		{
			return;
		}
		objectiveSprite.draw( g, 0, 0 );
		int[] values = { reachedCount, requiredCount };
		for ( int i = 0; i < 2; i++ )
		{
			int x = countCels[ i ].x;
			int value = values[ i ];
			do
			{
				digitSprite.resetFrame( value % 10 );
				digitSprite.draw( g, x, countCels[ i ].y );
				x -= countCels[ i ].width;
				value /= 10;
			}
			while ( value > 0 );
		}
	}

	public static final void decreaseCooldown( int amount )
	{
		if ( cooldown > 0 )
		{
			cooldown = Math.max( cooldown -= amount, 0 );
		}
	}
}
