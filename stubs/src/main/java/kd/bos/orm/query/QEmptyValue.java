/* Stand-in of the platform: the "empty" value of a filter (null, blank or zero). */
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    /** The text that stands for the empty value in a filter's text form. */
    @Override
    public String toString() {
        return " ";
    }
}
