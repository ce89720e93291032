/**
 * Parses a script resource read through Device into a header and a list of typed commands. The
 * header is 23 fixed bytes, of which this code uses byte 9 as the tint flag, bytes 10 to 13 as a
 * big-endian tint color and bytes 22 and 23 as the command count. Each command starts with a tag
 * byte that selects one of nine record types.
 */
public final class ScriptReader {
	int tintColor;
	boolean tinted;
	Tagged[] commands;

	public ScriptReader(int id, Context context) {
		byte[] data = Device.readBytes(id);
		int offset = 0;

		byte b1 = data[offset++];
		byte b2 = data[offset++];
		byte b3 = data[offset++];
		byte b4 = data[offset++];
		byte b5 = data[offset++];
		byte b6 = data[offset++];
		byte b7 = data[offset++];
		byte b8 = data[offset++];
		byte b9 = data[offset++];
		tinted = b9 != 0;
		byte b10 = data[offset++];
		byte b11 = data[offset++];
		byte b12 = data[offset++];
		byte b13 = data[offset++];
		tintColor = b10 << 0x18 | (b11 & 0xFF) << 0x10 | (b12 & 0xFF) << 8 | b13 & 0xFF;
		byte b14 = data[offset++];
		byte b15 = data[offset++];
		byte b16 = data[offset++];
		byte b17 = data[offset++];
		byte b18 = data[offset++];
		byte b19 = data[offset++];
		byte b20 = data[offset++];
		byte b21 = data[offset++];
		byte b22 = data[offset++];
		byte b23 = data[offset++];

		int length = b22 << 8 | b23 & 0xFF;
		commands = new Tagged[length];

		for (int i = 0; i < commands.length; i++) {
			// The one-element cursor array lets each record constructor advance the shared offset;
			// an unknown tag leaves a null entry and the offset just past the tag.
			int tag = data[offset++] & 0xFF;
			int[] cursor = new int[] { offset };
			commands[i] = tag == 0 ? new Tagged(new RecordHeader(data, cursor))
					: tag == 1 ? new Tagged(new SpriteCommand(data, cursor))
							: tag == 2 ? new Tagged(new FrameHeader(data, cursor))
									: tag == 3 ? new Tagged(new StreamHeader(data, cursor))
											: tag == 4 ? new Tagged(new HeaderData(data, cursor))
													: tag == 5 ? new Tagged(new MovementRecord(data, cursor))
															: tag == 6 ? new Tagged(new BossRecord(data, cursor))
																	: tag == 7 ? new Tagged(new TimingRecord(data, cursor))
																			: tag == 8 ? new Tagged(new ItemRecord(data, cursor))
																					: null;

			offset = cursor[0];
		}
	}
}
