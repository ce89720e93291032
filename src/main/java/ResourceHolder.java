/**
 * Static holder for two shared animation players and one cel; no logic.
 */
public final class ResourceHolder {
    static AnimationPlayer startSprite, endSprite;
    static Behavior frameStart;
}
