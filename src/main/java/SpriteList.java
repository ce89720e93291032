/*
 * Keeps a growable pool of Vehicle objects in which the first count slots are live. Slots past
 * count may still hold Vehicles that allocate hands out again instead of constructing new ones.
 * spawn and copy take a slot through allocate and then configure it, remove swaps a unit out of
 * the live range, and clear empties the pool and nulls its slots.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteList {
	public SpriteList() {
		count = 0;
		sprites = new Vehicle[ 30 ];
	}

	public final void clear() {
		for( int i = 0; i < count; ++i ) {
			// Each live unit of kind 0 triggers one Radar.release call.
			if( sprites[ i ].kind == 0 )
				Radar.release();

			sprites[ i ] = null;
		}
		count = 0;
	}

	public final Vehicle spawn( int spriteType, boolean startLeft, int[] frameIds, GameScene scene ) {
		Vehicle s = allocate( scene );
		s.setFrames( frameIds );
		s.reset( spriteType, startLeft );
		return s;
	}

	public final Vehicle copy( Vehicle src, GameScene wb ) {
		if( src != null ) {
			Vehicle s = allocate( wb );
			s.mode = src.mode;
			s.setFrames( src.frameIds );
			// reset runs before the field copies so that they overwrite whatever it set; startLeft
			// is true when the source's facing is 0.
			s.reset( src.kind, src.facing == 0 );
			s.halfHeight    = src.halfHeight;
			s.halfWidth    = src.halfWidth;
			s.timer    = src.timer;
			s.maxSpeed     = src.maxSpeed;
			s.solid    = src.solid;
			s.visible   = src.visible;
			s.thrustEnabled = src.thrustEnabled;
			s.setActive( src.active );
			s.exploded  = src.exploded;

			s.setPosition( src.posX, src.posY );
			s.setVelocity( src.velX, src.velY );
			s.addImpulse( src.pushX, src.pushY );
			s.setDirVector( src.dirX, src.dirY );

			s.altitude    = src.altitude;
			s.bodyDistance      = src.bodyDistance;
			s.slot        = src.slot;
			s.targetId      = src.targetId;
			s.stepId  = src.stepId;
			s.repeatDelay = src.repeatDelay;
			s.setWaypoint( src.waypoint );

			s.state       = src.state;
			s.stateTime      = src.stateTime;
			s.lifeTimer  = src.lifeTimer;
			s.waitTime  = src.waitTime;
			s.facing = src.facing;
			s.shotTemplate   = src.shotTemplate;
			s.startDelay = src.startDelay;
			s.endDelay   = src.endDelay;
			s.shotInterval     = src.shotInterval;
			s.bonus = src.bonus;
			s.points = src.points;
			s.color        = src.color;
			return s;
		}

		return null;
	}

	private Vehicle allocate( GameScene wb ) {
		// expand array
		if( count == sprites.length ) {
			// Grows by 10 slots at a time, e.g. from 30 to 40 when a 31st unit is needed.
			Vehicle[] tmp = new Vehicle[ count + 10 ];
			for( int i = 0; i < sprites.length; ++i )
				tmp[ i ] = sprites[ i ];
			sprites = tmp;
		}

		// allocate new Sprite if needed
		if( sprites[ count ] == null )
			sprites[ count ] = new Vehicle( wb );
		++count;

		// return new sprite
		return sprites[ count - 1 ];
	}

	public final void shiftAll( int dt ) {
		for( int i = 0; i < count; ++i )
			sprites[ i ].animDelta += dt;
	}

	public final void remove( Vehicle obj ) {
		for( int i = 0; i < count; ++i ) {
			if( obj == sprites[ i ] ) {
				// Swaps the removed unit into the last live slot and shrinks count, so the order
				// of live units changes and the removed object is the next one allocate reuses. An
				// object not in the live range is ignored.
				Vehicle tmp = sprites[count - 1];
				sprites[count - 1] = obj;
				sprites[i] = tmp;
				--count;
				obj.setWaypoint( null );
				return;
			}
		}
	}

	public final void draw( Graphics g, Camera cam, boolean checkPath ) {
		if( checkPath ) {
			for( int i = 0; i < count; ++i ) {
				Vehicle sprite = sprites[ i ];

				// With checkPath, only units in state 100 or with an active waypoint are drawn, so
				// every live unit's waypoint must be non-null here.
				if( sprite.state == 100 || sprite.waypoint.active )
					sprite.draw( g, cam );
			}
		} else {
			for( int i = 0; i < count; ++i )
				sprites[ i ].draw( g, cam );
		}
	}

	/**
	 * Returns the first live unit whose targetId matches, or null.
	 */
	public final Vehicle findById( int id ) {
		for( int i = 0; i < count; ++i )
			if( sprites[ i ].targetId == id )
				return sprites[ i ];

		return null;
	}

	Vehicle[] sprites;
	int count;
}
