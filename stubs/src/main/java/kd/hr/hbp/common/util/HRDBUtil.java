/* Stand-in of the platform: the HR layer's raw SQL helpers; every route is the one database (host.Db). */
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import host.Db;

public class HRDBUtil {
    private HRDBUtil() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Db.query(sql, params, rs -> {
            try {
                return handler.handle(rs);
            } catch (java.sql.SQLException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, route, sql, params);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Db.update(sql, params);
    }
}
