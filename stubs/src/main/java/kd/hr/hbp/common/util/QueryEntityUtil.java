/* Stand-in of the platform: how query values of special entity properties are shown. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public final class QueryEntityUtil {
    private QueryEntityUtil() {
    }

    /**
     * Whether the property stores a code of a fixed list (a combo or enumeration) whose values
     * must be turned into their texts. The schema declares no such properties: a column is a
     * plain value, a reference or an entry, so none qualifies.
     */
    public static boolean checkEntityEnumProp(DynamicProperty property) {
        return false;
    }

    /** The value of the property as a formula sees it; a property that is no enumeration keeps its value. */
    public static Object getEntityProp(DynamicProperty property, Object value, Object format, HRComplexObjContext context) {
        return value;
    }
}
