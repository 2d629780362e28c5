/* Stand-in of the platform: the permission control of an entity, as declared in its table comment. */
package kd.bos.entity;

public class PermissionControlType {
    private final String dataDimensionField;

    public PermissionControlType(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }

    /** The property that carries the entity's data dimension, or null when none is declared. */
    public String getDataDimensionField() {
        return dataDimensionField;
    }
}
