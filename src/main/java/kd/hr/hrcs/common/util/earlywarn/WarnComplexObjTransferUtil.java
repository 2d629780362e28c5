/*
 * Builds one complex-object query context from the separate pieces of a warning query
 * configuration. transferToComplexObjContext picks the main entity and builds join relations from
 * it. It then turns query fields, calculated fields and plugin fields into field infos, in that
 * order, and finally copies the non-null filters and the plugin list. Calculated fields pass
 * through orderCalFields, a depth-first walk over their references, so a referenced formula column
 * always comes before the one using it. All methods are static, keep no state between calls, and
 * create fresh lists and maps on each call.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;
import kd.hr.hrcs.common.constants.earlywarn.ReceiverFunctionEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 把预警的查询配置（关联实体、查询字段、实体关系、计算字段、过滤条件、插件字段）转为复杂对象查询上下文
 */
public class WarnComplexObjTransferUtil {

    /** 字段类型：实体字段，列名为字段别名，fullPath 为去掉实体别名后的属性路径 */
    private static final String FIELD_TYPE_ENTITY = "1";

    /** 字段类型：计算字段，列名为计算字段编码，fullPath 为公式，由查询计算 */
    private static final String FIELD_TYPE_CALCULATE = "2";

    /** 字段类型：插件字段，列名为插件字段别名，值由插件服务提供 */
    private static final String FIELD_TYPE_PLUGIN = "4";

    /** 字段类型：使用接收人函数的计算字段，查询后由接收人缓存计算（查询不产生该列） */
    private static final String FIELD_TYPE_RECEIVER_CALCULATE = "5";

    private WarnComplexObjTransferUtil() {
    }

    /**
     * 组装查询上下文：
     * 主实体为 type 为 "main" 的关联实体（没有时取第一个）；实体关系按被关联实体的层级码排序，
     * 被关联实体不在关联实体中的关系不参与；字段依次为查询字段、计算字段（被引用的计算字段在引用它的之前）、
     * 插件字段；查询字段别名的首段是关联实体别名时属于该实体，否则属于主实体；过滤条件去掉 null。
     */
    public static HRComplexObjContext transferToComplexObjContext(List<WarnJoinEntityBo> joinEntities,
                                                                  List<WarnQueryFieldBo> queryFields,
                                                                  List<WarnEntityRelationBo> entityRelations,
                                                                  List<WarnCalFieldBo> calFields,
                                                                  List<QFilter> qFilters,
                                                                  List<PluginFieldCommonBo> pluginFields) {
        // Throws a business exception when joinEntities is null or empty, so every later step can
        // rely on at least one joined entity.
        WarnJoinEntityBo mainEntity = getMainEntity(joinEntities);
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber(mainEntity.getEntityNumber());
        context.setEntityAlias(mainEntity.getEntityAlias());
        // Relations depend only on the joined entities, the relation list and the main alias, not
        // on any field.
        context.setJoinRelationList(buildJoinRelations(joinEntities, entityRelations, mainEntity));

        // Maps alias to entity number; a later entry with the same alias replaces an earlier one.
        // It is used both to recognise an alias prefix and to fill in each field's entity number.
        Map<String, String> aliasNumbers = new HashMap<>(joinEntities.size());
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            aliasNumbers.put(joinEntity.getEntityAlias(), joinEntity.getEntityNumber());
        }
        List<HRComplexObjFieldInfo> fieldInfos = new ArrayList<>(16);
        // A null query field list counts as empty. Its elements and their aliases must not be
        // null.
        if (queryFields != null) {
            for (WarnQueryFieldBo queryField : queryFields) {
                String fieldAlias = queryField.getFieldAlias();
                // Only the first segment counts as an entity alias. E.g. "emp.org.name" with a
                // joined entity aliased "emp" gives entity emp and path "org.name". With no such
                // entity, no dot or a leading dot, the whole alias stays the path and the field
                // goes to the main entity.
                int dot = fieldAlias.indexOf('.');
                String entityAlias = dot > 0 ? fieldAlias.substring(0, dot) : null;
                String fullPath = fieldAlias;
                if (entityAlias != null && aliasNumbers.containsKey(entityAlias)) {
                    fullPath = fieldAlias.substring(dot + 1);
                } else {
                    entityAlias = mainEntity.getEntityAlias();
                }
                // Entity fields reference nothing, so they get an empty set. The column keeps the
                // full alias as its name even when the path was shortened.
                HRComplexObjFieldInfo fieldInfo = fieldInfo(fieldAlias, fullPath, DataTypeEnum.of(queryField.getValueType()),
                        FIELD_TYPE_ENTITY, new HashSet<>(0));
                fieldInfo.setEntityAlias(entityAlias);
                // A field assigned to the main entity looks up the main alias here, so it gets the
                // main entity's number.
                fieldInfo.setEntityNumber(aliasNumbers.get(entityAlias));
                fieldInfos.add(fieldInfo);
            }
        }
        // Output order comes from orderCalFields, not from the caller's list. Entries with the
        // same field number collapse to one there.
        for (WarnCalFieldBo calField : orderCalFields(calFields)) {
            // Copies the entity field aliases in order without duplicates. The calculated field's
            // reference list must not be null here.
            Set<String> refAliases = new LinkedHashSet<>(calField.getRefEntityFields());
            for (WarnCalFieldBo refCalField : calField.getRefCalculateFields()) {
                // Referenced calculated fields are recorded by field number, the same name they
                // get as columns in this loop.
                if (refCalField != null) {
                    refAliases.add(refCalField.getFieldNumber());
                }
            }
            // A plain substring test against each ReceiverFunctionEnum type chooses type 5 or type
            // 2.
            String fieldType = useReceiverFunction(calField.getExpr()) ? FIELD_TYPE_RECEIVER_CALCULATE : FIELD_TYPE_CALCULATE;
            fieldInfos.add(fieldInfo(calField.getFieldNumber(), calField.getExpr(), DataTypeEnum.of(calField.getValueType()),
                    fieldType, refAliases));
        }
        // A null plugin list becomes an empty list, which is also what the context receives below,
        // so the context's plugin list is never null.
        List<PluginFieldCommonBo> plugins = pluginFields == null ? new ArrayList<>(0) : pluginFields;
        for (PluginFieldCommonBo plugin : plugins) {
            // The plugin's parameter map values are the aliases it depends on; a null map gives no
            // references.
            Set<String> paramAliases = plugin.getParamFieldMap() == null ? new LinkedHashSet<>(0)
                    : new LinkedHashSet<>(plugin.getParamFieldMap().values());
            // The plugin already supplies a DataTypeEnum, so no text conversion is needed. The
            // alias is used as both column name and path.
            fieldInfos.add(fieldInfo(plugin.getFieldAlias(), plugin.getFieldAlias(), plugin.getDataType(), FIELD_TYPE_PLUGIN,
                    paramAliases));
        }
        context.setComplexObjFieldInfoList(fieldInfos);

        // Non-null filters go into a new list, so later changes to the caller's list do not reach
        // the context. With no filters, an empty list is set.
        List<QFilter> filters = new ArrayList<>(qFilters == null ? 0 : qFilters.size());
        if (qFilters != null) {
            qFilters.stream().filter(Objects::nonNull).forEach(filters::add);
        }
        context.setQFilterList(filters);
        context.setPluginFieldList(plugins);
        return context;
    }

    /**
     * Prefers the first joined entity whose type is exactly "main". The comparison is
     * case-sensitive and tolerates a null type.
     */
    private static WarnJoinEntityBo getMainEntity(List<WarnJoinEntityBo> joinEntities) {
        if (joinEntities == null || joinEntities.isEmpty()) {
            throw new KDBizException("warn query has no entity");
        }
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            if ("main".equals(joinEntity.getType())) {
                return joinEntity;
            }
        }
        return joinEntities.get(0);
    }

    private static List<HRComplexObjJoinRelation> buildJoinRelations(List<WarnJoinEntityBo> joinEntities,
                                                                     List<WarnEntityRelationBo> entityRelations,
                                                                     WarnJoinEntityBo mainEntity) {
        List<HRComplexObjJoinRelation> joinRelations = new ArrayList<>(8);
        // With no relations the query uses only the main entity, and an empty list is returned.
        if (entityRelations == null || entityRelations.isEmpty()) {
            return joinRelations;
        }
        Map<String, String> aliasLongNumbers = new HashMap<>(joinEntities.size());
        for (WarnJoinEntityBo joinEntity : joinEntities) {
            // A missing level code maps to an empty string, so sorting never compares null and
            // such entities sort first.
            aliasLongNumbers.put(joinEntity.getEntityAlias(), joinEntity.getLongNumber() == null ? "" : joinEntity.getLongNumber());
        }
        List<WarnEntityRelationBo> relations = new ArrayList<>(entityRelations.size());
        for (WarnEntityRelationBo relation : entityRelations) {
            String joinAlias = relation.getJoinEntityAlias();
            // Drops relations whose join alias is not a joined entity or is the main entity
            // itself, so the main entity is never joined onto another.
            if (aliasLongNumbers.containsKey(joinAlias) && !joinAlias.equals(mainEntity.getEntityAlias())) {
                relations.add(relation);
            }
        }
        // Sorts by level code as text, so "01" comes before "0101" and "0102". List.sort is
        // stable, so equal codes keep their input order.
        relations.sort(Comparator.comparing(relation -> aliasLongNumbers.get(relation.getJoinEntityAlias())));
        for (WarnEntityRelationBo relation : relations) {
            HRComplexObjJoinRelation joinRelation = new HRComplexObjJoinRelation();
            joinRelation.setEntityNumber(relation.getEntityNumber());
            joinRelation.setEntityAlias(relation.getEntityAlias());
            joinRelation.setRelEntityNumber(relation.getJoinEntityNumber());
            joinRelation.setRelEntityAlias(relation.getJoinEntityAlias());
            joinRelation.setJoinType(relation.getJoinType());
            // Conditions are shared by reference when present; a null list becomes a fresh empty
            // list.
            joinRelation.setConditions(relation.getConditions() == null ? new ArrayList<>(0) : relation.getConditions());
            joinRelations.add(joinRelation);
        }
        return joinRelations;
    }

    /**
     * 计算字段按引用顺序排列：被引用的计算字段（含不在列表中的）排在引用它的之前，同编码只保留一个
     */
    private static List<WarnCalFieldBo> orderCalFields(List<WarnCalFieldBo> calFields) {
        // A LinkedHashMap keyed by field number keeps insertion order, which is the dependency
        // order addCalField produces.
        Map<String, WarnCalFieldBo> ordered = new LinkedHashMap<>(16);
        if (calFields != null) {
            // Holds the field numbers on the current recursion path. This set stops a cycle from
            // recursing forever.
            Set<String> visiting = new HashSet<>(16);
            for (WarnCalFieldBo calField : calFields) {
                addCalField(calField, ordered, visiting);
            }
        }
        return new ArrayList<>(ordered.values());
    }

    private static void addCalField(WarnCalFieldBo calField, Map<String, WarnCalFieldBo> ordered, Set<String> visiting) {
        // Stops for null, for a number already placed, and for a number already on the current
        // path. Example: for the list [A, B] where A references B, A enters the path, B is placed,
        // then A, giving [B, A], and the later B is skipped. For a cycle where A references B and
        // B references A, the inner A is skipped, so the result is again [B, A].
        if (calField == null || ordered.containsKey(calField.getFieldNumber()) || !visiting.add(calField.getFieldNumber())) {
            return;
        }
        // Referenced fields are placed before this one even when the caller's list omits them, so
        // a field reachable only through references still becomes a column.
        for (WarnCalFieldBo refCalField : calField.getRefCalculateFields()) {
            addCalField(refCalField, ordered, visiting);
        }
        // Keeps the path set limited to the current path. From the next line on the number is in
        // ordered, and that map is what later calls check first.
        visiting.remove(calField.getFieldNumber());
        ordered.put(calField.getFieldNumber(), calField);
    }

    private static boolean useReceiverFunction(String expr) {
        if (expr == null) {
            return false;
        }
        // Returns true at the first type found anywhere in the text, so the order of the enum
        // constants does not change the result.
        for (ReceiverFunctionEnum function : ReceiverFunctionEnum.values()) {
            if (expr.contains(function.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared builder for every field info. The reference set is stored as given, so each caller's
     * fresh set belongs to its own field info.
     */
    private static HRComplexObjFieldInfo fieldInfo(String alias, String fullPath, DataTypeEnum dataType, String fieldType,
                                                   Set<String> refFieldAliasSet) {
        HRComplexObjFieldInfo fieldInfo = new HRComplexObjFieldInfo();
        fieldInfo.setAlias(alias);
        fieldInfo.setFullPath(fullPath);
        fieldInfo.setDataType(dataType);
        fieldInfo.setFieldType(fieldType);
        fieldInfo.setRefFieldAliasSet(refFieldAliasSet);
        return fieldInfo;
    }
}
