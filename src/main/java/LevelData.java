/**
 * Parses a level resource: big-endian signed ints for first step, objective animation id and
 * required count, an unsigned-byte count of counted-step ints, a pause flag byte, the gem total,
 * then an unsigned-byte count of records, each a 4-byte id and a type byte choosing whether the
 * Behaviour wraps a Level, SpriteData, ScriptReader or TileMap2.
 */
public final class LevelData
{

	int firstStep;
	int objectiveAnimId;
	int requiredCount;
	int[] countedSteps;
	boolean paused;
	int gemTotal;
	final Behaviour[] behaviours;
	public LevelData( int resourceId, Context context, MapLoader mapLoader )
	{
		int id = resourceId;
		byte[] data = Device.readBytes( id );
		int pos = 0;
		// The top byte is left unmasked so its sign carries; e.g. bytes 00 00 01 02 give 258.
		int part1 = data[ pos++ ] << 24;
		int part2 = part1 | ( ( data[ pos++ ] & 0xff ) << 16 );
		int part3 = part2 | ( ( data[ pos++ ] & 0xff ) << 8 );
		firstStep = part3 | ( data[ pos++ ] & 0xff );
		int part4 = data[ pos++ ] << 24;
		int part5 = part4 | ( ( data[ pos++ ] & 0xff ) << 16 );
		int part6 = part5 | ( ( data[ pos++ ] & 0xff ) << 8 );
		objectiveAnimId = part6 | ( data[ pos++ ] & 0xff );
		int part7 = data[ pos++ ] << 24;
		int part8 = part7 | ( ( data[ pos++ ] & 0xff ) << 16 );
		int part9 = part8 | ( ( data[ pos++ ] & 0xff ) << 8 );
		requiredCount = part9 | ( data[ pos++ ] & 0xff );
		// Counts are one unsigned byte, so 0 to 255 entries; 0 gives an empty array.
		countedSteps = new int[ data[ pos++ ] & 0xff ];
		for ( int idx = 0; idx < countedSteps.length; idx++ )
		{
			countedSteps[ idx ] = ( data[ pos++ ] << 24 ) | ( ( data[ pos++ ] & 0xff ) << 16 ) | ( ( data[ pos++ ] & 0xff ) << 8 ) | ( data[ pos++ ] & 0xff );
		}
		paused = data[ pos++ ] != 0;
		gemTotal = ( data[ pos++ ] << 24 ) | ( ( data[ pos++ ] & 0xff ) << 16 ) | ( ( data[ pos++ ] & 0xff ) << 8 ) | ( data[ pos++ ] & 0xff );
		behaviours = new Behaviour[ data[ pos++ ] & 0xff ];
		for ( int idx = 0; idx < behaviours.length; idx++ )
		{
			int behaviourId = ( data[ pos++ ] << 24 ) | ( ( data[ pos++ ] & 0xff ) << 16 ) | ( ( data[ pos++ ] & 0xff ) << 8 ) | ( data[ pos++ ] & 0xff );
			int behaviourType = data[ pos++ ] & 0xff;
			Behaviour[] behaviours = this.behaviours;
			int slot = idx;
			MapLoader loaderCopy2 = mapLoader;
			Context contextCopy = context;
			int type = behaviourType;
			int behaviourRef = behaviourId;
			Behaviour behaviour = null;
			// A type byte other than 0 to 3 leaves that slot null.
			switch ( type )
			{
			case 0:
				behaviour = new Behaviour(new Level( behaviourRef, contextCopy ) );
				break;
			case 1:
				behaviour = new Behaviour(new SpriteData( behaviourRef, contextCopy ) );
				break;
			case 2:
				behaviour = new Behaviour(new ScriptReader( behaviourRef, contextCopy ) );
				break;
			case 3:
				// Only TileMap2 also takes the map loader.
				behaviour = new Behaviour(new TileMap2( behaviourRef, contextCopy, loaderCopy2 ) );
				break;
			}
			behaviours[ slot ] = behaviour;
		}
	}
}
