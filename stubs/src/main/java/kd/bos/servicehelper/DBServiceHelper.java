/* Stand-in of the platform: ids from the one sequence of the database. */
package kd.bos.servicehelper;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return host.Db.nextId();
    }
}
