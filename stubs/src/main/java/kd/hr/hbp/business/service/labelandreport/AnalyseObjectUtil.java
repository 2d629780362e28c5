/* Stand-in of the platform: metadata helpers for the fields of HR analysis objects. */
package kd.hr.hbp.business.service.labelandreport;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public final class AnalyseObjectUtil {
    private AnalyseObjectUtil() {
    }

    /** A plain copy of a stored multi-language value; null stays null. */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return value == null ? null : LocaleString.fromMap(value);
    }

    /** Whether a field of that complex type refers to base data (base data, admin org, historical base data). */
    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    /**
     * The base data a field alias ends in and the type of its id, under the keys "baseDataNum" and
     * "pkType" (a DataTypeEnum key). The alias starts with the entity's alias ("emp.org.name") or is
     * a path in the entity; references along the path are followed ("org" to the organisation
     * entity), so "emp.org.name" gives the organisation entity, and a path without a reference
     * ("bd_x.name" for the base data bd_x itself) gives the entity. Empty for an unknown entity.
     */
    public static Map<String, String> parseFieldAliasGetBaseDataNumAndPkType(String entityNumber, String fieldAlias,
                                                                             MainEntityTypeUtil entityTypeUtil) {
        Map<String, String> result = new HashMap<>(4);
        MainEntityType type = entityTypeUtil.getMainEntityType(entityNumber);
        if (type == null || fieldAlias == null) {
            return result;
        }
        String[] parts = fieldAlias.split("\\.");
        int from = parts.length > 1 && type.getAllFields().get(parts[0]) == null ? 1 : 0;
        DynamicObjectType current = type;
        Class<?> idType = type.getPrimaryKey() == null ? null : type.getPrimaryKey().getPropertyType();
        for (int i = from; i < parts.length; i++) {
            DynamicProperty property = current instanceof MainEntityType
                    ? ((MainEntityType) current).getAllFields().get(parts[i]) : current.getProperty(parts[i]);
            if (!(property instanceof BasedataProp) || ((BasedataProp) property).getComplexType() == null) {
                break;
            }
            current = ((BasedataProp) property).getComplexType();
            idType = ((BasedataProp) property).getIdType();
        }
        result.put("baseDataNum", current.getName());
        result.put("pkType", dataTypeKey(idType));
        return result;
    }

    /** Gives each field that has no control type the control its value type shows in. */
    public static void setFieldControlType(List<? extends QueryFieldCommonBo> fields) {
        if (fields == null) {
            return;
        }
        for (QueryFieldCommonBo field : fields) {
            if (field.getControlType() == null || field.getControlType().isEmpty()) {
                field.setControlType(controlType(DataTypeEnum.of(field.getValueType())).getValue());
            }
        }
    }

    private static FieldControlType controlType(DataTypeEnum valueType) {
        if (valueType == null) {
            return FieldControlType.TEXT;
        }
        switch (valueType) {
            case LONG:
                return FieldControlType.BIGINT;
            case INTEGER:
                return FieldControlType.INTEGER;
            case BIGDECIMAL:
                return FieldControlType.DECIMAL;
            case BOOLEAN:
                return FieldControlType.CHECKBOX;
            case DATETIME:
                return FieldControlType.DATE_TIME;
            default:
                return FieldControlType.TEXT;
        }
    }

    private static String dataTypeKey(Class<?> type) {
        if (type == null) {
            return null;
        }
        if (type == Long.class) {
            return DataTypeEnum.LONG.getDataTypeKey();
        }
        if (type == Integer.class) {
            return DataTypeEnum.INTEGER.getDataTypeKey();
        }
        if (type == BigDecimal.class) {
            return DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        }
        return DataTypeEnum.STRING.getDataTypeKey();
    }
}
