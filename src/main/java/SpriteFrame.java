/*
 * Parses and draws one multi-frame sequence read from a byte resource. The constructor reads a
 * header with layout and duration-size flags, frame count, loop and clip flags, origin and bounds.
 * Next come per-frame part indices, durations and a 32-bit parameter per frame, then an optional
 * clip box with six keyframe channels, and finally the data of each defining part. Frames that
 * share a part are linked afterwards. drawFrame picks the frame for a time through findFrameIndex
 * and paints that part's entries around the origin, and interpolateKeyframe samples one channel at
 * a given time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
   int originX;
   int originY;
   int boundWidth;
   int boundHeight;
   AnimationDecoder[] parts;
   int[] frameDurations;
   int[] frameStarts;
   int[] frameParams;
   byte[] partIndices;
   /**
    * Stays Integer.MAX_VALUE when any frame is endless; otherwise it becomes the sum of all frame
    * durations.
    */
   int totalDuration = Integer.MAX_VALUE;
   boolean looping;
   /**
    * When set, drawFrame passes the whole sequence time to nested players instead of the time
    * within the current frame.
    */
   private boolean clipped;
   Keyframe[] keyframes;
   int clipX;
   int clipY;
   int clipW;
   int clipH;

   public SpriteFrame(int resourceId, boolean preloaded) {
      // Resource id -1 builds one endless frame backed by a decoder constructed with true, without
      // reading any data.
      if(resourceId == -1) {
         this.parts = new AnimationDecoder[1];
         this.parts[0] = new AnimationDecoder(true);
         this.partIndices = new byte[]{(byte)0};
         this.frameDurations = new int[]{Integer.MAX_VALUE};
         this.frameStarts = new int[1];
         this.frameParams = new int[]{-8355712};
         return;
      }

      // ResourceReader.initialize is called unless the caller says the data was preloaded; the
      // same flag is passed on to every part parse.
      if(!preloaded) {
         ResourceReader.initialize();
      }

      byte[] data = Device.readBytes(resourceId);
      // Bit 0 clear selects the compact layout with one-byte coordinates; bit 1 clear selects
      // one-byte frame durations.
      boolean compact = (data[0] & 1) == 0;
      boolean shortDurations = (data[0] & 2) == 0;
      int count = data[1] & 255;
      this.frameDurations = new int[count];
      this.frameStarts = new int[count];
      this.parts = new AnimationDecoder[count];
      this.partIndices = new byte[count];
      this.looping = data[2] == 1;
      this.clipped = data[3] == 1;
      int offset = 8;
      if(compact) {
         // Compact origins are signed bytes (-128..127) and compact bounds are unsigned (0..255).
         // The wide form uses signed big-endian 16-bit values and moves the table start from 8 to
         // 12.
         this.originX = data[4];
         this.originY = data[5];
         this.boundWidth = (short)(data[6] & 255);
         this.boundHeight = (short)(data[7] & 255);
      } else {
         this.originX = (short)(data[4] << 8 | data[5] & 255);
         this.originY = (short)(data[6] << 8 | data[7] & 255);
         this.boundWidth = (short)(data[8] << 8 | data[9] & 255);
         this.boundHeight = (short)(data[10] << 8 | data[11] & 255);
         offset = 12;
      }

      // index 255 marks a part defined here; other values reuse an earlier part
      for(int i = 0; i < count; ++i) {
         this.partIndices[i] = data[offset++];
         if((this.partIndices[i] & 255) == 255) {
            this.parts[i] = new AnimationDecoder(false);
         }
      }

      boolean hasEndless = false;
      int time = 0;

      for(int i = 0; i < count; ++i) {
         int duration;
         if(shortDurations) {
            duration = data[offset++] & 255;
         } else {
            // Wide durations are big-endian unsigned 16-bit; bytes 0x01 0xF4 give 500.
            duration = (data[offset++] & 255) << 8 | data[offset++] & 255;
         }

         // A zero duration marks an endless frame, which keeps totalDuration at Integer.MAX_VALUE.
         if(duration == 0) {
            duration = Integer.MAX_VALUE;
            hasEndless = true;
         }

         this.frameDurations[i] = duration;
         // Starts accumulate: durations 100, 200, 50 give starts 0, 100, 300 and a total of 350.
         this.frameStarts[i] = time;
         time += duration;
      }

      if(!hasEndless) {
         this.totalDuration = this.frameStarts[count - 1] + this.frameDurations[count - 1];
      }

      this.frameParams = new int[count];

      for(int i = 0; i < count; ++i) {
         // Each frame parameter is a big-endian 32-bit value.
         this.frameParams[i] = (data[offset++] & 255) << 24 | (data[offset++] & 255) << 16 | (data[offset++] & 255) << 8 | data[offset++] & 255;
      }

      // The clip box defaults to origin and bounds and is replaced only when the next flag byte is
      // 1, which also brings the six keyframe tables.
      this.clipX = this.originX;
      this.clipY = this.originY;
      this.clipW = this.boundWidth;
      this.clipH = this.boundHeight;
      if(data[offset++] == 1) {
         if(compact) {
            this.clipX = data[offset++];
            this.clipY = data[offset++];
            this.clipW = (short)(data[offset++] & 255);
            this.clipH = (short)(data[offset++] & 255);
         } else {
            this.clipX = (short)(data[offset++] << 8 | data[offset++] & 255);
            this.clipY = (short)(data[offset++] << 8 | data[offset++] & 255);
            this.clipW = (short)(data[offset++] << 8 | data[offset++] & 255);
            this.clipH = (short)(data[offset++] << 8 | data[offset++] & 255);
         }

         this.keyframes = new Keyframe[6];

         for(int channel = 0; channel < 6; ++channel) {
            // Each channel is given the total duration and reads its table at the shared offset,
            // returning the offset just past it.
            this.keyframes[channel] = new Keyframe(channel, this.totalDuration);
            offset = this.keyframes[channel].readTable(data, offset, compact);
         }
      }

      // Part data follows all tables and exists only for frames that define their own part, in
      // frame order.
      for(int i = 0; i < count; ++i) {
         if((this.partIndices[i] & 255) == 255) {
            offset = this.parts[i].parse(data, offset, compact, preloaded);
         }
      }

      // Because linking runs after every defining frame has a decoder, a frame may reference a
      // defining frame with a lower or higher index.
      for(int i = 0; i < count; ++i) {
         int sharedIndex = this.partIndices[i] & 255;
         if(sharedIndex != 255) {
            this.parts[i] = this.parts[sharedIndex];
         }
      }

   }

   /**
    * Scans backwards for the last frame that starts at or before time; with starts 0, 100, 300,
    * time 150 gives 1, times past the end give the last frame, and a negative time gives -1.
    */
   public final int findFrameIndex(int time) {
      int index = this.frameDurations.length;
      while(--index >= 0) {
         if(time >= this.frameStarts[index]) {
            return index;
         }
      }

      return -1;
   }

   public final void drawFrame(Graphics g, int x, int y, int time) {
      int frame = this.findFrameIndex(time);
      if(!this.clipped) {
         // Unclipped sequences give nested players the time within the current frame: time 150 in
         // a frame starting at 100 becomes 50.
         time -= this.frameStarts[frame];
      }

      AnimationDecoder part = this.parts[frame];
      // Entry offsets are relative to the top-left corner, found by subtracting the origin from
      // the draw point.
      int left = x - this.originX;
      int top = y - this.originY;
      int count = part.entries.length;

      for(int i = 0; i < count; ++i) {
         int[] entry = part.entries[i];
         int kind = entry[0];
         // Kind 1 entries are images: x offset, y offset, image id and flip flags.
         if(kind == 1) {
            int drawX = entry[1] + left;
            int drawY = entry[2] + top;
            int imageId = entry[3];
            int flags = entry[4];
            Image image = ResourceReader.loadImage(imageId);
            // In the MIDP transform constants, 2 mirrors horizontally and 1 is a mirror with
            // 180-degree rotation, which is a vertical flip. Both bits together therefore give 3,
            // a 180-degree rotation.
            if(flags != 0) {
               int transform = 0;
               if((flags & 1) != 0) {
                  transform = 2;
               }

               if((flags & 2) != 0) {
                  transform |= 1;
               }

               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
         } else if(kind == 9) {
            int drawX = entry[1] + left;
            int drawY = entry[2] + top;
            int animationId = entry[4];
            AnimationPlayer player = ResourceQueue.getInstance().get(animationId);
            SpriteFrame sequence = player.getCurrentSequence();
            if(drawX - sequence.clipX + sequence.clipW > g.getClipX() && drawY - sequence.clipY + sequence.clipH > g.getClipY() && drawX - sequence.clipX < g.getClipX() + g.getClipWidth() && drawY - sequence.clipY < g.getClipY() + g.getClipHeight()) {
               // The nested player is set to sequence 0 and moved to the time chosen above before
               // drawing.
               player.setSequence(0, -2, false);
               player.seek(time);
               player.draw(g, drawX, drawY);
            }
         } else {
            // Every other kind carries its color in entry[1]. Kind 4 is a line, kind 2 a filled
            // rectangle and kind 5 a box drawn by ResourceReader; any other kind goes to
            // drawPrimitive with entry[2] and the data from index 3.
            g.setColor(entry[1]);
            if(kind == 4) {
               // With smoothing on, lines are drawn by ResourceReader using the entry color
               // instead of Graphics.drawLine.
               if(!AnimationPlayer.isSmoothing()) {
                  g.drawLine(left + entry[2], top + entry[3], left + entry[4], top + entry[5]);
               } else {
                  ResourceReader.drawColoredLine(g, left + entry[2], top + entry[3], left + entry[4], top + entry[5], entry[1]);
               }
            } else if(kind == 2) {
               g.fillRect(left + entry[2], top + entry[3], entry[4], entry[5]);
            } else if(kind == 5) {
               ResourceReader.fillBox(g, left + entry[2], top + entry[3], entry[4], entry[5]);
            } else {
               ResourceReader.drawPrimitive(g, left, top, entry, 3, entry[2]);
            }
         }
      }

   }

   /**
    * Samples a channel by finding the last key at or before time, then holding its value,
    * interpolating toward the next key, or wrapping to key 0 when wrap is set.
    */
   public final int interpolateKeyframe(int channel, int time, boolean wrap) {
      Keyframe keyframe = this.keyframes[channel];
      // A channel without keys yields a default: -8355712 for format 0, 1024 for formats 3 and 4,
      // and 0 for the rest.
      if(keyframe.keys.length == 0) {
         if(keyframe.format == 0) {
            return -8355712;
         } else {
            return keyframe.format != 3 && keyframe.format != 4?0:1024;
         }
      } else {
         int position = keyframe.keys.length;
         int current;

         while(true) {
            if(--position < 0) {
               current = -1;
               break;
            }

            if(time >= keyframe.keys[position]) {
               current = position;
               break;
            }
         }

         // Flag 1 holds the key's value until the next key, flag 0 interpolates, and any other
         // flag gives -1.
         if(keyframe.flags[current] == 1) {
            return keyframe.values[current];
         } else {
            int elapsed = time - keyframe.keys[current];
            int next = current + 1;
            int span;
            // On the last key the value holds unless wrap is set. With wrap, it blends toward key
            // 0 over the time left in the channel, so a last key at 800 with duration 1000 gives a
            // span of 200.
            if(next == keyframe.keys.length) {
               if(!wrap) {
                  return keyframe.values[current];
               }

               next = 0;
               span = keyframe.duration - keyframe.keys[current];
            } else {
               // Between keys at 100 and 300, time 150 gives elapsed 50 over a span of 200.
               span = keyframe.keys[next] - keyframe.keys[current];
            }

            if(keyframe.flags[current] == 0) {
               int value;
               // Format 0 values are blended as colors; other formats use plain interpolation.
               if(keyframe.format == 0) {
                  value = ResourceReader.blendColorLinear(keyframe.values[current], keyframe.values[next], elapsed, span);
               } else {
                  value = ResourceReader.interpolate(keyframe.values[current], keyframe.values[next], elapsed, span);
               }

               return value;
            } else {
               return -1;
            }
         }
      }
   }
}
