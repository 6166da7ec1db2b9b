/**
 * Helper functions for easy range bounding
 */
public class BoundNumbers {
    public static final double TOO_SMALL = -1e20;
    public static final double TOO_BIG = 1e20;

    /**
     * Clamps value into [-1e20, 1e20]; NaN fails both comparisons and comes back unchanged.
     */
    public static double bound(double value) {
        if (value < TOO_SMALL)
            return TOO_SMALL;
        else if (value > TOO_BIG)
            return TOO_BIG;
        else
            return value;
    }

    /**
     * Math.exp(1000) overflows to infinity, which bound turns into 1e20.
     */
    public static double exp(double value) {
        return bound(Math.exp(value));
    }
}
