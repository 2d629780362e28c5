/* Stand-in of the platform: entity metadata by number, kept for the life of this object. */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import host.Meta;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {
    private final Map<String, MainEntityType> types = new HashMap<>();

    /** The entity's metadata, or null for an unknown entity. */
    public MainEntityType getMainEntityType(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        return types.computeIfAbsent(entityNumber, Meta::find);
    }
}
