// Set of vector shapes (line, circle, quad, triangle, polygon) built from animation data, rotatable as a whole
public final class Shape {
    /**
     * Highest scale value (shape[1]) that setAngle still rotates. Small shapes have large scales;
     * for example, a line of length 1 has scale 2048, so it is skipped, while length 2 gives
     * exactly 1024 and is rotated.
     */
    int maxSize;
    /**
     * Degrees from the most recent setAngle call; only setAngle writes it.
     */
    int angle;
    /**
     * One int array per animation entry: slot 0 is the type, slot 1 the scale (2048/len, or
     * 1024/radius+1 for circles), and slots 2 and 3 both hold the entry's speed. Coordinate slots
     * follow, laid out by type.
     */
    int[][] shapes;
    int color;

    /**
     * Parallel arrays for polygon vertex lists, indexed by the number stored in data[5]. cacheKeys
     * holds a separate copy, while cacheCopies and cacheShapes both point at the original vertex
     * array.
     */
    private int[][] cacheKeys;
    private int[][] cacheCopies;
    private int[][] cacheShapes;
    /**
     * Number of used cache slots; the capacity is the arrays' length.
     */
    private int cacheCount;

    /**
     * Coordinates are shifted by the negated clip origin, so the clip point becomes (0,0), which
     * is the point setAngle rotates about.
     */
    public Shape(AnimationDecoder anim, int clipX, int clipY) {
        shapes = buildShapes(anim, -clipX, -clipY);
        maxSize = 1024;
        angle = 0;
        color = 0x808080;
    }

    // Build shapes array
    private final int[][] buildShapes(AnimationDecoder anim, int offsetX, int offsetY) {
        // One result per entry, in the same order, so shape i always describes entry i.
        int[][] result = new int[anim.entries.length][];

        for (int i = 0; i < anim.entries.length; i++) {
            int[] entry = anim.entries[i];
            int type = entry[0];
            int speed = entry[1];

            if (type == 4) {
                int x1 = offsetX + entry[2];
                int y1 = offsetY + entry[3];
                int x2 = offsetX + entry[4];
                int y2 = offsetY + entry[5];
                // Length is the larger of the x and y spans. A line from (0,0) to (10,4) has len
                // 10 and scale 204. A zero-length line skips the if and becomes the -9999
                // placeholder.
                int len = Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
                if (len > 0) {
                    // Slots 4..7 hold the endpoints, 8..11 a copy that setAngle reads, and 12..15
                    // the rotated endpoints that setAngle writes.
                    result[i] = new int[]{type, 2048 / len, speed, speed, x1, y1, x2, y2, x1, y1, x2, y2, x1, y1, x2, y2};
                    continue;
                }
            } else if (type == 5) {
                // The radius is half of entry[5], and the centre is the entry's corner plus the
                // radius. For example, corner (10,20) with size 8 gives radius 4, centre (14,24)
                // and scale 1024/4+1 = 257.
                int radius = entry[5] >> 1;
                int cx = offsetX + entry[2] + radius;
                int cy = offsetY + entry[3] + radius;
                if (radius > 1) {
                    // Slots 4..6 hold centre and radius, 7..9 the copy that setAngle reads, and
                    // 10..12 the output. A radius of 1 or less becomes the placeholder.
                    result[i] = new int[]{type, 1024 / radius + 1, speed, speed, cx, cy, radius, cx, cy, radius, cx, cy, radius};
                    continue;
                }
            } else if (type == 2) {
                int x1 = offsetX + entry[2];
                int y1 = offsetY + entry[3];
                int w = entry[4];
                int h = entry[5];
                // Corners go in the order top-left, top-right, bottom-left, bottom-right. Min and
                // max are taken over all four so that a negative width or height still gives a
                // positive span.
                int x2 = x1 + w;
                int y2 = y1;
                int x3 = x1;
                int y3 = y1 + h;
                int x4 = x1 + w;
                int y4 = y1 + h;
                int minX = Math.min(x1, Math.min(x2, Math.min(x3, x4)));
                int minY = Math.min(y1, Math.min(y2, Math.min(y3, y4)));
                int maxX = Math.max(x1, Math.max(x2, Math.max(x3, x4)));
                int maxY = Math.max(y1, Math.max(y2, Math.max(y3, y4)));
                int len = Math.max(maxX - minX, maxY - minY);
                if (len > 1) {
                    // Slots 4..11 hold the corners, 12..19 the copy that setAngle reads, and
                    // 20..27 the rotated corners. A span of 1 or less becomes the placeholder.
                    result[i] = new int[]{2, 2048 / len, speed, speed, x1, y1, x2, y2, x3, y3, x4, y4, x1, y1, x2, y2, x3, y3, x4, y4, x1, y1, x2, y2, x3, y3, x4, y4};
                    continue;
                }
            } else if (type == 8) {
                // entry[2] is the vertex count, and each vertex's x,y sits 6 ints after the
                // previous one, starting at index 3.
                int numVerts = entry[2];
                if (numVerts == 4) {
                    int x1 = offsetX + entry[3];
                    int y1 = offsetY + entry[4];
                    int x2 = offsetX + entry[9];
                    int y2 = offsetY + entry[10];
                    // The entry's fourth vertex (index 21) goes in the third slot and the third
                    // (index 15) in the fourth. This gives the same slot order as the type-2
                    // rectangle path, and the result is stored as type 2.
                    int x3 = offsetX + entry[21];
                    int y3 = offsetY + entry[22];
                    int x4 = offsetX + entry[15];
                    int y4 = offsetY + entry[16];
                    int minX = Math.min(x1, Math.min(x2, Math.min(x3, x4)));
                    int minY = Math.min(y1, Math.min(y2, Math.min(y3, y4)));
                    int maxX = Math.max(x1, Math.max(x2, Math.max(x3, x4)));
                    int maxY = Math.max(y1, Math.max(y2, Math.max(y3, y4)));
                    int len = Math.max(maxX - minX, maxY - minY);
                    if (len > 1) {
                        result[i] = new int[]{2, 2048 / len, speed, speed, x1, y1, x2, y2, x3, y3, x4, y4, x1, y1, x2, y2, x3, y3, x4, y4, x1, y1, x2, y2, x3, y3, x4, y4};
                        continue;
                    }
                } else if (numVerts == 3) {
                    // A triangle is stored under type -10, which setAngle handles with its own
                    // layout.
                    int x1 = offsetX + entry[3];
                    int y1 = offsetY + entry[4];
                    int x2 = offsetX + entry[9];
                    int y2 = offsetY + entry[10];
                    int x3 = offsetX + entry[15];
                    int y3 = offsetY + entry[16];
                    int minX = Math.min(x1, Math.min(x2, x3));
                    int minY = Math.min(y1, Math.min(y2, y3));
                    int maxX = Math.max(x1, Math.max(x2, x3));
                    int maxY = Math.max(y1, Math.max(y2, y3));
                    int len = Math.max(maxX - minX, maxY - minY);
                    if (len > 1) {
                        // Slots 4..9 hold the vertices, 10..15 the copy that setAngle reads, and
                        // 16..21 the rotated vertices.
                        result[i] = new int[]{-10, 2048 / len, speed, speed, x1, y1, x2, y2, x3, y3, x1, y1, x2, y2, x3, y3, x1, y1, x2, y2, x3, y3};
                        continue;
                    }
                } else {
                    // Polygons with any other vertex count keep a flat x,y list and their bounding
                    // box. vIdx steps by 6, matching the vertex spacing.
                    int[] verts = new int[numVerts << 1];
                    int minX = Integer.MAX_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int maxY = Integer.MIN_VALUE;
                    int idx = 0;
                    int vIdx = 3;
                    for (int v = 0; v < numVerts; v++) {
                        int vx = offsetX + entry[vIdx];
                        int vy = offsetY + entry[vIdx + 1];
                        verts[idx] = vx;
                        verts[idx + 1] = vy;
                        if (vx > maxX) maxX = vx;
                        if (vx < minX) minX = vx;
                        if (vy > maxY) maxY = vy;
                        if (vy < minY) minY = vy;
                        idx += 2;
                        vIdx += 6;
                    }
                    int len = Math.max(maxX - minX, maxY - minY);
                    if (len > 1) {
                        // Store the vertex list in this shape's growable cache; data[5] holds its index
                        int[] data = new int[6];
                        data[0] = type;
                        data[1] = 2048 / len;
                        data[2] = speed;
                        data[3] = speed;
                        data[4] = numVerts;
                        Shape self = this;
                        int[] v = verts;
                        // The cache is created lazily with room for one entry.
                        if (self.cacheKeys == null) {
                            self.cacheCount = 0;
                            self.cacheKeys = new int[1][];
                            self.cacheCopies = new int[1][];
                            self.cacheShapes = new int[1][];
                        } else if (self.cacheCount == self.cacheKeys.length) {
                            int[][] newKeys = new int[self.cacheCount << 1][];
                            int[][] newCopies = new int[self.cacheCount << 1][];
                            int[][] newShapes = new int[self.cacheCount << 1][];
                            int i2 = 0;
                            while (i2 < self.cacheCount) {
                                newKeys[i2] = self.cacheKeys[i2];
                                newCopies[i2] = self.cacheCopies[i2];
                                newShapes[i2] = self.cacheShapes[i2];
                                i2++;
                            }
                            self.cacheKeys = newKeys;
                            self.cacheCopies = newCopies;
                            self.cacheShapes = newShapes;
                        }
                        // The key is an element-by-element copy, so later writes through
                        // cacheCopies or cacheShapes do not change it.
                        int[] keyClone = new int[v.length];
                        for (int i2 = 0; i2 < v.length; i2++) {
                            keyClone[i2] = v[i2];
                        }
                        self.cacheKeys[self.cacheCount] = keyClone;
                        self.cacheCopies[self.cacheCount] = v;
                        self.cacheShapes[self.cacheCount] = v;
                        self.cacheCount++;
                        // The index of the slot just filled, so the vertex list can be found again
                        // from the shape data.
                        data[5] = self.cacheCount - 1;
                        result[i] = data;
                        continue;
                    }
                }
            }
            // Degenerate shapes and unknown types get a one-slot -9999 placeholder, which setAngle
            // skips.
            result[i] = new int[]{-9999};
        }

        return result;
    }

    // Set rotation angle
    public final void setAngle(int degrees) {
        // The angle is stored even when no shape is rotated.
        this.angle = degrees;
        int cos = ResourceReader.cosine(degrees);
        // With sine negated, each point becomes (x cos - y sin, y cos + x sin). The shift by 15
        // removes the fixed-point scale of the two values.
        int sin = -ResourceReader.sine(degrees);

        for (int i = 0; i < shapes.length; i++) {
            int[] shape = shapes[i];
            int type = shape[0];

            // Placeholders and shapes whose scale exceeds maxSize are not updated. Types without a
            // branch below, such as cached polygons, also keep their stored coordinates.
            if (type == -9999 || shape[1] > maxSize) continue;

            if (type == 4) {
                // Line
                int vx1 = shape[8];
                // Rotates the copied endpoints in slots 8..11 and writes the results to 12..15, so
                // the source coordinates are never overwritten.
                int vy1 = shape[9];
                int r1x = (vx1 * cos + vy1 * sin) >> 15;
                int r1y = (vy1 * cos - vx1 * sin) >> 15;
                shape[12] = r1x;
                shape[13] = r1y;

                int vx2 = shape[10];
                int vy2 = shape[11];
                int r2x = (vx2 * cos + vy2 * sin) >> 15;
                int r2y = (vy2 * cos - vx2 * sin) >> 15;
                shape[14] = r2x;
                shape[15] = r2y;

            } else if (type == 5) {
                // Circle
                int vx = shape[7];
                // Only the centre moves; a rotated circle keeps its size.
                int vy = shape[8];
                int rx = (vx * cos + vy * sin) >> 15;
                int ry = (vy * cos - vx * sin) >> 15;
                shape[10] = rx;
                shape[11] = ry;
                shape[12] = shape[9]; // radius unchanged

            } else if (type == -10) {
                // Triangle
                int vx1 = shape[10];
                // Reads the copy in slots 10..15 and writes 16..21.
                int vy1 = shape[11];
                int r1x = (vx1 * cos + vy1 * sin) >> 15;
                int r1y = (vy1 * cos - vx1 * sin) >> 15;
                shape[16] = r1x;
                shape[17] = r1y;

                int vx2 = shape[12];
                int vy2 = shape[13];
                int r2x = (vx2 * cos + vy2 * sin) >> 15;
                int r2y = (vy2 * cos - vx2 * sin) >> 15;
                shape[18] = r2x;
                shape[19] = r2y;

                int vx3 = shape[14];
                int vy3 = shape[15];
                int r3x = (vx3 * cos + vy3 * sin) >> 15;
                int r3y = (vy3 * cos - vx3 * sin) >> 15;
                shape[20] = r3x;
                shape[21] = r3y;

            } else if (type == 2) {
                // Quad
                int vx1 = shape[12];
                // Reads the copy in slots 12..19 and writes 20..27.
                int vy1 = shape[13];
                int r1x = (vx1 * cos + vy1 * sin) >> 15;
                int r1y = (vy1 * cos - vx1 * sin) >> 15;
                shape[20] = r1x;
                shape[21] = r1y;

                int vx2 = shape[14];
                int vy2 = shape[15];
                int r2x = (vx2 * cos + vy2 * sin) >> 15;
                int r2y = (vy2 * cos - vx2 * sin) >> 15;
                shape[22] = r2x;
                shape[23] = r2y;

                int vx3 = shape[16];
                int vy3 = shape[17];
                int r3x = (vx3 * cos + vy3 * sin) >> 15;
                int r3y = (vy3 * cos - vx3 * sin) >> 15;
                shape[24] = r3x;
                shape[25] = r3y;

                int vx4 = shape[18];
                int vy4 = shape[19];
                int r4x = (vx4 * cos + vy4 * sin) >> 15;
                int r4y = (vy4 * cos - vx4 * sin) >> 15;
                shape[26] = r4x;
                shape[27] = r4y;
            }
        }
    }
}
