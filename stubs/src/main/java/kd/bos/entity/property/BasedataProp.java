/* Stand-in of the platform: a reference to another entity; the column holds the target's id. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final Class<?> idType;

    public BasedataProp(String name, String alias, String baseEntityId, Class<?> idType) {
        super(name, alias, DynamicObject.class);
        this.baseEntityId = baseEntityId;
        this.idType = idType;
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The Java type of the stored id. */
    public Class<?> getIdType() {
        return idType;
    }

    public DynamicObjectType getComplexType() {
        return host.Meta.find(baseEntityId);
    }
}
