/* Stand-in of the platform: the entity metadata cache, answered from the schema (see host.Meta). */
package kd.bos.entity;

public class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    /** The main entity of that number, or null when the schema declares no such entity. */
    public static MainEntityType getDataEntityType(String number) {
        return host.Meta.find(number);
    }
}
