/* Stand-in of the platform: the HR layer's access to one entity, over the stand-in ORM (host.Orm). */
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import host.Orm;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Orm.newObject(entityName);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return Orm.newEntryRow(entityName, entryName);
    }

    /** The parent's own entry collection of that name, emptied; rows added to it are saved with the parent. */
    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryName);
        rows.clear();
        return rows;
    }

    public DynamicObject loadSingle(Object pk) {
        return Orm.loadOne(entityName, pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        DynamicObject[] objs = Orm.load(entityName, new QFilter[]{filter}, null);
        return objs.length == 0 ? null : objs[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return Orm.load(entityName, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Orm.load(entityName, pks);
    }

    /** Objects with the selected properties (here whole objects). */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.load(entityName, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = Orm.load(entityName, filters, null);
        return objs.length == 0 ? null : objs[0];
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return Orm.queryOriginal(entityName, selectProperties, filters, null, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return Orm.queryOriginal(entityName, selectProperties, filters, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return Orm.queryOriginal(entityName, selectProperties, filters, orderBy, -1);
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.queryOriginal(entityName, selectProperties, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.queryDataSet(entityName, selectFields, filters, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return Orm.queryDataSet(entityName, selectFields, filters, null, -1);
    }

    public boolean isExists(QFilter... filters) {
        return Orm.exists(entityName, filters);
    }

    /** One filter: without this overload such a call would bind to isExists(Object pk). */
    public boolean isExists(QFilter filter) {
        return Orm.exists(entityName, new QFilter[]{filter});
    }

    public Object[] save(DynamicObject[] objects) {
        return Orm.save(objects);
    }

    public Object[] save(DynamicObjectCollection objects) {
        return Orm.save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return Orm.save(new DynamicObject[]{object})[0];
    }

    public void update(DynamicObject[] objects) {
        Orm.save(objects);
    }

    public void updateDataOne(DynamicObject object) {
        Orm.save(new DynamicObject[]{object});
    }

    public void delete(Object[] pks) {
        Orm.delete(entityName, pks);
    }

    public void deleteByFilter(QFilter[] filters) {
        Orm.deleteByFilter(entityName, filters);
    }
}
