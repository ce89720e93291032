/**
 * Parses one fixed-length 100-byte record from raw, starting at outCursor[0], into unit settings:
 * a two-value position, two ids, three flags, sizes, animation ids, speed, delays and shot
 * parameters, then a final flag. Every int is read big-endian as a signed 32-bit value, and each
 * flag is a single byte. outCursor[0] is advanced to just after the record, so consecutive records
 * can be read by passing the same cursor array again.
 */
public final class HeaderData {
	// reads big-endian values from raw starting at outCursor[0] and advances outCursor[0] past them
	public HeaderData( byte[] raw, int[] outCursor ) {
		// If fewer than 100 bytes remain, an array index exception is thrown before outCursor[0]
		// is written, so the caller's cursor stays at the record start.
		int pos = outCursor[ 0 ];

		// two 4-byte values
		position = new int[] {
				( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF ),
				( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF ),
		};
		// The top byte is not masked, so its sign carries into bit 31: bytes 00 00 01 2C give 300,
		// and FF FF FF FE give -2.
		targetId = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		stepId      = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		// Any nonzero byte reads as true.
		lookAhead = raw[ pos++ ] != 0;
		active = raw[ pos++ ] != 0;
		visible = raw[ pos++ ] != 0;

		halfSize = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		facing  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		points    = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		color   = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		walkAnimId     = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		runAnimId    = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		panicAnimId    = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		panicTurnAnimId = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		ramAnimId = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		ramTurnAnimId   = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		maxSpeed   = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		startDelay = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		endDelay  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		shotInterval      = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		// Four bytes at this point are stepped over unread, so the shot fields that follow are
		// taken from their proper offsets.
		pos += 4; // skipped 4-byte value

		shotRange  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		shotDistance = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		shotDirection  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		shotSpeed = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		shotLifeTime  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		flipped = raw[ pos++ ] != 0;

		// pos is now outCursor[0] + 100.
		outCursor[ 0 ] = pos;
	}

	/**
	 * Holds the two ints from the record's first eight bytes, in file order.
	 */
	int[] position;
	int targetId, stepId, halfSize, facing, points, color, walkAnimId, runAnimId, panicAnimId;
	int panicTurnAnimId, ramAnimId, ramTurnAnimId, maxSpeed, startDelay, endDelay, shotInterval;
	int shotRange, shotDistance, shotDirection, shotSpeed, shotLifeTime;
	boolean lookAhead, active, visible, flipped;
}
