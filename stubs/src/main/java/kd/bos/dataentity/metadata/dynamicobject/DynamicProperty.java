/*
 * Stand-in of the platform: a property of a dynamic type. The alias is the column that stores it;
 * a multi-language property also lives in the type's "_L" companion table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final Class<?> propertyType;
    private LocaleString displayName;
    private boolean localized;
    private boolean inMainTable = true;

    public DynamicProperty(String name, String alias, Class<?> propertyType) {
        this.name = name;
        this.alias = alias;
        this.propertyType = propertyType;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** A multi-language property: its values live in the "_L" table. */
    public boolean isLocalized() {
        return localized;
    }

    public void setLocalized(boolean localized) {
        this.localized = localized;
    }

    /** Whether the main table holds a column for the property too. */
    public boolean isInMainTable() {
        return inMainTable;
    }

    public void setInMainTable(boolean inMainTable) {
        this.inMainTable = inMainTable;
    }

    @Override
    public String toString() {
        return name;
    }
}
