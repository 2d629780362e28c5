/*
 * Persists early-warning messages as one head object in hrcs_warnmsgpersist plus detail rows in
 * hrcs_warnmsgrowdata, with each write in its own new transaction. storeMessage gives ids to
 * messages that lack them and turns every message into objects through toStoreApiObj. It then
 * saves both batches and writes view URLs back onto the messages. updateStoreMessageHead later
 * reloads the saved heads and overwrites only their title, main text and ending. headIdSet and
 * totalCount live on the instance, so one storage object remembers across calls which heads it
 * wrote and how many rows it saved. Failures are rolled back and logged, not thrown.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.store;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.warn.MsgDataRowBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageStorage;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataPersistBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataReceiverBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgFinalPersistObj;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 预警消息保存-基础数据库
 */
public class DBMessageStorage implements IMessageStorage<DynamicObject, DynamicObject>, MsgPersistConstants {

    private final static Log LOGGER = LogFactory.getLog(DBMessageStorage.class);

    /**
     * Head-table helper; toStoreApiObj also uses it to create empty head objects, so the objects
     * built there have the same type that gets saved.
     */
    private final HRBaseServiceHelper msgDbHelper = new HRBaseServiceHelper("hrcs_warnmsgpersist");

    /**
     * Detail-table helper, used both to create and to save row objects.
     */
    private final HRBaseServiceHelper msgRowDataDbHelper = new HRBaseServiceHelper("hrcs_warnmsgrowdata");

    /** 消息主键id写入时使用的暂存id集合 */
    private final Set<String> headIdSet = Sets.newHashSetWithExpectedSize(16);

    // 汇总总条数，日志使用
    private long totalCount = 0L;

    /**
     * Returns at once on a null or empty list. Generated ids are written back onto the messages,
     * so a later updateStoreMessageHead can match them against saved heads.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void storeMessage(EarlyWarnContext context, EngineLog log) {
        List<HRMessageInfo> hrMessageInfos = context.getHrMessageInfoList();
        if (hrMessageInfos == null || hrMessageInfos.isEmpty()) {
            return;
        }
        // requiresNew keeps this write apart from any surrounding transaction; the finally block
        // must close the handle on every path.
        TXHandle required = TX.requiresNew();
        try {
            LOGGER.info("storeMessage_start_save_msg_size_{}", hrMessageInfos.size());
            List<DynamicObject> rowHeadList = Lists.newArrayListWithExpectedSize(hrMessageInfos.size());
            List<DynamicObject> rowDataList = Lists.newLinkedList();
            // Empty ids are counted first so that genLongIds runs once for the whole batch. For
            // example, five messages with two empty ids fetch exactly two ids.
            long emptyIdCount = hrMessageInfos.stream().filter(msg -> HRStringUtils.isEmpty(msg.getId())).count();
            LinkedList<Long> idQueue = null;
            if (emptyIdCount > 0) {
                long[] msgIds = ORM.create().genLongIds("hrcs_warnmsgpersist", (int) emptyIdCount);
                idQueue = Arrays.stream(msgIds).boxed().collect(Collectors.toCollection(LinkedList::new));
            }
            for (HRMessageInfo hrMessageInfo : hrMessageInfos) {
                String id = hrMessageInfo.getId();
                // The queue holds exactly as many ids as there are empty ids, so removeFirst never
                // runs out. Ids are consumed in list order.
                if (HRStringUtils.isEmpty(id) && idQueue != null) {
                    id = String.valueOf(idQueue.removeFirst());
                    hrMessageInfo.setId(id);
                }
                // The only difference from the update path is the true flag passed here instead of
                // false.
                MsgDataPersistBo msgDataPersistBo = MsgDataPersistBo.buildPersistBo(context, hrMessageInfo, true);
                MsgFinalPersistObj<DynamicObject, DynamicObject> finalPersistObj = toStoreApiObj(id, msgDataPersistBo);
                DynamicObject msgHeadObj = finalPersistObj.getMsgHeadObj();
                // add returns false for an id this instance has already seen, in this call or an
                // earlier one. A duplicate id therefore yields a single head and URLs on its first
                // message only, while all of its detail rows are still collected.
                if (headIdSet.add(id)) {
                    rowHeadList.add(msgHeadObj);
                    // 设置消息内容查看链接（PC端与移动端）
                    String contextUrl = UrlService.getDomainContextUrl()
                        + "/integration/yzjShareOpen.do?formId=hrcs_warnmsgpersist&mb_formId=hrcs_warnmsgpersist_mob&src=wf&operationStatus=view&pkId="
                        + id;
                    // The mobile link is the same view link with chanelmsg=true appended.
                    String mobContextUrl = contextUrl + "&" + "chanelmsg" + "=true";
                    hrMessageInfo.setContentUrl(contextUrl);
                    hrMessageInfo.setMobContentUrl(mobContextUrl);
                }
                rowDataList.addAll(finalPersistObj.getMsgRowDataObj());
            }
            // Empty batches are skipped, so no save call is made for them.
            if (!rowHeadList.isEmpty()) {
                msgDbHelper.save(rowHeadList.toArray(new DynamicObject[0]));
            }
            if (!rowDataList.isEmpty()) {
                msgRowDataDbHelper.save(rowDataList.toArray(new DynamicObject[0]));
            }
            LOGGER.info("storeMessage_save_msg_success_detail_size_{}", rowDataList.size());
            // The running total spans every call on this instance and is used only for the log
            // line. A save that throws skips this step.
            this.totalCount += rowDataList.size();
            LOGGER.info("storeMessage_save_msg_success_total_size_{}", this.totalCount);
        } catch (Exception exception) {
            // 手动标记事务回滚
            required.markRollback();
            // The exception is swallowed after the rollback is marked, so callers see only the
            // error log keyed by the early-warn log id.
            String error = ExceptionUtils.getStackTrace(exception);
            LOGGER.error("storeMessage_save_msg_dy_error_{}_error_is_{}", log.getEarlyWarnLogId(), error);
        } finally {
            required.close();
        }
    }

    /**
     * Reads the send list rather than the message list. Messages with an empty id are skipped
     * because they have no stored head to update.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void updateStoreMessageHead(EarlyWarnContext context, EngineLog log) {
        List<HRMessageInfo> hrMessageInfos = context.getSendMessageInfoList();
        if (hrMessageInfos == null || hrMessageInfos.isEmpty()) {
            return;
        }
        TXHandle required = TX.requiresNew();
        try {
            LOGGER.info("storeMessage_start_update_msg_size_{}", hrMessageInfos.size());
            Map<Long, DynamicObject> rowHeadMap = Maps.newHashMapWithExpectedSize(hrMessageInfos.size());
            List<Long> updateIds = Lists.newArrayListWithExpectedSize(hrMessageInfos.size());
            for (HRMessageInfo hrMessageInfo : hrMessageInfos) {
                String id = hrMessageInfo.getId();
                if (HRStringUtils.isEmpty(id)) {
                    continue;
                }
                MsgDataPersistBo msgDataPersistBo = MsgDataPersistBo.buildPersistBo(context, hrMessageInfo, false);
                MsgFinalPersistObj<DynamicObject, DynamicObject> finalPersistObj = toStoreApiObj(id, msgDataPersistBo);
                DynamicObject msgHeadObj = finalPersistObj.getMsgHeadObj();
                if (msgHeadObj != null) {
                    // A non-numeric id makes parseLong throw, and the outer catch then rolls back
                    // the whole batch.
                    updateIds.add(Long.parseLong(id));
                    rowHeadMap.put(Long.parseLong(id), msgHeadObj);
                }
            }
            if (!updateIds.isEmpty()) {
                // Loads the stored heads in one call; ids with no stored row are simply absent
                // from the result.
                DynamicObject[] dbMsgDys = msgDbHelper.loadDynamicObjectArray(updateIds.toArray());
                List<DynamicObject> updateList = Lists.newArrayListWithExpectedSize(dbMsgDys.length);
                for (DynamicObject dbMsgDy : dbMsgDys) {
                    long id = dbMsgDy.getLong("id");
                    DynamicObject newDy = rowHeadMap.get(id);
                    if (newDy == null) {
                        continue;
                    }
                    // Only these three fields are copied from the rebuilt head. Receivers,
                    // datahead, channel and the other stored columns keep their saved values.
                    dbMsgDy.set("msgtitle", newDy.get("msgtitle"));
                    dbMsgDy.set("msgmain", newDy.get("msgmain"));
                    dbMsgDy.set("msgend", newDy.get("msgend"));
                    updateList.add(dbMsgDy);
                }
                if (!updateList.isEmpty()) {
                    msgDbHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            }
        } catch (Exception exception) {
            // 手动标记事务回滚
            required.markRollback();
            String error = ExceptionUtils.getStackTrace(exception);
            LOGGER.error("storeMessage_update_msg_dy_error_{}_error_is_{}", log.getEarlyWarnLogId(), error);
        } finally {
            required.close();
        }
    }

    /**
     * Builds objects without saving them. The head id is parsed from msgId's string form, so msgId
     * must read as a long. The receiver entry is attached only when receivers exist, and the row
     * list is set only when rows exist. Each row points back to its head through msgpersist and
     * holds one row serialized as JSON.
     */
    @Override
    public MsgFinalPersistObj<DynamicObject, DynamicObject> toStoreApiObj(Object msgId,
        MsgDataPersistBo msgDataPersistBo) {
        MsgFinalPersistObj<DynamicObject, DynamicObject> storeObj = new MsgFinalPersistObj<>();
        // 消息主体实体
        DynamicObject newDy = msgDbHelper.generateEmptyDynamicObject();
        newDy.set("id", Long.parseLong(String.valueOf(msgId)));
        newDy.set("logid", msgDataPersistBo.getLogId());
        newDy.set("warnscheme", msgDataPersistBo.getWarnSchemeId());
        // The head field descriptions are stored as one JSON text, not as separate columns.
        newDy.set("datahead", JSONObject.toJSONString(msgDataPersistBo.getMsgDataHeadFieldBos()));
        newDy.set("msgtitle", msgDataPersistBo.getMsgTitle());
        newDy.set("msgmain", msgDataPersistBo.getMsgMain());
        newDy.set("msgend", msgDataPersistBo.getMsgEnd());
        newDy.set("channel", msgDataPersistBo.getChannel());
        // 设置接收人信息
        MainEntityType mainEntityType = (MainEntityType)newDy.getDynamicObjectType();
        List<MsgDataReceiverBo> receiverBos = msgDataPersistBo.getReceiverBos();
        if (receiverBos != null && !receiverBos.isEmpty()) {
            EntityType entityType = mainEntityType.getAllEntities().get("receiverentry");
            // The collection takes newDy as its parent, so its rows belong to this head when it is
            // saved.
            DynamicObjectCollection receiverEntry = new DynamicObjectCollection(entityType, newDy);
            for (MsgDataReceiverBo receiverBo : receiverBos) {
                DynamicObject receiverDy = receiverEntry.addNew();
                receiverDy.set("receiverid", receiverBo.getReceiverId());
                receiverDy.set("receivername", receiverBo.getReceiverName());
            }
            newDy.set("receiverentry", receiverEntry);
        }
        storeObj.setMsgHeadObj(newDy);
        // 设置消息明细实体
        List<MsgDataRowBo> msgDataRowBos = msgDataPersistBo.getMsgDataRowBos();
        if (msgDataRowBos != null && !msgDataRowBos.isEmpty()) {
            List<DynamicObject> rowDataList = Lists.newArrayListWithExpectedSize(msgDataRowBos.size());
            for (MsgDataRowBo msgDataRowBo : msgDataRowBos) {
                DynamicObject rowDataDy = msgRowDataDbHelper.generateEmptyDynamicObject();
                // The raw msgId object is stored here, while the head uses the parsed long; both
                // callers pass the id as a String.
                rowDataDy.set("msgpersist", msgId);
                rowDataDy.set("rowdata", JSONObject.toJSONString(msgDataRowBo));
                rowDataList.add(rowDataDy);
            }
            storeObj.setMsgRowDataObj(rowDataList);
        }
        return storeObj;
    }
}
