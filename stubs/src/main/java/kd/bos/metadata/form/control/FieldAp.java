/* Stand-in of the platform: the layout of a field control; the schema declares no display format or input mask. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {
    public FieldAp(String key) {
        super(key);
    }

    public String getDisplayFormatString() {
        return null;
    }

    public String getMask() {
        return null;
    }
}
