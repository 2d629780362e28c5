/*
 * Resolves the receivers of an early-warning scheme along two paths. parseUsers reads the scheme's
 * plugin entries and relation entries. Custom relations go to a remote service through
 * HRMServiceHelper, while system relations reflectively call a relation class's getUsersList, and
 * ids and results are stored on the EarlyWarnContext. parseUsersList groups computed fields by
 * function type (self, leader, department leader) and then by person-type entity, and resolves
 * each group to users through the matching per-type processor. It then looks up real names in
 * t_SEC_User and publishes them into UserFunctionImpl's shared entity-user map. All shared state
 * is static: the query helpers, the reflective method cache and the lazily created singleton.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.prerelation;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.function.impl.UserFunctionImpl;
import kd.hr.hbp.business.service.warn.EarlyWarnContextApi;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjComUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.WarnObjUtils;
import kd.hr.hrcs.common.constants.earlywarn.ReceiverFunctionEnum;
import kd.hr.hrcs.common.constants.earlywarn.WarnPersonEntityNumEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

import org.apache.commons.collections4.ListUtils;

/**
 * 接收人关系处理器
 *
 */
@ExcludeFromJacocoGeneratedReport
public class ReceiverPreRelationProcessor {

    public static final Log LOGGER = LogFactory.getLog(ReceiverPreRelationProcessor.class);
    //接收人关系helper
    private static final HRBaseServiceHelper queryWarnMsgRcHelper = new HRBaseServiceHelper("hrcs_warnmsgrc");
    //用户服务helper
    private static final HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");
    /**
     * Keyed by relation class name followed by the plugin method name, so each class gets its own
     * entry. It is a ConcurrentHashMap because the singleton is used across threads, and entries
     * are never removed.
     */
    private static Map<String, Method> methodCache = new ConcurrentHashMap<>();
    /**
     * The method name dealSysPlugin looks for on relation classes. It matches by name only, so the
     * first declared method with this name is used whatever its parameters.
     */
    private static String pluginMethod = "getUsersList";
    /**
     * 客开插件方法
     */
    private static String serviceMethod = "getReceiverIds";

    /**
     * Private so that instances come only from getInstance.
     */
    private ReceiverPreRelationProcessor() {
    }

    // 线程安全单例
    private static volatile ReceiverPreRelationProcessor service = null;

    /**
     * 获取单例实例
     *
     * @return
     */
    public static ReceiverPreRelationProcessor getInstance() {
        // Double-checked locking: the volatile field lets threads that skip the lock see a fully
        // built instance, and the second check inside the lock stops two threads both creating
        // one.
        if (service == null) {
            synchronized (ReceiverPreRelationProcessor.class) {
                if (service == null) {
                    service = new ReceiverPreRelationProcessor();
                }
            }
        }
        return service;
    }


    /**
     * 把多类型字段分组放入不同类型map
     *
     * @param warnScheme
     * @param calcFieldList
     * @return
     */
    private Map<String, Map<String, List<ReceiverFieldResultBo>>> groupFunctionTypeFields(DynamicObject warnScheme, List<HRComplexObjFieldInfo> calcFieldList) {
        // The outer key is a ReceiverFunctionEnum type string and the inner key is a base data
        // entity number, each holding the fields found for that pair.
        Map<String, Map<String, List<ReceiverFieldResultBo>>> functionTypeMap = Maps.newHashMapWithExpectedSize(16);
        for (HRComplexObjFieldInfo fieldInfo : calcFieldList) {
            Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField;
            // Matching is by substring of the field's full path and is tried in the order SELF,
            // LEADER, DEPT_LEADER. A path containing more than one type string therefore lands
            // only in the first matching group.
            if (fieldInfo.getFullPath().contains(ReceiverFunctionEnum.SELF.getType())) {
                if (functionTypeMap.containsKey(ReceiverFunctionEnum.SELF.getType())) {
                    mapEntityNumberField = functionTypeMap.get(ReceiverFunctionEnum.SELF.getType());
                } else {
                    mapEntityNumberField = Maps.newHashMapWithExpectedSize(16);
                    functionTypeMap.put(ReceiverFunctionEnum.SELF.getType(), mapEntityNumberField);
                }
            } else if (fieldInfo.getFullPath().contains(ReceiverFunctionEnum.LEADER.getType())) {
                if (functionTypeMap.containsKey(ReceiverFunctionEnum.LEADER.getType())) {
                    mapEntityNumberField = functionTypeMap.get(ReceiverFunctionEnum.LEADER.getType());
                } else {
                    mapEntityNumberField = Maps.newHashMapWithExpectedSize(16);
                    functionTypeMap.put(ReceiverFunctionEnum.LEADER.getType(), mapEntityNumberField);
                }
            } else {
                // Fields whose full path contains none of the three type strings are dropped and
                // produce no group.
                if (!fieldInfo.getFullPath().contains(ReceiverFunctionEnum.DEPT_LEADER.getType())) {
                    continue;
                }
                if (functionTypeMap.containsKey(ReceiverFunctionEnum.DEPT_LEADER.getType())) {
                    mapEntityNumberField = functionTypeMap.get(ReceiverFunctionEnum.DEPT_LEADER.getType());
                } else {
                    mapEntityNumberField = Maps.newHashMapWithExpectedSize(16);
                    functionTypeMap.put(ReceiverFunctionEnum.DEPT_LEADER.getType(), mapEntityNumberField);
                }
            }
            //获取字段所在实体信息存入到map中
            buildEntityField(warnScheme, mapEntityNumberField, fieldInfo);
        }
        // Only function types with at least one matching field appear, but an inner map can still
        // be empty when buildEntityField kept none of that field's aliases.
        return functionTypeMap;
    }

    /**
     * 把字段按照基础数据实体归类存入Map
     *
     * @param warnScheme
     * @param mapEntityNumberField
     * @param fieldInfo
     */
    private void buildEntityField(DynamicObject warnScheme,
                                  Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField,
                                  HRComplexObjFieldInfo fieldInfo) {
        // The field's referenced aliases are resolved against the scheme into query field
        // descriptors, which carry the base data entity number and full alias.
        Set<String> refFieldAliasSet = fieldInfo.getRefFieldAliasSet();
        List<WarnQueryFieldBo> warnQueryFieldBoList =
                WarnObjUtils.getWarnQueryFieldBos(warnScheme, refFieldAliasSet);
        // No descriptors means this field adds nothing, though the caller may already have created
        // an empty group for it.
        if (CollectionUtils.isEmpty(warnQueryFieldBoList)) {
            return;
        }

        for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBoList) {
            if (warnQueryFieldBo == null) {
                continue;
            }
            String entityNumber = warnQueryFieldBo.getBaseDataNum();
            String fieldAlias = warnQueryFieldBo.getFieldAlias();
            if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldAlias)) {
                continue;
            }
            //取字段别名全路径以.id结尾的字段
            if (!fieldAlias.endsWith(".id")) {
                // Aliases such as x.name are skipped, so every kept entry points at an id column
                // that can later be read as a receiver id.
                continue;
            }
            // Only the user, person, employee and org-person entities are accepted as receiver
            // sources; any other base data is ignored.
            if (!WarnPersonEntityNumEnum.USER.getEntityNumber().equals(entityNumber)
                    && !WarnPersonEntityNumEnum.PERSON.getEntityNumber().equals(entityNumber)
                    && !WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber().equals(entityNumber)
                    && !WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber().equals(entityNumber)) {
                continue;
            }
            // The per-entity list is created on first use. Aliases are not de-duplicated, so the
            // same alias seen twice is added twice.
            List<ReceiverFieldResultBo> fieldList = mapEntityNumberField.get(entityNumber);
            if (fieldList == null) {
                fieldList = Lists.newArrayListWithExpectedSize(10);
                mapEntityNumberField.put(entityNumber, fieldList);
            }
            // Only the alias is filled here; the ids are filled from the data set later by
            // WarnObjComUtils.buildReceiverId.
            ReceiverFieldResultBo receiverFieldResultBo = new ReceiverFieldResultBo();
            receiverFieldResultBo.setFieldAlias(fieldAlias);
            fieldList.add(receiverFieldResultBo);
        }
    }


    /**
     * 解析接收人
     *
     * @param dataSet
     * @param warnScheme
     * @param fieldList
     */
    public void parseUsersList(DataSet dataSet, DynamicObject warnScheme, List<HRComplexObjFieldInfo> fieldList) {
        // Without fields there is nothing to resolve, and the shared user map is left untouched.
        if (CollectionUtils.isEmpty(fieldList)) {
            return;
        }
        // The tenant id is read once and used in every cache key this call writes.
        String tenantId = RequestContext.get().getTenantId();
        Map<String, Map<String, List<ReceiverFieldResultBo>>> mapFunctionTypeField = groupFunctionTypeFields(warnScheme, fieldList);
        //分组结果为空
        if (mapFunctionTypeField == null || mapFunctionTypeField.isEmpty()) {
            return;
        }
        // Type keys are compared case-insensitively. For each function type, buildReceiverId
        // receives a copy of the data set rather than the original, which stays with the caller.
        for (Map.Entry<String, Map<String, List<ReceiverFieldResultBo>>> functionType : mapFunctionTypeField.entrySet()) {
            Map<String, List<ReceiverFieldResultBo>> mapEntityNumberField = functionType.getValue();
            if (mapEntityNumberField == null || mapEntityNumberField.isEmpty()) {
                continue;
            }
            //接收人id分组
            mapEntityNumberField = WarnObjComUtils.buildReceiverId(dataSet.copy(), mapEntityNumberField);
            //按功能类型分组
            if (ReceiverFunctionEnum.SELF.getType().equalsIgnoreCase(functionType.getKey())) {
                //给接收人名称赋值
                mapEntityNumberField.entrySet().stream().forEach(entry -> {
                    // SELF fields are resolved through ReceiverPreSelfProcessor per entity number.
                    // Entity entries with no fields are skipped and write no cache entry.
                    String entityNumber = entry.getKey();
                    List<ReceiverFieldResultBo> receiverFieldResultBos = entry.getValue();
                    if (CollectionUtils.isEmpty(receiverFieldResultBos)) {
                        return;
                    }
                    //把user、person、employee、orgperson的id查询出对应user放到接收者中,
                    List<ReceiverFieldResultBo> userResult = ReceiverPreSelfProcessor.getInstance().parseUsersListByNumber(entityNumber, receiverFieldResultBos);
                    //缓存map key为：tenantid + 功能类型 + 实体编码
                    cacheUserMap(ReceiverFunctionEnum.SELF.getType(), tenantId, entityNumber, userResult);
                });
            } else if (ReceiverFunctionEnum.LEADER.getType().equalsIgnoreCase(functionType.getKey())) {
                //给接收人名称赋值
                mapEntityNumberField.entrySet().stream().forEach(entry -> {
                    // Same steps as SELF, but resolved through ReceiverPreLeaderProcessor and
                    // cached under the LEADER type.
                    String entityNumber = entry.getKey();
                    List<ReceiverFieldResultBo> receiverFieldResultBos = entry.getValue();
                    if (CollectionUtils.isEmpty(receiverFieldResultBos)) {
                        return;
                    }
                    //把user、person、employee、orgperson的id查询出对应user放到接收者中,
                    List<ReceiverFieldResultBo> userResult = ReceiverPreLeaderProcessor.getInstance().parseUsersListByNumber(entityNumber, receiverFieldResultBos);
                    //缓存map key为：tenantid + 功能类型 + 实体编码
                    cacheUserMap(ReceiverFunctionEnum.LEADER.getType(), tenantId, entityNumber, userResult);
                });
            } else if (ReceiverFunctionEnum.DEPT_LEADER.getType().equalsIgnoreCase(functionType.getKey())) {
                //给接收人名称赋值
                mapEntityNumberField.entrySet().stream().forEach(entry -> {
                    // Same steps again, resolved through ReceiverPreDeptLeaderProcessor and cached
                    // under the DEPT_LEADER type.
                    String entityNumber = entry.getKey();
                    List<ReceiverFieldResultBo> receiverFieldResultBos = entry.getValue();
                    if (CollectionUtils.isEmpty(receiverFieldResultBos)) {
                        return;
                    }
                    //把user、person、employee、orgperson的id查询出对应user放到接收者中,
                    List<ReceiverFieldResultBo> userResult = ReceiverPreDeptLeaderProcessor.getInstance().parseUsersListByNumber(entityNumber, receiverFieldResultBos);
                    //缓存map key为：tenantid + 功能类型 + 实体编码
                    cacheUserMap(ReceiverFunctionEnum.DEPT_LEADER.getType(), tenantId, entityNumber, userResult);
                });
            }
        }
    }

    /**
     * 缓存查询结果
     *
     * @param functionType
     * @param tenantId
     * @param entityNumber
     * @param userResult
     */
    private void cacheUserMap(String functionType, String tenantId, String entityNumber, List<ReceiverFieldResultBo> userResult) {
        // Maps each result's field id to the set of real names of the user ids held as values in
        // its superior-person map.
        Map<Long, Set<String>> userMap = Maps.newHashMapWithExpectedSize(16);
        userResult.stream().forEach(resultBo ->
        {
            Set<String> userNames;
            // When the map has entries, its values are de-duplicated and joined with commas into
            // the IN list. For example, values 5, 7 and 5 give fid in (5,7) in some order, queried
            // on the sys route.
            if(resultBo.getSuperiorPersonMap().size()>0){
                userNames = Sets.newHashSetWithExpectedSize(resultBo.getSuperiorPersonMap().size());
                DataSet rs = null;
                try {
                    String sql = "select fid,ftruename from t_SEC_User where fid in (%s)";
                    sql = String.format(sql, resultBo.getSuperiorPersonMap().values().stream().collect(Collectors.toSet()).stream().map(String::valueOf).collect(Collectors.joining(",")));
                    rs = DB.queryDataSet("SystemParamCalc.getSysUserName:", DBRoute.of("sys"), sql);
                    while (rs.hasNext()) {
                        Row next = rs.next();
                        userNames.add(next.getString("ftruename"));
                    }
                }catch(NullPointerException ex){
                    LOGGER.error("ReceiverPreRelationProcessor.cacheUserMap_error:", ex);
                }finally {
                    if(rs!=null){
                        rs.close();
                    }
                }
            }else {
                // Results with an empty superior map still get an entry, mapped to an empty name
                // set.
                userNames = Sets.newHashSetWithExpectedSize(0);
            }
            // If two results share a field id, the later one overwrites the earlier one's names.
            userMap.put(resultBo.getFiledId(), userNames);
        });
        // The key is a plain concatenation with no separator, and the put replaces any map
        // previously stored under the same key.
        String key = tenantId + functionType + entityNumber;
        UserFunctionImpl.getInstance().getEntityUserMap().put(key, userMap);
    }

    /**
     * 预警规则获取接收人
     *
     * @param context
     */
    public void parseUsers(EarlyWarnContext context) {
        // The scheme carries two entry collections: plugin entries naming custom services, and
        // relation entries naming receiver relations.
        DataSet dataSet = context.getDataSet();
        DynamicObject dynamicObject = context.getWarnScheme();
        // 接收人规则实体
        DynamicObjectCollection rcRelationEntryColl = dynamicObject.getDynamicObjectCollection("rcrelationentryentity");
        // 客制化插件实体
        DynamicObjectCollection rcPluginEntryColl = dynamicObject.getDynamicObjectCollection("pluginentry");
        // 调用客制化插件获取接收人id
        if (null != rcPluginEntryColl && !rcPluginEntryColl.isEmpty()) {
            // Each plugin entry's service class is resolved through getReceiverService, and its
            // ids are added to the context's receiver user ids in entry order.
            for (DynamicObject rcPluginEntry : rcPluginEntryColl) {
                context.setReceiverUserIds(ListUtils.union(ListUtils.emptyIfNull(context.getReceiverUserIds()), ListUtils.emptyIfNull(getReceiverService(context, rcPluginEntry.getString("serviceclass")))));
            }
        }
        // Relation entries are grouped first so that each relation record is queried and run once
        // with all the receiver fields that reference it.
        if (null != rcRelationEntryColl && !rcRelationEntryColl.isEmpty()) {
            List<ReceiverFieldResultBo> userResult = Lists.newArrayListWithExpectedSize(10);
            // 按关系关联字段进行分组
            Map<String, Set<String>> resultMap = groupReceiver(rcRelationEntryColl);
            // 取接收人关系标识对应对象信息
            DynamicObject[] warnMsgRcs = queryWarnMsgRcHelper.query("number,relationclass,radiocust",
                    new QFilter[]{new QFilter("number", "in", resultMap.keySet())});

            // Relation records are fetched by the numbers collected from the entries. Each record
            // gets its own copy of the data set, which the finally block closes whether or not the
            // call succeeds.
            for (DynamicObject warnMsgRc : warnMsgRcs) {
                // 预警用户关系类
                String relationClass = warnMsgRc.getString("relationclass");
                DataSet dataSetPlugin = dataSet.copy();
                try {
                    // When radiocust is false, the relation class is run as a system plugin and
                    // its results are gathered. When it is true, relationClass is read as
                    // appId.serviceName and called as a custom service.
                    if (!warnMsgRc.getBoolean("radiocust")) {
                        userResult.addAll(dealSysPlugin(relationClass, dataSetPlugin, dynamicObject,
                                resultMap.get(warnMsgRc.getString("number"))));
                    } else {
                        // 客制化处理
                        context.setReceiverUserIds(ListUtils.union(ListUtils.emptyIfNull(context.getReceiverUserIds()), ListUtils.emptyIfNull(getReceiverService(context, relationClass))));
                    }
                }catch (Exception ex){
                    // A failure in one relation is logged and the loop moves on, so a bad relation
                    // class does not stop the others.
                    LOGGER.error("ReceiverPreRelationProcessor.parseUsers.dealSysPlugin_error", ex);
                }finally {
                    dataSetPlugin.close();
                }
            }
            // Set even when every relation failed or returned nothing, in which case the list is
            // empty.
            context.setUserRelationResult(userResult);
        }
    }

    /**
     * 调用平台插件执行并对返回结果进行解析
     *
     * @param relationClass
     * @param dataSet
     * @param warnScheme
     * @param dyEntries
     * @return
     */
    private List<ReceiverFieldResultBo> dealSysPlugin(String relationClass, DataSet dataSet, DynamicObject warnScheme, Set<String> dyEntries) {
        // No receiver fields for this relation means the plugin is not loaded or called at all.
        if (CollectionUtils.isEmpty(dyEntries)) {
            return Collections.emptyList();
        }
        try {
            // The class is loaded on every call, but only the method lookup is cached.
            String methodKey = relationClass + pluginMethod;
            Class<?> pluginClass = Class.forName(relationClass);
            // The check and the put are not atomic, so two threads may both scan and store the
            // same method for one key.
            if (!methodCache.containsKey(methodKey)) {
                Method[] methods = pluginClass.getDeclaredMethods();
                for (Method method : methods) {
                    if (method.getName().equals(pluginMethod)) {
                        methodCache.put(methodKey, method);
                        break;
                    }
                }
            }
            // The arguments must fit getUsersList(DataSet, DynamicObject, Set<String>), as
            // declared in ReceiverPreSelfProcessor. A fresh instance is created for each call
            // through newInstance, which needs an accessible no-argument constructor.
            Object[] params = new Object[]{dataSet, warnScheme, dyEntries};
            List<ReceiverFieldResultBo> receiverFieldResultList =
                    (List<ReceiverFieldResultBo>) methodCache.get(methodKey).invoke(pluginClass.newInstance(), params);
            return receiverFieldResultList;
        } catch (Exception e) {
            // If the class has no method of that name, the cache lookup yields null and the invoke
            // throws, landing here as well. Every error is rethrown as KDBizException carrying the
            // original message.
            LOGGER.error("ReceiverPreRelationProcessor.dealSysPlugin_error", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 根据接收人关系标识进行字段分组
     */
    private Map<String, Set<String>> groupReceiver(DynamicObjectCollection dynamicObjectCollection) {
        // Maps each relation number to the set of rcuser values from every entry that lists that
        // relation.
        Map<String, Set<String>> resultMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyEntry : dynamicObjectCollection) {
            buildRelationMap(resultMap, dyEntry);
        }
        return resultMap;
    }

    private void buildRelationMap(Map<String, Set<String>> resultMap, DynamicObject dyEntry) {
        // rcrelationship is a comma-separated list. For example, an entry with A,,B and rcuser f1
        // adds f1 under both A and B, and the empty middle piece is skipped.
        String rcRelationShips = dyEntry.getString("rcrelationship");
        if (StringUtils.isBlank(rcRelationShips)) {
            return;
        }
        String[] rcRelationShipArr = rcRelationShips.split(",");
        // 包含多个关系取出来
        for (String rcRelationShip : rcRelationShipArr) {
            if (StringUtils.isBlank(rcRelationShip)) {
                continue;
            }
            Set<String> rcFieldList = resultMap.get(rcRelationShip);
            if (rcFieldList == null) {
                rcFieldList = Sets.newHashSetWithExpectedSize(16);
                resultMap.put(rcRelationShip, rcFieldList);
            }
            // A Set is used so that the same rcuser from several entries is kept only once per
            // relation.
            rcFieldList.add(dyEntry.getString("rcuser"));
        }
    }

    /**
     * 根据客制化插件获取接收人id
     */
    public List<Long> getReceiverService(EarlyWarnContext earlyWarnContext, String relationClass) {
        // Blank or malformed class strings yield an empty list instead of an error.
        if (StringUtils.isBlank(relationClass)) {
            return Collections.emptyList();
        }
        // The value must be exactly appId.serviceName. For example, abc.Svc splits into abc and
        // Svc, while a.b.Svc splits into three parts and returns an empty list.
        String[] split = relationClass.split("\\.");
        if (split.length != 2) {
            return Collections.emptyList();
        }
        String appId = split[0];
        String serviceName = split[1];
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(serviceName)) {
            return Collections.emptyList();
        }
        WarnObjTplService warnObjTplService = WarnObjTplService.getInstance();
        String cloudNmuByAppNum = warnObjTplService.getCloudNmuByAppNum(appId);
        // The context is wrapped in EarlyWarnContextApi with its own copy of the data set, so the
        // service does not read the context's data set directly.
        EarlyWarnContextApi earlyWarnContextApi = new EarlyWarnContextApi(earlyWarnContext.getWarnScheme(), earlyWarnContext.getWarnScene(),
                earlyWarnContext.getEarlyWarnLogId(), earlyWarnContext.getWarnEntityList(), earlyWarnContext.getQueryFieldList(),
                earlyWarnContext.getDataSet().copy(), earlyWarnContext.getTotal());
        // Apps that are not flagged by isKingdeeIsv go through invokeService, and the rest through
        // invokeBizService. Both call getReceiverIds and cast the result to List<Long> unchecked.
        if (!warnObjTplService.isKingdeeIsv(appId)) {
            return (List<Long>) HRMServiceHelper.invokeService(cloudNmuByAppNum, appId,
                    serviceName, serviceMethod, new Object[]{earlyWarnContextApi});
        }
        return (List<Long>) HRMServiceHelper.invokeBizService(cloudNmuByAppNum, appId,
                serviceName, serviceMethod, new Object[]{earlyWarnContextApi});
    }


}
