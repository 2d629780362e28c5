/*
 * Stand-in of the platform: a form's data model over one object of the form's entity (entity
 * metadata from the schema). A field of an entry is read and written on the entry's row; a header
 * field ignores the row. No events are raised, so beginInit/endInit do nothing.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("unknown entity " + entityNumber);
        }
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public void setValue(String field, Object value, int row) {
        owner(field, row).set(field, value);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        if (!(dataEntity.getDataEntityType().getProperty(entry) instanceof EntryProp)) {
            throw new IllegalArgumentException("no entry " + entry + " in " + dataEntity.getDataEntityType().getName());
        }
        return dataEntity.getDynamicObjectCollection(entry);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    /** Appends count new rows to the entry and gives their indexes. */
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /** The object that holds the field: the data entity, or the row of the entry that declares it. */
    private DynamicObject owner(String field, int row) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type.getProperty(field) != null) {
            return dataEntity;
        }
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperty(field) != null) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(p.getName());
                if (row < 0 || row >= rows.size()) {
                    throw new IndexOutOfBoundsException("row " + row + " of entry " + p.getName() + " (" + rows.size() + " rows)");
                }
                return rows.get(row);
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + type.getName());
    }
}
