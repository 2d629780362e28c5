/* Stand-in of the platform: transactions of the one database. */
package kd.bos.db.tx;

public class TX {
    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(host.Db.begin());
    }
}
