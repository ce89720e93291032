/**
 * Tags the wrapped object by constructor: 0 Level, 1 SpriteData, 2 ScriptReader, 3 TileMap2; value
 * holds it.
 */
public final class Behaviour {
    final int        tag;
    final Object value;
    private Behaviour(int tag, Object value) { this.tag = tag; this.value = value; }
    public Behaviour(Level    l) { this(0, l); }
    public Behaviour(SpriteData s) { this(1, s); }
    public Behaviour(ScriptReader    s) { this(2, s); }
    public Behaviour(TileMap2     t) { this(3, t); }
}
