/**
 * Static holder for two shared animation players and one ObjectType; no logic.
 */
public final class ResourceHolder {
    static AnimationPlayer startSprite, endSprite;
    static ObjectType frameStart;
}
