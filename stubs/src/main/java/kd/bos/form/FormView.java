/*
 * Stand-in of the platform: a view that keeps what is done to it. Controls are made, for a key of
 * the model's entity, from its metadata: an entry gives an EntryGrid, a text
 * field a TextEdit (captioned with the field's display name), another field a Control. Refreshed
 * keys and opened URLs are recorded in order.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;

public class FormView implements IFormView {
    private final IDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();

    /** A view over the model; null for a view without data (a list). */
    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && model != null) {
            control = fromMetadata(model.getDataEntity().getDataEntityType(), key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    private static Control fromMetadata(DynamicObjectType type, String key) {
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p.getName().equals(key)) {
                if (p instanceof EntryProp) {
                    return new EntryGrid(key);
                }
                if (String.class.equals(p.getPropertyType())) {
                    LocaleString caption = new LocaleString();
                    caption.putAll(p.getDisplayName());
                    return new TextEdit(key, caption);
                }
                return new Control(key);
            }
            if (p instanceof EntryProp) {
                Control inEntry = fromMetadata(((EntryProp) p).getItemType(), key);
                if (inEntry != null) {
                    return inEntry;
                }
            }
        }
        return null;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }
}
