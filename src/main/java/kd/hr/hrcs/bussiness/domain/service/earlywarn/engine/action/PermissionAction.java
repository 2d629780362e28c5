/*
 * Applies per-receiver data permissions to an early-warning result set and hands each receiver's
 * rows to MessageAction. buildPermIds sorts receivers from fixed users, roles, admin orgs and
 * positions into two sets: one that sees all rows, and one whose rows are narrowed by the data
 * permission service. Relation-field receivers get only the rows tied to them. execute then
 * handles relation receivers, unrestricted receivers and permitted receivers in that order, in
 * batches of up to 500. All three steps share one receiver-to-DataSet map that each group method
 * clears, fills and flushes through transformUserData.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;

@ExcludeFromJacocoGeneratedReport
public class PermissionAction implements IEarlyWarnAction {
    /**
     * 每批最大数量
     */
    private static final int chunkSize = 500;
    /**
     * Tags passed to EngineLog.logRecord; the second labels the message-sending records written by
     * transformUserData.
     */
    private String ACTION_TAG_PERMISSION = ResManager.loadKDString("权限过滤动作", "PermissionAction_0", "hrmp-hrcs-warn-business");
    private String ACTION_TAG_MESSAGE = ResManager.loadKDString("处理消息动作", "MessageAction_17", "hrmp-hrcs-warn-business");

    private static final Log LOGGER = LogFactory.getLog(PermissionAction.class);
    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        log.logRecord(ACTION_TAG_PERMISSION, ResManager.loadKDString("开始处理权限过滤...", "PermissionAction_1", "hrmp-hrcs-warn-business"));
        DynamicObject warnScheme = context.getWarnScheme();
        // Shared receiver id to DataSet map. Every group method clears it first, so it only ever
        // holds one batch.
        Map<Long, DataSet> groupReceiver = Maps.newHashMapWithExpectedSize(16);
        DataSet dataSet = context.getDataSet();
        // Receivers in userNotPermIdS get the whole DataSet, and receivers in userPermIdS get it
        // filtered by their data permission. userRelationIdS collects relation-field receivers,
        // and userRepeatIdS holds those relation receivers who also appear in one of the other two
        // sets.
        Set<Long> userNotPermIdS = Sets.newHashSetWithExpectedSize(16);
        Set<Long> userPermIdS = Sets.newHashSetWithExpectedSize(16);
        Set<Long> userRelationIdS = Sets.newHashSetWithExpectedSize(16);
        Set<Long> userRepeatIdS = Sets.newHashSetWithExpectedSize(16);
        buildPermIds(context, warnScheme, userNotPermIdS, userPermIdS, userRelationIdS);
        // 及时清理不需要用到的context内存
        context.setUserRoleMap(null);
        // The user relation result is left in the context because the batching below still reads
        // it; the other inputs are only needed by buildPermIds.
        context.setReceiverUserIds(null);
        context.setPositionResult(null);
        context.setAdminOrgResult(null);
        /**1、userPerm去重userNotPerm；
         * 2、人员关系查询字段可以不在notPerm中剔除
         * **/
        userPermIdS.removeAll(userNotPermIdS);
        //去重人员关系字段
        Iterator<Long> iterator = userRelationIdS.iterator();
        // A user listed as both permitted and unrestricted ends up only unrestricted, since
        // removeAll drops them from userPermIdS. Relation receivers found in either set are marked
        // as repeats, so they are handled once inside buildUserRelation and skipped by the group
        // methods.
        while (iterator.hasNext()) {
            Long userId = iterator.next();
            if (userNotPermIdS.contains(userId) || userPermIdS.contains(userId)) {
                userRepeatIdS.add(userId);
            }
        }
        // Only userRepeatIdS is needed from here on; buildUserRelation recomputes the relation
        // receivers from each batch of results.
        userRelationIdS.clear();
        //人员关系字段处理数据,根据人员id分配数据
        //大于500需要拆分
        List<ReceiverFieldResultBo> userRelationResult = context.getUserRelationResult();
        if (userRelationResult != null && userRelationResult.size() > 0) {
            // receiverSum totals the receiver entries across all results and only sizes the list.
            // Lists.partition replaces the list when the result count exceeds 500, e.g. 1200
            // results become batches of 500, 500 and 200.
            int receiverSum = userRelationResult.stream().map(receiverFieldResultBo -> receiverFieldResultBo.getSuperiorPersonMap().size()).mapToInt(
                    val -> val).sum();
            List<List<ReceiverFieldResultBo>> userRelationSubList = Lists.newArrayListWithExpectedSize(receiverSum / chunkSize);
            if (userRelationResult.size() > chunkSize) {
                userRelationSubList = Lists.partition(userRelationResult, chunkSize);
            } else {
                userRelationSubList.add(userRelationResult);
            }
            // Repeat receivers already sent their full or permitted rows, across the batches.
            Set<Long> userRepeatSentIdS = Sets.newHashSetWithExpectedSize(16);
            for (List<ReceiverFieldResultBo> userRelationSub : userRelationSubList) {
                buildUserRelation(groupReceiver, dataSet, userNotPermIdS, userPermIdS, userRepeatIdS, userRepeatSentIdS, userRelationSub, context, log);
            }

            // Empties the list held by the context once every relation batch has been sent.
            userRelationResult.clear();
        }

        //无权限的字段处理数据,先处理无权限的不需要分配数据,大于500需要拆分
        if (userNotPermIdS.size() > chunkSize) {
            // splitSet drains userNotPermIdS as it chunks it, so the set is empty after this call.
            List<Set<Long>> chunks = splitSet(userNotPermIdS, chunkSize);
            for (Set<Long> userNotPermIdSetS : chunks) {
                groupNotPermReceiver(groupReceiver, dataSet, userNotPermIdSetS, userRepeatIdS, context, log);
            }
        } else {
            groupNotPermReceiver(groupReceiver, dataSet, userNotPermIdS, userRepeatIdS, context, log);
        }

        //有权限的处理数据,大于500需要拆分
        if (userPermIdS.size() > chunkSize) {
            // Same chunking for permitted receivers; each user in a chunk triggers its own
            // permission lookup in permReceiver.
            List<Set<Long>> chunks = splitSet(userPermIdS, chunkSize);
            for (Set<Long> userPermIdSetS : chunks) {
                groupPermReceiver(groupReceiver, dataSet, userPermIdSetS, userRepeatIdS, context, log);
            }
        } else {
            groupPermReceiver(groupReceiver, dataSet, userPermIdS, userRepeatIdS, context, log);
        }

        // Releases the DataSets of the last batch still held by the shared map.
        groupReceiver.clear();
    }

    /**
     * Builds, for each relation receiver in this batch, a filter for the rows linked to that
     * receiver and sends them. Each result adds the clause fieldAlias=filedId to every non-null,
     * non-zero receiver in its superiorPersonMap, so a receiver reached through two fields gets
     * e.g. "a.x=1 or b.y=2" after joining. Repeat receivers also get the full copy if
     * unrestricted, or the permission-filtered copy if permitted, unioned with their relation
     * rows, in the first batch that names them (userRepeatSentIdS); an unrestricted one is left
     * out of later batches, since it already has every row.
     */
    private void buildUserRelation(Map<Long, DataSet> groupReceiver, DataSet dataSet,
                                   Set<Long> userNotPermIdS, Set<Long> userPermIdS, Set<Long> userRepeatIdS, Set<Long> userRepeatSentIdS, List<ReceiverFieldResultBo> userRelationResult, EarlyWarnContext context, EngineLog log) {
        groupReceiver.clear();
        Map<Long, Set<String>> receiverFilters = Maps.newHashMapWithExpectedSize(16);
        for (ReceiverFieldResultBo receiverFieldResultBo : userRelationResult) {
            for (Long receiver : receiverFieldResultBo.getSuperiorPersonMap().values()) {
                // Null and zero ids are skipped, matching the checks in the group methods.
                if (receiver != null && receiver != 0L) {
                    if (receiverFilters.containsKey(receiver)) {
                        String filter = receiverFieldResultBo.getFieldAlias() + "=" + receiverFieldResultBo.getFiledId();
                        receiverFilters.get(receiver).add(filter);
                    } else {
                        Set<String> filters = Sets.newHashSetWithExpectedSize(16);
                        String filter = receiverFieldResultBo.getFieldAlias() + "=" + receiverFieldResultBo.getFiledId();
                        filters.add(filter);
                        receiverFilters.put(receiver, filters);
                    }
                }
            }
        }
        AtomicInteger countReceiver = new AtomicInteger();
        //一次程序最多调用500个接收人
        receiverFilters.entrySet().stream().forEach(entry -> {
            // An unrestricted repeat receiver was sent every row in an earlier batch.
            if (userNotPermIdS.contains(entry.getKey()) && userRepeatSentIdS.contains(entry.getKey())) {
                return;
            }
            countReceiver.addAndGet(1);
            String filters = entry.getValue().stream().collect(Collectors.joining(" or "));
            // Each receiver filters its own copy of dataSet, so the original stays available for
            // the next receiver.
            DataSet dataSetRelation = dataSet.copy().filter(filters);
            unionDataSet(groupReceiver, entry.getKey(), dataSetRelation);
            if (userRepeatIdS.contains(entry.getKey()) && userRepeatSentIdS.add(entry.getKey())) {
                if (userNotPermIdS.contains(entry.getKey())) {
                    unionDataSet(groupReceiver, entry.getKey(), dataSet.copy());
                } else if (userPermIdS.contains(entry.getKey())) {
                    permReceiver(entry.getKey(), dataSet.copy(), groupReceiver, context);
                }
            }
            // Once more than chunkSize receivers have accumulated, the map is sent and cleared
            // mid-stream; the call after the loop sends whatever remains.
            if (countReceiver.get() > chunkSize) {
                countReceiver.set(0);
                transformUserData(groupReceiver, context, log);
                groupReceiver.clear();
            }
        });
        transformUserData(groupReceiver, context, log);
    }

    /**
     * Sends each receiver's rows as a separate MessageAction run. The DataSet is de-duplicated,
     * because relation and permission unions can repeat rows, then ordered by the context's order
     * fields when present. It is then wrapped in a one-element WarnUserDataBo list placed on the
     * context. That list is overwritten on each iteration, so MessageAction must read it during
     * its own execute. Returns without logging when the map is empty.
     */
    public void transformUserData(Map<Long, DataSet> groupReceiver, EarlyWarnContext context, EngineLog log) {
        if (groupReceiver.size() <= 0) {
            return;
        }
        log.logRecord(ACTION_TAG_MESSAGE, ResManager.loadKDString("开始处理消息...", "MessageAction_15", "hrmp-hrcs-warn-business"));
        for (Map.Entry<Long, DataSet> entry : groupReceiver.entrySet()) {
            List<WarnUserDataBo> warnUserDataBos = Lists.newArrayListWithExpectedSize(1);
            WarnUserDataBo warnUserDataBo = new WarnUserDataBo();
            DataSet dataSet = entry.getValue();
            dataSet = dataSet.distinct();
            String[] dataOrderFields = context.getDataOrderFields();
            if(dataOrderFields != null && dataOrderFields.length > 0){
                dataSet = dataSet.orderBy(dataOrderFields);
            }
            warnUserDataBo.setBody(dataSet);
            warnUserDataBo.setReceiverUserId(entry.getKey());
            warnUserDataBos.add(warnUserDataBo);
            context.setWarnUserDataBoList(warnUserDataBos);
            IEarlyWarnAction action = new MessageAction();
            action.execute(context, log);
        }
        log.logRecord(ACTION_TAG_MESSAGE, ResManager.loadKDString("成功处理消息...", "MessageAction_16", "hrmp-hrcs-warn-business"));
    }

    /**
     * Applies permReceiver to every permitted user in the batch except null, zero and repeat ids,
     * since buildUserRelation already sent the repeats, then sends the batch.
     */
    private void groupPermReceiver(Map<Long, DataSet> groupReceiver, DataSet dataSet, Set<Long> userPermIdS, Set<Long> userRepeatIdS, EarlyWarnContext context, EngineLog log) {
        groupReceiver.clear();
        for (Long userId : userPermIdS) {
            if (userId != null && userId != 0L && !userRepeatIdS.contains(userId)) {
                permReceiver(userId, dataSet.copy(), groupReceiver, context);
            }
        }
        transformUserData(groupReceiver, context, log);
    }

    /**
     * Unrestricted users get a full copy of the DataSet with no permission lookup; repeats are
     * skipped for the same reason as in groupPermReceiver.
     */
    private void groupNotPermReceiver(Map<Long, DataSet> groupReceiver, DataSet dataSet, Set<Long> userNotPermIdS, Set<Long> userRepeatIdS, EarlyWarnContext context, EngineLog log) {
        groupReceiver.clear();
        for (Long userId : userNotPermIdS) {
            if (userId != null && userId != 0L && !userRepeatIdS.contains(userId)) {
                groupReceiver.put(userId, dataSet.copy());
            }
        }
        transformUserData(groupReceiver, context, log);
    }


    /**
     * 拆分集合为等分片子集合
     * @param originalSet  原始集合
     * @param  chunkSize   每个子集的最大元素数量
     * @return 拆分后的子集合列表
     */
    public  List<Set<Long>> splitSet(Set<Long> originalSet, int chunkSize) {
        // Each pass moves up to chunkSize elements, always taking the iterator's first element and
        // then removing it, so originalSet ends empty. For 1200 ids and size 500 the chunks hold
        // 500, 500 and 200, and the caller's set loses its contents.
        List<Set<Long>> chunks = Lists.newArrayListWithCapacity(originalSet.size() / chunkSize + 1);
        while (originalSet.size() > 0) {
            Set<Long> chunk = Sets.newHashSetWithExpectedSize(chunkSize);
            int size = Math.min(originalSet.size(), chunkSize);
            for (int i = 0; i < size; i++) {
                chunk.add(originalSet.iterator().next());
                originalSet.remove(originalSet.iterator().next());
            }
            chunks.add(chunk);
        }
        return chunks;

    }

    /**
     * Sorts receiver ids from four sources into the permitted or unrestricted set according to
     * each scheme entry's perm flag, and collects relation receivers separately. A fixed user or
     * role with no matching scheme entry, or with the flag off, lands in the unrestricted set, so
     * custom-service users count with or without fixed entries. Any other source is skipped
     * entirely when its scheme entries or its context data are empty.
     */
    private void buildPermIds(EarlyWarnContext context, DynamicObject warnScheme, Set<Long> userNotPermIdS, Set<Long> userPermIdS, Set<Long> userRelationIdS) {
        DynamicObjectCollection roleEntryColl = warnScheme.getDynamicObjectCollection("rcroleentryentity");
        DynamicObjectCollection fixEntryColl = warnScheme.getDynamicObjectCollection("rcfixentryentity");
        List<Long> receiverUserIds = context.getReceiverUserIds();
        if (receiverUserIds != null && receiverUserIds.size() > 0 && fixEntryColl != null) {
            for (Long userId : receiverUserIds) {
                // Linear scan of the fixed entries for each user, matching on the rcfixuser id.
                Optional<DynamicObject> entryDy = fixEntryColl.stream().filter(
                        col -> userId.equals(col.getDynamicObject("rcfixuser").getLong("id"))
                ).findAny();
                if (entryDy.isPresent() && entryDy.get().getBoolean("rcfixperm")) {
                    userPermIdS.add(userId);
                } else {
                    userNotPermIdS.add(userId);
                }
            }
        }
        //角色处理数据
        Map<String, List<Long>> userRoleMap = context.getUserRoleMap();
        if (null != roleEntryColl && !roleEntryColl.isEmpty() && userRoleMap != null && userRoleMap.size() > 0) {
            for (Map.Entry<String, List<Long>> entry : userRoleMap.entrySet()) {
                // Role keys are string ids compared case-insensitively to the rcroleentry id.
                Optional<DynamicObject> entryDy = roleEntryColl.stream().filter(
                        col -> entry.getKey().equalsIgnoreCase(col.getDynamicObject("rcroleentry").getString("id"))
                ).findAny();
                if (entryDy.isPresent() && entryDy.get().getBoolean("roleperm")) {
                    userPermIdS.addAll(userRoleMap.get(entry.getKey()));
                } else {
                    userNotPermIdS.addAll(userRoleMap.get(entry.getKey()));
                }
            }
        }
        DynamicObjectCollection adminOrgEntryColl = warnScheme.getDynamicObjectCollection("adminorgentry");
        DynamicObjectCollection positionEntryColl = warnScheme.getDynamicObjectCollection("positionentry");
        //行政组织处理数据
        List<ReceiverFieldResultBo> adminOrgResult = context.getAdminOrgResult();
        if (null != adminOrgEntryColl && !adminOrgEntryColl.isEmpty() && adminOrgResult != null && adminOrgResult.size() > 0) {
            for (ReceiverFieldResultBo receiverFieldResultBo : adminOrgResult) {
                // Admin-org results match their getFiledId to the adminorgfield id; Guava's
                // Objects.equal lets a null id compare without throwing. Every receiver of a
                // matched result takes that entry's flag.
                Optional<DynamicObject> entryDy = adminOrgEntryColl.stream()
                        .filter(col -> Objects.equal(receiverFieldResultBo.getFiledId(), col.getDynamicObject("adminorgfield").getLong("id"))).findAny();
                if (entryDy.isPresent() && entryDy.get().getBoolean("adminorgperm")) {
                    userPermIdS.addAll(receiverFieldResultBo.getSuperiorPersonMap().values());
                } else {
                    userNotPermIdS.addAll(receiverFieldResultBo.getSuperiorPersonMap().values());
                }
            }
        }
        //岗位处理数据
        List<ReceiverFieldResultBo> positionResult = context.getPositionResult();
        if (null != positionEntryColl && !positionEntryColl.isEmpty() && positionResult != null && positionResult.size() > 0) {
            for (ReceiverFieldResultBo receiverFieldResultBo : positionResult) {
                // Positions follow the same rule as admin orgs, matched on the position entry id.
                Optional<DynamicObject> entryDy = positionEntryColl.stream().filter(col -> Objects.equal(receiverFieldResultBo.getFiledId(), col.getDynamicObject("position").getLong("id"))).findAny();
                if (entryDy.isPresent() && entryDy.get().getBoolean("positionperm")) {
                    userPermIdS.addAll(receiverFieldResultBo.getSuperiorPersonMap().values());
                } else {
                    userNotPermIdS.addAll(receiverFieldResultBo.getSuperiorPersonMap().values());
                }
            }
        }
        //人员关系字段收集接收人id
        List<ReceiverFieldResultBo> userRelationResult = context.getUserRelationResult();
        if (userRelationResult != null && userRelationResult.size() > 0) {
            for (ReceiverFieldResultBo receiverFieldResultBo : userRelationResult) {
                // Relation receivers are only collected here; their permission status comes from
                // the other sources.
                userRelationIdS.addAll(receiverFieldResultBo.getSuperiorPersonMap().values());
            }
        }

    }

    /**
     * Narrows a copy of the DataSet to the rows userId may see and unions it into groupReceiver.
     * It reads the source entity's property-to-dimension mapping and asks the data permission
     * service for userId's rule on that entity. It then renames the rule's properties to warn
     * query aliases and filters by the resulting where string.
     */
    private void permReceiver(Long userId, DataSet dataSet, Map<Long, DataSet> groupReceiver, EarlyWarnContext context) {
        // The finally block unions dataSet whenever permResolved is still true. The early returns
        // below therefore add the receiver's unfiltered copy, while an exception leaves the
        // receiver out of this batch.
        boolean permResolved = true;
        try {
            DynamicObject warnScene = context.getWarnScene();
            if (warnScene == null || warnScene.getDynamicObject("warnfromentiy") == null || warnScene.getDynamicObject("warnbizappid") == null) {
                return;
            }
            String warnFromEntity = warnScene.getDynamicObject("warnfromentiy").getString("number");
            LOGGER.info("permReceiver_getDimMap_entity:{}", warnFromEntity);
            Map<String, Map<String, Object>> dimensionMap = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSPermManageService", "getPropDimensionMappingByEntity", new Object[]{warnFromEntity});
            LOGGER.info("permReceiver_getDimMap_data_entity:{},data:{}", warnFromEntity, dimensionMap);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(warnFromEntity);
            if (dataEntityType == null) {
                LOGGER.warn("permReceiver_dataEntityType_is_null,entity", warnFromEntity);
                return;
            }
            if (dimensionMap == null || dimensionMap.size() == 0) {
                LOGGER.warn("permReceiver_getDimMap_data_is_null,entity", warnFromEntity);
                return;
            }
            // 权限过滤
            String warnBizAppId = warnScene.getDynamicObject("warnbizappid").getString("id");
            List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
            // Alias lookup for the query fields; if an alias repeats, the last field wins.
            Map<String, QueryFieldCommonBo> queryFieldBoMap = Maps.newHashMapWithExpectedSize(queryFieldList.size());
            for (QueryFieldCommonBo fieldCommonBo : queryFieldList) {
                queryFieldBoMap.put(fieldCommonBo.getFieldAlias(), fieldCommonBo);
            }
            Map<String, PermissionBo> permissionBoMap = warnScene.getDynamicObjectCollection("warnrcpermentryentity")
                    .stream().map(row -> {
                        String fieldAlias = row.getString("fieldalias");
                        // 预警过滤字段，查询权限字段通过basedata.id映射出唯一值
                        QueryFieldCommonBo fieldCommonBo = queryFieldBoMap.get(fieldAlias);
                        // Permission rows whose alias is not among the query fields are dropped.
                        if (fieldCommonBo == null) {
                            return null;
                        }
                        String complexType = fieldCommonBo.getComplexType();
                        // For base data, admin org and historical base data fields, display
                        // aliases are mapped to the id column so the rule's id values compare
                        // against ids, e.g. "org.name" becomes "org.id". Other types keep their
                        // alias.
                        if (!FieldComplexType.BASE_DATA.getValue().equals(complexType)
                                && !FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                                && !FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
                            // do nothing
                        } else if (fieldAlias.endsWith(".name") || fieldAlias.endsWith(".number") || fieldAlias.endsWith(".empnumber")) {
                            fieldAlias = fieldAlias.substring(0, fieldAlias.lastIndexOf(".")) + ".id";
                        }
                        // Results are keyed by the warnentityperm id; a duplicate id makes toMap
                        // throw, which the catch turns into a dropped receiver.
                        return new PermissionBo(row.getDynamicObject("warnentityperm").getString("id"), fieldAlias);
                    }).filter(java.util.Objects::nonNull).collect(Collectors.toMap(PermissionBo::getWarnEntityPerm, Function.identity()));

            Map<String, Object> params = Maps.newHashMapWithExpectedSize(2);
            // The permission ids are parsed to Long, so a non-numeric id also ends in the catch.
            // ignoreDataRulePerm is passed as the string "true".
            params.put("hr_dataperm_needCheckDims",
                    permissionBoMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList()));
            params.put("hr_dataperm_ignoreDataRulePerm", "true");

            LOGGER.info("permReceiver_getPermissionData_param_is_userId:{},appId:{},entityId:{},params:{}", userId, warnBizAppId, warnFromEntity, params);
            QFilter dataPermQFilter = (QFilter) HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSDataPermissionService", "getDataRule", new Object[]{userId, warnBizAppId,
                            warnFromEntity, "47150e89000000ac", params});
            LOGGER.info("permReceiver_getPermissionData_data_{}", dataPermQFilter);
            if (null == dataPermQFilter) {
                LOGGER.warn("permReceiver_getPermissionData_data_is_null!userId:{}", userId);
                return;
            }
            LOGGER.info("permReceiver_permissionBoMap_data_{}", permissionBoMap);
            // Rewrites the rule's properties to warn query aliases before the where string is
            // built, since the DataSet is filtered by those aliases.
            QFilter warnFieldPermQFilter = convertPermQFilterFields(dataEntityType, dataPermQFilter, dimensionMap, permissionBoMap);
            LOGGER.info("permReceiver_warnFieldPermQFilter_{}", warnFieldPermQFilter);
            String whereSql = QFilterUtilHR.toQFilterString(warnFieldPermQFilter, true, false, null, null, 1000);
            LOGGER.info("permReceiver_whereSql_{}", whereSql);
            // Reassigning dataSet lets the finally block union the filtered version.
            dataSet = dataSet.filter(whereSql);
        } catch (Exception e) {
            permResolved = false;
            LOGGER.error("PermissionAction.permReceiver_error", e);
            return;
        } finally {
            if (permResolved) {
                unionDataSet(groupReceiver, userId, dataSet);
            }
        }
    }

    /**
     * Adds rows to a receiver's entry, unioning with any DataSet already stored so that relation
     * rows and permission rows accumulate.
     */
    private void unionDataSet(Map<Long, DataSet> groupReceiver, Long receiver, DataSet dataSet) {
        DataSet dataSetOld = groupReceiver.get(receiver);
        if (dataSetOld != null) {
            groupReceiver.put(receiver, dataSetOld.union(dataSet));
        } else {
            groupReceiver.put(receiver, dataSet);
        }
    }

    /**
     * Returns a copy of a permission QFilter whose properties, at every nesting level, are renamed
     * to the warn field aliases found through the dimension table. The property is normalized
     * first: a trailing .fbasedataid is dropped, then an entity prefix is removed. For example,
     * "entryentity.org" becomes "org" when entryentity is one of the entity's entities, and so
     * does "a.entryentity.org". A property with no dimension or no matching PermissionBo keeps its
     * name and is only logged.
     */
    private QFilter convertPermQFilterFields(MainEntityType entityType, QFilter convertQFilter, Map<String, Map<String, Object>> dimensionMap, Map<String, PermissionBo> warnPermFieldMap) {
        Set<String> entryKeys = entityType.getAllEntities().keySet();
        LOGGER.info("convertPermQFilterFields_original_qFilter_{}", convertQFilter);
        // 复制一份
        QFilter copy = convertQFilter.__copy(false);
        String property = copy.getProperty();
        if (HRStringUtils.isNotEmpty(property) && property.endsWith(".fbasedataid")) {
            property = property.substring(0, property.lastIndexOf("."));
        }

        if (property.contains(".")) {
            String[] split = property.split("\\.");
            if (split.length > 2 && entryKeys.contains(split[1])) {
                property = property.substring(property.lastIndexOf(".") + 1);
            } else if (entryKeys.contains(split[0])) {
                property = property.replaceFirst((split[0] + "."), "");
            }
        }
        Map<String, Object> dimensionDataMap = dimensionMap.get(property);
        if (dimensionDataMap != null) {
            String dimensionId = String.valueOf(dimensionDataMap.get("dimensionid"));
            PermissionBo permissionBo = warnPermFieldMap.get(dimensionId);
            if (permissionBo != null) {
                copy.__setProperty(permissionBo.getFieldAlias());
            } else {
                LOGGER.warn("convertPermQFilterFields_getPermissionBo_is_null_dimensionId_is_{}", dimensionId);
            }
        } else {
            LOGGER.warn("convertPermQFilterFields_getDimensionDataMap_is_null_property_is_{}", property);
        }

        // Nested filters are read from the original, converted recursively, and rejoined to the
        // copy with their original and/or connective.
        List<QFilter.QFilterNest> nests = convertQFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            // 如果有子Filter，递归转换
            QFilter copyNestFilter = convertPermQFilterFields(entityType, nestFilter, dimensionMap, warnPermFieldMap);
            if (nest.isAnd()) {
                copy.and(copyNestFilter);
            } else {
                copy.or(copyNestFilter);
            }
        }
        return copy;
    }

}
