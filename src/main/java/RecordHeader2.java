/**
 * Reads a 12-byte record of three big-endian ints from raw at outCursor[0], discards the first
 * two, keeps the third as animationId, and advances outCursor[0] by 12.
 */
public final class RecordHeader2 {
	public RecordHeader2( byte[] raw, int[] outCursor ) {
		int pos = outCursor[ 0 ];

		// two 4-byte values, read but not stored
		int[] ranges = {
				( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF ),
				( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF ),
		};

		animationId = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		outCursor[ 0 ] = pos;
	}

	int animationId;
}
