/**
 * Tracks a health count capped at 5; tryAdd adds only while below the cap.
 */
public final class Quota {
    static int health;
    static int change;
    static int changeTimer;

    public static boolean tryAdd(int amount) {
        if (Quota.health < 5) {
            int previousCount = Quota.health;
            Quota.health = Math.min(amount + Quota.health, 5);
            // Only the real gain counts: at health 4, adding 3 gives 5 and a change of 1.
            change += Quota.health - previousCount;
            changeTimer = GameSystems.gainFlash.getDuration();
            return true;
        }
        return false;
    }
}
