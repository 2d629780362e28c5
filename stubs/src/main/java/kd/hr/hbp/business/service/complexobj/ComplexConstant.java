/* Stand-in of the platform: constants of the complex-object query. */
package kd.hr.hbp.business.service.complexobj;

public final class ComplexConstant {
    /** Stands for the empty-value marker inside a filter value while the filter travels as text. */
    public static final String ENCODE_EMPTY = "ENCODEEMPTYVALUE";

    private ComplexConstant() {
    }
}
