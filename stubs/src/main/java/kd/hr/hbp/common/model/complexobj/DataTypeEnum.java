/* Stand-in of the platform: the value types of HR query fields, by their stored key. */
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    STRING("string"),
    LOCALESTRING("localestring"),
    BOOLEAN("boolean"),
    INTEGER("integer"),
    LONG("long"),
    BIGDECIMAL("bigdecimal"),
    DATETIME("datetime");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /** The type of that key (case ignored), or null for an unknown or null key. */
    public static DataTypeEnum of(String dataTypeKey) {
        if (dataTypeKey == null) {
            return null;
        }
        for (DataTypeEnum type : values()) {
            if (type.dataTypeKey.equalsIgnoreCase(dataTypeKey.trim())) {
                return type;
            }
        }
        return null;
    }
}
