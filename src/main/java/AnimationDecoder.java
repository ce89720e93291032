/**
 * Parses and stores the frames and commands
 * of an animation block
 */
public final class AnimationDecoder {

	/**
	 * Bounding boxes that correspond to the sprite frames contained in 
	 * animation.
	 */
	Behavior[] frames;
	
	/**
	 * Animation commands; element 0 holds the command type
	 */
	int[][] entries;

	/**
	 * Only the Android path sets empty arrays here, so on other platforms frames and entries stay
	 * null until parse assigns them.
	 */
	public AnimationDecoder(boolean isAndroid) {
		if(isAndroid) {
			frames = new Behavior[0];
			entries = new int[0][];
		}
	}
	
	/**
	 * Returns subsequent index to resume parsing from
	 */
	public final int parse(final byte[] animationBank, 
			int animIndex, boolean isAndroid, boolean fullColor) {

		// Skip header: two bytes on Android, four otherwise
		animIndex++;
		// Together with the shared increment above, this skips two header bytes on Android, or
		// four when the else branch adds three more.
		if(isAndroid) {
			animIndex++;
			
		} else {
			animIndex++;
			animIndex++;
			animIndex++;
		}
		
		// Number of frames
		int numFrames = animationBank[animIndex++] & 0xFF;
		// Bounding boxes
		frames = new Behavior[numFrames];
		// Each frame record is one ID byte plus a box. On Android the box is four bytes, five
		// bytes per frame. Otherwise it is four big-endian 16-bit words, nine bytes per frame.
		for(int i = 0; i < numFrames; ++i) {
			// Frame ID
			int id = animationBank[animIndex++] & 0xFF;

			// Bounding box
			short x;
			short y;
			int w;
			int h;
			if(isAndroid) {
				// x and y keep the sign of the byte, so 0xFF reads as -1, while w and h are masked
				// to the range 0 to 255.
				x = animationBank[animIndex++];
				y = animationBank[animIndex++];
				w = animationBank[animIndex++] & 0xFF;
				h = animationBank[animIndex++] & 0xFF;
			} else {
				// The high byte is shifted left 8 and OR'd with the masked low byte, then narrowed
				// to short. For example, bytes 0xFF, 0xFE give -2. w and h are narrowed as well,
				// so a stored width above 32767 comes out negative.
				x = (short)((animationBank[animIndex++] << 8) 
						| (animationBank[animIndex++] & 0xFF));
				y = (short)((animationBank[animIndex++] << 8) 
						| (animationBank[animIndex++] & 0xFF));
				w = (short)((animationBank[animIndex++] << 8) 
						| (animationBank[animIndex++] & 0xFF));
				h = (short)((animationBank[animIndex++] << 8) 
						| (animationBank[animIndex++] & 0xFF));
			}
			// Add frame
			frames[i] = new Behavior(x, y, w, h, id);
		}
		
		// Number of commands
		int numCommands = animationBank[animIndex++] & 0xFF;
		entries = new int[numCommands][];
		
		// One two-slot array is reused by every type 1 command as the output of decodeFrame, so
		// its values are copied into the entry right after each call.
		int[] decompressRet = new int[2];
		
		for(int i = 0; i < numCommands; i++) {
			// Type 1 and type 9 entries hold two coordinates and then two derived values. Type 8
			// entries vary in length. Every other type fills six slots, with the opCode in slot 1.
			byte entryType = animationBank[animIndex++];
			int[] entry = null;
			
			if(entryType == 1) {
				entry = new int[5];
				if(isAndroid) {
					entry[1] = animationBank[animIndex++];
					entry[2] = animationBank[animIndex++];
				} else {
					entry[1] = (short)((animationBank[animIndex++] << 8) 
							| (animationBank[animIndex++] & 0xFF));
					entry[2] = (short)((animationBank[animIndex++] << 8) 
							| (animationBank[animIndex++] & 0xFF));
				}

				// The high nibble gives size minus one, and the low nibble is passed on
				// separately. For example, 0x23 gives size 3 and low nibble 3.
				int shift = animationBank[animIndex++] & 0xFF;
				int shiftL = shift >> 4;
				
				int size = shiftL + 1;
				// Four bytes are combined big-endian. The first byte is not masked, so its sign
				// carries into the top of the int.
				int datA = animationBank[animIndex++] << 24 
						| ((animationBank[animIndex++] & 0xFF) << 16)
						| ((animationBank[animIndex++] & 0xFF) << 8)
						| (animationBank[animIndex++] & 0xFF);
				
				final int bits = animationBank[animIndex++] & 0xFF;
				
				ResourceReader.decodeFrame(datA, bits, shift & 0xF, size, 
						fullColor, decompressRet);
				// Results of decodeFrame
				entry[3] = decompressRet[0];
				entry[4] = decompressRet[1];
			} else if(entryType == 9) {
				entry = new int[5];
				
				if(isAndroid) {
					entry[1] = animationBank[animIndex++];
					entry[2] = animationBank[animIndex++];
				} else {
					entry[1] = (short)((animationBank[animIndex++] << 8) 
							| (animationBank[animIndex++] & 0xFF));
					entry[2] = (short)((animationBank[animIndex++] << 8) 
							| (animationBank[animIndex++] & 0xFF));
				}
				
				// Slot 3 is one signed byte. Slot 4 is a 32-bit big-endian value that is replaced
				// by its decodeValue result.
				entry[3] = animationBank[animIndex++];
				entry[4] = animationBank[animIndex++] << 24 
						| ((animationBank[animIndex++] & 0xFF) << 16)
						| ((animationBank[animIndex++] & 0xFF) << 8)
						| (animationBank[animIndex++] & 0xFF);
				
				entry[4] = ResourceReader.decodeValue(entry[4]);
			} else {
				// All other instructions
				int opCode = 0xFFFFFFFF & 
						(
						(255 << 24)
								| ((animationBank[animIndex++] & 0xFF) << 16)
								| ((animationBank[animIndex++] & 0xFF) << 8)
								| (animationBank[animIndex++] & 0xFF)
						);

				if(entryType == 8) {
					/*
					 * Variable-length command: a key count
					 * followed by six values per key
					 */
					int keyCount = animationBank[animIndex++] & 0xFF;
					// Slots 0 to 2 hold the type, opCode and key count. For example, a key count
					// of 2 gives length 15, and 12 values are read.
					entry = new int[3 + keyCount * 6];
					// Key count
					entry[2] = keyCount;
					
					for(int j = 3; j < entry.length; ++j) {
						if(isAndroid) {
							entry[j] = animationBank[animIndex++];
						} else {
							entry[j] = (short)((animationBank[animIndex++] << 8) 
									| (animationBank[animIndex++] & 0xFF));
						}
					}
				} else {
					entry = new int[6];
					if(isAndroid) {
						/*
						 * Android format
						 * 
						 * Parameter values are single byte
						 */
						entry[2] = animationBank[animIndex++];
						entry[3] = animationBank[animIndex++];
						
						// On Android, only type 4 keeps its last two bytes signed, and other types
						// read them as unsigned.
						if(entryType == 4) {
							entry[4] = animationBank[animIndex++];
							entry[5] = animationBank[animIndex++];
						} else {
							// Unsigned bytes
							entry[4] = animationBank[animIndex++] & 0xFF;
							entry[5] = animationBank[animIndex++] & 0xFF;
						}
					} else {
						/*
						 * Parameter values are 16-bit words
						 */
						for(int j = 2; j < entry.length; ++j) {
							entry[j] = (short)((animationBank[animIndex++] << 8) 
									| (animationBank[animIndex++] & 0xFF));
						}
					}
				}
				
				// opCode is stored only after the branches, because each branch allocates its own
				// entry array first.
				entry[1] = opCode;
			}
			
			entry[0] = entryType;
			
			// Store entry
			entries[i] = entry;
		}
		
		// The returned index points just past the last command byte, where parsing can resume.
		return animIndex;
	}

}
