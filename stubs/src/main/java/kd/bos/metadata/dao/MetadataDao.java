/*
 * Stand-in of the platform: the stored metadata of forms. No form layout is stored here, so the
 * form of an entity is the one its schema implies (see host.Meta): its id is the entity number,
 * and it holds one field control per field of the entity and of its entries, with no display
 * format or mask (the schema declares none).
 */
package kd.bos.metadata.dao;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the form of that number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(number);
        return type == null ? null : type.getName();
    }

    /** The form of that id, or null when there is none. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        if (type == null) {
            return null;
        }
        FormMetadata form = new FormMetadata();
        for (DynamicProperty p : type.getAllFields().values()) {
            form.getItems().add(new FieldAp(p.getName()));
        }
        return form;
    }
}
