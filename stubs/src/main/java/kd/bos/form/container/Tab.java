/* Stand-in of the platform: a tab container; its items are the tab pages, one of them current. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();
    private String currentTab;

    public Tab(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    public void addItem(Control item) {
        items.add(item);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }
}
