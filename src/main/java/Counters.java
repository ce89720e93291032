public final class Counters {
    static int countA;
    static int countB;
}
