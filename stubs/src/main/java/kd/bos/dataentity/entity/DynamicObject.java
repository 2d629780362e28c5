/*
 * Stand-in of the platform: one data object. Values are kept by property name; a reference holds
 * the referenced object (or the bare id it was set with), an entry a DynamicObjectCollection, a
 * multi-language property an OrmLocaleValue.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        // Only entries, localized properties and a Long primary key get a starting value here;
        // every other property stays absent or null until set, whereas the platform gives each
        // property its default value.
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p.isLocalized()) {
                values.put(p.getName(), new OrmLocaleValue());
            } else if (p == type.getPrimaryKey() && Long.class.equals(p.getPropertyType())) {
                values.put(p.getName(), 0L);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(String name) {
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0 && !containsProperty(name)) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (!containsProperty(name)) {
            throw new IllegalArgumentException("property " + name + " not in " + type.getName());
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p != null && p.isLocalized() && !(value instanceof ILocaleString)) {
            OrmLocaleValue v = new OrmLocaleValue();
            v.setLocaleValue(value == null ? null : value.toString());
            value = v;
        } else if (value instanceof ILocaleString && p != null && p.isLocalized() && !(value instanceof OrmLocaleValue)) {
            OrmLocaleValue v = new OrmLocaleValue();
            v.putAll((ILocaleString) value);
            value = v;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection own = (DynamicObjectCollection) values.get(name);
            if (own != null && own != value) {
                own.clear();
                own.addAll((DynamicObjectCollection) value);
                return;
            }
        }
        values.put(name, value);
    }

    /** Raw access for the stand-in's ORM: no conversion. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : values.get(pk.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicProperty p = type.getProperty(name);
            EntityType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : new EntityType(name);
            v = new DynamicObjectCollection(item, this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
