/* Stand-in of the platform: a decimal field, with the precision and scale of its column. */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private final int precision;
    private final int scale;

    public DecimalProp(String name, String alias, int precision, int scale) {
        super(name, alias, BigDecimal.class);
        this.precision = precision;
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    /** Whether a zero shows as 0 rather than blank; the schema declares no such setting, so it is off. */
    public boolean isZeroShow() {
        return false;
    }
}
