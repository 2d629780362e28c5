/* Stand-in of the platform: a text field of a form, with its caption. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class TextEdit extends Control {
    private final LocaleString displayName;

    public TextEdit(String key, LocaleString displayName) {
        super(key);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
