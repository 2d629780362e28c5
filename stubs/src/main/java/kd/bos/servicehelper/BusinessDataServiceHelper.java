/* Stand-in of the platform: loads of business objects, over the stand-in ORM (host.Orm). */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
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
}
