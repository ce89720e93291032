/*
 * Runs one level of a horizontally wrapping tile world. populate builds units from the script
 * commands and sets up the camera. tick advances units in sub-steps and keeps each solid unit near
 * the active unit across the wrap seam. render draws tiles and units only after tick has marked
 * the world dirty. The UnitController in world receives this scene's camera and listener, and most
 * scene methods forward to it or send the listener a numbered command. level and settings must be
 * assigned before populate, restart or render run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameScene {

	/**
	 * Copies the level's tile array and grid size into TileMap's static fields, using
	 * worldTileWidth/worldTileHeight rather than the level's own tile size; render still uses
	 * level.tileWidth/tileHeight.
	 */
	public final void restart() {
		world.dirty = false;

		// stop the active unit and move it onto the arrival unit
		if( world.activeUnit != null ) {
			world.activeUnit.state = 2;
			world.activeUnit.stop();

			if( world.arrivalUnit != null )
				world.activeUnit.setPosition( world.arrivalUnit.posX, world.arrivalUnit.posY );
		}

		ImageRef[] tileImages = level.tiles;
		int tileCols  = level.columns;
		int tileRows  = level.rows;
		int tileSizeX = worldTileWidth;
		int tileSizeY = worldTileHeight;
		TileMap.tiles    = tileImages;
		TileMap.columns  = tileCols;
		TileMap.rows     = tileRows;
		TileMap.tileWidth     = tileSizeX;
		TileMap.tileHeight    = tileSizeY;

		Radar.setTrailEnabled( false );
		camera.setFixedPoint( false );
	}

	public final void tick( int dt ) {
		// wait for any pending scrolls
		if( world.applyScroll( dt ) )
			return;

		// The simulation runs only while input is enabled or the world has not yet been marked
		// dirty. Setting dirty here lets render draw the result. With input disabled, no further
		// step runs until dirty is cleared again, which restart and populate do.
		if( world.inputEnabled || !world.dirty ) {
			world.dirty = true;

			// Example: dt 60 gives 60/25 = 2 steps, the remainder 10 makes it 3, each of 20 ms. dt
			// 70 gives 3 steps of 23 ms, so the 1 ms lost by integer division is not simulated.
			// For dt at most 25, one step of dt is used.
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
					if( sprite.state != 0 && sprite.kind != 11 )
						sprite.update( dt2 );
				}
			}

			// wrap the active unit's x into [0, wrapSize)
			int abs = world.activeUnit.posX;
			while( abs < 0 ) abs += wrapSize;
			while( abs >= wrapSize ) abs -= wrapSize;
			// wrapSize must be positive, or the wrap loops above never end.
			world.activeUnit.setPosition( abs, world.activeUnit.posY );

			world.autoEngage();

			// notify when the active unit's y drops below 0
			if( world.activeUnit.posY < 0 )
				listener.onCommand( 105, null);

			PlaybackControl.decreaseCooldown( dt );
		}

		// Animation time and the camera advance every frame, even when the simulation above was
		// skipped.
		world.unitPool.shiftAll( dt );

		camera.update( dt );

		int abs = world.activeUnit.posX;
		for( int i = 0; i < world.unitPool.count; ++i ) {
			Vehicle sprite = world.unitPool.sprites[ i ];

			// skip the active unit and sprites in state 0
			if( sprite == world.activeUnit || sprite.state == 0 ) continue;

			// only solid sprites are wrapped
			if( !sprite.solid ) continue;

			// pick the wrapped copy closest to the active unit
			int x = sprite.posX;
			while( x < 0 ) x += wrapSize;
			while( x >= wrapSize ) x -= wrapSize;

			// Example with wrapSize 1000: the active unit is at 950 and a sprite at 20. The direct
			// distance is 930, but 20+1000 is only 70 away, so the sprite moves to 1020 and sits
			// beside the unit instead of across the world.
			int currentDist = FixedMath.absDiff( x, abs );
			if( FixedMath.absDiff( x+wrapSize, abs ) < currentDist )
				x += wrapSize;
			else if( FixedMath.absDiff( x-wrapSize, abs ) < currentDist )
				x -= wrapSize;

			// set new position
			sprite.setPosition( x, sprite.posY );
		}
	}

	public final void render( Graphics g ) {
		// don't render if a repaint isn't pending
		if( !world.dirty ) return;

		// clear bg
		Gradient.fillGradient( g, 0, 0, Device.getWidth(), Device.getHeight(), 38369, 16515009, 4, true );

		// draw tiles
		ImageRef[] tiles = level.tiles;
		int nCols   = level.columns;
		int nRows   = level.rows;
		// offsetX/offsetY are the world coordinates at the screen's top-left corner. tx/ty pick
		// the first tile, and doffx/doffy give the pixel offset into it.
		int offsetX = -camera.toScreenX( 0, 0 );
		int offsetY = -camera.toScreenY( 0, 0 );
		int tileW   = level.tileWidth;
		int tileH   = level.tileHeight;

		int doffx   = offsetX%tileW;
		int doffy   = offsetY%tileH;
		int ntx     = Device.getWidth()/tileW  + 1;
		int nty     = Device.getHeight()/tileH + 1;
		int tx      = offsetX/tileW;
		int ty      = offsetY/tileH;

		int dx = -tileW - doffx;
		// Both loops run from -1 to ntx/nty inclusive, drawing one extra tile on each side so
		// partly visible tiles at both edges are covered, including those shifted by a negative
		// remainder.
		for( int i = -1; i <= ntx; dx += tileW, ++i ) {
			int dy = -tileH - doffy;
			for( int j = -1; j <= nty; dy += tileH, ++j ) {
				// wrap horizontally
				int iTileX = tx + i;
				while( iTileX < 0 ) iTileX += nCols;
				while( iTileX >= nCols ) iTileX -= nCols;

				// clamp
				int iTileY = ty + j;
				// Rows above or below the map repeat the top or bottom row instead of wrapping.
				if( iTileY < 0 ) iTileY = 0;
				if( iTileY >= nRows ) iTileY = nRows - 1;

				ImageRef r;
				Image img;
				// Tiles are stored row by row. A null entry, or one without a loaded image, leaves
				// that cell showing the gradient.
				if( ((r = tiles[iTileX+iTileY*nCols]) != null) &&
						((img = r.image) != null)
						)
					g.drawImage( img, dx, dy, Graphics.TOP | Graphics.LEFT );
			}
		}

		// draw sprites
		for( int i = 0; i < world.unitPool.count; ++i ) {
			Vehicle s = world.unitPool.sprites[ i ];
			if( s == world.activeUnit ) continue;
			s.draw( g, camera );
		}
		// The active unit is drawn after all others so it appears on top.
		world.activeUnit.draw( g, camera );

		// Puts the shared AnimationPlayer overlay, rotation, scale and tint back to fixed values
		// after the sprite draws.
		AnimationPlayer.setOverlay( 0, null );
		AnimationPlayer.setRotation( 0 );
		AnimationPlayer.setScale( 0x400, 0x400 );
		AnimationPlayer.setTint( 0xFF808080 );
	}

	public final void onKey( int type, int number ) {
		world.handleKey( type, number );
	}

	public final void resetInput() {
		world.resetInput();
	}

	/**
	 * Resetting count leaves earlier Vehicle objects in the array for SpriteList.allocate to
	 * reuse.
	 */
	public final void populate() {
		world.dirty = false;
		world.unitPool.count = 0;

		// the look-ahead of airborne units runs on CameraController's vehicle
		CameraController.createCamera();

		// create sprites
		for( Tagged gi : settings.commands ) {
			Vehicle s = world.createUnit( gi );
			if( s != null ) {
				// Script coordinates are scaled by 64 (a shift by 6), so 10 becomes 640, and then
				// the unit gets heading 90 and mode 2.
				s.setPosition( s.posX<<6, s.posY<<6 );
				s.setHeading( 90 );
				s.mode = 2;
			}
		}

		// initialize camera
		camera = new Camera();
		camera.enableSnap();
		camera.setViewSize( Device.getWidth(), Device.getHeight() );
		// world.activeUnit must be set by this point; it becomes the camera target and is snapped
		// to at once.
		camera.setTarget( world.activeUnit );
		camera.snapToTarget();

		// hand the camera to the unit controller
		world.camera = camera;

		// apply tint to all sprites
		if( settings.tinted ) {
			// OR-ing in 0xFF000000 forces the top byte on, e.g. tintColor 0x123456 becomes
			// 0xFF123456.
			int tint = 0xFF000000 | settings.tintColor;
			for( int i = 0; i < world.unitPool.count; ++i ) {
				Vehicle s = world.unitPool.sprites[ i ];
				s.color = tint;
			}
		}
	}

	public final void finishLevel() {
		world.finishLevel();
	}

	/**
	 * Units spawned through the scene always start with startLeft true.
	 */
	public final Vehicle spawnUnit( int spriteType, int[] u26Frames ) {
		return world.unitPool.spawn( spriteType, true, u26Frames, this );
	}

	public final Vehicle copyUnit( Vehicle copy ) {
		return world.unitPool.copy( copy, this );
	}

	public final Vehicle findUnit( int type ) {
		return world.unitPool.findById( type );
	}

	/**
	 * Always returns null in this scene.
	 */
	public final Gravity getBody( int i ) {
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

	/**
	 * The same listener goes to the unit controller and to this scene, which uses it for every
	 * command and message sent below.
	 */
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

	TileMap2    level;
	ScriptReader settings;
	private Camera camera;
	/**
	 * wrapSize is the world width used to wrap unit x positions; worldTileWidth/worldTileHeight
	 * only feed TileMap in restart.
	 */
	int worldTileWidth, worldTileHeight, wrapSize;
	private AnimationListener listener;
	UnitController world = new UnitController( this );
}
