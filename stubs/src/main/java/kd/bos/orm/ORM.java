/* Stand-in of the platform: the ORM entry point; ids come from the database's one sequence. */
package kd.bos.orm;

import host.Db;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Db.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Db.nextId();
        }
        return ids;
    }
}
