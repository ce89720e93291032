public final class Quota {
    static int count;
    static int totalUsed;
    static int lastTick;

    public static boolean tryConsume(int amount) {
        if (Quota.count < 5) {
            int previousCount = Quota.count;
            Quota.count = Math.min(amount + Quota.count, 5);
            totalUsed += Quota.count - previousCount;
            lastTick = GameSystems.gainFlash.getDuration();
            return true;
        }
        return false;
    }
}
