/*
 * Stand-in of the platform: the HR permission services ("hrcs") that other applications call by
 * name. The dimensions that control an entity's properties are the entity's data-permission
 * control (hrcs_entityctrl); what a user may see is the values of each dimension stored for them
 * (T_PERM_USERDIMVALUE). There are no data rules in the stand-in, only these values.
 */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public final class HrcsPermServices {

    private HrcsPermServices() {
    }

    /** One call of a service method by name. */
    @SuppressWarnings("unchecked")
    public static Object invoke(String serviceName, String methodName, Object[] args) {
        String call = serviceName + "." + methodName;
        switch (call) {
            case "IHRCSPermManageService.getPropDimensionMappingByEntity":
                return getPropDimensionMappingByEntity((String) args[0]);
            case "IHRCSDataPermissionService.getDataRule":
                return getDataRule(((Number) args[0]).longValue(), (String) args[2], (Map<String, Object>) args[4]);
            default:
                throw new UnsupportedOperationException("the HR permission service hrcs." + call + " is not in the stand-in");
        }
    }

    /**
     * Per controlled property of the entity, {"dimensionid": id}; the property is named without an
     * entry prefix or a trailing ".fbasedataid" ("entryentity.org.fbasedataid" gives "org").
     */
    public static Map<String, Map<String, Object>> getPropDimensionMappingByEntity(String entity) {
        Map<String, Map<String, Object>> mapping = new LinkedHashMap<>();
        for (Object[] control : controls(entity)) {
            String prop = (String) control[0];
            if (prop.endsWith(".fbasedataid")) {
                prop = prop.substring(0, prop.length() - ".fbasedataid".length());
            }
            Map<String, Object> dimension = new LinkedHashMap<>();
            dimension.put("dimensionid", control[1]);
            mapping.put(prop.substring(prop.lastIndexOf('.') + 1), dimension);
        }
        return mapping;
    }

    /**
     * The rows of the entity the user may see: for each controlled property whose dimension is
     * among "hr_dataperm_needCheckDims" (all, when the list is absent), the property in the values
     * of that dimension stored for the user, the conditions joined by AND. Null (no restriction)
     * when no such dimension controls the entity.
     */
    public static QFilter getDataRule(long userId, String entity, Map<String, Object> params) {
        Object needCheck = params == null ? null : params.get("hr_dataperm_needCheckDims");
        List<Long> dims = needCheck == null ? null : HrpiServices.ids(needCheck);
        QFilter rule = null;
        for (Object[] control : controls(entity)) {
            Long dimension = (Long) control[1];
            if (dims != null && !dims.contains(dimension)) {
                continue;
            }
            List<Long> values = new ArrayList<>();
            for (Map<String, Object> r : Db.query("SELECT FVALUEID FROM T_PERM_USERDIMVALUE WHERE FUSERID = ? AND FDIMENSIONID = ? ORDER BY FVALUEID",
                    userId, dimension)) {
                values.add((Long) r.get("FVALUEID"));
            }
            QFilter one = new QFilter((String) control[0], "in", values);
            rule = rule == null ? one : rule.and(one);
        }
        return rule;
    }

    /** The entity's controlled properties with their dimension ids, in entry order. */
    private static List<Object[]> controls(String entity) {
        List<Object[]> controls = new ArrayList<>();
        for (Row r : Orm.queryDataSet("hrcs_entityctrl", "entryentity.propkey, entryentity.dimension.id",
                new QFilter[]{new QFilter("entitytype.number", "=", entity)}, "entryentity.seq", -1)) {
            if (r.get(0) != null && r.get(1) != null) {
                controls.add(new Object[]{r.getString(0), r.getLong(1)});
            }
        }
        return controls;
    }
}
