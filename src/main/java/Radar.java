import javax.microedition.lcdui.Graphics;

// Radar display and animation
public final class Radar {
    // Trail history
    private static int[] trail; // Flat array of x,y positions
    private static int[] trailColors; // Color gradient array
    private static boolean trailEnabled; // Whether trail drawing is enabled

    // Animation players
    private static AnimationPlayer display; // Main radar display animation
    private static AnimationPlayer dialGlow; // Dial glow effect animation
    private static AnimationPlayer dialFace; // Dial face animation

    // Bar sizes (proportional to the larger screen dimension)
    private static final int dialRadius;
    private static final int dialSize;
    private static final int dialPad;

    static {
        int screenWidth = Device.getWidth();
        int screenHeight = Device.getHeight();
        int maxDim = Math.max(screenWidth, screenHeight);

        dialRadius = (maxDim << 3) / 100;
        dialSize = maxDim * 6 / 100;
        dialPad = (maxDim << 3) / 100;
    }

    // Bar vectors
    private static int[][] tickVectors; // Bar vectors [start_x, start_y, length_x, length_y, dir_x, dir_y]
    private static int elapsed = 0;
    private static int lineHighlight; // Bar highlight color
    private static int lineShadow; // Bar shadow color

    // Initialize trail buffers, trail gradient, animations and bar vectors
    public static final void init(int trailLength, int offset, int baseColor) {
        trail = new int[50];
        trailColors = new int[25];

        // Calculate color gradient for trail
        int rDiff = (baseColor >> 16 & 0xFF) - 255; // R: color >> 16
        int gDiff = (baseColor >> 8 & 0xFF) - 255; // G: color >> 8
        int bDiff = (baseColor & 0xFF) - 255; // B: color

        for (int i = 0; i < trailColors.length; i++) {
            trailColors[i] = (255 + i * rDiff / 24 << 16) +
                    (255 + i * gDiff / 24 << 8) +
                    (255 + i * bDiff / 24);
        }

        // Initialize palette elements
        if (display == null) {
            display = new AnimationPlayer(ResourceReader.load(196672, true));
            dialGlow = new AnimationPlayer(ResourceReader.load(327751, true), true);
            dialFace = new AnimationPlayer(ResourceReader.load(327750, true), true);
        }

        // Initialize bar vectors (30 bars around the radar)
        tickVectors = new int[30][6];
        for (int i = 0; i < tickVectors.length; i++) {
            int angle = i * 360 / 30;
            boolean isLong = i % 2 == 0;

            int sin = FixedMath.sin(angle);
            int cos = FixedMath.cos(angle);

            int lineLength = dialSize * (isLong ? 150 : 100) / 100;

            tickVectors[i][0] = sin * lineLength; // Start X
            tickVectors[i][1] = cos * lineLength; // Start Y
            tickVectors[i][2] = sin * dialRadius; // End X
            tickVectors[i][3] = cos * dialRadius; // End Y
            tickVectors[i][4] = sin * dialPad; // Dir X
            tickVectors[i][5] = cos * dialPad; // Dir Y
        }

        // Bar colors derived from the base color
        lineHighlight = FixedMath.averageColor(baseColor,
                FixedMath.averageColor(baseColor, 0));
        lineShadow = FixedMath.averageColor(0xFFFFFF,
                FixedMath.averageColor(0xFFFFFF, baseColor));
    }

    // Update radar state
    public static final void update(int deltaTime, int state) {
        // Shift trail positions
        if (trailEnabled) {
            for (int i = trail.length - 2; i > 0; i -= 2) {
                trail[i] = trail[i - 2];
                trail[i + 1] = trail[i + 1 - 2];
            }
        }

        // Update palette animations when state == 54
        if (state == 54) {
            display.update(deltaTime);
            dialFace.update(deltaTime);
            dialGlow.update(deltaTime);

            // Advance elapsed time
            elapsed += deltaTime;
        }
    }

    // Draw radar display
    public static final void draw(Graphics g, int startX, int startY,
            int indicatorX, int indicatorY,
            Camera camera, int state) {
        // Draw trail
        if (trailEnabled) {
            // Add current position to trail
            trail[0] = startX;
            trail[1] = startY;

            // Draw only if the trail tail is set and far enough from the current position
            int lastIdx = trail.length - 1;
            if (trail[lastIdx] != 0 &&
                    (trail[lastIdx] + 500 <= trail[1] ||
                            trail[lastIdx] - 500 >= trail[1] ||
                            trail[lastIdx - 1] + 500 <= trail[0] ||
                            trail[lastIdx - 1] - 500 >= trail[0])) {
                // Start point
                int startWorldTile = trail[0] >> 6;
                int startWorldTileY = trail[1] >> 6;
                int startSx = camera.toScreenX(startWorldTile, startWorldTileY);
                int startSy = camera.toScreenY(startWorldTile, startWorldTileY);

                // Draw trail segments
                for (int i = 0; i < trail.length - 4; i += 2) {
                    g.setColor(trailColors[i >> 1]);

                    int endX = trail[i + 2] >> 6;
                    int endY = trail[i + 3] >> 6;
                    int endSx = camera.toScreenX(endX, endY);
                    int endSy = camera.toScreenY(endX, endY);

                    // Draw trail line with fading thickness
                    g.drawLine(endSx, endSy, startSx, startSy);

                    if (i < trail.length >> 2) {
                        g.drawLine(endSx + 2, endSy, startSx + 2, startSy);
                        g.drawLine(endSx, endSy + 2, startSx, startSy + 2);
                    }

                    if (i < trail.length >> 1) {
                        g.drawLine(endSx + 1, endSy, startSx + 1, startSy);
                        g.drawLine(endSx, endSy + 1, startSx, startSy + 1);
                    }

                    // Current end becomes start for next segment
                    startSx = endSx;
                    startSy = endSy;
                }
            }
        }

        // Draw display palette
        if (state == 54) {
            // Set overlay mode and scale
            AnimationPlayer.setOverlay(3, null);
            AnimationPlayer.setScale(1024, 1024);

            // Draw display at center
            display.draw(g, indicatorX, indicatorY);

            // Reset scale and overlay
            AnimationPlayer.setScale(1024, 1024);
            AnimationPlayer.setOverlay(0, null);

            // Draw display bars (expanding outward over time)
            if (elapsed < 1000) {
                int barProgress = elapsed >> 5;
                int discreteTickIndex = barProgress >> 1;
                boolean isEvenPhase = elapsed % 200 < 100;

                // Draw 30 bars
                for (int i = 0; i < tickVectors.length; i++) {
                    boolean isEvenBar = i % 2 == 0;
                    g.setColor(isEvenBar == isEvenPhase ? lineHighlight : lineShadow);

                    // Start point
                    int fromX = tickVectors[i][0] + tickVectors[i][4] * discreteTickIndex >> 8;
                    int fromY = tickVectors[i][1] + tickVectors[i][5] * discreteTickIndex >> 8;

                    // End point
                    int toX = tickVectors[i][0] + tickVectors[i][2] + tickVectors[i][4] * barProgress >> 8;
                    int toY = tickVectors[i][1] + tickVectors[i][3] + tickVectors[i][5] * barProgress >> 8;

                    g.drawLine(indicatorX + fromX, indicatorY + fromY, indicatorX + toX, indicatorY + toY);
                    g.drawLine(indicatorX + 1 + fromX, indicatorY + fromY, indicatorX + 1 + toX, indicatorY + toY);
                }

                // Draw dialGlow effects
                if (elapsed << 1 < 1000) {
                    int baseX1 = indicatorX - 26;
                    int baseX2 = indicatorX - 26;
                    int baseY1 = indicatorY - 26;
                    int baseY2 = indicatorY - 26;

                    for (int i = 0; i < 5; i++) {
                        dialGlow.draw(g,
                                baseX1 + FixedMath.nextRandom(52),
                                baseY1 + FixedMath.nextRandom(32));
                        dialGlow.draw(g,
                                baseX2 + FixedMath.nextRandom(32),
                                baseY2 + FixedMath.nextRandom(52));

                        dialFace.draw(g,
                                baseX1 + FixedMath.nextRandom(52),
                                baseY1 + FixedMath.nextRandom(32));
                        dialFace.draw(g,
                                baseX2 + FixedMath.nextRandom(32),
                                baseY2 + FixedMath.nextRandom(52));
                    }
                }
            }
        }
    }

    // Release radar resources
    public static void release() {
        trail = null;
        trailColors = null;

        if (display != null) {
            display.release();
            display = null;
            dialFace.release();
            dialFace = null;
            dialGlow.release();
            dialGlow = null;
        }
    }

    // Reset display animation
    public static void reset() {
        display.resetFrame(0);
        elapsed = 0;
    }

    // Set trail enabled state
    public static void setTrailEnabled(boolean enabled) {
        trailEnabled = enabled;
    }
}
