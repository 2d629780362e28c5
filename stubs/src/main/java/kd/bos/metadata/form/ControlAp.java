/* Stand-in of the platform: the layout of one control of a form; T is the kind of control it lays out. */
package kd.bos.metadata.form;

import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private final String key;

    public ControlAp(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
