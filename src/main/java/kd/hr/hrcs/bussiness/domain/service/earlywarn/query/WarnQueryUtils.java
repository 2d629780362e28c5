/*
 * Builds a complex-object query context for an early-warning scheme, then runs it to return either
 * the matching rows or their count. The scheme is loaded by id, and its warn type picks one of two
 * builders. The business-object builder gathers one entity's fields and keeps only those that
 * message and receiver settings refer to. The scene builder assembles joined entities, query
 * fields, relations, calculated and plugin fields and a stack of QFilters. The row query then
 * post-processes the DataSet through receiver-related and plugin-alias mappings, and every public
 * entry point logs any exception and returns an empty Optional or zero.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.query;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.PluginFieldCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation.ReceiverPreRelationProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.query.function.PluginFieldAliasChangeFunction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.query.function.UserCalcFieldMap;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnBaseConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnBaseConditionReturnVo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.common.util.earlywarn.WarnFilterUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 预警查询工具类
 *
 */
public class WarnQueryUtils implements WarningConstants, WarnObjTplConstants, WarnSceneFieldConstants,
        WarningSceneConstants, WarnSchemeFieldConstants {

    private static final Log LOGGER = LogFactory.getLog(WarnQueryUtils.class);

    /**
     * Static helper bound to the scheme entity; both the context builder and the row query load
     * the scheme through it by primary key.
     */
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");

    /**
     * Static helper for the object-template entity; the scene path uses it to load the template by
     * the primary key found on the scene before reading its data filter.
     */
    private static final HRBaseServiceHelper OBJ_TPL_HELPER = new HRBaseServiceHelper("hrcs_warnobjtpl");

    /**
     * Passes -1 for both start and limit, the same values the count query uses. The inner overload
     * already catches everything, so this catch is only a second guard.
     */
    @ExcludeFromJacocoGeneratedReport
    public static Optional<DataSet> queryDataByWarnSchemeId(EarlyWarnContext context, long warnSchemeId) {
        try {
            return queryDataByWarnSchemeId(context, warnSchemeId, -1, -1);
        } catch (Exception exception) {
            LOGGER.error("error:", exception);
            return Optional.empty();
        }
    }

    /**
     * 根据预警方案id获取预警消息
     */
    @ExcludeFromJacocoGeneratedReport
    public static Optional<DataSet> queryDataByWarnSchemeId(EarlyWarnContext context, long warnSchemeId, int start, int limit) {
        // Builds the context with sorting enabled, which may also set order fields on the
        // early-warn context, then runs the report query and reloads the scheme to choose the
        // post-processing. The success path always returns a present Optional, so an empty one
        // always means an exception was caught and logged, including a missing scheme.
        try {
            HRComplexObjContext complexObjContext = buildWarnQueryContext(context, warnSchemeId, false);
            LOGGER.info("queryDataByWarnSchemeId_WarnQuery_context_is={}", complexObjContext);
            DataSet dataSet = new ReportQueryService(complexObjContext).queryDataSet(start, limit);
            // The scheme is loaded a second time because buildWarnQueryContext does not return it;
            // this null check repeats the one in that method.
            DynamicObject schemeDy = SCHEME_HELPER.loadSingle(warnSchemeId);
            if (schemeDy == null) {
                LOGGER.error("schemeId_get_null_DynamicObj");
                throw new KDBizException("schemeId get null DynamicObj");
            }
            String warnType = schemeDy.getString("warntype");
            // Only the exact value "scene" triggers the receiver step, while buildWarnQueryContext
            // sends every type other than "bizobj" down the scene path. A scheme with any other
            // warn type therefore gets a scene context but skips the user cache step.
            if ("scene".equals(warnType)) {
                //初始化用户缓存,只有场景才有
                dataSet = initUserCache(dataSet, schemeDy, complexObjContext);
            }
            //插件字段编号需转化为别名
            dataSet = reconvertPluginFieldAlias(dataSet, complexObjContext);
            return Optional.of(dataSet);
        } catch (Exception exception) {
            LOGGER.error("error:", exception);
            return Optional.empty();
        }
    }

    /**
     * Picks out field infos whose field type is "5" and lets the receiver pre-relation processor
     * parse users from the rows. It then maps each row through UserCalcFieldMap. With no such
     * field, the dataset is returned untouched and the processor is never called.
     */
    @ExcludeFromJacocoGeneratedReport
    private static DataSet initUserCache(DataSet dataSet, DynamicObject schemeDy,
                                         HRComplexObjContext context) {
        List<HRComplexObjFieldInfo> fieldInfoList = context.getComplexObjFieldInfoList();
        List<HRComplexObjFieldInfo> calcFieldList = Lists.newArrayListWithExpectedSize(fieldInfoList.size());
        for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
            if ("5".equals(fieldInfo.getFieldType())) {
                calcFieldList.add(fieldInfo);
            }
        }

        if (CollectionUtils.isEmpty(calcFieldList)) {
            return dataSet;
        }
        //预取接收人
        ReceiverPreRelationProcessor.getInstance().parseUsersList(dataSet.copy(), schemeDy, calcFieldList);
        // The processor above was given dataSet.copy(), so its reading leaves this dataset
        // available for the map below. Join relations are flattened into an entity-number-to-alias
        // map for UserCalcFieldMap; if two relations share an entity number, the later alias wins.
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        Map<String, String> relEntityMap = Maps.newHashMapWithExpectedSize(joinRelationList.size());
        for (HRComplexObjJoinRelation complexObjJoinRelation : joinRelationList) {
            relEntityMap.put(complexObjJoinRelation.getRelEntityNumber(), complexObjJoinRelation.getRelEntityAlias());
        }
        // The row meta passed in is taken before mapping, and the mapped result replaces the local
        // reference; that result is what the plugin alias conversion then works on.
        dataSet = dataSet.map(new UserCalcFieldMap(calcFieldList, dataSet.getRowMeta(), context.getEntityNumber(), relEntityMap, fieldInfoList, context));
        return dataSet;
    }

    /**
     * Builds the context with isCount true, which skips sort setup and leaves the early-warn
     * context's order fields alone, then asks for the count with -1 start and limit. Any exception
     * is logged and reported as 0, so a zero count may also mean the query failed.
     */
    @ExcludeFromJacocoGeneratedReport
    public static long queryDataCountByWarnSchemeId(EarlyWarnContext context, long warnSchemeId) {
        try {
            HRComplexObjContext complexObjContext = buildWarnQueryContext(context, warnSchemeId, true);
            LOGGER.info("queryDataCountByWarnSchemeId_WarnQuery_context_is={}", complexObjContext);
            return new ReportQueryService(complexObjContext).queryDataCount(-1, -1);
        } catch (Exception exception) {
            LOGGER.error("error:", exception);
            return 0L;
        }
    }

    /**
     * Loads the scheme and picks a builder by warn type. Exactly "bizobj" uses the business-object
     * builder; every other value, including null, uses the scene builder. For row queries it then
     * attaches sort settings and copies the order strings onto the early-warn context only when at
     * least one exists, so an earlier value there is kept when the scheme defines no sorting.
     */
    @ExcludeFromJacocoGeneratedReport
    private static HRComplexObjContext buildWarnQueryContext(EarlyWarnContext context, long warnSchemeId,
                                                             boolean isCount) {
        DynamicObject schemeDy = SCHEME_HELPER.loadSingle(warnSchemeId);
        if (schemeDy == null) {
            LOGGER.error("schemeId_get_null_DynamicObj");
            throw new KDBizException("schemeId get null DynamicObj");
        }
        String warnType = schemeDy.getString("warntype");
        HRComplexObjContext complexObjContext;
        if ("bizobj".equals(warnType)) {
            complexObjContext = getBizObjContext(schemeDy);
        } else {
            complexObjContext = getSceneContext(schemeDy);
        }
        if (!isCount) {
            String[] dataOrderFields = setSortFieldInfo(complexObjContext, schemeDy);
            if (dataOrderFields.length > 0) {
                context.setDataOrderFields(dataOrderFields);
            }
        }
        return complexObjContext;
    }

    /**
     * 获取场景下的上下文
     */
    private static HRComplexObjContext getSceneContext(DynamicObject schemeDy) {
        // Assembles the scene's joins, fields, relations and calculated fields. Filters are then
        // stacked in a fixed order: template data filter, template and scene advanced conditions,
        // scene data filter, scheme must condition, and scheme base conditions. Query fields are
        // trimmed to the joined entities first, and calculated fields are trimmed against that
        // trimmed list. A field dropped for a missing entity therefore also drops the calculated
        // fields that refer to it.
        DynamicObject sceneDy = schemeDy.getDynamicObject("warnscene");
        if (sceneDy == null) {
            LOGGER.error("warnType_is_scene_but_sceneDy_is_null");
            throw new KDBizException("warnType_is_scene_but_sceneDy_is_null");
        }
        WarningSceneService sceneService = WarningSceneService.getInstance();
        WarnCalcFieldService calcFieldService = WarnCalcFieldService.getInstance();
        List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(sceneDy);
        List<WarnQueryFieldBo> queryFields = removeQueryFieldWithoutEntity(joinEntities,
                sceneService.queryAllQueryFieldsAndAssemble(sceneDy));
        List<WarnEntityRelationBo> entityRelations = sceneService.queryAllEntityRelationsAndAssemble(sceneDy);
        List<WarnCalFieldBo> calFieldBos = removeCalFieldWithoutQueryField(queryFields,
                calcFieldService.loadSceneAllFieldCalFieldsBySourceId(sceneDy, false));
        //取预警对象模板的数据过滤
        DynamicObject objTplDy = sceneDy.getDynamicObject("warnobjtpl");
        // Only the template reference is taken from the scene; the template is loaded again by its
        // primary key before its data filter is read.
        objTplDy = OBJ_TPL_HELPER.loadSingle(objTplDy.getPkValue());
        String objDataFilter = objTplDy.getString("datafilter");
        // All filters collected here go to the context builder together; a null result from a
        // data-filter build means that filter is simply skipped.
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        QFilter objTplDataQFilter = WarnQFilterBuildUtils
                .getWarnDataFilterQFilters(objDataFilter, joinEntities, queryFields);
        if (objTplDataQFilter != null) {
            qFilters.add(objTplDataQFilter);
        }
        //场景高级条件
        //计算字段(高级条件)上下文查入calFieldBos
        List<WarnCalFieldBo> adConditions = Lists.newArrayListWithExpectedSize(2);
        adConditions.addAll(WarnCalcFieldService.getInstance().loadObjTplADConditionCalFieldsForBo(objTplDy, true));
        adConditions.addAll(WarnCalcFieldService.getInstance().loadSceneADConditionCalFieldsForBo(sceneDy));
        // Each advanced condition adds its own filter, and the conditions are also appended to the
        // calculated field list so they reach the context as calculated fields. When that list is
        // null, the filters are still added but the conditions are not.
        if (!adConditions.isEmpty()) {
            for (WarnCalFieldBo adCondition : adConditions) {
                qFilters.add(WarnQFilterBuildUtils.getWarnAdConditionQFilter(adCondition));
            }
            if (calFieldBos != null) {
                calFieldBos.addAll(adConditions);
            }
        }
        //只有场景有的数据过滤
        String dataFilterStr = sceneDy.getString("datafilter");
        QFilter dataQFilter = WarnQFilterBuildUtils.getWarnDataFilterQFilters(dataFilterStr,
                joinEntities, queryFields);
        if (dataQFilter != null) {
            qFilters.add(dataQFilter);
        }
        // The scene supplies the common-condition definitions and the scheme supplies the
        // base-condition selections; the two are matched in setNewSchemeBaseConditionQFilterData.
        // Before that, the scheme must condition is added unconditionally. Plugin fields are split
        // off the calculated list after the advanced conditions were appended and before the
        // transfer, so each entry ends up as either a calculated or a plugin field, never both.
        String commonConditionStr = sceneDy.getString("commoncondition");
        String baseConditionStr = schemeDy.getString("basecondition");
        //预警方案中的必须条件
        qFilters.add(WarnQFilterBuildUtils.getWarnSchemeMustConditionQFilter(schemeDy));
        //插件字段 只有场景有
        List<PluginFieldCommonBo> pluginFields = getPluginFields(calFieldBos);
        //开始组装预警方案中的基本条件
        setNewSchemeBaseConditionQFilterData(queryFields, qFilters, baseConditionStr, commonConditionStr);
        // When this runs, calFieldBos no longer holds plugin-configured entries; they travel
        // separately in pluginFields.
        return WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields,
                entityRelations, calFieldBos, qFilters, pluginFields);
    }


    /**
     * 获取业务对象下的上下文
     */
    @ExcludeFromJacocoGeneratedReport
    private static HRComplexObjContext getBizObjContext(DynamicObject schemeDy) {
        // Business-object path: a single entity whose number is the string form of the business
        // object's primary key. All of its fields are read with the HR person query option
        // switched on and turned into query fields. The list is then narrowed to the aliases that
        // the message table, receiver relation rows and message configurations refer to. No join
        // relations and no plugin fields are passed on.
        DynamicObject bizObjDy = schemeDy.getDynamicObject("warnbizobj");
        if (bizObjDy == null) {
            LOGGER.error("warnType_is_bizObj_but_bizObjDy_is_null");
            throw new KDBizException("warnType_is_bizObj_but_bizObjDy_is_null");
        }
        String entityNumber = bizObjDy.getPkValue() + "";
        // 获取对象信息
        WarnJoinEntityBo entityCommonBo = WarnSchemeService.getBizObjJoinEntityBo(entityNumber);
        FieldDefineService service = new FieldDefineService();
        service.setShowHRPersonQuery(true);
        List<FieldTreeNode> entityAllFields = service.getEntityAllFields(Lists.newArrayList(entityCommonBo), null, false);
        List<WarnQueryFieldBo> queryFields = WarnSchemeService.transFieldTreeNodeToQueryField(entityAllFields);
        AnalyseObjectUtil.setFieldControlType(queryFields);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        qFilters.add(WarnQFilterBuildUtils.getWarnSchemeMustConditionQFilter(schemeDy));
        String dataFilterStr = schemeDy.getString("datafilter");
        // The data filter is built against the full field list before narrowing, so it can resolve
        // fields that no message or receiver setting shows.
        QFilter dataQFilter = WarnQFilterBuildUtils.getWarnDataFilterQFilters(dataFilterStr,
                Lists.newArrayList(entityCommonBo), queryFields);

        // 消息配置表格
        DynamicObject[] warnMsgTableArr =
                WarnSchemeService.queryMsgTableCollection(schemeDy.getLong("id"), "hrcs_warnscheme", null);

        // Removing only the first '#' of a dataline turns, for example, "#name" into "name" so it
        // can match a field alias; the set is presized to the number of message table rows.
        Set<String> queryFieldAliasSet = Sets.newHashSetWithExpectedSize(warnMsgTableArr.length);
        for (DynamicObject tableDy : warnMsgTableArr) {
            // 消息配置中的字段需要去除 #
            queryFieldAliasSet.add(tableDy.getString("dataline").replaceFirst("#", ""));
        }
        // 接收人配置表格数据
        DynamicObjectCollection rcRelationDys = schemeDy.getDynamicObjectCollection("rcrelationentryentity");
        for (DynamicObject rcRelationDy : rcRelationDys) {
            queryFieldAliasSet.add(rcRelationDy.getString("rcuser"));
        }

        // Field aliases referenced by the scheme's message configurations join the same set, where
        // repeats from the other sources collapse.
        DynamicObject[] schemeMsgConfDys = WarnSchemeService.getSchemeMsgConfDys(new Object[]{schemeDy.getPkValue()});
        for (DynamicObject schemeMsgConfDy : schemeMsgConfDys) {
            queryFieldAliasSet.addAll(WarnSchemeService.getMsgConfigRefFieldAlias(schemeMsgConfDy));
        }

        // 只查询消息配置、接收人配置中引用的字段
        queryFields = queryFields.stream()
                .filter(queryFieldBo -> queryFieldAliasSet.contains(queryFieldBo.getFieldAlias()))
                .collect(Collectors.toList());

        if (dataQFilter != null) {
            qFilters.add(dataQFilter);
        }
        WarnCalcFieldService calcFieldService = WarnCalcFieldService.getInstance();
        // All scheme calculated fields go to the context, but only the first entry contributes an
        // advanced-condition filter; a null or empty list adds none.
        List<WarnCalFieldBo> adCalFields = calcFieldService.loadAllSchemeCalFieldsForBo(schemeDy);
        if (adCalFields != null && !adCalFields.isEmpty()) {
            qFilters.add(WarnQFilterBuildUtils.getWarnAdConditionQFilter(adCalFields.get(0)));
        }
        //插件字段 目前业务对象没有
        return WarnComplexObjTransferUtil.transferToComplexObjContext(Lists.newArrayList(entityCommonBo),
                queryFields, Lists.newArrayListWithExpectedSize(0), adCalFields, qFilters, null);
    }


    /**
     * Turns the scheme's base-condition selections into one combined QFilter, and does nothing
     * unless both JSON strings are non-empty. Common conditions are indexed by their unique rule
     * value, and a repeated key keeps the last entry. Each base condition with a non-empty select
     * value takes the operator of its matching common condition, if any, and is ANDed onto a "1=1"
     * seed. The operator is written onto the parsed base condition objects themselves.
     */
    @ExcludeFromJacocoGeneratedReport
    private static void setNewSchemeBaseConditionQFilterData(List<WarnQueryFieldBo> queryFields, List<QFilter> qFilters,
                                                             String baseConditionStr, String commonConditionStr) {
        if (HRStringUtils.isNotEmpty(baseConditionStr) && HRStringUtils.isNotEmpty(commonConditionStr)) {
            WarnBaseConditionReturnVo baseConditionInfo = SerializationUtils.fromJsonString(baseConditionStr,
                    WarnBaseConditionReturnVo.class);
            List<WarnCommonConditionBo> commonConditions = JSONArray.parseArray(commonConditionStr, WarnCommonConditionBo.class);
            Map<String, WarnCommonConditionBo> commonConditionMap = Maps.newHashMapWithExpectedSize(commonConditions.size());
            for (WarnCommonConditionBo commonCondition : commonConditions) {
                commonConditionMap.put(commonCondition.getRuleValueUnique(), commonCondition);
            }
            QFilter baseQFilter = QFilter.of("1=1");
            List<WarnBaseConditionBo> baseConditionBos = baseConditionInfo.getBaseConditionBos();
            boolean addBaseQFilter = false;
            for (WarnBaseConditionBo baseConditionBo : baseConditionBos) {
                String selectValue = baseConditionBo.getSelectValue();
                if (HRStringUtils.isNotEmpty(selectValue)) {
                    WarnCommonConditionBo commonConditionBo = commonConditionMap.get(baseConditionBo.getRuleValueUnique());
                    if (commonConditionBo != null) {
                        baseConditionBo.setOperator(commonConditionBo.getOperator());
                    }
                    addBaseQFilter = true;
                    baseQFilter.and(WarnFilterUtils.condition2QFilter(
                            baseConditionBo, queryFields, Lists.newArrayListWithExpectedSize(10)));
                }
            }
            // The seed is added only when at least one condition was applied, so an all-blank
            // selection adds no filter at all.
            if (addBaseQFilter) {
                qFilters.add(baseQFilter);
            }
        }
    }

    /**
     * 设置数据排序
     */
    @ExcludeFromJacocoGeneratedReport
    private static String[] setSortFieldInfo(HRComplexObjContext context, DynamicObject schemeDy) {
        // Reads the scheme's message table rows and turns those with sort rule "2" or "3" into
        // sort settings on the context. It returns strings made of the field alias, a space and
        // the sort order constant. A dataline, after its first '#' is removed, must match a field
        // alias in the context, otherwise the row is logged and skipped. Other rule values,
        // including null, are logged as errors. For example, rows [a "1", #b "3"] give one
        // descending entry for b with seq 1 when b is a known alias: seq is the row index, so
        // skipped rows leave gaps.
        List<DynamicObject> schemeMsgTableDyList = WarnSchemeService
                .getSchemeMsgTableDyList(schemeDy.getPkValue());
        LOGGER.info("WarnQueryUtils_getSchemeMsgTableDyList_size_={}", schemeMsgTableDyList.size());
        List<String> orderFields = Lists.newArrayListWithExpectedSize(schemeMsgTableDyList.size());
        if (!schemeMsgTableDyList.isEmpty()) {
            List<SortFieldInfo> sortFieldInfoList = Lists.newArrayListWithExpectedSize(schemeMsgTableDyList.size());
            List<HRComplexObjFieldInfo> fieldInfoList = context.getComplexObjFieldInfoList();
            Map<String, HRComplexObjFieldInfo> fieldInfoMap = Maps.newHashMapWithExpectedSize(fieldInfoList.size());
            for (HRComplexObjFieldInfo fieldInfo : fieldInfoList) {
                fieldInfoMap.put(fieldInfo.getAlias(), fieldInfo);
            }
            for (int rowIndex = 0; rowIndex < schemeMsgTableDyList.size(); rowIndex++) {
                DynamicObject msgTableDy = schemeMsgTableDyList.get(rowIndex);
                String dataLine = msgTableDy.getString("dataline");
                String seqLine = msgTableDy.getString("seqrule");
                // "1" 不排序，"2" 升序，"3" 降序
                if ("1".equals(seqLine)) {
                    continue;
                }
                if ("3".equals(seqLine)
                        || "2".equals(seqLine)) {
                    dataLine = dataLine.replaceFirst("#", "");
                    HRComplexObjFieldInfo fieldInfo = fieldInfoMap.get(dataLine);
                    if (fieldInfo != null) {
                        SortFieldInfo sortFieldInfo = new SortFieldInfo();
                        sortFieldInfo.setFieldAlias(dataLine);
                        if ("2".equals(seqLine)) {
                            sortFieldInfo.setSortord(SortFieldInfo.SORTORD_ASC);
                        } else {
                            sortFieldInfo.setSortord(SortFieldInfo.SORTORD_DESC);
                        }
                        sortFieldInfo.setDataType(fieldInfo.getDataType());
                        sortFieldInfo.setDependSort(false);
                        sortFieldInfo.setSeq(rowIndex);
                        sortFieldInfoList.add(sortFieldInfo);
                        orderFields.add(dataLine + " " + sortFieldInfo.getSortord());
                    } else {
                        LOGGER.error("sort_field_is_not_in_query_field_error,fieldAlias={}", dataLine);
                    }
                } else {
                    LOGGER.error("sort_field_order_value_error,fieldAlias={},order={}", dataLine, seqLine);
                }
            }
            // Set whenever the table has rows, even if every row was skipped, in which case the
            // context receives an empty list. With no rows, the context's sort list is left as it
            // was.
            context.setSortFieldInfoList(sortFieldInfoList);
        }
        // An empty array tells buildWarnQueryContext to leave the early-warn context's order
        // fields untouched.
        return orderFields.toArray(new String[0]);
    }

    /**
     * 移除未关联实体的查询字段
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<WarnQueryFieldBo> removeQueryFieldWithoutEntity(List<WarnJoinEntityBo> joinEntityBos,
                                                                        List<WarnQueryFieldBo> queryFieldBos) {
        // Removes query fields in place, so the passed list must be modifiable, and the same list
        // is returned. A field is kept if its entity number equals a join entity alias, or if the
        // text before the first dot of its field alias does. For example, alias "emp.name" is kept
        // when "emp" is a join alias. Null or empty input is returned as is.
        if (queryFieldBos == null || queryFieldBos.isEmpty()) {
            return queryFieldBos;
        }
        Set<String> entityAliasSet = joinEntityBos.stream()
                .map(JoinEntityCommonBo::getEntityAlias).collect(Collectors.toSet());
        LOGGER.info("removeQueryFieldWithoutEntity_original_field_{}", queryFieldBos);
        Iterator<WarnQueryFieldBo> iterator = queryFieldBos.iterator();
        while (iterator.hasNext()) {
            WarnQueryFieldBo queryFieldBo = iterator.next();
            if (entityAliasSet.contains(queryFieldBo.getEntityNumber())) {
                continue;
            }
            String entityAlias = queryFieldBo.getFieldAlias().split("\\.")[0];
            if (entityAliasSet.contains(entityAlias)) {
                continue;
            }
            iterator.remove();
            LOGGER.info("removeQueryFieldWithoutEntity_remove_field_{}", queryFieldBo);
        }
        LOGGER.info("removeQueryFieldWithoutEntity_after_field_{}", queryFieldBos);
        return queryFieldBos;
    }

    /**
     * 移除未关联查询字段的计算字段（递归）
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<WarnCalFieldBo> removeCalFieldWithoutQueryField(List<WarnQueryFieldBo> queryFieldBos,
                                                                        List<WarnCalFieldBo> calFieldBos) {
        // Removes in place every calculated field that refers to a field alias missing from the
        // query fields, either directly or through any nested referenced calculated field. The
        // alias set is built once from the already trimmed query field list. Null or empty input
        // is returned as is.
        if (calFieldBos == null || calFieldBos.isEmpty()) {
            return calFieldBos;
        }
        Set<String> queryFieldAliasSet = queryFieldBos.stream().map(QueryFieldCommonBo::getFieldAlias)
                .collect(Collectors.toSet());
        Iterator<WarnCalFieldBo> iterator = calFieldBos.iterator();
        while (iterator.hasNext()) {
            WarnCalFieldBo calFieldBo = iterator.next();
            removeCalFieldRefFieldError(iterator, calFieldBo, queryFieldAliasSet);
        }
        return calFieldBos;
    }

    /**
     * Walks one calculated field and, recursively, the calculated fields it references. On the
     * first missing entity-field reference, it removes the top-level element the shared iterator
     * last returned. Returning true right after that removal stops the whole walk, so remove is
     * never called twice for one element; a second call would throw IllegalStateException. Direct
     * field references are checked before nested calculated fields.
     */
    @ExcludeFromJacocoGeneratedReport
    private static boolean removeCalFieldRefFieldError(Iterator<WarnCalFieldBo> iterator, WarnCalFieldBo currentLevelCalFieldBo,
                                                       Set<String> queryFieldAliasSet) {
        List<String> refEntityFields = currentLevelCalFieldBo.getRefEntityFields();
        for (String refEntityField : refEntityFields) {
            if (queryFieldAliasSet.contains(refEntityField)) {
                continue;
            }
            iterator.remove();
            return true;
        }
        List<WarnCalFieldBo> refCalculateFields = currentLevelCalFieldBo.getRefCalculateFields();
        for (WarnCalFieldBo refCalculateField : refCalculateFields) {
            if (removeCalFieldRefFieldError(iterator, refCalculateField, queryFieldAliasSet)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取符合插件字段配置的字段，同时将其从计算字段中移除
     */
    @ExcludeFromJacocoGeneratedReport
    private static List<PluginFieldCommonBo> getPluginFields(List<WarnCalFieldBo> calFieldBos) {
        // Splits entries with conf way "2" out of the calculated field list in place and returns
        // plugin field definitions built from them. The alias is the fixed prefix plus the field
        // number, so field number "f1" becomes "PLUGIN_FIELD_ALIAS_PREFIX_f1". The data type comes
        // from the value type. Null or empty input yields a new empty list.
        if (calFieldBos == null || calFieldBos.isEmpty()) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<PluginFieldCommonBo> pluginFieldCommonBos = Lists.newArrayListWithExpectedSize(calFieldBos.size());
        Iterator<WarnCalFieldBo> iterator = calFieldBos.iterator();
        while (iterator.hasNext()) {
            WarnCalFieldBo calFieldBo = iterator.next();
            if (!"2".equals(calFieldBo.getConfWay())) {
                continue;
            }
            String appNumber = calFieldBo.getPluginServiceAppNumber();
            String cloudNumber = calFieldBo.getPluginServiceCloudNumber();
            String path = calFieldBo.getPluginServicePath();
            // An entry missing its app number, cloud number or service path is only logged, so it
            // appears in neither the plugin list nor, after the removal below, the calculated
            // list.
            if (HRStringUtils.isEmpty(appNumber) || HRStringUtils.isEmpty(cloudNumber) || HRStringUtils.isEmpty(path)) {
                LOGGER.warn("pluginField_param_is_empty_appNumber={},cloudNumber={},path={}",
                        appNumber, cloudNumber, path);
            } else {
                PluginFieldCommonBo pluginFieldCommonBo = new PluginFieldCommonBo();
                pluginFieldCommonBo.setFieldAlias("PLUGIN_FIELD_ALIAS_PREFIX_" + calFieldBo.getFieldNumber());
                pluginFieldCommonBo.setMService(true);
                pluginFieldCommonBo.setApp(appNumber);
                pluginFieldCommonBo.setCloud(cloudNumber);
                pluginFieldCommonBo.setServicePath(path);
                pluginFieldCommonBo.setDataType(DataTypeEnum.of(calFieldBo.getValueType()));
                pluginFieldCommonBo.setParamFieldMap(calFieldBo.getPluginFieldMap());
                pluginFieldCommonBos.add(pluginFieldCommonBo);
            }
            // Removal happens for valid and invalid plugin entries alike, so no conf way "2" entry
            // stays in the calculated field list.
            iterator.remove();
        }
        return pluginFieldCommonBos;
    }

    /**
     * Maps rows through PluginFieldAliasChangeFunction only when the context has field infos of
     * field type "4"; otherwise the dataset is returned unchanged. It runs last in the row query,
     * after any user cache mapping, and uses the row meta of the dataset it receives.
     */
    @ExcludeFromJacocoGeneratedReport
    private static DataSet reconvertPluginFieldAlias(DataSet dataSet, HRComplexObjContext context) {
        //插件字段编号需转化为别名
        List<HRComplexObjFieldInfo> pluginFieldList = context.getComplexObjFieldInfoList()
                .stream().filter(field -> "4".equals(field.getFieldType()))
                .collect(Collectors.toList());
        if (!pluginFieldList.isEmpty()) {
            dataSet = dataSet.map(new PluginFieldAliasChangeFunction(pluginFieldList, dataSet.getRowMeta()));
        }
        return dataSet;
    }


}
