/* Stand-in of the platform: loads of business objects, over the stand-in ORM (host.Orm). */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import host.Orm;

public class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = Orm.loadOne(entityName, pk);
        if (o == null) {
            throw new kd.bos.exception.KDBizException("data of " + entityName + " with id " + pk + " does not exist");
        }
        return o;
    }

    /** Loads with the selected properties (here the whole object). */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Orm.load(entityName, filters, null);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load(type.getName(), pks);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Orm.newObject(entityName);
    }
}
