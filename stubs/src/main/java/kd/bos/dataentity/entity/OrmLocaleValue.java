/* Stand-in of the platform: the value of a multi-language property of a loaded object. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }
}
