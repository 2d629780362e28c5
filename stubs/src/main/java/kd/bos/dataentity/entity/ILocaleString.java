/* Stand-in of the platform: a text per language. */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();

    void setLocaleValue(String value);

    void setItem(String localeId, String value);
}
