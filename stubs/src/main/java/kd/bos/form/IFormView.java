/* Stand-in of the platform: a form (or list) view. */
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {
    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void updateView(String key);

    void openUrl(String url);
}
