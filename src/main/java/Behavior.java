/**
 * A cel: a rectangle of an animation frame with its layer id, read by AnimationDecoder.
 */
public final class Behavior {
    int x;
    int y;
    int width;
    int height;
    int layer;

    public Behavior(int x, int y, int width, int height, int layer) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.layer = layer;
    }
}
