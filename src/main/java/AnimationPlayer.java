/*
 * Plays SpriteFrame sequences, moving a frame index forward by elapsed ticks and counting repeats,
 * and draws the current frame. draw picks one of three paths: a shape-set path when the overlay
 * mode is 3, a direct drawFrame call when every effect value is neutral, and otherwise
 * renderFrame. renderFrame rasterises the frame into a shared static PaletteRenderer, then applies
 * tint, rotation or scaling, box blur and an additive or subtractive blend before handing pixels
 * to Device.drawRGB. The effect values are static and shared by every player; draw and
 * drawWithOverrides overwrite them for one call and put them back. Sequences are usage-counted
 * through ResourceReader.adjustUsage in setSequences and release.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays frame sequences with tick-based frame advancement and repeat counts, and renders
 * them either directly or through a shared scratch renderer that applies tint, rotation,
 * scaling, blur and additive/subtractive overlay effects.
 */
public final class AnimationPlayer {
    /**
     * Every sequence this player can switch to; each element holds one usage count from
     * setSequences until release.
     */
    private SpriteFrame[] sequences;
    /**
     * The element of sequences chosen by setSequence; every frame query reads from it.
     */
    private SpriteFrame currentSequence;
    /**
     * Index into currentSequence.parts, frameDurations and frameStarts.
     */
    private int frameIndex;
    /**
     * Ticks spent in the current frame; added to frameStarts to give the time passed to drawFrame
     * and the keyframe tracks.
     */
    private int frameElapsed;
    /**
     * When set, update throws away leftover ticks each time it crosses a frame boundary; seek
     * clears it for one call so the whole span carries across frames.
     */
    private boolean looping;
    private int playMode; // initial repeat count; -1 repeats forever, -2 takes looping from the sequence

    /**
     * Passes still to play, copied from playMode by resetFrame; 0 means finished, and a negative
     * value never reaches 0 because update only decrements positive counts.
     */
    private int repeatsLeft;

    // Shape-based variant used for overlay mode 3
    private ShapeSet variantCache;

    // Shared scratch renderer for effect rendering
    private static PaletteRenderer scratch;
    /**
     * ARGB tint; alpha 0 makes renderFrame draw nothing, and -8355712 (0xFF808080) is neutral
     * because each channel offset (0x80 - 0x80) * 2 is zero.
     */
    private static int tint;
    /**
     * Angle passed to ResourceReader.sine and cosine; 0 means no rotation.
     */
    private static int rotation;
    /**
     * Fixed point with 1024 meaning 1.0, so 512 halves and 2048 doubles the size.
     */
    private static int scaleX;
    private static int scaleY;
    /**
     * 0 draws plainly, 1 blends additively, any other value blends subtractively in renderFrame; 3
     * also makes draw take the shape path.
     */
    private static int overlayMode;
    /**
     * Backdrop read back for blending; renderFrame treats a null image as mode 0.
     */
    private static Image overlayImage;
    /**
     * Blur runs only when either radius is above 1; the other radius is then raised to at least 1.
     */
    private static int blurRadiusX;
    private static int blurRadiusY;
    /**
     * Selects bilinear rather than nearest sampling in the rotate and scale passes.
     */
    private static boolean smoothing;

    /**
     * Play mode -2 defers the repeat count to each sequence's own looping flag (see resetFrame).
     */
    private AnimationPlayer(SpriteFrame[] sequences) {
        setSequences(sequences, -2);
    }

    public AnimationPlayer(SpriteFrame sequence) {
        this(new SpriteFrame[]{sequence});
    }

    /**
     * looping maps to play mode -1 (repeat forever), otherwise 1 (one pass).
     */
    public AnimationPlayer(SpriteFrame[] sequences, boolean looping) {
        setSequences(sequences, looping ? -1 : 1);
    }

    public AnimationPlayer(SpriteFrame sequence, boolean looping) {
        this(new SpriteFrame[]{sequence}, looping);
    }

    /**
     * Leaves sequences and currentSequence null.
     */
    public AnimationPlayer() {
    }

    static {
        // Effect state starts neutral when the class loads: neutral tint, no rotation, 1024 scale,
        // no overlay, no blur.
        resetDefaults();
    }

    /**
     * The new player gets the same sequences array and play mode but starts from frame 0 and takes
     * its own usage counts; the frame position is not copied.
     */
    public final AnimationPlayer copy() {
        return playMode == -2
                ? new AnimationPlayer(sequences)
                : new AnimationPlayer(sequences, playMode == -1);
    }

    /**
     * Releases any previous array first so usage counts stay balanced, counts each new sequence
     * once, then selects sequence 0.
     */
    private void setSequences(SpriteFrame[] sequences, int playMode) {
        if (this.sequences != null) {
            release();
        }

        this.sequences = sequences;
        int n = sequences.length;
        while (--n >= 0) {
            ResourceReader.adjustUsage(sequences[n], 1);
        }

        // The looping flag is set to true here whatever playMode says.
        setSequence(0, playMode, true);
    }

    public final int frameCount() {
        return currentSequence.parts.length;
    }

    public final int getDuration() {
        return currentSequence.totalDuration;
    }

    /**
     * For example frameStarts[2] = 200 and frameElapsed = 30 give 230.
     */
    private int getFrameStartTime() {
        return currentSequence.frameStarts[frameIndex] + frameElapsed;
    }

    public final SpriteFrame getCurrentSequence() {
        return currentSequence;
    }

    public final Behavior[] getCurrentCels() {
        return currentSequence.parts[frameIndex].frames;
    }

    /**
     * Scans from the last cel backwards, so with several layer-0 cels the one at the highest index
     * wins; returns null when none has layer 0.
     */
    public final Behavior findBaseCel(int dir) {
        AnimationDecoder cel = currentSequence.parts[frameIndex];
        for (int i = cel.frames.length; --i >= 0;) {
            if (cel.frames[i].layer == 0) {
                return cel.frames[i];
            }
        }
        return null;
    }

    /**
     * Restarts from frame 0 and advances by elapsed with looping off, so leftover ticks carry into
     * the next frame; with durations 100 and 100, seek(150) lands on frame 1 with 50 ticks spent.
     */
    public final void seek(int elapsed) {
        resetFrame(0);
        boolean wasLooping = looping;
        looping = false;
        update(elapsed);
        looping = wasLooping;
    }

    /**
     * Loops while the spent ticks cover the current frame, so one call can pass several frames.
     * Wrapping past the last frame uses up one positive repeat; when the count reaches 0 the
     * player stays on the last frame, one tick before its end, so isFinished turns true and later
     * calls keep it there.
     */
    public final void update(int elapsed) {
        SpriteFrame seq = currentSequence;
        int duration = seq.frameDurations[frameIndex];

        frameElapsed += elapsed;
        while (frameElapsed >= duration) {
            frameElapsed -= duration;
            if (looping) {
                // With looping on, ticks beyond the boundary are discarded, so each call advances
                // at most one frame per full duration it covers.
                frameElapsed = 0;
            }

            int frameCount = currentSequence.parts.length;

            if (++frameIndex >= frameCount) {
                if (repeatsLeft > 0) {
                    repeatsLeft--;
                }
                frameIndex = 0;

                if (repeatsLeft == 0) {
                    // duration still holds the last frame's length here, so frameElapsed =
                    // duration - 1 keeps the position inside that frame.
                    frameIndex = frameCount - 1;
                    frameElapsed = duration - 1;
                    return;
                }
            }

            seq = currentSequence;
            duration = seq.frameDurations[frameIndex];
        }
    }

    /**
     * Sets tint, rotation and a uniform scale, clears the overlay, renders through renderFrame and
     * restores the previous values. Keyframe tracks, per-frame colours, the shape path and the
     * neutral fast path are all skipped. Blur radii and smoothing are left as they are.
     */
    public final void drawWithOverrides(Graphics g, int x, int y, int tint, int rotation, int scale) {
        int scaleY = scale;
        int scaleX = scale;
        int rot = rotation;
        int clipMode = 0;

        AnimationPlayer player = this;
        // These fields are static, so they are saved here and restored after rendering to leave
        // every other player's settings untouched.
        int savedColor = player.tint;
        int savedRotation = player.rotation;
        int savedShiftX = player.scaleX;
        int savedShiftY = player.scaleY;
        int savedOverlayMode = player.overlayMode;
        Image savedClip = player.overlayImage;

        player.tint = tint;
        player.rotation = rot;
        setScale(scaleX, scaleY);
        setOverlay(clipMode, null);

        player.renderFrame(g, x, y);

        player.tint = savedColor;
        player.rotation = savedRotation;
        setScale(savedShiftX, savedShiftY);
        setOverlay(savedOverlayMode, savedClip);
    }

    /**
     * Builds the frame's pixels in the shared renderer, transforms them and draws them at (x, y)
     * minus the pivot. Slot 5 of paletteSlots is a counter bumped whenever the pixel source is
     * refilled and once more on every call. appliedSlots keeps the slots from the previous call,
     * so transformChanged is true whenever any of the six differs.
     */
    private void renderFrame(Graphics g, int x, int y) {
        // A fully transparent tint draws nothing and leaves appliedSlots as they were.
        if ((tint & 0xFF000000) == 0) {
            return;
        }

        SpriteFrame seq = currentSequence;
        AnimationDecoder cel = seq.parts[frameIndex];

        if (scratch == null) {
            scratch = new PaletteRenderer();
        }
        PaletteRenderer cs = scratch;

        // Frames containing command 9 are rendered with the effect state reset
        boolean hasSolidColor = false;
        int[][] cmds = cel.entries;
        for (int i = cmds.length; --i >= 0;) {
            if (cmds[i][0] == 9) {
                hasSolidColor = true;
                break;
            }
        }

        // The bounds size the offscreen buffer, and the origin is both where the frame is drawn
        // inside it and the default pivot.
        int width = seq.boundWidth;
        int height = seq.boundHeight;
        int drawW = seq.originX;
        int drawH = seq.originY;
        Image directImage = null;

        // A cel with exactly one entry, of command 1, is used straight from its image: cmd[1] and
        // cmd[2] shift the pivot, cmd[3] picks the image and cmd[4] the colour effect applied to
        // its pixels in buffer 8.
        if (cel.entries.length == 1) {
            int[] cmd = cel.entries[0];
            if (cmd[0] == 1) {
                drawW -= cmd[1];
                drawH -= cmd[2];
                directImage = ResourceReader.loadImage(cmd[3]);
                int paletteIdx = cmd[4];

                // fromImage keeps the image's own per-pixel alpha and skips the key-colour pass
                // below.
                cs.fromImage = true;
                cs.pivotX = drawW;
                cs.pivotY = drawH;
                cs.width = directImage.getWidth();
                cs.height = directImage.getHeight();
                cs.ensureBuffer(8, cs.width * cs.height, false);
                directImage.getRGB(cs.pixelBuffers[8], 0, cs.width, 0, 0, cs.width, cs.height);
                ResourceReader.applyColorEffect(cs.pixelBuffers[8], cs.width, cs.height, paletteIdx);
                // Bumping the counter makes slot 5 differ from appliedSlots, so the transforms
                // rebuild for the new pixels.
                cs.paletteSlots[5]++;
            }
        }

        // Any other cel is drawn through drawFrame into an offscreen Image, then read back.
        if (directImage == null) {
            int savedColor = tint;
            int savedRotation = rotation;
            int savedShiftX = scaleX;
            int savedShiftY = scaleY;
            int savedClip = overlayMode;
            int savedHeight = blurRadiusX;
            int savedStride = blurRadiusY;

            // Frames with command 9 draw with neutral effect values, keeping only smoothing; the
            // seven saved values are put back after drawFrame. overlayImage is neither reset nor
            // saved.
            if (hasSolidColor) {
                boolean flip = smoothing;
                resetDefaults();
                smoothing = flip;
            }

            cs.fromImage = false;
            cs.pivotX = drawW;
            cs.pivotY = drawH;
            cs.width = width;
            cs.height = height;

            int srcW = 0;
            int srcH = 0;
            if (cs.sourceImage != null) {
                srcW = cs.sourceImage.getWidth();
                srcH = cs.sourceImage.getHeight();
            }
            // The offscreen image is replaced only when too small in either dimension, and is
            // otherwise reused at its larger size.
            if (width > srcW || height > srcH) {
                cs.sourceImage = Image.createImage(width, height);
                cs.targetGraphics = cs.sourceImage.getGraphics();
            }

            cs.ensureBuffer(8, width * height, false);

            // Magenta key color as the device reports it back
            if (PaletteRenderer.keyColor == null) {
                // Created once and cached statically, so later calls compare against the same
                // value.
                int[] pixel = new int[]{0xFFFF00FF};
                Image magenta = Image.createRGBImage(pixel, 1, 1, false);
                PaletteRenderer.keyColor = pixel;
                magenta.getRGB(PaletteRenderer.keyColor, 0, 1, 0, 0, 1, 1);
            }

            // Filling with the key colour lets pixels the frame never touched be turned
            // transparent after reading back.
            cs.targetGraphics.setColor(PaletteRenderer.keyColor[0]);
            cs.targetGraphics.fillRect(0, 0, width, height);
            cs.paletteSlots[5]++;

            int frameTime = getFrameStartTime();
            // The origin is passed as the position, so the frame's origin lands on the pivot
            // inside the buffer.
            currentSequence.drawFrame(cs.targetGraphics, drawW, drawH, frameTime);

            if (hasSolidColor) {
                tint = savedColor;
                rotation = savedRotation;
                scaleX = savedShiftX;
                scaleY = savedShiftY;
                overlayMode = savedClip;
                blurRadiusX = savedHeight;
                blurRadiusY = savedStride;
            }
        }

        // Apply tint
        int resolvedColor = tint;
        // Storing the tint in slot 0 makes a tint change count as a transform change.
        cs.paletteSlots[0] = resolvedColor;

        int[] tintSrc = cs.pixelBuffers[8];
        // Reads back only for drawn frames whose counter differs from the last applied one; image
        // frames already filled buffer 8.
        boolean needTint = !cs.fromImage && (cs.appliedSlots == null || cs.paletteSlots[5] != cs.appliedSlots[5]);
        if (needTint) {
            cs.sourceImage.getRGB(tintSrc, 0, cs.width, 0, 0, cs.width, cs.height);

            int tw = cs.width;
            int th = cs.height;
            int[] pixels = tintSrc;
            int magentaKey = PaletteRenderer.keyColor[0];
            for (int i = tw * th; --i >= 0;) {
                if (pixels[i] == magentaKey) {
                    // Key-coloured pixels become 0, fully transparent black.
                    pixels[i] = 0;
                }
            }
        }

        // The neutral tint skips this pass and leaves buffer 0 unwritten.
        if (resolvedColor != -8355712) {
            cs.ensureBuffer(0, cs.width * cs.height, false);
            int[] dst = cs.pixelBuffers[0];
            // Each offset is (channel - 0x80) * 2, with 0xFE rounded up to 0xFF; a red of 0xC0
            // gives +0x80 to every pixel's red, 0xFF lets red reach full, and 0x00 drives it to 0
            // after clamping.
            int alpha = resolvedColor & 0xFF000000;
            int rOff = (resolvedColor & 0x00FF0000) - 0x00800000;
            rOff <<= 1;
            if (rOff == 0x00FE0000) rOff = 0x00FF0000;
            int gOff = (resolvedColor & 0x0000FF00) - 0x00008000;
            gOff <<= 1;
            if (gOff == 0x0000FE00) gOff = 0x0000FF00;
            int bOff = (resolvedColor & 0x000000FF) - 0x00000080;
            bOff <<= 1;
            if (bOff == 0x000000FE) bOff = 0x000000FF;

            // For drawn frames transparent pixels stay 0 and every other pixel takes the tint's
            // alpha in place of its own.
            if (!cs.fromImage) {
                for (int i = cs.width * cs.height; --i >= 0;) {
                    int pixel = tintSrc[i];
                    if ((pixel & 0xFF000000) == 0) {
                        dst[i] = 0;
                        continue;
                    }

                    int r = (pixel & 0x00FF0000) + rOff;
                    int gr = (pixel & 0x0000FF00) + gOff;
                    int b = (pixel & 0x000000FF) + bOff;
                    if (r > 0x00FF0000) r = 0x00FF0000;
                    else if (r < 0) r = 0;
                    if (gr > 0x0000FF00) gr = 0x0000FF00;
                    else if (gr < 0) gr = 0;
                    if (b > 0x000000FF) b = 0x000000FF;
                    else if (b < 0) b = 0;

                    dst[i] = alpha | r | gr | b;
                }
            } else {
                // For image frames the pixel alpha is multiplied by tint alpha / 256, with 0xFF
                // promoted to 0x100 so full tint alpha leaves it unchanged; tint alpha 0x80 turns
                // pixel alpha 0xFF into 0x7F.
                int reductionMult = alpha >>> 24;
                if (reductionMult == 0xFF) reductionMult = 0x100;
                reductionMult <<= 16;

                for (int i = cs.width * cs.height; --i >= 0;) {
                    int pixel = tintSrc[i];
                    int r = (pixel & 0x00FF0000) + rOff;
                    int gr = (pixel & 0x0000FF00) + gOff;
                    int b = (pixel & 0x000000FF) + bOff;
                    if (r > 0x00FF0000) r = 0x00FF0000;
                    else if (r < 0) r = 0;
                    if (gr > 0x0000FF00) gr = 0x0000FF00;
                    else if (gr < 0) gr = 0;
                    if (b > 0x000000FF) b = 0x000000FF;
                    else if (b < 0) b = 0;

                    // Pixel alpha scaled by the tint alpha
                    dst[i] = (pixel >>> 24) * reductionMult & 0xFF000000 | r | gr | b;
                }
            }
        }
        // Bumped on every call, after appliedSlots were copied the previous time, so slot 5 always
        // differs at the comparison below.
        cs.paletteSlots[5]++;

        // Slots 1 to 4 record smoothing, rotation and both scales, so changing any of them counts
        // as a transform change.
        cs.paletteSlots[1] = smoothing ? 1 : 0;
        cs.paletteSlots[2] = rotation;

        int token = scaleX;
        int scaleMagnitude = scaleY;
        cs.paletteSlots[3] = token;
        cs.paletteSlots[4] = scaleMagnitude;

        int overlaySourceW = blurRadiusX;
        int overlaySourceH = blurRadiusY;
        if (overlaySourceW != cs.blurRadiusX || overlaySourceH != cs.blurRadiusY) {
            cs.blurRadiusX = overlaySourceW;
            cs.blurRadiusY = overlaySourceH;
        }

        int mode = overlayMode;
        // Without a backdrop image there is nothing to blend with, so plain drawing is used.
        if (overlayImage == null) {
            mode = 0;
        }

        cs.blendMode = mode;
        cs.overlayImage = overlayImage;

        int drawWidth = cs.width;
        int drawHeight = cs.height;

        // The first call creates appliedSlots and counts as changed.
        boolean transformChanged = true;
        if (cs.appliedSlots != null) {
            transformChanged = false;
            for (int i = 6; --i >= 0;) {
                if (cs.appliedSlots[i] != cs.paletteSlots[i]) {
                    transformChanged = true;
                    break;
                }
            }
        } else {
            cs.appliedSlots = new int[6];
        }

        int xScale = cs.paletteSlots[3];
        // Scaled size in pixels, at least 1; width 40 at scale 512 gives 20.
        int scaledWidth = (drawWidth * xScale) >> 10;
        if (scaledWidth <= 0) scaledWidth = 1;

        int yScale = cs.paletteSlots[4];
        int scaledHeight = (drawHeight * yScale) >> 10;
        if (scaledHeight <= 0) scaledHeight = 1;

        int pivotX = cs.pivotX;
        int pivotY = cs.pivotY;

        int[] sourcePixels = cs.getPixels();

        int angle = cs.paletteSlots[2];
        // Rotation path: each output pixel is mapped back into the source, so there are no holes.
        // When transformChanged is false, buffer 1 and outputWidth and outputHeight from the
        // previous call are reused.
        if (angle != 0) {
            if (transformChanged) {
                // The larger side (width unless height is bigger), scaled, times 362/256 (about
                // the square root of two), plus 2, bounds the rotated box; 100 gives 143 and a 143
                // by 143 buffer.
                int scaledMax = cs.width * xScale >> 10;
                if (cs.height > cs.width) {
                    scaledMax = cs.height * yScale >> 10;
                }
                int bound = scaledMax * 362 >> 8;
                bound += 2;
                cs.ensureBuffer(1, bound * bound, true);
                if (cs.cornerY == null) {
                    cs.cornerX = new int[4];
                    cs.cornerY = new int[4];
                }

                int[] src = cs.getPixels();
                int[] dst = cs.pixelBuffers[1];

                int sinTheta = ResourceReader.sine(angle);
                int cosTheta = ResourceReader.cosine(angle);
                int srcWidth = cs.width;
                int srcHeight = cs.height;

                // The corner box spans twice the scaled size around the centre; the products with
                // sine and cosine are reduced by >>16 below.
                int corner1x = -srcWidth * xScale >> 10;
                int corner1y = -srcHeight * yScale >> 10;
                int corner2x = corner1x + ((srcWidth << 1) * xScale >> 10);
                int corner2y = corner1y + ((srcHeight << 1) * yScale >> 10);

                // Rotate the four bounding box corners.
                cs.cornerX[0] = corner1x * cosTheta - corner1y * sinTheta;
                cs.cornerY[0] = corner1y * cosTheta + corner1x * sinTheta;
                cs.cornerX[1] = corner2x * cosTheta - corner1y * sinTheta;
                cs.cornerY[1] = corner1y * cosTheta + corner2x * sinTheta;
                cs.cornerX[2] = corner2x * cosTheta - corner2y * sinTheta;
                cs.cornerY[2] = corner2y * cosTheta + corner2x * sinTheta;
                cs.cornerX[3] = corner1x * cosTheta - corner2y * sinTheta;
                cs.cornerY[3] = corner2y * cosTheta + corner1x * sinTheta;

                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;
                for (int i = 4; --i >= 0;) {
                    if (cs.cornerX[i] > maxX) maxX = cs.cornerX[i];
                    if (cs.cornerX[i] < minX) minX = cs.cornerX[i];
                    if (cs.cornerY[i] > maxY) maxY = cs.cornerY[i];
                    if (cs.cornerY[i] < minY) minY = cs.cornerY[i];
                }

                // max is bumped by one so the bounds include the last pixel, and zero sizes are
                // forced to 1 so the buffer is never empty.
                minX >>= 16;
                minY >>= 16;
                maxX >>= 16;
                maxY >>= 16;
                maxX++;
                maxY++;

                cs.outputWidth = maxX - minX;
                if (cs.outputWidth == 0) cs.outputWidth = 1;
                cs.outputHeight = maxY - minY;
                if (cs.outputHeight == 0) cs.outputHeight = 1;

                int outWidth = cs.outputWidth;
                // Rotating by -angle and dividing by each scale gives source steps per output
                // pixel: invDown and invUp move x and y along a row, invRight and invLeft move
                // them from one row to the next.
                int leadingWidth = ResourceReader.sine(-angle);
                int trailingWidth = ResourceReader.cosine(-angle);
                int invRight = (leadingWidth << 10) / xScale;
                int invUp = (leadingWidth << 10) / yScale;
                int invDown = (trailingWidth << 10) / xScale;
                int invLeft = (trailingWidth << 10) / yScale;

                // Source position of the first output pixel; positions carry 15 fraction bits, as
                // the >>15 sampling below shows, so srcWidth << 14 is half the source width.
                int edgeHorizontal = minX * invDown - minY * invRight + (srcWidth << 14);
                int edgeVertical = minY * invLeft + minX * invUp + (srcHeight << 14);
                boolean bilinear = cs.paletteSlots[1] == 1;
                // Bilinear sampling treats positions down to -32768 (minus one pixel in this
                // format) as inside.
                int bilinearOffset = bilinear ? -32768 : 0;
                // Until a row with pixels has been written, empty rows just shrink outputHeight;
                // an empty row after one that had pixels trims every remaining row and ends the
                // pass.
                boolean shifted = false;
                int x1 = 0;
                int row = cs.outputHeight;
                while (--row >= 0) {
                    int curX = edgeHorizontal;
                    int curY = edgeVertical;
                    edgeHorizontal -= invRight;
                    edgeVertical += invLeft;

                    // Count how many output pixels at each end of the row fall outside the source.
                    int left = 0;
                    int right = 0;
                    // For each axis, counts output pixels at the start (dxLeft) and end (dxRight)
                    // of the row whose coordinate lies outside the source; the row's blank margins
                    // take the larger count over both axes.
                    for (int boundaryDim = 0; boundaryDim < 2; boundaryDim++) {
                        int posX = curX;
                        int invX = invDown;
                        int limitD = srcWidth;
                        if (boundaryDim == 1) {
                            posX = curY;
                            invX = invUp;
                            limitD = srcHeight;
                        }

                        int boundaryEnd = limitD << 15;
                        int dxLeft = 0;
                        // Example with step 32768: a start of -3 * 32768 gives dxLeft = 3, and the
                        // check finds pixel 3 at position 0, already inside, so no extra pixel is
                        // added.
                        if (posX < bilinearOffset) {
                            // A start outside that never moves back toward the source leaves the
                            // whole row blank.
                            dxLeft = outWidth;
                            if (invX > 0) {
                                dxLeft = -(posX - bilinearOffset) / invX;
                                if (posX + dxLeft * invX < bilinearOffset) {
                                    dxLeft++;
                                }
                            }
                        } else if (posX >= boundaryEnd) {
                            dxLeft = outWidth;
                            if (invX < 0) {
                                dxLeft = (posX - boundaryEnd) / -invX;
                                if (posX + dxLeft * invX >= boundaryEnd) {
                                    dxLeft++;
                                }
                            }
                        }

                        // Position of the row's last pixel, start + (outWidth - 1) * step.
                        int lastX = posX + (outWidth * invX - invX);
                        int dxRight = 0;
                        if (lastX < bilinearOffset) {
                            dxRight = outWidth;
                            if (invX < 0) {
                                dxRight = (lastX - bilinearOffset) / invX;
                                if (lastX - dxRight * invX < bilinearOffset) {
                                    dxRight++;
                                }
                            }
                        } else if (lastX >= boundaryEnd) {
                            dxRight = outWidth;
                            if (invX > 0) {
                                dxRight = (lastX - boundaryEnd) / invX;
                                if (lastX - dxRight * invX >= boundaryEnd) {
                                    dxRight++;
                                }
                            }
                        }

                        if (dxRight > right) {
                            right = dxRight;
                            // Once one margin covers the whole row, the other axis cannot change
                            // the result.
                            if (dxRight >= outWidth) {
                                right = outWidth;
                                break;
                            }
                        }

                        if (dxLeft <= left) {
                            continue;
                        }

                        left = dxLeft;
                        if (dxLeft >= outWidth) {
                            left = outWidth;
                            break;
                        }
                    }

                    // The whole row falls outside the source.
                    if (left + right >= outWidth) {
                        if (!shifted) {
                            cs.outputHeight--;
                            continue;
                        }
                        cs.outputHeight -= row + 1;
                        break;
                    }

                    if (left != 0) {
                        // Moves the start past the blank left margin so sampling begins at the
                        // first inside pixel.
                        curX += left * invDown;
                        curY += left * invUp;
                    }

                    shifted = true;
                    // Each row is written as left-margin zeros, samples, then right-margin zeros,
                    // so x1 always ends a row at a multiple of outWidth.
                    int dstOffset = x1 + outWidth;
                    int rowStart = left + x1;
                    int rowEnd = dstOffset - right;
                    while (x1 < rowStart) {
                        dst[x1++] = 0;
                    }

                    if (!bilinear) {
                        while (x1 < rowEnd) {
                            // Nearest sampling: the integer parts of both positions index the
                            // row-major source.
                            dst[x1++] = src[(curX >> 15) + (curY >> 15) * srcWidth];
                            curX += invDown;
                            curY += invUp;
                        }
                    } else {
                        while (x1 < rowEnd) {
                            // Shifting by 7 passes positions with 8 fraction bits.
                            dst[x1++] = ResourceReader.sampleBilinear(src, curX >> 7, curY >> 7, srcWidth, srcHeight);
                            curX += invDown;
                            curY += invUp;
                        }
                    }

                    while (x1 < dstOffset) {
                        dst[x1++] = 0;
                    }
                }
            }

            int sinTheta = ResourceReader.sine(angle);
            int cosTheta = ResourceReader.cosine(angle);
            // Twice the pivot's offset from the box centre, scaled, is rotated by the same angle
            // and moved back relative to the new output's top-left corner.
            int dxWidth = (pivotX << 1) - drawWidth;
            int dyHeight = (pivotY << 1) - drawHeight;
            int dx = dxWidth * xScale >> 10;
            int dy = dyHeight * yScale >> 10;

            drawWidth = cs.outputWidth;
            drawHeight = cs.outputHeight;
            pivotX = dx * cosTheta - dy * sinTheta + (drawWidth << 15) >> 16;
            pivotY = dy * cosTheta + dx * sinTheta + (drawHeight << 15) >> 16;
            sourcePixels = cs.pixelBuffers[1];
        } else if (xScale != 1024 || yScale != 1024) {
            cs.ensureBuffer(1, scaledWidth * scaledHeight, true);
            int[] scaledPixels = cs.pixelBuffers[1];
            if (transformChanged) {
                // Source pixels per output pixel with 10 fraction bits; shrinking 100 to 50 gives
                // 2048 (2.0).
                int sampleWidth = (drawWidth << 10) / scaledWidth;
                int sampleHeight = (drawHeight << 10) / scaledHeight;
                int dstRow = 0;
                int outRowIndex = 0;
                if (cs.paletteSlots[1] == 0) {
                    for (int row = scaledHeight; --row >= 0;) {
                        // Index of the row's first source pixel in 10-bit fixed point; adding
                        // sampleWidth per column walks along that row.
                        int sourceRow = (dstRow >> 10) * drawWidth;
                        sourceRow <<= 10;
                        for (int col = scaledWidth; --col >= 0;) {
                            scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10];
                            sourceRow += sampleWidth;
                            // Unrolled 8 at a time.
                            if (col > 8) {
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                scaledPixels[outRowIndex++] = sourcePixels[sourceRow >> 10]; sourceRow += sampleWidth;
                                col -= 8;
                            }
                        }
                        dstRow += sampleHeight;
                    }
                } else {
                    for (int row = scaledHeight; --row >= 0;) {
                        int sourceRow = 0;
                        // Here sourceRow carries the column position and sourceCol the row
                        // position, both reduced to 8 fraction bits.
                        int sourceCol = dstRow >> 2;
                        for (int col = scaledWidth; --col >= 0;) {
                            scaledPixels[outRowIndex++] = ResourceReader.sampleBilinear(
                                    sourcePixels, sourceRow >> 2, sourceCol, drawWidth, drawHeight);
                            sourceRow += sampleWidth;
                        }
                        dstRow += sampleHeight;
                    }
                }
            }

            sourcePixels = scaledPixels;
            drawHeight = scaledHeight;
            drawWidth = scaledWidth;
            // The pivot is scaled with the image so the anchor stays on the same pixel.
            pivotX = ((pivotX * xScale) >> 10);
            pivotY = ((pivotY * yScale) >> 10);
        }

        // Box blur using summed-area tables per channel
        if (transformChanged && (cs.blurRadiusX > 1 || cs.blurRadiusY > 1)) {
            int blurX = cs.blurRadiusX;
            int blurY = cs.blurRadiusY;
            if (blurX < 1) blurX = 1;
            if (blurY < 1) blurY = 1;

            int blurWidth = drawWidth;
            int blurHeight = drawHeight;
            int[] blurSource = sourcePixels;

            int blurArea = blurWidth * blurHeight;
            cs.ensureBuffer(3, blurArea, true);
            cs.ensureBuffer(7, blurArea, true);
            cs.ensureBuffer(4, blurArea, true);
            cs.ensureBuffer(5, blurArea, true);
            cs.ensureBuffer(6, blurArea, true);

            // Each table entry holds the sum of its channel over the rectangle from the top-left
            // corner to that pixel; the first row is a running sum.
            int[] aPrefix = cs.pixelBuffers[7];
            int i = 0;
            aPrefix[i] = blurSource[i] >>> 24;
            for (int j = 1; j < blurWidth + 1 - 1; j++) {
                aPrefix[j] = (blurSource[j] >>> 24) + aPrefix[j - 1];
            }
            i = blurWidth;
            // Each later row starts from the entry above, then fills the rest from the entries to
            // its left, above and upper-left.
            for (int rowsLeft = blurHeight; --rowsLeft >= 1;) {
                aPrefix[i++] = (blurSource[i] >>> 24) + aPrefix[i - blurWidth];
                for (int j = i + blurWidth - 1; i < j; i++) {
                    // Pixel plus left plus above minus upper-left, so the overlapping rectangle is
                    // not counted twice.
                    aPrefix[i] = (blurSource[i] >>> 24) + aPrefix[i - 1] - aPrefix[(i - blurWidth) - 1] + aPrefix[i - blurWidth];
                }
            }

            // The same tables for the channel bytes at shifts 8 and 16, stored in buffers 4 and 5.
            for (int bitShift = 1; bitShift <= 2; bitShift++) {
                int shift = bitShift << 3;
                int[] rgbPrefix = cs.pixelBuffers[4];
                if (bitShift == 2) {
                    rgbPrefix = cs.pixelBuffers[5];
                }

                int k = 0;
                rgbPrefix[k] = (blurSource[k] >>> shift) & 0xFF;
                for (int j = 1; j < blurWidth + 1 - 1; j++) {
                    rgbPrefix[j] = ((blurSource[j] >>> shift) & 0xFF) + rgbPrefix[j - 1];
                }
                k = blurWidth;
                for (int rowsLeft = blurHeight; --rowsLeft >= 1;) {
                    rgbPrefix[k++] = ((blurSource[k] >>> shift) & 0xFF) + rgbPrefix[k - blurWidth];
                    for (int j = k + blurWidth - 1; k < j; k++) {
                        rgbPrefix[k] = ((blurSource[k] >>> shift) & 0xFF) + rgbPrefix[k - 1] - rgbPrefix[(k - blurWidth) - 1] + rgbPrefix[k - blurWidth];
                    }
                }
            }

            int j = 0;
            cs.pixelBuffers[6][j] = blurSource[j] & 0xFF;
            int[] bPrefix = cs.pixelBuffers[6];
            for (int row = 1; row < blurWidth + 1 - 1; row++) {
                bPrefix[row] = (blurSource[row] & 0xFF) + bPrefix[row - 1];
            }
            j = blurWidth;
            for (int rowIndex = blurHeight; --rowIndex >= 1;) {
                bPrefix[j++] = (blurSource[j] & 0xFF) + bPrefix[j - blurWidth];
                for (int row = j + blurWidth - 1; j < row; j++) {
                    bPrefix[j] = (blurSource[j] & 0xFF) + bPrefix[j - 1] - bPrefix[(j - blurWidth) - 1] + bPrefix[j - blurWidth];
                }
            }

            int[] blurDst = cs.pixelBuffers[3];
            int divisor = (((blurX << 1) + 1) * ((blurY << 1) + 1));
            int invDivisor = 65536 / divisor;
            int[] aRead = cs.pixelBuffers[7];
            int[] rRead = cs.pixelBuffers[4];
            int[] gRead = cs.pixelBuffers[5];
            int[] bRead = cs.pixelBuffers[6];
            i = 0;
            for (int rowIndex = 0; rowIndex < drawHeight; rowIndex++) {
                int tmpY = rowIndex - blurY;
                if (tmpY < 0) tmpY = 0;
                int maxY = rowIndex + blurY;
                if (maxY >= drawHeight) maxY = drawHeight - 1;

                int topRow = tmpY * drawWidth;
                int bottomRow = maxY * drawWidth;

                for (int col = 0; col < drawWidth; col++) {
                    int maxX = col - blurX;
                    if (maxX < 0) maxX = 0;
                    int xPos = col + blurX;
                    if (xPos >= drawWidth) xPos = drawWidth - 1;

                    int x1 = xPos + bottomRow;
                    int y1 = maxX + topRow;
                    int x2 = maxX + bottomRow;
                    int y2 = xPos + topRow;

                    // Window sum is the bottom-right plus top-left entries minus the other two
                    // corners; multiplying by invDivisor and shifting by 16 divides by the window
                    // area.
                    blurDst[i] = ((((aRead[x1] + aRead[y1]) - aRead[x2] - aRead[y2]) * invDivisor) >> 16) << 24;

                    int red = ((rRead[x1] + rRead[y1] - rRead[x2] - rRead[y2]) * invDivisor);
                    blurDst[i] |= red & 0xFF0000;

                    int green = ((gRead[x1] + gRead[y1] - gRead[x2] - gRead[y2]) * invDivisor);
                    blurDst[i] |= ((green >> 16) << 8);

                    int blue = ((bRead[x1] + bRead[y1] - bRead[x2] - bRead[y2]) * invDivisor);
                    blurDst[i] |= ((blue >> 16));

                    i++;
                }
            }
            sourcePixels = blurDst;
        }

        // The pivot is the point placed at (x, y).
        int destX = x - pivotX;
        int destY = y - pivotY;

        int[] pixels = sourcePixels;

        int clipRight = g.getClipX() + g.getClipWidth();
        int clipBottom = g.getClipY() + g.getClipHeight();

        // Entirely outside the clip: the slots are still recorded as applied, and nothing is
        // drawn.
        if (destX >= clipRight || destY >= clipBottom || destX + drawWidth <= g.getClipX() || destY + drawHeight <= g.getClipY()) {
            for (int i = 6; --i >= 0;) {
                cs.appliedSlots[i] = cs.paletteSlots[i];
            }

            return;
        }

        int sx = 0;
        int sy = 0;
        int sw = drawWidth;
        int sh = drawHeight;

        // Trims the right and bottom edges to the clip, and the left and top edges at coordinate
        // 0.
        if (destX + drawWidth > clipRight) {
            sw -= destX + drawWidth - clipRight;
        }
        if (destY + drawHeight > clipBottom) {
            sh -= destY + drawHeight - clipBottom;
        }
        if (destX < 0) {
            sx = 0 - destX;
            sw += destX;
            destX = 0;
        }
        if (destY < 0) {
            sy = 0 - destY;
            sh += destY;
            destY = 0;
        }

        if (cs.blendMode == 0) {
            Device.drawRGB(g, pixels, sy * drawWidth + sx, drawWidth, destX, destY, sw, sh, true);
        } else {
            // Blend path: the backdrop pixels are read from overlayImage into buffer 2, combined
            // with the frame pixels in place, then drawn.
            cs.ensureBuffer(2, drawWidth * drawHeight, true);
            int[] screen = cs.pixelBuffers[2];
            cs.overlayImage.getRGB(screen, sy * drawWidth + sx, drawWidth, destX, destY, sw, sh);
            if (cs.blendMode == 1) {
                // Additive blend
                int sz = drawWidth * drawHeight;
                while (--sz >= 0) {
                    int dst = screen[sz];
                    int src = pixels[sz];
                    int a = src >>> 24;
                    // Red and blue are scaled by source alpha / 256 in one multiply, and green
                    // separately, so a half-transparent pixel adds about half its colour.
                    int rb = ((src & 0xFF00FF) * a) >> 8;
                    int r = (dst & 0x00FF0000) + (rb & 0x00FF0000);
                    // Example: source alpha 0x80 with red 0xFF adds 0x7F, so a backdrop red of
                    // 0xA0 clamps to 0xFF.
                    if (r > 0x00FF0000) r = 0x00FF0000;
                    int gg = (dst & 0x0000FF00)
                            + ((((src & 0x0000FF00) * a) >> 8) & 0x0000FF00);
                    if (gg > 0x0000FF00) gg = 0x0000FF00;
                    int b = (dst & 0x000000FF) + (rb & 0x000000FF);
                    if (b > 0x000000FF) b = 0x000000FF;
                    screen[sz] = r | gg | b;
                }
            } else {
                // Subtractive blend
                int sz = drawWidth * drawHeight;
                while (--sz >= 0) {
                    int dst = screen[sz];
                    int src = pixels[sz];
                    int a = src >>> 24;
                    int rb = ((src & 0xFF00FF) * a) >> 8;
                    // The same alpha-scaled colour is taken away and each channel is clamped at 0.
                    int r = (dst & 0x00FF0000) - (rb & 0x00FF0000);
                    if (r < 0) r = 0;
                    int gg = (dst & 0x0000FF00)
                            - ((((src & 0x0000FF00) * a) >> 8) & 0x0000FF00);
                    if (gg < 0) gg = 0;
                    int b = (dst & 0x000000FF) - (rb & 0x000000FF);
                    if (b < 0) b = 0;
                    screen[sz] = r | gg | b;
                }
            }

            Device.drawRGB(g, screen, sy * drawWidth + sx, drawWidth, destX, destY, sw, sh, false);
        }

        // Records what this call applied, so the next call can compare against it.
        for (int i = 6; --i >= 0;) {
            cs.appliedSlots[i] = cs.paletteSlots[i];
        }
    }

    /**
     * Six keyframe tracks are checked; any track with keys means the sequence animates position,
     * colour, rotation or scale over time.
     */
    private boolean hasAnchors() {
        SpriteFrame seq = currentSequence;
        if (seq.keyframes != null) {
            for (int i = 6; --i >= 0;) {
                if (seq.keyframes[i].keys.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void draw(Graphics g, int x, int y) {
        // Starts from the shared effect values; keyframes and per-frame colours adjust these
        // copies, not the statics.
        int targetColor = tint;
        int targetRotation = rotation;
        int targetScaleX = scaleX;
        int targetScaleY = scaleY;
        int targetTime = getFrameStartTime();

        // Tracks 1 and 2 offset x and y; track 5 is added to the rotation; track 0 sets the colour
        // only when the tint is neutral; tracks 3 and 4 replace the scales with their value times
        // the current scale, in 1024-based fixed point.
        if (hasAnchors()) {
            AnimationPlayer player = this;
            x += hasAnchors() ? player.currentSequence.interpolateKeyframe(1, player.getFrameStartTime(), player.hasMoreFrames()) : 0;

            player = this;
            y += hasAnchors() ? player.currentSequence.interpolateKeyframe(2, player.getFrameStartTime(), player.hasMoreFrames()) : 0;

            boolean hasMoreFrames = hasMoreFrames();
            SpriteFrame seq = currentSequence;

            int delta = seq.interpolateKeyframe(5, targetTime, hasMoreFrames);
            if (targetColor == -8355712) {
                targetColor = seq.interpolateKeyframe(0, targetTime, hasMoreFrames);
            }

            int rotationDelta = seq.interpolateKeyframe(3, targetTime, hasMoreFrames);
            int scaleXDelta = seq.interpolateKeyframe(4, targetTime, hasMoreFrames);

            targetRotation += delta;
            targetScaleX = (rotationDelta * scaleX) >> 10;
            targetScaleY = (scaleXDelta * scaleY) >> 10;
        }

        // Still neutral: the colour comes from the per-frame values, blended toward the next
        // frame's by ticks spent over frame length. On the last frame the next one is frame 0, or
        // the same frame when no more frames follow.
        if (targetColor == -8355712) {
            AnimationPlayer player = this;
            SpriteFrame seq = currentSequence;

            int nextFrame = player.frameIndex + 1;
            if (nextFrame == seq.parts.length) {
                nextFrame = 0;
                if (!player.hasMoreFrames()) {
                    nextFrame = player.frameIndex;
                }
            }

            int currentParam = seq.frameParams[player.frameIndex];
            int nextParam = seq.frameParams[nextFrame];

            if (currentParam == nextParam) {
                targetColor = currentParam;
            } else {
                int frameTime = seq.frameDurations[player.frameIndex];
                targetColor = ResourceReader.blendColorLinear(currentParam, nextParam, player.frameElapsed, frameTime);
            }
        }

        // Shape path: draws the cached ShapeSet with Graphics primitives instead of pixels, using
        // the static tint, rotation and scaleX rather than the keyframe-adjusted values, and
        // returns without renderFrame.
        if (overlayMode == 3) {
            if (variantCache == null) {
                initVariantCache();
            }

            ShapeSet shapeSet = variantCache;
            int shapeTint = tint;
            int shapeAngle = rotation;
            int shapeScale = scaleX;

            Graphics g2 = g;
            int time = targetTime;
            int baseX = x;
            int baseY = y;

            // Picks the shape that matches the current sequence time.
            int shapeIndex = shapeSet.source.findFrameIndex(time);
            Shape shape = shapeSet.shapes[shapeIndex];

            // Recolours only when the tint differs from the last one applied: column 3 holds each
            // entry's base colour and column 2 receives the tinted colour, using the same channel
            // offsets as renderFrame.
            if (shapeTint != shape.color) {
                shape.color = shapeTint;

                int rOff = (shapeTint & 0x00FF0000) - 0x00800000;
                rOff <<= 1;
                if (rOff == 0x00FE0000) rOff = 0x00FF0000;
                int gOff = (shapeTint & 0x0000FF00) - 0x00008000;
                gOff <<= 1;
                if (gOff == 0x0000FE00) gOff = 0x0000FF00;
                int bOff = (shapeTint & 0x000000FF) - 0x00000080;
                bOff <<= 1;
                if (bOff == 0x000000FE) bOff = 0x000000FF;

                for (int i = 0; i < shape.shapes.length; i++) {
                    // Entries tagged -9999 are skipped here and when drawing.
                    if (shape.shapes[i][0] != -9999) {
                        int baseColor = shape.shapes[i][3];

                        int r = (baseColor & 0x00FF0000) + rOff;
                        if (r > 0x00FF0000) {
                            r = 0x00FF0000;
                        } else if (r < 0) {
                            r = 0;
                        }

                        int gr = (baseColor & 0x0000FF00) + gOff;
                        if (gr > 0x0000FF00) {
                            gr = 0x0000FF00;
                        } else if (gr < 0) {
                            gr = 0;
                        }

                        int b = (baseColor & 0x000000FF) + bOff;
                        if (b > 0x000000FF) {
                            b = 0x000000FF;
                        } else if (b < 0) {
                            b = 0;
                        }

                        shape.shapes[i][2] = r | gr | b;
                    }
                }
            }

            // On a scale change the original coordinates from column 4 onward are copied (at 1024)
            // or scaled into the next block: four values for type 4, three for type 5, six for
            // type -10, eight for type 2. Only entries whose column 1 is at most the scale are
            // updated.
            if (shapeScale != shape.maxSize) {
                shape.maxSize = shapeScale;
                if (shapeScale == 1024) {
                    for (int i = 0; i < shape.shapes.length; i++) {
                        int[] t = shape.shapes[i];
                        if (t[0] != -9999 && t[1] <= shapeScale) {
                            if (t[0] == 4) {
                                t[8] = t[4];
                                t[9] = t[5];
                                t[10] = t[6];
                                t[11] = t[7];
                            } else if (t[0] == 5) {
                                t[7] = t[4];
                                t[8] = t[5];
                                t[9] = t[6];
                            } else if (t[0] == -10) {
                                t[10] = t[4];
                                t[11] = t[5];
                                t[12] = t[6];
                                t[13] = t[7];
                                t[14] = t[8];
                                t[15] = t[9];
                            } else if (t[0] == 2) {
                                t[12] = t[4];
                                t[13] = t[5];
                                t[14] = t[6];
                                t[15] = t[7];
                                t[16] = t[8];
                                t[17] = t[9];
                                t[18] = t[10];
                                t[19] = t[11];
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < shape.shapes.length; i++) {
                        int[] t = shape.shapes[i];
                        if (t[0] != -9999 && t[1] <= shapeScale) {
                            if (t[0] == 4) {
                                t[8] = (t[4] * shapeScale) >> 10;
                                t[9] = (t[5] * shapeScale) >> 10;
                                t[10] = (t[6] * shapeScale) >> 10;
                                t[11] = (t[7] * shapeScale) >> 10;
                            } else if (t[0] == 5) {
                                t[7] = (t[4] * shapeScale) >> 10;
                                t[8] = (t[5] * shapeScale) >> 10;
                                t[9] = (t[6] * shapeScale) >> 10;
                            } else if (t[0] == -10) {
                                t[10] = (t[4] * shapeScale) >> 10;
                                t[11] = (t[5] * shapeScale) >> 10;
                                t[12] = (t[6] * shapeScale) >> 10;
                                t[13] = (t[7] * shapeScale) >> 10;
                                t[14] = (t[8] * shapeScale) >> 10;
                                t[15] = (t[9] * shapeScale) >> 10;
                            } else if (t[0] == 2) {
                                t[12] = (t[4] * shapeScale) >> 10;
                                t[13] = (t[5] * shapeScale) >> 10;
                                t[14] = (t[6] * shapeScale) >> 10;
                                t[15] = (t[7] * shapeScale) >> 10;
                                t[16] = (t[8] * shapeScale) >> 10;
                                t[17] = (t[9] * shapeScale) >> 10;
                                t[18] = (t[10] * shapeScale) >> 10;
                                t[19] = (t[11] * shapeScale) >> 10;
                            }
                        }
                    }
                }

                // Rescaling replaces the coordinates the rotation was built from, so a non-zero
                // angle is applied again.
                if (shapeAngle != 0) {
                    shape.setAngle(shapeAngle);
                }
            } else if (shapeAngle != shape.angle) {
                if (shapeAngle != 0) {
                    shape.setAngle(shapeAngle);
                } else {
                    // Angle 0 draws from the scaled or original block, so only the stored angle
                    // needs updating.
                    shape.angle = 0;
                }
            }

            // Each shape stores original, scaled and rotated coordinates one after another.
            int shapeNumIdx = 0;
            int circleCenterIdx = 0;
            int triangleIndices = 0;
            int quadIndices = 0;
            if (shapeAngle != 0) {
                shapeNumIdx = 8;
                circleCenterIdx = 6;
                triangleIndices = 12;
                quadIndices = 16;
            } else if (shapeScale != 1024) {
                shapeNumIdx = 4;
                circleCenterIdx = 3;
                triangleIndices = 6;
                quadIndices = 8;
            }

            int lineEndXIdx   = shapeNumIdx + 4;
            int lineEndYIdx   = shapeNumIdx + 5;
            int lineStartXIdx = shapeNumIdx + 6;
            int lineStartYIdx = shapeNumIdx + 7;

            int circleRadiusIdx = circleCenterIdx + 6;
            int circleXIdx      = circleCenterIdx + 4;
            int circleYIdx      = circleCenterIdx + 5;

            int quadY3Idx = triangleIndices + 9;
            int quadY2Idx = triangleIndices + 7;
            int quadX2Idx = triangleIndices + 6;
            int quadY1Idx = triangleIndices + 5;
            int quadX1Idx = triangleIndices + 4;
            int quadX3Idx = triangleIndices + 8;

            int fy3Idx = quadIndices + 7;
            int fx3Idx = quadIndices + 6;
            int fy2Idx = quadIndices + 5;
            int fx2Idx = quadIndices + 4;
            int fy1Idx = quadIndices + 9;
            int fx1Idx = quadIndices + 8;
            int fy0Idx = quadIndices + 11;
            int fx0Idx = quadIndices + 10;

            for (int i = 0; i < shape.shapes.length; i++) {
                int[] t = shape.shapes[i];
                // Entries whose column 1 exceeds maxSize are hidden, so some entries appear only
                // at larger scales.
                if (t[0] == -9999 || t[1] > shape.maxSize) continue;

                g2.setColor(t[2]);

                if (t[0] == 4) {
                    g2.drawLine(t[lineEndXIdx] + baseX,   t[lineEndYIdx]   + baseY,
                            t[lineStartXIdx] + baseX, t[lineStartYIdx] + baseY);
                } else if (t[0] == 5) {
                    int radius = t[circleRadiusIdx];
                    g2.fillArc(t[circleXIdx] + baseX - radius, t[circleYIdx] + baseY - radius, radius << 1, radius << 1, 0, 360);
                } else if (t[0] == -10) {
                    g2.fillTriangle(t[quadX1Idx] + baseX, t[quadY1Idx] + baseY, t[quadX2Idx] + baseX, t[quadY2Idx] + baseY, t[quadX3Idx] + baseX, t[quadY3Idx] + baseY);
                } else if (t[0] == 2) {
                    // Draws the four-point entry as two triangles: the first three stored
                    // vertices, then the last three, which share an edge.
                    g2.fillTriangle(t[fx2Idx] + baseX, t[fy2Idx] + baseY, t[fx3Idx] + baseX, t[fy3Idx] + baseY, t[fx1Idx] + baseX, t[fy1Idx] + baseY);
                    g2.fillTriangle(t[fx3Idx] + baseX, t[fy3Idx] + baseY, t[fx1Idx] + baseX, t[fy1Idx] + baseY, t[fx0Idx] + baseX, t[fy0Idx] + baseY);
                }
            }

            return;
        } else if (targetColor == -8355712 && targetRotation == 0 && targetScaleX == 1024 && targetScaleY == 1024 && overlayMode == 0 && blurRadiusX <= 1 && blurRadiusY <= 1) {
            currentSequence.drawFrame(g, x, y, targetTime);
            return;
        }

        // Pushes the computed values into the shared statics for renderFrame and restores them
        // afterwards; overlay and blur are used as already set.
        int savedColor = tint;
        int savedRotation = rotation;
        int savedShiftX = scaleX;
        int savedShiftY = scaleY;

        tint = targetColor;
        rotation = targetRotation;
        setScale(targetScaleX, targetScaleY);

        renderFrame(g, x, y);

        tint = savedColor;
        rotation = savedRotation;
        setScale(savedShiftX, savedShiftY);
    }

    /**
     * seqIndex must be a valid index into sequences; the frame position and repeat count start
     * over.
     */
    public final void setSequence(int seqIndex, int playMode, boolean looping) {
        currentSequence = sequences[seqIndex];
        this.playMode = playMode;
        this.looping = looping;
        resetFrame(0);
    }

    /**
     * Compares references, and throws ArrayIndexOutOfBoundsException if currentSequence is not in
     * sequences.
     */
    public final int currentSequenceIndex() {
        int i;
        for (i = 0; currentSequence != sequences[i]; i++)
            ;

        return i;
    }

    public final int sequenceCount() {
        return sequences.length;
    }

    public final void resetFrame(int frame) {
        frameIndex = frame;

        // A play mode of -2 becomes one pass, or endless when the sequence's own looping flag is
        // set.
        repeatsLeft = playMode;
        if (playMode == -2) {
            repeatsLeft = 1;
            if (currentSequence.looping) {
                repeatsLeft = -1;
            }
        }

        frameElapsed = 0;
    }

    /**
     * True once update has used up the last repeat; the player then rests on the last frame.
     */
    public final boolean isFinished() {
        if (repeatsLeft == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getAnchorX() {
        return currentSequence.clipX;
    }

    public final int getAnchorY() {
        return currentSequence.clipY;
    }

    public final int getBoundsWidth() {
        return currentSequence.clipW;
    }

    public final int getBoundsHeight() {
        return currentSequence.clipH;
    }

    /**
     * Drops one usage count per sequence and clears the resource cache; a second call does nothing
     * because sequences is then null.
     */
    public final void release() {
        if (sequences != null) {
            int n = sequences.length;
            while (--n >= 0) {
                ResourceReader.adjustUsage(sequences[n], -1);
            }
            ResourceReader.clearCache();
            sequences = null;
        }
    }

    /**
     * Static, so the tint applies to every player drawn afterwards until changed.
     */
    public static void setTint(int tint) {
        AnimationPlayer.tint = tint;
    }

    public static void setRotation(int rotation) {
        AnimationPlayer.rotation = rotation;
    }

    public static void setScale(int scaleX, int scaleY) {
        AnimationPlayer.scaleX = scaleX;
        AnimationPlayer.scaleY = scaleY;
    }

    /**
     * Mode and image are stored as given; renderFrame treats a null image as mode 0.
     */
    public static void setOverlay(int mode, Image image) {
        overlayMode = mode;
        overlayImage = image;
    }

    public static boolean isSmoothing() {
        return smoothing;
    }

    /**
     * overlayImage is left as it is.
     */
    private static void resetDefaults() {
        tint = -8355712;
        rotation = 0;
        scaleX = 1024;
        scaleY = 1024;
        overlayMode = 0;
        blurRadiusX = 0;
        blurRadiusY = 0;
        smoothing = false;
    }

    public final boolean hasMoreFrames() {
        // False when finished, or on the last frame of the final pass: with repeatsLeft 1 and four
        // frames, frame 3 returns false.
        if (repeatsLeft != 0 && (repeatsLeft != 1 || frameIndex != frameCount() - 1)) {
            return true;
        } else {
            return false;
        }
    }

    public final void initVariantCache() {
        // Always built from the first sequence, whatever sequence is current.
        variantCache = new ShapeSet(sequences[0]);
    }

    public final ShapeSet getVariantCache() {
        return variantCache;
    }
}
