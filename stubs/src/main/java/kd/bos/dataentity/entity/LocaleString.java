/* Stand-in of the platform: a text per language; the request's language is the current one. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    private static String lang() {
        return RequestContext.get().getLang().toString();
    }

    @Override
    public String getLocaleValue() {
        String v = get(lang());
        if (v == null && !isEmpty()) {
            v = get("zh_CN") != null ? get("zh_CN") : values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(lang(), value);
    }

    @Override
    public void setItem(String localeId, String value) {
        put(localeId, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
