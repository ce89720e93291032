/**
 * Holds two package-visible static counters, marqueeTime and marqueeShift, both starting at zero.
 */
public final class Counters {
    static int marqueeTime;
    static int marqueeShift;
}
