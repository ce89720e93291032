// circular bodies around a shared center. pushes units out of the bodies
// they overlap and records the surface normal, overlap and distance
public final class Gravity {
    int centerX;
    int centerY;
    int range;
    int power;
    int spin;
    int color;
    int[][] effects;
    AnimationPlayer source;
    int id;
    boolean active;
    boolean visible;
    boolean locked;
    boolean solid;

    int tileWidth;
    int tileHeight;
    int offsetX;
    boolean wrapping;
    boolean flipped;

    boolean spinning;
    int pivotX;
    int pivotY;
    int zOrder;

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public final boolean applyGravity(Vehicle unit) {
        boolean applied = false;
        int dist = 0;
        int nearestX = 0;
        int nearestY = 0;
        int nearestDist = Integer.MAX_VALUE;
        int depth = 0;

        for (int i = 0; i < effects.length; i++) {
            int[] m = effects[i];

            int prevX = unit.posX;
            int prevY = unit.posY;

            // only entries of type 5 take part
            if (m[0] != 5)
                continue;

            int dx = centerX - unit.posX;
            int dy = centerY - unit.posY;
            dist = FixedMath.distance(dx, dy);

            // overlap between the body radius plus the unit radius and the distance
            int pull = (m[6] << 6) + unit.halfHeight - dist;

            if (dist == 0) {
                System.out.println("[WRN] Arithmatic Exception at Planet.applySpaceAndCalculateNormal()");
                unit.setPosition(prevX + 1, prevY + 1);
                continue;
            }

            // remember the nearest body
            if (dist < nearestDist) {
                nearestDist = dist;
                nearestX = dx;
                nearestY = dy;
                depth = -pull;
                if (depth < 0) depth = 0;
            }

            if (pull < 0)
                continue;

            applied = true;

            int jx = (pull * dx) / dist;
            int jy = (pull * dy) / dist;

            if (unit.solid) {
                // push the unit away from the center
                unit.setPosition(prevX - jx, prevY - jy);
            }
        }

        if (dist != 0) {
            unit.setDirVector((nearestX << 6) / dist, (nearestY << 6) / dist);
        }

        unit.altitude = depth;
        unit.bodyDistance = nearestDist;

        return applied;
    }
}
