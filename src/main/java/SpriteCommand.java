/**
 * Decodes one fixed 43-byte sprite record from a byte array, starting at cursor[0] and writing the
 * offset past the record back into cursor[0] so the caller can read the next record. The layout is
 * two position ints, the target and step ids, two flag bytes, then six more ints (half size,
 * bonus, points, color, walk and death animation ids) and a final flip flag. Each flag is true for
 * any nonzero byte.
 */
public final class SpriteCommand {
	int[] position;
	int targetId;
	int stepId;
	boolean lookAhead;
	boolean visible;
	int halfSize;
	int bonus;
	int points;
	int color;
	int walkAnimId;
	int deathAnimId;
	boolean flipped;

	public SpriteCommand(byte[] data, int[] cursor) {
		int offset = cursor[0];

		byte b1 = data[offset++];
		byte b2 = data[offset++];
		byte b3 = data[offset++];
		byte b4 = data[offset++];
		byte b5 = data[offset++];
		byte b6 = data[offset++];
		byte b7 = data[offset++];
		byte b8 = data[offset++];
		// Ints are big-endian: the top byte keeps its sign, and the lower three are masked with
		// 0xFF so a negative byte does not spread ones over the higher bits; bytes FF FF FF FE
		// decode to -2.
		position = new int[] {
				b1 << 0x18 | (b2 & 0xFF) << 0x10 | (b3 & 0xFF) << 8 | b4 & 0xFF,
				b5 << 0x18 | (b6 & 0xFF) << 0x10 | (b7 & 0xFF) << 8 | b8 & 0xFF
		};

		byte b9 = data[offset++];
		byte b10 = data[offset++];
		byte b11 = data[offset++];
		byte b12 = data[offset++];
		targetId = b9 << 0x18 | (b10 & 0xFF) << 0x10 | (b11 & 0xFF) << 8 | b12 & 0xFF;
		byte b13 = data[offset++];
		byte b14 = data[offset++];
		byte b15 = data[offset++];
		byte b16 = data[offset++];
		stepId = b13 << 0x18 | (b14 & 0xFF) << 0x10 | (b15 & 0xFF) << 8 | b16 & 0xFF;

		byte b17 = data[offset++];
		lookAhead = b17 != 0;
		byte b18 = data[offset++];
		visible = b18 != 0;

		byte b19 = data[offset++];
		byte b20 = data[offset++];
		byte b21 = data[offset++];
		byte b22 = data[offset++];
		halfSize = b19 << 0x18 | (b20 & 0xFF) << 0x10 | (b21 & 0xFF) << 8 | b22 & 0xFF;
		byte b23 = data[offset++];
		byte b24 = data[offset++];
		byte b25 = data[offset++];
		byte b26 = data[offset++];
		bonus = b23 << 0x18 | (b24 & 0xFF) << 0x10 | (b25 & 0xFF) << 8 | b26 & 0xFF;

		byte b27 = data[offset++];
		byte b28 = data[offset++];
		byte b29 = data[offset++];
		byte b30 = data[offset++];
		points = b27 << 0x18 | (b28 & 0xFF) << 0x10 | (b29 & 0xFF) << 8 | b30 & 0xFF;
		byte b31 = data[offset++];
		byte b32 = data[offset++];
		byte b33 = data[offset++];
		byte b34 = data[offset++];
		color = b31 << 0x18 | (b32 & 0xFF) << 0x10 | (b33 & 0xFF) << 8 | b34 & 0xFF;

		byte b35 = data[offset++];
		byte b36 = data[offset++];
		byte b37 = data[offset++];
		byte b38 = data[offset++];
		walkAnimId = b35 << 0x18 | (b36 & 0xFF) << 0x10 | (b37 & 0xFF) << 8 | b38 & 0xFF;
		byte b39 = data[offset++];
		byte b40 = data[offset++];
		byte b41 = data[offset++];
		byte b42 = data[offset++];
		deathAnimId = b39 << 0x18 | (b40 & 0xFF) << 0x10 | (b41 & 0xFF) << 8 | b42 & 0xFF;

		byte b43 = data[offset++];
		flipped = b43 != 0;

		cursor[0] = offset;
	}
}
