import javax.microedition.lcdui.Graphics;

public final class CountdownTimer {
	/**
	 * Loads the timer sprites if needed and invalidates the timer
	 */
	public static final void init() {
		if (digitSprites == null)
			digitSprites = new AnimationPlayer[ 2 ];

		if( digitSprites[ 0 ] == null || digitSprite == null ) {
			digitSprites[ 0 ] = new AnimationPlayer( ResourceReader.load( 196685 ) );
			digitSprites[ 1 ] = new AnimationPlayer( ResourceReader.load( 196686 ) );
			digitSprite       = new AnimationPlayer( ResourceReader.load( 196700, true ) );
			digitPositions = digitSprites[0].getCurrentCels();
		}

		remainingMillis = -1;
	}

	/**
	 * Marks the timer invalid if source is null
	 *
	 * Otherwise sets the remaining time to source.repeatDelay - source.stateTime
	 *
	 * @param source The source Sprite
	 */
	public static final void setSource( Vehicle source ) {
		if( source != null )
			remainingMillis = source.repeatDelay - source.stateTime;
		else
			remainingMillis = -1;
	}

	/**
	 * Resets the timer
	 */
	public static final void reset() {
		remainingMillis = -1;
	}

	/**
	 * Updates the timer
	 * @param dt Elapsed delta time since last update
	 */
	public static final void tick( int dt ) {
		remainingMillis -= dt;

		minutes = ( remainingMillis % 3600000 ) / 60000;
		seconds = ( remainingMillis %   60000 ) /  1000;

		digitSprites[ 0 ].update( dt );
		digitSprites[ 1 ].update( dt );
	}

	/**
	 * Draws the timer
	 * @param g Target Graphics
	 */
	public static final void paint( Graphics g ) {
		// don't draw if timer is invalid
		if( remainingMillis < 0 )
			return;

		if( minutes <= 0 && seconds <= 10 )
			digitSprites[1].draw( g, Device.getWidth(), Device.getHeight() );
		else
			digitSprites[0].draw( g, Device.getWidth(), Device.getHeight() );

		digitSprite.resetFrame( minutes );
		digitSprite.draw( g, Device.getWidth() + digitPositions[0].x, Device.getHeight() + digitPositions[0].y );
		digitSprite.resetFrame( seconds/10 );
		digitSprite.draw( g, Device.getWidth() + digitPositions[1].x, Device.getHeight() + digitPositions[1].y );
		digitSprite.resetFrame( seconds%10 );
		digitSprite.draw( g, Device.getWidth() + digitPositions[2].x, Device.getHeight() + digitPositions[2].y );
	}

	private static AnimationPlayer   digitSprite;
	private static AnimationPlayer[] digitSprites;
	private static Behavior[] digitPositions;
	private static int remainingMillis, minutes, seconds;
}
