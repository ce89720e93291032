import javax.microedition.lcdui.Graphics;

public final class PlaybackControl
{

	static AnimationPlayer currentFrames;
	static AnimationPlayer current;
	static Behavior[] frameSets;
	static int position;
	static int targetIndex;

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
		if ( currentFrames != null )
		{
			currentFrames.release();
			currentFrames = null;
		}
		if ( resourceId != -1 )
		{
			currentFrames = new AnimationPlayer( ResourceReader.load( resourceId, true ) );
		}
		if ( currentFrames != null )
		{
			frameSets = currentFrames.getCurrentCels();
		}
		PlaybackControl.position = newPosition;
		if ( lastPosition != PlaybackControl.position )
		{
			String _debug = "" + PlaybackControl.position;
			lastPosition = PlaybackControl.position;
		}
		targetIndex = 0;
		PlaybackControl.timeMarks = newTimeMarks;
		active = false;
		String _debug = "" + targetIndex;
	}

	public static final void advanceTo( int value, int mark )
	{
		// Only a registered mark moves the target, which never passes the current position
		for ( int i = 0; i < timeMarks.length; i++ )
		{
			if ( timeMarks[ i ] != mark )
			{
				continue;
			}
			if ( value <= position && targetIndex != position )
			{
				cooldown = 600;
			}
			targetIndex = Math.min( value, position );
			if ( lastTarget != targetIndex )
			{
				String _debug = "" + targetIndex;
				lastTarget = targetIndex;
			}
			break;
		}
	}

	// Draws the objective progress during play: the level's objective sprite at the screen origin,
	// then the reached and the required count in the digit sprite `current`, right-aligned on cels
	// 0 and 1 of the objective sprite, one cel width per digit; it blinks while the cooldown runs
	public static final void paint( Graphics g )
	{
		if ( currentFrames == null || cooldown % 200 > 100 )
		{
			return;
		}
		currentFrames.draw( g, 0, 0 );
		int[] values = { targetIndex, position };
		for ( int i = 0; i < 2; i++ )
		{
			int x = frameSets[ i ].x;
			int value = values[ i ];
			do
			{
				current.resetFrame( value % 10 );
				current.draw( g, x, frameSets[ i ].y );
				x -= frameSets[ i ].width;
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
