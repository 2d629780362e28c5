/* Stand-in of the platform: a text per language. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    String getLocaleValue_en();

    void setItem(String localeId, String value);

    String getItem(String localeId);
}
