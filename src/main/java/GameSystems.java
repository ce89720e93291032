/**
 * Holds shared HUD animation players; updateAll advances three of them by dt, leaving healthMarker
 * untouched.
 */
public final class GameSystems {
    static AnimationPlayer healthPanel;
    static AnimationPlayer gainFlash;
    static AnimationPlayer lowWarning;
    static AnimationPlayer healthMarker;
    static Behavior[] markerCels;

    public static final void updateAll(int dt) {
        healthPanel.update(dt);
        gainFlash.update(dt);
        lowWarning.update(dt);
    }
}
