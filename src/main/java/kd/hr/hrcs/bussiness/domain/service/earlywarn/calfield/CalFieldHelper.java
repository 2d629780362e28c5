/*
 * Builds the field lists used when editing warning-scene expressions: a tree of entity fields for
 * a scene, the scene's calculated fields, flat maps of either kind, and calculated-field objects
 * assembled from stored records. In assembleCalFields, each record first becomes a WarnCalFieldBo
 * through assembleCalFieldBo. A second pass then links each field to the other calculated fields
 * it references, matched by id when needId is set and by number otherwise, and the result is
 * sorted by index. The shared PLUGIN_HELPER reloads plugin service records during assembly. The
 * public loaders log failures and return null instead of throwing.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * @description： 预警表达式的工具类
 */
public class CalFieldHelper implements WarnCalFieldConstants {

    private static final Log LOG = LogFactory.getLog(CalFieldHelper.class);
    /**
     * Used only by assembleCalFieldBo to reload a plugin service record by primary key, so that
     * its bizapp, bizcloud and servicepath can be read.
     */
    private static final HRBaseServiceHelper PLUGIN_HELPER = new HRBaseServiceHelper("hrcs_warnpluginservice");

    /**
     * Reads the scene's join relations and its query fields, then hands both lists to
     * FieldDefineService, which builds the tree. There are three outcomes: an empty list for a
     * null scene, the tree on success, and null after any exception.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<FieldTreeNode> getAllEntityFieldsByTree(DynamicObject warnScene) {
        try {
            if (warnScene == null) {
                return Collections.emptyList();
            }

            WarningSceneService warningSceneService = WarningSceneService.getInstance();
            //查询所有关联关系
            List<WarnJoinEntityBo> warnJoinEntityBos = warningSceneService.queryAllJoinEntitiesAndAssemble(warnScene);
            //查询所有取数字段
            List<WarnQueryFieldBo> warnQueryFieldBos = warningSceneService.queryWarnQueryFieldsAndAssemble(warnScene);

            FieldDefineService fieldDefineService = new FieldDefineService();
            return fieldDefineService.getEntityAllFields(warnJoinEntityBos, warnQueryFieldBos);

        } catch (Exception exception) {
            LOG.error("error:", exception);
            // Callers cannot treat a null result the same as the empty list returned for a null
            // scene.
            return null;
        }
    }

    /**
     * Loads the calculated fields whose source id is the scene's "id" column and passes both true
     * flags to WarnCalcFieldService unchanged. A null scene gives an empty list, and any exception
     * gives null.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnCalFieldBo> getAllCalculateFields(DynamicObject warnSceneObj) {
        try {
            if (warnSceneObj == null) {
                return Collections.emptyList();
            }
            long warnSceneId = warnSceneObj.getLong("id");
            WarnCalcFieldService expFieldService = WarnCalcFieldService.getInstance();

            return expFieldService.loadAllFieldCalFieldsBySourceIdForBo(warnSceneId, true, true);
        } catch (Exception exception) {
            LOG.error("error:", exception);
            return null;
        }
    }

    /**
     * Flattens the tree depth-first into one map per field. Field nodes become maps, and any other
     * node contributes its children recursively. If getSelect is true, only nodes whose selected
     * flag is TRUE are kept, and a null flag counts as unselected. A null input list or any
     * exception is caught, so the method returns whatever was collected up to that point, which
     * may be an empty list.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<Map<String, Object>> buildEntityFieldList(List<FieldTreeNode> treeNodeFields, boolean getSelect) {
        List<Map<String, Object>> fields = Lists.newArrayListWithExpectedSize(10);
        try {
            for (FieldTreeNode fieldTreeNode : treeNodeFields) {
                List<FieldTreeNode> children = fieldTreeNode.getChildren();

                // A field node whose path ends in ".id" falls into the else branch, so it gets no
                // map of its own, but its children are still flattened. A field node skipped by
                // getSelect is not descended into.
                if (fieldTreeNode.getField() && !fieldTreeNode.getFieldPath().endsWith(".id")) {
                    //已选的实体字段
                    if (getSelect && (fieldTreeNode.getSelected() == null || !fieldTreeNode.getSelected())) {
                        continue;
                    }
                    Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
                    fieldMap.put("fieldName", fieldTreeNode.getName());
                    fieldMap.put("fieldNumber", fieldTreeNode.getFieldAlias());
                    fieldMap.put("valueType", fieldTreeNode.getValueType());
                    //基础资料编码
                    if (HRStringUtils.isNotEmpty(fieldTreeNode.getBaseDataNum())) {
                        fieldMap.put("baseDataNum", fieldTreeNode.getBaseDataNum());
                    }
                    //枚举资料编码
                    if (HRStringUtils.isNotEmpty(fieldTreeNode.getEnumEntityNum())) {
                        fieldMap.put("enumEntityNum", fieldTreeNode.getEnumEntityNum());
                    }
                    // When getSelect is false, this value may be null.
                    fieldMap.put("isSelected", fieldTreeNode.getSelected());
                    fields.add(fieldMap);
                } else {
                    if (children != null && !children.isEmpty()) {
                        fields.addAll(buildEntityFieldList(children, getSelect));
                    }
                }
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }

        return fields;
    }

    /**
     * A null input gives an empty list. Each field yields three keys, and fieldName is the locale
     * value of the field's name, so a field with a null name throws here.
     */
    public static List<Map<String, Object>> buildCalFieldEntityFieldList(List<WarnCalFieldBo> warnCalFieldBos) {
        if (warnCalFieldBos == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Map<String, Object>> fields = Lists.newArrayListWithExpectedSize(warnCalFieldBos.size());

        for (WarnCalFieldBo warnCalFieldBo : warnCalFieldBos) {
            Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(6);
            fieldMap.put("fieldName", warnCalFieldBo.getFieldName().getLocaleValue());
            fieldMap.put("fieldNumber", warnCalFieldBo.getFieldNumber());
            fieldMap.put("valueType", warnCalFieldBo.getValueType());
            fields.add(fieldMap);
        }

        return fields;
    }

    /**
     * A null or empty array gives an empty list. Every record is assembled before any references
     * are resolved, because a field may reference a record that appears later in the array. If two
     * records share a number, the later one replaces the earlier one in the number map, so
     * references by that number resolve to the later object. Both objects still appear in the
     * result.
     */
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnCalFieldBo> assembleCalFields(DynamicObject[] calFields, List<WarnCalFieldBo> refCalFieldBos, boolean edited, boolean needId) {

        if (calFields == null || calFields.length == 0) {
            return Lists.newArrayListWithExpectedSize(16);
        }
        List<WarnCalFieldBo> calFieldBoList = Lists.newArrayListWithCapacity(10);
        Map<String, WarnCalFieldBo> calFieldIdMap = Maps.newHashMapWithExpectedSize(calFieldBoList.size());
        Map<String, WarnCalFieldBo> calFieldNumberMap = Maps.newHashMapWithExpectedSize(calFieldBoList.size());

        for (DynamicObject calFieldDy : calFields) {
            WarnCalFieldBo calFieldBo = assembleCalFieldBo(calFieldDy, edited, needId);
            calFieldBoList.add(calFieldBo);
            calFieldIdMap.put(calFieldBo.getId(), calFieldBo);
            calFieldNumberMap.put(calFieldBo.getFieldNumber(), calFieldBo);
        }

        //组装引用字段
        if (needId) {
            // Referenced fields supplied from outside are resolvable only in id mode. Because
            // putAll overwrites, a supplied field with the same id as a local one replaces the
            // local object as the reference target, though not in the returned list.
            if (refCalFieldBos != null && !refCalFieldBos.isEmpty()) {
                Map<String, WarnCalFieldBo> refCalFieldIdMap = Maps.newHashMapWithExpectedSize(refCalFieldBos.size());
                for (WarnCalFieldBo refCalFieldBo : refCalFieldBos) {
                    refCalFieldIdMap.put(refCalFieldBo.getId(), refCalFieldBo);
                }
                calFieldIdMap.putAll(refCalFieldIdMap);
            }

            for (DynamicObject calFieldDy : calFields) {
                assembleCalFieldRefCalField(calFieldDy, calFieldIdMap);
            }
        } else {
            for (DynamicObject calFieldDy : calFields) {
                assembleCalFieldRefCalFieldNumber(calFieldDy, calFieldNumberMap);
            }
        }

        // Sorting builds a new list ordered by ascending index, whatever order the records arrived
        // in. For example, indexes 3, 1, 2 come back as 1, 2, 3.
        return calFieldBoList.stream().sorted(Comparator.comparing(WarnCalFieldBo::getIndex)).collect(Collectors.toList());
    }

    /**
     * Resolves references by number for the record's "calfield" reference rows. A row with no
     * refcalfield object logs a localized message naming this field's number and is skipped. A
     * number that is absent from the map adds a null element. The list is set on the object found
     * under this record's own number.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void assembleCalFieldRefCalFieldNumber(DynamicObject calFieldDy, Map<String, WarnCalFieldBo> calFieldMap) {
        String calFieldNumber = calFieldDy.getString("number");
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithCapacity(10);
        for (DynamicObject refFieldDy : refFieldEntry) {
            String refType = refFieldDy.getString("reftype");

            if (HRStringUtils.equals(refType, "calfield")) {
                DynamicObject refCalFieldDy = refFieldDy.getDynamicObject("refcalfield");
                if (refCalFieldDy == null) {
                    String tips = String.format(Locale.ROOT, ResManager.loadKDString("计算字段%s的引用字段设置不正确，请重新创建该计算字段。",
                            "WarnExpFieldService_1", "hrmp-hrcs-warn-business"), calFieldNumber);
                    LOG.error(tips);
                    continue;
                }
                String refCalNumber = refCalFieldDy.getString("number");
                // This assumes every referenced number belongs to a record in the same array,
                // since only those are in the number map.
                refCalFields.add(calFieldMap.get(refCalNumber));
            }
        }
        WarnCalFieldBo calFieldBo = calFieldMap.get(calFieldNumber);
        calFieldBo.setRefCalculateFields(refCalFields);
    }

    @ExcludeFromJacocoGeneratedReport
    private static void assembleCalFieldRefCalField(DynamicObject calFieldDy, Map<String, WarnCalFieldBo> calFieldMap) {
        String calId = calFieldDy.getString("id");
        String calFieldNumber = calFieldDy.getString("number");
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        List<WarnCalFieldBo> refCalFields = Lists.newArrayListWithCapacity(10);
        for (DynamicObject refFieldDy : refFieldEntry) {
            String refType = refFieldDy.getString("reftype");

            if (HRStringUtils.equals(refType, "calfield")) {
                DynamicObject refCalFieldDy = refFieldDy.getDynamicObject("refcalfield");
                if (refCalFieldDy == null) {
                    String tips = String.format(Locale.ROOT, ResManager.loadKDString("计算字段%s的引用字段设置不正确，请重新创建该计算字段。",
                            "WarnExpFieldService_1", "hrmp-hrcs-warn-business"), calFieldNumber);
                    LOG.error(tips);
                    continue;
                }
                String refCalId = refCalFieldDy.getString("id");
                refCalFields.add(calFieldMap.get(refCalId));
            }
        }
        // Under an id that a supplied reference field also uses, this returns the supplied object
        // rather than the one built from this record.
        WarnCalFieldBo calFieldBo = calFieldMap.get(calId);
        calFieldBo.setRefCalculateFields(refCalFields);
    }

    @ExcludeFromJacocoGeneratedReport
    private static WarnCalFieldBo assembleCalFieldBo(DynamicObject calFieldDy, boolean edited, boolean needId) {
        WarnCalFieldBo calField = new WarnCalFieldBo(
                AnalyseObjectUtil.getLocaleString((OrmLocaleValue) calFieldDy.getLocaleString("name")),
                calFieldDy.getString("number")
        );
        if (needId) {
            calField.setId(calFieldDy.getString("id"));
        }
        calField.setIndex(calFieldDy.getInt("index"));
        calField.setExpr(calFieldDy.getString("expr"));
        calField.setViewExpr(calFieldDy.getString("viewexpr"));
        calField.setType(calFieldDy.getString("type"));
        calField.setOrder(calFieldDy.getInt("order"));
        calField.setValueType(calFieldDy.getString("valuetype"));
        calField.setControlType(calFieldDy.getString("controltype"));

        calField.setConfWay(calFieldDy.getString("confway"));
        // An unedited field is always marked unselected, whatever isselected holds in the record.
        // The edited flag is also stored on the object.
        if (!edited) {
            calField.setSelected(false);
        } else {
            calField.setSelected(calFieldDy.getBoolean("isselected"));
        }
        String calMethod = calFieldDy.getString("calmethod");
        // An empty or null calmethod is stored as "normal". For example, a record saved without a
        // method gets "normal".
        if (HRStringUtils.isEmpty(calMethod)) {
            calMethod = "normal";
        }
        calField.setCalMethod(calMethod);
        calField.setHideField(calFieldDy.getBoolean("hidefield"));
        calField.setSource(calFieldDy.getString("source"));
        calField.setSourceId(calFieldDy.getString("sourceid"));

        //关联字段
        DynamicObjectCollection refFieldEntry = calFieldDy.getDynamicObjectCollection("reffieldentry");
        List<String> refEntityFields = Lists.newArrayListWithCapacity(10);

        for (DynamicObject refFieldDy : refFieldEntry) {
            String refType = refFieldDy.getString("reftype");
            String fieldAlias = "";

            // Only "entityfield" rows add to this list, and each adds its reffieldalias.
            // "calfield" rows are handled by the reference-resolution pass instead.
            if (HRStringUtils.equals(refType, "entityfield")) {
                fieldAlias = refFieldDy.getString("reffieldalias");
                refEntityFields.add(fieldAlias);
            }
        }
        //配置插件字段 已选
        DynamicObject pluginService = calFieldDy.getDynamicObject("pluginservice");
        if (pluginService != null) {
            calField.setPluginService(pluginService.getString("id"));
            // The plugin id is taken from the referenced object. The full record is then loaded by
            // primary key, and bizapp and bizcloud are each optional, leaving their numbers unset
            // when absent.
            pluginService = PLUGIN_HELPER.loadSingle(pluginService.getPkValue());
            DynamicObject bizAppDy = pluginService.getDynamicObject("bizapp");
            if (bizAppDy != null) {
                calField.setPluginServiceAppNumber(bizAppDy.getString("number"));
            }
            DynamicObject bizCloudDy = pluginService.getDynamicObject("bizcloud");
            if (bizCloudDy != null) {
                calField.setPluginServiceCloudNumber(bizCloudDy.getString("number"));
            }
            calField.setPluginServicePath(pluginService.getString("servicepath"));
        }

        DynamicObjectCollection pluginParamEntry = calFieldDy.getDynamicObjectCollection("pluginparams");
        Map<String, String> pluginFieldMap = Maps.newHashMapWithExpectedSize(pluginParamEntry.size());
        for (DynamicObject paramEntry : pluginParamEntry) {
            // This maps paramnumber to inparamfieldalias. If two rows share a paramnumber, the
            // later row wins.
            pluginFieldMap.put(paramEntry.getString("paramnumber"), paramEntry.getString("inparamfieldalias"));
        }
        calField.setPluginFieldMap(pluginFieldMap);

        calField.setRefEntityFields(refEntityFields);
        calField.setEdited(edited);
        return calField;
    }

}
