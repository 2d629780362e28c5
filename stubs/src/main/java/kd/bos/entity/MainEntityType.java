/* Stand-in of the platform: the type of a main entity, read from the schema (see host.Meta). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    /** Settings declared in the table comment's third part (see host.Meta), by key. */
    private final Map<String, String> settings = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public void setSetting(String key, String value) {
        settings.put(key, value);
    }

    /** The main business-organisation property ("mainorg=" in the table comment), or null. */
    public String getMainOrg() {
        return settings.get("mainorg");
    }

    /** The permission control of the entity; its data-dimension field is "datadimension=". */
    public PermissionControlType getPermissionControlType() {
        return new PermissionControlType(settings.get("datadimension"));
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
