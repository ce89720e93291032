import javax.microedition.lcdui.Graphics;

// The planet-mode engine of one level group (Level, SpriteData, ScriptReader): every SpriteData
// frame is a Gravity body, the script's units move in mode 1 around the body whose surface is
// nearest, and a following camera shows them over the background AnimationListener prepared.
public final class MapEngine implements GameScene {

	public final void clear() {
		world.clearUnits();
		bodies = new Gravity[ 0 ];
	}

	public final void restart() {
		world.dirty = false;

		// stop the active unit and move it onto the arrival unit (a door's arrival point)
		if( world.activeUnit != null ) {
			world.activeUnit.state = 2;
			world.activeUnit.stop();

			if( world.arrivalUnit != null )
				world.activeUnit.setPosition( world.arrivalUnit.posX, world.arrivalUnit.posY );
		}

		Radar.setTrailEnabled( true );
	}

	public final void tick( int dt ) {
		// wait for any pending scrolls
		if( world.applyScroll( dt ) )
			return;

		if( world.inputEnabled || !world.dirty ) {
			world.dirty = true;

			int nUpdates  = 1;
			int dt2 = dt;

			// split large steps into several steps of at most 25 ms
			if( dt > 25 ) {
				nUpdates  = dt/25;

				if( dt%25 != 0 )
					nUpdates++;

				dt2 = dt/nUpdates;
			}

			while( --nUpdates >= 0 ) {
				world.processHeldKeys();

				for( int i = 0; i < world.unitPool.count; ++i ) {
					Vehicle sprite = world.unitPool.sprites[ i ];

					// skip sprites in state 0 and of kind 11
					if( sprite.state != 0 && sprite.kind != 11 ) {
						attract( sprite );
						sprite.update( dt2 );
					}
				}
			}

			world.autoEngage();

			PlaybackControl.decreaseCooldown( dt );
		}

		world.unitPool.shiftAll( dt );

		camera.update( dt );

		if( Assets.starsShown )
			for( int i = 0; i < Assets.starSprites.length; ++i )
				Assets.starSprites[ i ].update( dt );

		for( int i = 0; i < bodies.length; ++i )
			if( bodies[ i ].source != null )
				bodies[ i ].source.update( dt );
	}

	// hands a unit to the active body whose surface is nearest to it
	private void attract( Vehicle unit ) {
		Gravity nearest = null;
		int best = Integer.MAX_VALUE;

		for( int i = 0; i < bodies.length; ++i ) {
			Gravity b = bodies[ i ];
			if( !b.active ) continue;

			int d = FixedMath.approxDistance( b.centerX, b.centerY, unit.posX, unit.posY ) - ( b.range << 6 );
			if( d < best ) {
				best = d;
				nearest = b;
			}
		}

		if( nearest != null )
			unit.setWaypoint( nearest );
	}

	public final void render( Graphics g ) {
		// don't render if a repaint isn't pending
		if( !world.dirty ) return;

		int w = Device.getWidth();
		int h = Device.getHeight();
		int size = Math.max( w, h );
		int camX = camera.getCamX();
		int camY = camera.getCamY();

		// sky: the gradient colour for the player's height above its body
		g.setColor( Gradient.lookup( world.activeUnit.altitude, 0, SKY_HEIGHT ) );
		g.fillRect( 0, 0, w, h );

		// far dots drift at a quarter of the camera's speed
		g.setColor( KeyCodes.dotColor );
		for( int i = 0; i < KeyCodes.dots.length; ++i ) {
			int x = wrap( ( KeyCodes.dots[ i ][ 0 ] - ( camX << 3 ) ) >> 11, size );
			int y = wrap( ( KeyCodes.dots[ i ][ 1 ] - ( camY << 3 ) ) >> 11, size );
			g.fillArc( x - 2, y - 2, 5, 5, 0, 360 );
		}

		// stars at an eighth of the camera's speed
		if( Assets.starsShown )
			for( int i = 0; i < Assets.starSprites.length; ++i )
				Assets.starSprites[ i ].draw( g, wrap( Assets.starPositions[ i ][ 0 ] - ( camX >> 9 ), size ),
						wrap( Assets.starPositions[ i ][ 1 ] - ( camY >> 9 ), size ) );

		if( Assets.backdrop != null )
			Assets.backdrop.draw( g, w >> 1, h >> 1 );

		// draw bodies: their animation as vector shapes tinted with color, or a disc of that colour
		int scale = camera.scaleValue( 1024, true );
		for( int i = 0; i < bodies.length; ++i ) {
			Gravity b = bodies[ i ];
			if( !b.active || !b.visible ) continue;

			int x = camera.toScreenX( b.centerX >> 6, b.centerY >> 6 );
			int y = camera.toScreenY( b.centerX >> 6, b.centerY >> 6 );
			if( b.source != null ) {
				AnimationPlayer.setOverlay( 3, null );
				AnimationPlayer.setTint( b.color );
				AnimationPlayer.setScale( scale, scale );
				AnimationPlayer.setRotation( ( -camera.getAngle() << 8 ) / 360 << 8 );
				b.source.draw( g, x, y );
				AnimationPlayer.setOverlay( 0, null );
			} else {
				int r = camera.scaleValue( b.range, true );
				g.setColor( b.color );
				g.fillArc( x - r, y - r, r << 1, r << 1, 0, 360 );
			}
		}

		// draw sprites, except those on an inactive body
		for( int i = 0; i < world.unitPool.count; ++i ) {
			Vehicle s = world.unitPool.sprites[ i ];
			if( s == world.activeUnit ) continue;
			if( s.waypoint != null && !s.waypoint.active && s.state != 100 ) continue;
			s.draw( g, camera );
		}
		world.activeUnit.draw( g, camera );

		AnimationPlayer.setOverlay( 0, null );
		AnimationPlayer.setRotation( 0 );
		AnimationPlayer.setScale( 0x400, 0x400 );
		AnimationPlayer.setTint( 0xFF808080 );
	}

	private static int wrap( int v, int size ) {
		v %= size;
		return v < 0 ? v + size : v;
	}

	public final void onKey( int type, int number ) {
		world.handleKey( type, number );
	}

	public final void resetInput() {
		world.resetInput();
	}

	public final void populate() {
		world.dirty = false;
		world.unitPool.count = 0;

		// the look-ahead of airborne units runs on CameraController's vehicle
		CameraController.createCamera();

		// one body per SpriteData frame
		bodies = new Gravity[ sprite.frames.length ];
		for( int i = 0; i < bodies.length; ++i )
			bodies[ i ] = createBody( sprite.frames[ i ] );

		// create sprites
		for( int i = 0; i < script.commands.length; ++i ) {
			Vehicle s = world.createUnit( script.commands[ i ] );
			if( s != null ) {
				s.setPosition( s.posX<<6, s.posY<<6 );
				s.mode = 1;
				attract( s );
			}
		}

		// initialize camera
		camera = new Camera();
		camera.setViewSize( Device.getWidth(), Device.getHeight() );
		camera.setTarget( world.activeUnit );
		camera.snapToTarget();

		// hand the camera to the unit controller
		world.camera = camera;
	}

	// a body from an ImageFrame (kind 0) or a SpriteRecord (kind 1): a circle of radius range
	// (pixels) that applyGravity pushes units out of, drawn with its animation or as a disc
	private static Gravity createBody( Slot frame ) {
		Gravity b = new Gravity();
		int anim;

		if( frame.kind == 0 ) {
			ImageFrame f = (ImageFrame) frame.payload;
			b.setCenter( f.center[ 0 ] << 6, f.center[ 1 ] << 6 );
			b.range = f.range;
			b.active = f.active;
			b.visible = f.visible;
			b.locked = f.locked;
			b.solid = f.solid;
			b.id = f.id;
			b.tileWidth = f.tileWidth;
			b.tileHeight = f.tileHeight;
			b.power = f.power;
			b.spin = f.spin;
			b.spinning = f.spinning;
			b.color = f.color;
			anim = f.animId;
		} else {
			SpriteRecord r = (SpriteRecord) frame.payload;
			b.setCenter( r.center[ 0 ] << 6, r.center[ 1 ] << 6 );
			b.range = r.range;
			b.active = b.visible = r.visible;
			b.id = r.id;
			b.color = r.color;
			b.power = r.power;
			anim = r.animId;
			b.solid = r.solid;
			b.tileWidth = b.tileHeight = -1;
		}

		b.effects = new int[][] { { 5, 0, 0, 0, 0, 0, b.range } };
		if( anim != -1 )
			b.source = new AnimationPlayer( ResourceReader.load( anim, true ), true );
		return b;
	}

	public final void finishLevel() {
		world.finishLevel();
	}

	public final Vehicle spawnUnit( int spriteType, int[] u26Frames ) {
		return world.unitPool.spawn( spriteType, true, u26Frames, this );
	}

	public final Vehicle copyUnit( Vehicle copy ) {
		return world.unitPool.copy( copy, this );
	}

	public final Vehicle findUnit( int type ) {
		return world.unitPool.findById( type );
	}

	public final Gravity getBody( int id ) {
		for( int i = 0; i < bodies.length; ++i )
			if( bodies[ i ].id == id )
				return bodies[ i ];

		return null;
	}

	public final Vehicle getActiveUnit() {
		return world.activeUnit;
	}

	public final Camera getCamera() {
		return camera;
	}

	public final void requestScene() {
		listener.onCommand( 102, null);
	}

	public final void showMessage() {
		listener.onCommand( 101, null);
	}

	public final void sendCommand( int layer ) {
		listener.onCommand( layer, null);
	}

	public final void setListener( AnimationListener listener ) {
		world.eventBus = listener;
		this.listener = listener;
	}

	public final void setInputEnabled( boolean visible ) {
		world.inputEnabled = visible;
	}

	public final void quitLevel() {
		listener.onCommand( 104, world.activeUnit);
	}

	public final void removeUnit( Vehicle unit ) {
		world.unitPool.remove( unit );
	}

	public final Vehicle findArrivalUnit( int x ) {
		return world.findUnitById( x );
	}

	public final void sendMessage( int layer, Vehicle animation ) {
		listener.onMessage( layer, animation );
	}

	public final boolean isPaused() {
		return world.paused;
	}

	public final void clearUnits() {
		world.clearUnits();
	}

	// height above a body (world units) at which the sky reaches the gradient's end colour
	private static final int SKY_HEIGHT = 7040 << 2;

	SpriteData   sprite;
	ScriptReader script;
	private Gravity[] bodies = new Gravity[ 0 ];
	private Camera camera;
	private AnimationListener listener;
	UnitController world = new UnitController( this );
}
