/**
 * Reads one fixed-layout record from a shared byte buffer at the offset in pos[0] and leaves
 * pos[0] just past it, so records can be read back to back. The layout is a two-int position, two
 * ints, three flag bytes, twenty ints from halfSize to shotLifeTime and a final flag byte, 100
 * bytes in all; ints are big-endian signed and a flag is true for any nonzero byte.
 */
public final class StreamHeader
{

	int[] position;
	int targetId, stepId;
	boolean lookAhead, active, visible;
	int halfSize, facing, points;
	int color, walkAnimId, runAnimId;
	int panicAnimId, panicTurnAnimId, ramAnimId;
	int ramTurnAnimId, maxSpeed, startDelay, endDelay, shotInterval, shotAnimId;
	int shotRange, shotDistance, shotDirection, shotSpeed, shotLifeTime;
	boolean flipped;
	public StreamHeader( byte[] bytes, int[] pos )
	{
		// Reads use a local offset stored back only at the end, so an index exception from a short
		// buffer leaves pos[0] where the caller set it.
		int offset = pos[ 0 ];
		// Java evaluates operands left to right, so the offset++ reads inside one expression take
		// bytes in order; the first two ints become position[0] and position[1].
		position = new int[]
				{
						( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff ),
						( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff )
				};
		// The top byte is not masked, keeping the sign: bytes FF FF FF FE give -2, 00 00 01 00
		// give 256.
		targetId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		stepId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		// Three flag bytes in a row, each true when nonzero.
		lookAhead = bytes[ offset++ ] != 0;
		active = bytes[ offset++ ] != 0;
		visible = bytes[ offset++ ] != 0;
		// From here twenty ints follow in declaration order, 80 bytes.
		halfSize = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		facing = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		points = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		color = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		walkAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		runAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		panicAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		panicTurnAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		ramAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		ramTurnAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		maxSpeed = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		startDelay = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		endDelay = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotInterval = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotAnimId = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotRange = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotDistance = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotDirection = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotSpeed = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		shotLifeTime = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		// The last byte, at offset 99 from where this record starts.
		flipped = bytes[ offset++ ] != 0;
		pos[ 0 ] = offset;
	}
}
