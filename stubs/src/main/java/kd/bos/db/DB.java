/* Stand-in of the platform: raw SQL on a route; every route is the one database (host.Db). */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import host.Db;

public class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The algoKey and route arguments are not used here, and every query goes to the one database;
     * in the platform the route picks which database the SQL runs on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Db.query(sql, params, rs -> {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            Field[] fields = new Field[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(java.util.Locale.ROOT), DataType.of(classOf(md.getColumnClassName(i + 1))));
            }
            RowMeta meta = new RowMeta(fields);
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    values[i] = Db.plainValue(rs.getObject(i + 1));
                }
                rows.add(new Row(meta, values));
            }
            return new DataSet(meta, rows);
        });
    }

    private static Class<?> classOf(String name) {
        try {
            Class<?> c = Class.forName(name);
            return java.sql.Timestamp.class.equals(c) ? java.util.Date.class : c;
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }
}
