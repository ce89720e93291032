/**
 * Holds one ImageFrame (kind 0) or SpriteRecord (kind 1) as its payload.
 */
public final class Slot {
   final int kind;
   final Object payload;

   /**
    * Private, so each kind is paired only with its matching payload type.
    */
   private Slot(int kind, Object payload) {
      this.kind = kind;
      this.payload = payload;
   }

   public Slot(ImageFrame frame) {
      this(0, frame);
   }

   public Slot(SpriteRecord record) {
      this(1, record);
   }
}
