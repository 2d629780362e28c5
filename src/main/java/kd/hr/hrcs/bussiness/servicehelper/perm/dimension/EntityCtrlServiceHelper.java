/*
 * Data-permission control of entities: which permission dimensions (hrcs_dimension) control an
 * entity, as configured on its control record (hrcs_entityctrl) whose entry maps a property key
 * (propkey) to a dimension.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class EntityCtrlServiceHelper {

    private static final String SELECT_FIELDS = "entryentity.propkey as propkey, entryentity.dimension.id as id, "
            + "entryentity.dimension.number as number, entryentity.dimension.name as name, "
            + "entryentity.dimension.datasource as datasource, entryentity.dimension.teamtypeid as teamtypeid, "
            + "entryentity.dimension.entitytype as entitytype";

    private EntityCtrlServiceHelper() {
    }

    /**
     * The dimensions controlling the entity, each once, in entry order; only those mapped to the
     * given property key when one is given. Each map has id (Long), number, name, datasource
     * ("orgteam" or "basedata"), teamtypeid (Long), entitytype and propkey.
     */
    public static List<Map<String, Object>> getCtrlDimensionByEntity(String entityNumber, String propKey) {
        List<Map<String, Object>> dimensions = new ArrayList<>();
        if (HRStringUtils.isEmpty(entityNumber)) {
            return dimensions;
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("entitytype.number", "=", entityNumber));
        if (HRStringUtils.isNotEmpty(propKey)) {
            filters.add(new QFilter("entryentity.propkey", "=", propKey));
        }
        DynamicObjectCollection rows = new HRBaseServiceHelper("hrcs_entityctrl").queryOriginalCollection(SELECT_FIELDS,
                filters.toArray(new QFilter[0]), "entryentity.seq");
        Set<Long> dimensionIds = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            long dimensionId = row.getLong("id");
            if (dimensionId == 0L || !dimensionIds.add(dimensionId)) {
                continue;
            }
            Map<String, Object> dimension = new HashMap<>(8);
            dimension.put("id", dimensionId);
            dimension.put("number", row.getString("number"));
            dimension.put("name", row.getString("name"));
            dimension.put("datasource", row.getString("datasource"));
            dimension.put("teamtypeid", row.get("teamtypeid"));
            dimension.put("entitytype", row.getString("entitytype"));
            dimension.put("propkey", row.getString("propkey"));
            dimensions.add(dimension);
        }
        return dimensions;
    }
}
