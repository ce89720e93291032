public final class HeaderData {
	// reads big-endian values from raw starting at outCursor[0] and advances outCursor[0] past them
	public HeaderData( byte[] raw, int[] outCursor ) {
		int pos = outCursor[ 0 ];

		// two 4-byte values
		ranges = new int[] {
				( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF ),
				( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF ),
		};
		length = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		id      = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		looping = raw[ pos++ ] != 0;
		visible = raw[ pos++ ] != 0;
		enabled = raw[ pos++ ] != 0;

		capacity = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		version  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		width    = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		height   = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		mode     = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		speed    = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		delay    = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		startX = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		startY = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		endX   = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		endY   = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		layerCount = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		tileCount  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		flags      = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		pos += 4; // skipped 4-byte value

		extraFirst  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		extraSecond = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		extraThird  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		extraFourth = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );
		extraFifth  = ( raw[ pos++ ] << 24 ) | ( ( raw[ pos++ ] & 0xFF ) << 16 ) | ( ( raw[ pos++ ] & 0xFF ) << 8 ) | ( raw[ pos++ ] & 0xFF );

		hasExtra = raw[ pos++ ] != 0;

		outCursor[ 0 ] = pos;
	}

	int[] ranges;
	int length, id, capacity, version, width, height, mode, speed, delay;
	int startX, startY, endX, endY, layerCount, tileCount, flags;
	int extraFirst, extraSecond, extraThird, extraFourth, extraFifth;
	boolean looping, visible, enabled, hasExtra;
}
