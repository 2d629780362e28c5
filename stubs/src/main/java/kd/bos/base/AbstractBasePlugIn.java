/* Stand-in of the platform: a form plug-in, working on the view it is given. */
package kd.bos.base;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public abstract class AbstractBasePlugIn {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }
}
