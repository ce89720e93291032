// Holds one Shape per part of a sprite frame
public final class ShapeSet {
    SpriteFrame source;
    Shape[] shapes;

    public ShapeSet(SpriteFrame frame) {
        this.source = frame;
        int count = frame.parts.length;
        this.shapes = new Shape[count];

        for (int i = 0; i < count; i++) {
            this.shapes[i] = new Shape(frame.parts[i], frame.clipX, frame.clipY);
        }
    }
}
