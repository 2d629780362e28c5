/* Stand-in of the platform: the algorithm engine; DataSets here live in memory. */
package kd.bos.algo;

public final class Algo {
    private Algo() {
    }

    /** DataSets here hold no outside resources, so there is nothing to close. */
    public static void closeAllDataSet() {
        // nothing held
    }
}
