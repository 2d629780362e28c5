/*
 * Stand-in of the platform: the localisation service. Users' formats come from the platform table
 * T_INTE_USERFORMAT (the user's row, else the row of user 0, else yyyy-MM-dd and HH:mm:ss); the
 * system time zone is the inte_timezone row of KDDateUtils.getSysTimeZone().
 */
package kd.bos.inte.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Db;
import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;

public class InteServiceImpl implements IInteService {
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    private static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

    @Override
    public String getDateFormat(Long userId) {
        String format = format(userId, "FDATEFORMAT");
        return format == null ? DEFAULT_DATE_FORMAT : format;
    }

    @Override
    public Map<String, String> getTimeFormat(Long userId) {
        String format = format(userId, "FTIMEFORMAT");
        Map<String, String> map = new HashMap<>();
        map.put("timeFormat", format == null ? DEFAULT_TIME_FORMAT : format);
        return map;
    }

    private static String format(Long userId, String column) {
        List<Map<String, Object>> rows = Db.query("SELECT " + column + " AS F FROM T_INTE_USERFORMAT WHERE (FUSERID = ? OR FUSERID = 0) AND "
                + column + " IS NOT NULL ORDER BY CASE WHEN FUSERID = 0 THEN 1 ELSE 0 END, FID FETCH FIRST 1 ROWS ONLY", userId == null ? 0L : userId);
        return rows.isEmpty() ? null : (String) rows.get(0).get("F");
    }

    /** The system time zone as an inte_timezone object; not stored yet, it is a new object with that number. */
    public DynamicObject getSysTimezone() {
        String id = KDDateUtils.getSysTimeZone().getID();
        DynamicObject[] stored = Orm.load("inte_timezone", new QFilter[]{new QFilter("number", "=", id)}, "id");
        if (stored.length > 0) {
            return stored[0];
        }
        DynamicObject zone = Orm.newObject("inte_timezone");
        zone.set("number", id);
        zone.set("name", KDDateUtils.getSysTimeZone().getDisplayName());
        return zone;
    }
}
