/* Stand-in of the platform: the type of a main entity, read from the schema (see host.Meta). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries, by name. */
    public Map<String, DynamicProperty> getAllFields() {
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(EntityType type, Map<String, DynamicProperty> fields) {
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), fields);
            } else {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The entity itself and its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (DynamicProperty p : propertyMap().values()) {
            if (p instanceof EntryProp) {
                entities.put(p.getName(), ((EntryProp) p).getItemType());
            }
        }
        return entities;
    }
}
