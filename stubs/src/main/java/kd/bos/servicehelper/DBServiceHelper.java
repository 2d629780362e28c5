/* Stand-in of the platform: ids from the one sequence of the database. */
package kd.bos.servicehelper;

public class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return host.Db.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = host.Db.nextId();
        }
        return ids;
    }
}
