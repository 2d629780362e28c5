/* Stand-in of the platform: an entry (child collection) of an entity, stored in its own table. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, itemType.getAlias(), DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public EntityType getItemType() {
        return itemType;
    }
}
