/*
 * Static helpers that wrap HRBaseServiceHelper to load, query, save and update records of a named
 * entity and to check whether matching records exist. Each call creates a fresh helper for
 * entityName and delegates one operation to it, so no state is kept between calls.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.repository;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 通用数据库操作类
 */
@ExcludeFromJacocoGeneratedReport
public class CommonRepository {

    public static DynamicObject queryDynamicObjectByPk(String entityName, String selectProperties, Object pk) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // An empty selectProperties loads the whole object matched by id; otherwise only the
        // listed properties are queried.
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObject(new QFilter("id", "=", pk));
        }
        return serviceHelper.queryOne(selectProperties, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static void updateDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.update(dynamicObjects);
    }

    public static void saveDynamicObjects(String entityName, DynamicObject[] dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.save(dynamicObjects);
    }

    public static void saveDynamicObject(String entityName, DynamicObject dynamicObject) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        serviceHelper.saveOne(dynamicObject);
    }

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, QFilter... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        if (HRStringUtils.isEmpty(selectProperties)) {
            // With no selectProperties, the full objects matching all the filters are loaded.
            return serviceHelper.loadDynamicObjectArray(qFilters);
        }
        return serviceHelper.query(selectProperties, qFilters);
    }

    public static DynamicObject[] queryDynamicObjects(String entityName, String selectProperties, String orderBys, QFilter... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // orderBys is passed only to the projected query below; the full-object branch does not
        // receive it.
        if (HRStringUtils.isEmpty(selectProperties)) {
            return serviceHelper.loadDynamicObjectArray(qFilters);
        }
        return serviceHelper.query(selectProperties, qFilters, orderBys);
    }

    public static boolean exist(String entityName, QFilter... qFilters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        return serviceHelper.isExists(qFilters);
    }
}
