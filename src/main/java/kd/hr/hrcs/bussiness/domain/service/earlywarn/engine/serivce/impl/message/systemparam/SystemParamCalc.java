/*
 * Produces text values for warning messages: a count that never falls below one, a date and a
 * timestamp formatted in the system time zone, and display names for a set of user ids read from
 * the user table.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class SystemParamCalc {

    /**
     * Any count of one or less, including zero and negatives, is reported as "1"; for example 0
     * gives "1" and 7 gives "7".
     */
    public static String getDataCount(long dataCount) {
        if (dataCount > 1L) {
            return String.valueOf(dataCount);
        }
        return "1";
    }

    /**
     * A null date means now, and both date methods format in the system time zone rather than the
     * JVM default.
     */
    public static String getSysDate(Date date) {
        if (date == null) {
            date = HRDateTimeUtils.getNowDateTime();
        }
        return HRDateTimeUtils.format(date, "yyyy-MM-dd", KDDateUtils.getSysTimeZone());
    }

    public static String getSysTime(Date date) {
        if (date == null) {
            date = HRDateTimeUtils.getNowDateTime();
        }
        return HRDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss", KDDateUtils.getSysTimeZone());
    }

    /**
     * 获取用户名称
     *
     * @param userIdList 选定用户
     * @return 用户名称
     */
    public static Map<Long, String> getSysUserName(Set<Long> userIdList) {
        Map<Long, String> mapUserName = Maps.newHashMapWithExpectedSize(userIdList.size());
        // No ids, no names: an empty IN list is no valid SQL.
        if (userIdList.isEmpty()) {
            return mapUserName;
        }
        DataSet rs = null;
        try {
            String sql = "select fid,ftruename from t_SEC_User where fid in (%s)";
            // The ids are joined into the IN list, so {5, 9} becomes "in (5,9)"; ids with no
            // matching row are simply absent from the returned map.
            sql = String.format(sql, userIdList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            rs = DB.queryDataSet("SystemParamCalc.getSysUserName:", DBRoute.of("sys"), sql);
            while (rs.hasNext()) {
                Row next = rs.next();
                mapUserName.put(next.getLong("fid"), next.getString("ftruename"));
            }
        } catch (NullPointerException ex) {
            throw ex;
        } finally {
            // Closing in finally releases the DataSet even when iteration throws.
            if (rs != null) {
                rs.close();
            }
        }
        return mapUserName;
    }
}
