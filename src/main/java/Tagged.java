// Tagged wrapper around one of the record types; the tag identifies the payload class
public final class Tagged {
    /**
     * Each public constructor sets its own tag from 0 to 8, so a reader can switch on tag and cast
     * payload to the matching class.
     */
    final int tag;
    final Object payload;

    /**
     * Being private, this constructor makes the typed constructors the only way in, which keeps
     * tag and payload class in step.
     */
    private Tagged(int tag, Object payload) {
        this.tag = tag;
        this.payload = payload;
    }

    public Tagged(RecordHeader header) {
        this(0, header);
    }

    public Tagged(SpriteCommand command) {
        this(1, command);
    }

    public Tagged(FrameHeader frame) {
        this(2, frame);
    }

    public Tagged(StreamHeader stream) {
        this(3, stream);
    }

    public Tagged(HeaderData data) {
        this(4, data);
    }

    public Tagged(MovementRecord movement) {
        this(5, movement);
    }

    public Tagged(BossRecord boss) {
        this(6, boss);
    }

    public Tagged(TimingRecord timing) {
        this(7, timing);
    }

    public Tagged(ItemRecord item) {
        this(8, item);
    }
}
