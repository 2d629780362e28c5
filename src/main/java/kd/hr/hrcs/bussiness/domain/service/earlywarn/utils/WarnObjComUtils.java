/*
 * Builds the data-permission entry grid of the warning-object form, and finds which fields of a
 * warning object are still referenced before those fields are removed. changeWarnFormEntityEntry
 * refills the grid and stores, in the page cache under the warndataperm key, a JSON map from each
 * row's permission key to that row's dimension data. The getDel..., getDataFilter... and
 * getRelationField methods each scan one kind of consumer: common conditions, message
 * configuration and message tables, rule filters, or relation schemes. Each returns the subset of
 * the given aliases that consumer refers to, and several also add the ids of the referring sources
 * to a set the caller supplies. buildReceiverId turns query rows into per-entity lists of distinct
 * Long ids.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

import org.apache.commons.lang.StringUtils;

/**
 * 人员预警-预警对象-通用工具类
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjComUtils {
    /**
     * 页面使用的分录字段
     */
    private static final String ENTRY_ENTITY = "warnpermentryentity";
    /**
     * 数据权限维度在页面缓存中的键
     */
    private static final String DATAPERM = "warndataperm";

    /**
     * Rebuilds every row of the permission entry for entityNumber, so calling it again replaces
     * the earlier rows instead of adding to them. The rows come from the control dimensions that
     * are kept, plus one row for the main organisation field when the entity has one.
     */
    public static void changeWarnFormEntityEntry(IDataModel thisModel, IPageCache thisPageCache, IFormView thisView,
                                                 String entityNumber, String propKey, String appId) {
        // 只保留编制团队组织维度和行政组织基础资料维度
        List<Map<String, Object>> dimension = EntityCtrlServiceHelper.getCtrlDimensionByEntity(entityNumber, propKey);
        // && binds tighter than ||, so a dimension is kept when its datasource is orgteam and its
        // teamtypeid is 1010, or when its datasource is basedata and its entitytype is
        // haos_adminorghr; teamtypeid is parsed only for orgteam rows because && short-circuits.
        dimension = dimension.stream().filter(en -> StringUtils.equalsIgnoreCase("orgteam",
                                String.valueOf(en.get("datasource"))) && 1010L == Long.parseLong(String.valueOf(en.get("teamtypeid")))
                        || StringUtils.equalsIgnoreCase("basedata", String.valueOf(en.get("datasource"))) &&
                        StringUtils.equalsIgnoreCase("haos_adminorghr", String.valueOf(en.get("entitytype"))))
                .collect(Collectors.toList());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The data-dimension field of the permission control type is preferred, and the entity's
        // main org is used only when that field is blank.
        String mainOrgName = mainEntityType.getPermissionControlType().getDataDimensionField();
        if (StringUtils.isBlank(mainOrgName)) {
            // 控制维度字段无值取主业务组织字段
            mainOrgName = mainEntityType.getMainOrg();
        }
        // One row per kept dimension, plus one for the main org field; for example, 2 dimensions
        // and a main org give 3 rows, and the main-org row is at index 2.
        int rowCount = dimension.size();
        if (StringUtils.isNotEmpty(mainOrgName)) {
            rowCount += 1;
        }
        // 每一行分录对应的权限维度数据，按维度ID存放
        Map<Object, Map<String, Object>> dynoMap = new HashMap<>(16);
        AbstractFormDataModel model = (AbstractFormDataModel) thisModel;
        model.beginInit();
        // Existing rows are cleared before new ones are created, so stale dimensions from an
        // earlier entity do not remain.
        thisModel.deleteEntryData(ENTRY_ENTITY);
        if (rowCount > 0) {
            // Rows are created only when there is at least one, so an entity with no kept
            // dimension and no main org ends with an empty grid.
            model.batchCreateNewEntryRow(ENTRY_ENTITY, rowCount);
        }
        if (dimension.size() > 0) {
            for (int j = 0; j < dimension.size(); j++) {
                model.setValue("warnpermtype", "hrcs_dimension", j);
                // Row j stores the dimension id as its permission key, and dynoMap uses that same
                // id as its key, so the cached map can be looked up from a row's warndataperm
                // value.
                model.setValue("warndataperm", dimension.get(j).get("id"), j);
                model.setValue("datapermname", dimension.get(j).get("name"), j);
                dynoMap.put(dimension.get(j).get("id"), dimension.get(j));
            }
        }
        if (StringUtils.isNotEmpty(mainOrgName)) {
            // The main-org row uses the index just after the dimension rows, which is the extra
            // row added by the +1 above.
            int last = dimension.size();
            model.setValue("warnpermtype", "hbss_hrbucafunc", last);
            // The main-org row uses the fixed key 1L, and dynoMap holds the same key with a map
            // whose only entry is hbss_hrbucafunc mapped to the main org field name.
            model.setValue("warndataperm", 1L, last);
            model.setValue("datapermname", mainEntityType.getProperty(mainOrgName).getDisplayName(), last);
            Map<String, Object> dynoMainOrgMap = new HashMap<>(1);
            dynoMainOrgMap.put("hbss_hrbucafunc", mainOrgName);
            dynoMap.put(1L, dynoMainOrgMap);
        }
        model.endInit();
        // The cache is written only after the model edits are finished, and then the grid is
        // refreshed explicitly with updateView.
        thisPageCache.put(DATAPERM, SerializationUtils.toJsonString(dynoMap));
        thisView.updateView(ENTRY_ENTITY);
    }

    /**
     * 返回被删除的预警对象中通用条件引用的字段
     *
     * @param commonConditionStr 预警条件JSON
     * @param fieldAlias         被删除字段值
     * @return 被预警对象中通用条件引用的字段
     */
    public static Set<String> getDelCommonConditionRefFieldAlias(String commonConditionStr, Set<String> fieldAlias) {
        // A blank JSON string leaves the list empty, so the result is then an empty set.
        List<WarnCommonConditionBo> conditionBos = Collections.emptyList();
        if (HRStringUtils.isNotEmpty(commonConditionStr)) {
            conditionBos = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
        }
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        for (WarnCommonConditionBo conditionBo : conditionBos) {
            String ruleValue = conditionBo.getRuleValue();
            // Only a rule value that exactly equals one of the candidate aliases is reported; for
            // example, a rule value "age" with candidates {"age","name"} yields {"age"}.
            if (HRStringUtils.isNotEmpty(ruleValue) && fieldAlias.contains(ruleValue)) {
                refFieldAlias.add(ruleValue);
            }
        }
        return refFieldAlias;
    }

    /**
     * 返回被删除的预警对象中预警消息引用的字段
     *
     * @param sourceIds     预警消息来源ID集合
     * @param refSourceIds  引用了被删除字段的来源ID集合
     * @param fieldAlias    预警对象被删除字段值
     * @return 被预警消息引用的字段
     */
    public static Set<String> getDelMsgRefFieldAlias(Set<Long> sourceIds, Set<Long> refSourceIds, Set<String> fieldAlias) {
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        // When sourceIds or fieldAlias is empty, nothing is queried and refSourceIds is left
        // unchanged.
        if (CollectionUtils.isEmpty(sourceIds) || CollectionUtils.isEmpty(fieldAlias)) {
            return result;
        }
        StringBuilder sourceKeyBuild = new StringBuilder();
        DataSet msgDataSet = new HRBaseServiceHelper("hrcs_warnmsgconf").queryDataSet(
                "WarnObjCommonProcessor.getMsgRefFieldAlias_query2",
                "msgtitle,msgmain,msgtabletitle,msgconclusion,sourceid",
                new QFilter[]{
                        new QFilter("sourceid", "in", sourceIds)
                });
        while (msgDataSet.hasNext()) {
            Row row = msgDataSet.next();
            sourceKeyBuild.setLength(0);
            // The title, main text, table title and conclusion are joined, and an alias counts as
            // referenced when that text contains "[#alias]"; for example, alias "name" matches
            // "[#name]".
            sourceKeyBuild.append(row.getString(0)).append(row.getString(1)).append(row.getString(2)).append(row.getString(3));
            Set<String> matches = fieldAlias.stream().filter(alias -> sourceKeyBuild.toString().contains("[#" + alias + "]")).collect(Collectors.toSet());
            if (!matches.isEmpty()) {
                // Matched aliases are removed from the caller's fieldAlias set, so later rows and
                // the table query look only for aliases still unmatched. Each alias is therefore
                // reported once, and only the source where it first matched is added to
                // refSourceIds.
                fieldAlias.removeAll(matches);
                result.addAll(matches);
                refSourceIds.add(row.getLong(4));
            }
        }
        // Message table rows are checked against their dataline column, and here the pattern is
        // "#alias" without brackets.
        DataSet tableDataSet = new HRBaseServiceHelper("hrcs_warnmsgtable").queryDataSet(
                "WarnObjCommonProcessor.getMsgRefFieldAlias_query3",
                "dataline,sourceid",
                new QFilter[]{
                        new QFilter("sourceid", "in", sourceIds)
                });
        while (tableDataSet.hasNext()) {
            Row row = tableDataSet.next();
            sourceKeyBuild.setLength(0);
            sourceKeyBuild.append(row.getString(0));
            Set<String> matches = fieldAlias.stream().filter(alias -> sourceKeyBuild.toString().contains("#" + alias)).collect(Collectors.toSet());
            if (!matches.isEmpty()) {
                fieldAlias.removeAll(matches);
                result.addAll(matches);
                refSourceIds.add(row.getLong(1));
            }
        }
        // Both datasets are closed only after both loops have finished.
        msgDataSet.close();
        tableDataSet.close();
        return result;
    }

    /**
     * 返回被删除的预警对象中数据过滤引用的字段
     * @param dataFilter            数据过滤筛选条件JSON
     * @param delWarnQueryFieldBos  预警对象被删除字段值
     * @return 被预警对象中数据过滤引用的字段
     */
    public static Set<String> getDataFilterRefField(String dataFilter, Set<WarnQueryFieldBo> delWarnQueryFieldBos) {
        // An alias of a deleted field is reported when that field's HR filter param appears as the
        // param of a filter condition or as its value.
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            // The filter JSON is read as a RuleConditionInfo, and each of its conditions supplies
            // one param and one value that are compared with getHRFilterParam.
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            List<String> paramList = conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).collect(Collectors.toList());
            refFieldAlias.addAll(delWarnQueryFieldBos.stream().filter(field -> paramList.contains(field.getHRFilterParam())).map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet()));
            List<String> valueList = conditionInfo.getConditionList().stream().map(ConditionInfo::getValue).collect(Collectors.toList());
            refFieldAlias.addAll(delWarnQueryFieldBos.stream().filter(field -> valueList.contains(field.getHRFilterParam())).map(QueryFieldCommonBo::getFieldAlias).collect(Collectors.toSet()));
        }

        return refFieldAlias;
    }

    /**
     * 解析预警对象过滤条件参数字段并返回被引用的字段分类
     *
     * @param dataFilter        预警对象过滤条件JSON
     * @param queryFields       预警对象查询字段
     * @return 预警对象中过滤条件中引用的预警对象字段
     */
    public static Set<String> getDataFilterRefFieldAlias(String dataFilter, List<WarnQueryFieldBo> queryFields) {
        // Same matching as getDataFilterRefField, applied to a list of query fields; an empty list
        // adds nothing, while the filter JSON is still parsed.
        Set<String> refFieldAlias = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isNotEmpty(dataFilter)) {
            // 被过滤属性参数
            RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
            // The params name the properties being filtered; the values collected below can also
            // hold a field reference, so both are checked.
            List<String> paramList = conditionInfo.getConditionList()
                    .stream()
                    .map(ConditionInfo::getParam)
                    .collect(Collectors.toList());
            if (!queryFields.isEmpty()) {
                refFieldAlias.addAll(queryFields.stream()
                        .filter(field -> paramList.contains(field.getHRFilterParam()))
                        .map(QueryFieldCommonBo::getFieldAlias)
                        .collect(Collectors.toList()));
            }

            // 过滤条件值
            List<String> valueList = conditionInfo.getConditionList()
                    .stream()
                    .map(ConditionInfo::getValue)
                    .collect(Collectors.toList());

            if (!queryFields.isEmpty()) {
                refFieldAlias.addAll(queryFields.stream()
                        .filter(field -> valueList.contains(field.getHRFilterParam()))
                        .map(QueryFieldCommonBo::getFieldAlias)
                        .collect(Collectors.toList()));
            }
        }
        return refFieldAlias;
    }

    /**
     * 获取预警对象中哪些字段与关联方案有关联
     *
     * @param fieldAlias    预警对象-字段alias
     * @param sourceIds     预警对象-引用关联方案ID
     * @param refSourceIds  引用了字段的关联方案ID集合
     * @return 预警对象-字段alias与关联方案有引用的字段alias集合
     */
    public static Set<String> getRelationField(Set<String> fieldAlias, Set<Long> sourceIds, Set<Long> refSourceIds) {
        // Finds the aliases among fieldAlias that a relation scheme uses as its fuser column; null
        // or empty sourceIds returns an empty set without running a query.
        Set<String> fieldList = Sets.newHashSetWithExpectedSize(16);
        // 查询关联方案中的人员字段，判断是否在预警对象字段集合中
        if (null != sourceIds && sourceIds.size()>0) {
            String sql = "select fid,fuser from t_hrcs_rcrelation where fid in (%s)";
            // The ids are joined into the IN list, so sourceIds {3, 7} gives "fid in (3,7)", read
            // through the hmp route.
            try (DataSet relationDataSet = DB.queryDataSet("WarnObjComUtils.getRelationField",
                    new DBRoute("hmp"),
                    String.format(sql, sourceIds.stream().map(String::valueOf).collect(Collectors.joining(","))))) {
                while (relationDataSet .hasNext()) {
                    Row row = relationDataSet.next();
                    String userAlias = row.getString("fuser");
                    // Each fuser equal to one of the given aliases is added to the result, and that
                    // row's fid is added to refSourceIds.
                    if(fieldAlias.contains(userAlias)){
                        fieldList .add(userAlias);
                        // 记录引用该字段的关联方案ID
                        refSourceIds.add(row.getLong("fid"));
                    }
                }
            }

        }
        return fieldList;
    }

    /**
     * 设置分录字段头的显示名称
     *
     * @param base           表单插件
     * @param permEntityName 权限实体名称
     */
    public static void setDataPermHeader(AbstractBasePlugIn base, String permEntityName) {
        LocaleString columnTitleName = ((TextEdit) base.getControl("datapermname")).getDisplayName();
        // The entity name is put in front of the column's current title; for example, "Org" and
        // "Name" give "OrgName".
        columnTitleName.setLocaleValue(permEntityName + columnTitleName.getLocaleValue());
        EntryGrid grid = (EntryGrid) base.getControl(ENTRY_ENTITY);
        grid.setColumnProperty("datapermname", "header", columnTitleName);
    }

    /**
     * 将dataSet转为Map
     * @param dataSet                      数据源
     * @param mapEntityNumberField         实体编码-字段集合
     * @return map                         实体编码-统计id值
     */
    public static Map<String, List<ReceiverFieldResultBo>> buildReceiverId(DataSet dataSet,
                                                                           Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField) {
        // Every row is checked against every alias of every entity, so the work grows with rows ×
        // aliases.
        Map<String, List<ReceiverFieldResultBo>> mapEntityNumberFieldId = Maps.newHashMapWithExpectedSize(mapEntityNumberField.size());
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            for (Map.Entry<String, List<ReceiverFieldResultBo>> entry : mapEntityNumberField.entrySet()) {
                for (ReceiverFieldResultBo receiverFieldResultBo : entry.getValue()) {
                    buildResultList(mapEntityNumberFieldId, row, entry.getKey(), receiverFieldResultBo.getFieldAlias());
                }
            }
        }
        return mapEntityNumberFieldId;
    }

    public static void buildResultList(Map<String, List<ReceiverFieldResultBo>> mapEntityNumberFieldId,
                                       Row row, String entityNumber, String fieldAlias) {
        // Only Long values are recorded; null and values of any other type are skipped.
        Object obj = row.get(fieldAlias);
        if (obj instanceof Long) {
            Long id = (Long)obj;
            List<ReceiverFieldResultBo> receiverFieldResultBoList;
            receiverFieldResultBoList = mapEntityNumberFieldId.get(entityNumber);
            if (Objects.isNull(receiverFieldResultBoList)) {
                receiverFieldResultBoList = Lists.newArrayListWithExpectedSize(10);
                mapEntityNumberFieldId.put(entityNumber, receiverFieldResultBoList);
            } else {
                // Ids are de-duplicated per entity across all of that entity's aliases; if two
                // aliases both give 42 for the same entity, only the first one is kept with that
                // id.
                if (receiverFieldResultBoList.stream().anyMatch(e -> e.getFiledId().equals(id))) {
                    return;
                }
            }
            ReceiverFieldResultBo receiverFieldResultRow = new ReceiverFieldResultBo();
            receiverFieldResultRow.setFieldAlias(fieldAlias);
            receiverFieldResultRow.setFiledId(id);
            receiverFieldResultBoList.add(receiverFieldResultRow);
        }
    }
}
