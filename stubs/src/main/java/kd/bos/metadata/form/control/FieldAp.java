/* Stand-in of the platform: the layout of a field control, with its display format and input mask. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Control> {
    private String displayFormatString;
    private String mask;

    public FieldAp(String key) {
        super(key);
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
