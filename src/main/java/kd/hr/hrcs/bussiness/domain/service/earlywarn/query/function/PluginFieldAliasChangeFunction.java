/*
 * Renames the columns of plugin fields back to their field numbers. A plugin field is queried
 * under the alias "PLUGIN_FIELD_ALIAS_PREFIX_" + its number; messages and stored rows know it by
 * the number alone. Every other column keeps its name, and all values are copied by position.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query.function;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;

public class PluginFieldAliasChangeFunction extends MapFunction {
    private static final long serialVersionUID = 1L;

    private static final String PLUGIN_FIELD_ALIAS_PREFIX = "PLUGIN_FIELD_ALIAS_PREFIX_";

    private final RowMeta sourceRowMeta;

    private final RowMeta resultRowMeta;

    public PluginFieldAliasChangeFunction(List<HRComplexObjFieldInfo> pluginFieldList, RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
        Set<String> pluginAliases = new HashSet<>();
        for (HRComplexObjFieldInfo fieldInfo : pluginFieldList) {
            pluginAliases.add(fieldInfo.getAlias().toLowerCase(Locale.ROOT));
        }
        Field[] sourceFields = sourceRowMeta.getFields();
        Field[] resultFields = new Field[sourceFields.length];
        for (int i = 0; i < sourceFields.length; i++) {
            Field field = sourceFields[i];
            String name = field.getAlias();
            if (pluginAliases.contains(name.toLowerCase(Locale.ROOT))
                    && name.regionMatches(true, 0, PLUGIN_FIELD_ALIAS_PREFIX, 0, PLUGIN_FIELD_ALIAS_PREFIX.length())) {
                resultFields[i] = new Field(name.substring(PLUGIN_FIELD_ALIAS_PREFIX.length()), field.getDataType());
            } else {
                resultFields[i] = field;
            }
        }
        this.resultRowMeta = new RowMeta(resultFields);
    }

    @Override
    public Object[] map(Row row) {
        Object[] values = new Object[sourceRowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
