/*
 * Stand-in of the platform: application parameters, read from the platform table T_BAS_APPPARAM.
 * A parameter of the organisation itself wins over one of organisation 0 (every organisation).
 * Values are stored as JSON: 500 gives an Integer, true a Boolean, "x" a String; text that is not
 * JSON is given as it is.
 */
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Db;
import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The parameters by key, or null when the application has none for the organisation. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map<String, Object> row : Db.query("SELECT FKEY, FVALUE FROM T_BAS_APPPARAM WHERE FAPPID = ? AND (FORGID = ? OR FORGID = 0 OR FORGID IS NULL)"
                + " ORDER BY CASE WHEN FORGID = ? THEN 1 ELSE 0 END, FID", param.getAppId(), param.getOrgId(), param.getOrgId())) {
            values.put((String) row.get("FKEY"), value((String) row.get("FVALUE")));
        }
        return values.isEmpty() ? null : values;
    }

    private static Object value(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parse(text.trim());
        } catch (RuntimeException e) {
            return text;
        }
    }
}
