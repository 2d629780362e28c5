/*
 * Stand-in of the platform: the complex-object query behind ReportQueryService. One SQL query reads
 * the main entity and the joined entities (on their join conditions), each entity field under its
 * alias (and the fields that filters and calculated fields name but the context does not list);
 * calculated fields are then evaluated per row with Apache Commons JEXL (dotted aliases such
 * as emp.age are read as nested names); a plugin field's value is the answer of the service its cloud, application and
 * service path name (HRMServiceHelper), called per row as calculate(Map parameter number -> the row's value of the
 * field that feeds it); the filters are applied to the rows (a value
 * "KEY_FILTER_FIELD_EQUALS_TAG_<alias>" compares with another field); then the sort and the range.
 * Join conditions name properties of the two entities (an entity alias may lead the path); a
 * right side whose type is not "field" is a literal value.
 */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;

public final class ComplexQuery {
    private static final String FIELD_TAG = "KEY_FILTER_FIELD_EQUALS_TAG_";
    private static final String ENTITY_FIELD = "1";
    private static final String CALCULATED_FIELD = "2";
    private static final String PLUGIN_FIELD = "4";
    private static final String RECEIVER_CALCULATED_FIELD = "5";
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    private final HRComplexObjContext context;

    public ComplexQuery(HRComplexObjContext context) {
        this.context = context;
    }

    /** The rows from start, at most limit of them (negative: all). */
    public DataSet dataSet(int start, int limit) {
        List<Map<String, Object>> rows = rows();
        List<SortFieldInfo> sorts = context.getSortFieldInfoList();
        if (sorts != null && !sorts.isEmpty()) {
            List<SortFieldInfo> ordered = new ArrayList<>(sorts);
            ordered.sort(Comparator.comparingInt(SortFieldInfo::getSeq));
            Comparator<Map<String, Object>> cmp = (a, b) -> 0;
            for (SortFieldInfo sort : ordered) {
                Comparator<Map<String, Object>> one = (a, b) -> QFilter.compare(a.get(sort.getFieldAlias()), b.get(sort.getFieldAlias()));
                cmp = cmp.thenComparing("desc".equalsIgnoreCase(sort.getSortord()) ? one.reversed() : one);
            }
            rows.sort(cmp);
        }
        int from = start < 0 ? 0 : Math.min(start, rows.size());
        int to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
        List<HRComplexObjFieldInfo> columns = new ArrayList<>();
        for (HRComplexObjFieldInfo f : context.getComplexObjFieldInfoList()) {
            if (!RECEIVER_CALCULATED_FIELD.equals(f.getFieldType())) {
                columns.add(f);
            }
        }
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i).getAlias(), AlgoDataTypeTransUtil.getDataType(columns.get(i).getDataType()));
        }
        RowMeta meta = new RowMeta(fields);
        List<Row> out = new ArrayList<>();
        for (Map<String, Object> r : rows.subList(from, to)) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = r.get(fields[i].getName());
            }
            out.add(new Row(meta, values));
        }
        return new DataSet(meta, out);
    }

    /** How many rows pass the filters. */
    public long count() {
        return rows().size();
    }

    /** The rows that pass the filters, each a map from alias to value. */
    private List<Map<String, Object>> rows() {
        Map<String, HRComplexObjFieldInfo> byAlias = new LinkedHashMap<>();
        for (HRComplexObjFieldInfo f : context.getComplexObjFieldInfoList()) {
            byAlias.put(f.getAlias(), f);
        }
        Set<String> extra = new LinkedHashSet<>();
        for (QFilter filter : context.getQFilterList()) {
            collectNames(filter, byAlias, extra);
        }
        for (HRComplexObjFieldInfo f : context.getComplexObjFieldInfoList()) {
            if ((CALCULATED_FIELD.equals(f.getFieldType()) || PLUGIN_FIELD.equals(f.getFieldType())) && f.getRefFieldAliasSet() != null) {
                f.getRefFieldAliasSet().stream().filter(ref -> !byAlias.containsKey(ref)).forEach(extra::add);
            }
        }
        List<Map<String, Object>> rows = fetch(byAlias, extra);
        for (Map<String, Object> row : rows) {
            for (HRComplexObjFieldInfo f : byAlias.values()) {
                if (CALCULATED_FIELD.equals(f.getFieldType())) {
                    row.put(f.getAlias(), convert(evaluate(f.getFullPath(), row), f.getDataType()));
                } else if (PLUGIN_FIELD.equals(f.getFieldType())) {
                    row.put(f.getAlias(), convert(plugin(f.getAlias(), row), f.getDataType()));
                } else if (!ENTITY_FIELD.equals(f.getFieldType()) && !RECEIVER_CALCULATED_FIELD.equals(f.getFieldType())) {
                    throw new UnsupportedOperationException("fields of type " + f.getFieldType() + " (" + f.getAlias() + ") are not in the stand-in");
                }
            }
        }
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean pass = true;
            for (QFilter filter : context.getQFilterList()) {
                pass = pass && bind(filter, row).test(row::get);
            }
            if (pass) {
                kept.add(row);
            }
        }
        return kept;
    }

    /** The answer of the field's service to the row's values by parameter number. */
    private Object plugin(String alias, Map<String, Object> row) {
        PluginFieldCommonBo plugin = context.getPluginFieldList().stream().filter(p -> alias.equals(p.getFieldAlias())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no plugin service for " + alias));
        Map<String, Object> params = new LinkedHashMap<>();
        plugin.getParamFieldMap().forEach((number, field) -> params.put(number, row.get(field)));
        return HRMServiceHelper.invokeService(plugin.getCloud(), plugin.getApp(), plugin.getServicePath(), "calculate", new Object[]{params});
    }

    private static void collectNames(QFilter filter, Map<String, HRComplexObjFieldInfo> byAlias, Set<String> extra) {
        String p = filter.getProperty();
        if (p != null && !p.matches("-?\\d+(\\.\\d+)?") && !byAlias.containsKey(p)) {
            extra.add(p);
        }
        Object v = filter.getValue();
        if (v instanceof String && ((String) v).startsWith(FIELD_TAG)) {
            String other = ((String) v).substring(FIELD_TAG.length());
            if (!byAlias.containsKey(other)) {
                extra.add(other);
            }
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            collectNames(nest.getFilter(), byAlias, extra);
        }
    }

    /** A copy of the filter whose field-to-field values hold the row's value of that field. */
    private static QFilter bind(QFilter filter, Map<String, Object> row) {
        QFilter copy = filter.__copy(false);
        Object v = filter.getValue();
        if (v instanceof String && ((String) v).startsWith(FIELD_TAG)) {
            copy.__setValue(row.get(((String) v).substring(FIELD_TAG.length())));
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            if (nest.isAnd()) {
                copy.and(bind(nest.getFilter(), row));
            } else {
                copy.or(bind(nest.getFilter(), row));
            }
        }
        return copy;
    }

    /** One SQL query over the main and joined entities: entity fields and the extra paths the filters name. */
    private List<Map<String, Object>> fetch(Map<String, HRComplexObjFieldInfo> byAlias, Set<String> extra) {
        MainEntityType main = Meta.get(context.getEntityNumber());
        Orm.Query q = new Orm.Query(main);
        Map<String, MainEntityType> types = new HashMap<>();
        Map<String, String> sqlAliases = new HashMap<>();
        String mainAlias = context.getEntityAlias() == null ? main.getName() : context.getEntityAlias();
        types.put(mainAlias, main);
        sqlAliases.put(mainAlias, "T0");
        for (HRComplexObjJoinRelation rel : context.getJoinRelationList()) {
            MainEntityType target = Meta.get(rel.getRelEntityNumber());
            String left = rel.getEntityAlias() == null ? mainAlias : rel.getEntityAlias();
            List<Object> params = new ArrayList<>();
            String on = joinCondition(q, rel, left, types, sqlAliases, target, params);
            String a = q.addRoot(rel.getRelEntityAlias(), target, joinKind(rel.getJoinType()), on, params);
            types.put(rel.getRelEntityAlias(), target);
            sqlAliases.put(rel.getRelEntityAlias(), a);
        }
        List<String> names = new ArrayList<>();
        List<String> cols = new ArrayList<>();
        for (HRComplexObjFieldInfo f : byAlias.values()) {
            if (ENTITY_FIELD.equals(f.getFieldType())) {
                String entityAlias = f.getEntityAlias() == null ? mainAlias : f.getEntityAlias();
                names.add(f.getAlias());
                cols.add(resolve(q, types, sqlAliases, entityAlias, f.getFullPath()));
            }
        }
        for (String path : extra) {
            int dot = path.indexOf('.');
            String head = dot > 0 ? path.substring(0, dot) : null;
            names.add(path);
            cols.add(head != null && types.containsKey(head) ? resolve(q, types, sqlAliases, head, path.substring(dot + 1))
                    : resolve(q, types, sqlAliases, mainAlias, path));
        }
        List<String> select = new ArrayList<>();
        for (int i = 0; i < cols.size(); i++) {
            select.add(cols.get(i) + " AS C" + i);
        }
        if (select.isEmpty()) {
            select.add("T0." + main.getPrimaryKey().getAlias() + " AS C0");
        }
        String sql = "SELECT " + String.join(", ", select) + " FROM " + q.from();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : Db.query(sql, q.joinParams.toArray())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                HRComplexObjFieldInfo f = byAlias.get(names.get(i));
                Object v = r.get("C" + i);
                row.put(names.get(i), f == null ? v : convert(v, f.getDataType()));
            }
            rows.add(row);
        }
        return rows;
    }

    private static String resolve(Orm.Query q, Map<String, MainEntityType> types, Map<String, String> sqlAliases, String entityAlias, String path) {
        MainEntityType type = types.get(entityAlias);
        if (type == null) {
            throw new IllegalArgumentException("no joined entity " + entityAlias);
        }
        return q.resolveFrom(type, sqlAliases.get(entityAlias), entityAlias + "#", path).column;
    }

    private static String joinCondition(Orm.Query q, HRComplexObjJoinRelation rel, String left, Map<String, MainEntityType> types,
                                        Map<String, String> sqlAliases, MainEntityType target, List<Object> params) {
        String sql = null;
        for (JoinConditionBo c : rel.getConditions()) {
            String leftCol = side(q, c.getLeftProp(), left, types, sqlAliases, rel.getRelEntityAlias(), target);
            String op = c.getCompareType() == null || c.getCompareType().isEmpty() ? "=" : c.getCompareType();
            String right;
            if ("field".equals(c.getRightPropType())) {
                right = side(q, c.getRightProp(), rel.getRelEntityAlias(), types, sqlAliases, rel.getRelEntityAlias(), target);
            } else {
                right = "?";
                params.add(c.getRightPropVal());
            }
            String one = leftCol + " " + ("==".equals(op) ? "=" : "!=".equals(op) ? "<>" : op) + " " + right;
            sql = sql == null ? one : "(" + sql + ") " + ("or".equalsIgnoreCase(c.getLogicType()) ? "OR" : "AND") + " " + one;
        }
        if (sql == null) {
            throw new IllegalArgumentException("relation to " + rel.getRelEntityAlias() + " has no join condition");
        }
        return sql;
    }

    /** One side of a join condition: a path of the named entity, or of the entity being joined (#ALIAS#). */
    private static String side(Orm.Query q, String prop, String defaultAlias, Map<String, MainEntityType> types,
                               Map<String, String> sqlAliases, String joining, MainEntityType target) {
        int dot = prop.indexOf('.');
        String head = dot > 0 ? prop.substring(0, dot) : null;
        String entityAlias = defaultAlias;
        String path = prop;
        if (head != null && (types.containsKey(head) || head.equals(joining))) {
            entityAlias = head;
            path = prop.substring(dot + 1);
        }
        if (entityAlias.equals(joining)) {
            String column = directColumn(target, path);
            return "#ALIAS#." + column;
        }
        return resolve(q, types, sqlAliases, entityAlias, path);
    }

    /** The column of a property of the entity being joined (a reference's id counts as its column). */
    private static String directColumn(MainEntityType type, String path) {
        String name = path.toLowerCase(Locale.ROOT);
        if (name.endsWith(".id")) {
            name = name.substring(0, name.length() - 3);
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no property " + path + " in " + type.getName() + " for a join condition");
        }
        return p.getAlias();
    }

    private static String joinKind(String joinType) {
        String t = joinType == null ? "" : joinType.toLowerCase(Locale.ROOT);
        if (t.contains("inner")) {
            return "INNER";
        }
        if (t.contains("right")) {
            return "RIGHT";
        }
        if (t.contains("full")) {
            return "FULL";
        }
        return "LEFT";
    }

    private static Object evaluate(String expression, Map<String, Object> row) {
        JexlExpression e = JEXL.createExpression(expression);
        return e.evaluate(new RowContext(row));
    }

    /** The row's values by name; a name that leads dotted aliases ("emp" of "emp.age") is a nested map. */
    private static final class RowContext implements JexlContext {
        private final Map<String, Object> row;

        RowContext(Map<String, Object> row) {
            this.row = row;
        }

        @Override
        public Object get(String name) {
            return row.containsKey(name) ? row.get(name) : nested(row, name + ".");
        }

        @Override
        public void set(String name, Object value) {
            row.put(name, value);
        }

        @Override
        public boolean has(String name) {
            return row.containsKey(name) || !nested(row, name + ".").isEmpty();
        }

        private static Map<String, Object> nested(Map<String, Object> values, String prefix) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().startsWith(prefix)) {
                    String rest = e.getKey().substring(prefix.length());
                    int dot = rest.indexOf('.');
                    if (dot < 0) {
                        map.put(rest, e.getValue());
                    } else if (!map.containsKey(rest.substring(0, dot))) {
                        map.put(rest.substring(0, dot), nested(values, prefix + rest.substring(0, dot + 1)));
                    }
                }
            }
            return map;
        }
    }

    /** A value in the Java type of its data type. */
    static Object convert(Object v, DataTypeEnum type) {
        if (v == null || type == null) {
            return v;
        }
        switch (type) {
            case BOOLEAN:
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case INTEGER:
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case LONG:
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
            case BIGDECIMAL:
                return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case DATETIME:
                return v;
            default:
                return v.toString();
        }
    }
}
