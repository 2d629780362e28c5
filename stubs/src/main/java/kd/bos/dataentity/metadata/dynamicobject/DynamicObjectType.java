/*
 * Stand-in of the platform: a dynamic entity type. The alias is its table; an entry type also
 * knows its parent type and the column (FID) that points at the parent row.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String alias;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;
    private DynamicObjectType parent;
    private String localeTable;
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    public Map<String, DynamicProperty> propertyMap() {
        return properties;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public String getLocaleTable() {
        return localeTable;
    }

    public void setLocaleTable(String localeTable) {
        this.localeTable = localeTable;
    }

    @Override
    public String toString() {
        return name;
    }
}
