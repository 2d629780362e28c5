/* Stand-in of the platform: finds the entity property a complex-object field alias names. */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.Map;

import host.Meta;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class EntityPropParseUtil {

    /**
     * The property at the end of an alias such as "emp.org.name": the first part is an entity alias
     * (a joined entity's alias from relEntityMap, entity number -> alias; otherwise the main
     * entity), the rest a path through references. Null when the path leads nowhere.
     */
    public DynamicProperty getDynamicProperty(String mainEntityNumber, Map<String, String> relEntityMap, String alias) {
        if (alias == null) {
            return null;
        }
        String[] parts = alias.split("\\.");
        String entityNumber = null;
        if (parts.length > 1 && relEntityMap != null) {
            for (Map.Entry<String, String> rel : relEntityMap.entrySet()) {
                if (parts[0].equals(rel.getValue())) {
                    entityNumber = rel.getKey();
                }
            }
        }
        int from = 1;
        if (entityNumber == null) {
            entityNumber = mainEntityNumber;
            MainEntityType main = Meta.find(mainEntityNumber);
            if (main != null && !isEntityAlias(parts[0], mainEntityNumber) && field(main, parts[0]) != null) {
                from = 0;
            }
        }
        MainEntityType type = Meta.find(entityNumber);
        if (type == null || from >= parts.length) {
            return null;
        }
        return walk(type, parts, from);
    }

    private static boolean isEntityAlias(String part, String entityNumber) {
        return part.equals(entityNumber) || part.startsWith(entityNumber + "δ");
    }

    private static DynamicProperty walk(DynamicObjectType type, String[] parts, int from) {
        DynamicObjectType current = type;
        DynamicProperty property = null;
        for (int i = from; i < parts.length; i++) {
            if (current == null) {
                return null;
            }
            property = field(current, parts[i]);
            if (property == null) {
                return null;
            }
            if (i < parts.length - 1) {
                if (!(property instanceof BasedataProp)) {
                    return null;
                }
                current = ((BasedataProp) property).getComplexType();
            }
        }
        return property;
    }

    private static DynamicProperty field(DynamicObjectType type, String name) {
        if (type instanceof MainEntityType) {
            return ((MainEntityType) type).getAllFields().get(name);
        }
        return type.getProperty(name);
    }
}
