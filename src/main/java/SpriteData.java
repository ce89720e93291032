/**
 * Reads a sprite resource: skips 8 bytes, reads a visible flag and a big-endian speed, skips 8
 * more, then a 2-byte frame count and that many frames, each a type byte followed by an ImageFrame
 * (0) or SpriteRecord (1) body.
 */
public final class SpriteData
{
	boolean visible;
	int speed;
	Slot[] frames;
	public SpriteData( int resourceId, Context context )
	{
		int id = resourceId;
		byte[] data = Device.readBytes( id );
		int pos = 0;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		visible = data[ pos++ ] != 0;
		int part1 = data[ pos++ ] << 24;
		int part2 = part1 | ( ( data[ pos++ ] & 0xff ) << 16 );
		int part3 = part2 | ( ( data[ pos++ ] & 0xff ) << 8 );
		speed = part3 | ( data[ pos++ ] & 0xff );
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		pos++;
		int hi = data[ pos++ ] << 8;
		frames = new Slot[ hi | ( data[ pos++ ] & 0xff ) ];
		for ( int idx = 0; idx < frames.length; idx++ )
		{
			int frameType = data[ pos++ ] & 0xff;
			// The one-element array lets the frame constructor advance the shared read position,
			// read back below.
			int[] posRef =
					{
							pos
					};
			Slot[] frameArray = frames;
			int slotIdx = idx;
			int[] ref = posRef;
			byte[] bytes = data;
			Slot slot = null;
			switch (frameType)
			{
			case 0:
				slot = new Slot( new ImageFrame(  bytes, ref ) );
				break;
			case 1:
				slot = new Slot( new SpriteRecord( bytes, ref ) );
				break;
			}
			frameArray[ slotIdx ] = slot;
			pos = posRef[0];
		}
	}
}
