/*
 * Pages through persisted warning messages and their row data for an external query.
 * checkParamAndBuildQFilter validates the arguments and turns scheme, scene, warning object,
 * receiver, channel and creation time into message filters. queryWarnMsgData then reads messages
 * in batches of BATCH_LIMIT ordered by id, loads the row records of each batch, skips and caps
 * them by the caller's start and limit, and converts each row into a field-number map through the
 * message's column heads. removeEmptyRowDataMsgMap drops messages that received no rows, so start
 * and limit count rows, not messages.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.warn.MsgDataBo;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;
import kd.hr.hbp.common.model.warn.MsgDataRowBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;
import kd.hr.hrcs.common.util.earlywarn.MsgPersistUtils;

import org.joda.time.DateTime;

public class MsgPersistDataService implements MsgPersistConstants {

    private static final Log LOGGER = LogFactory.getLog(MsgPersistDataService.class);

    /**
     * The scene and scheme helpers resolve a scene or warning object id down to scheme ids,
     * because the message query filters on warnscheme.
     */
    private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("hrcs_warnscene");
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");
    /**
     * Number of messages read per batch; it also marks the end, since a batch with fewer ids than
     * this is taken as the last one.
     */
    private static final int BATCH_LIMIT = 5000;

    /**
     * 查询统计数据明细
     * 参数：
     * schemeId 方案id，可空
     * sceneId  场景id，可空
     * objTplId  预警对象id，可空
     * receiverId 接收人id，可空
     * channel  消息渠道，可空
     * schemeId、sceneId、objTplId、receiverId、channel不可全空
     * createTime 创建时间，可空，查询该日期当天及之前的消息
     * start  统计数据明细起始行，不能为负数
     * limit  统计数据明细查询行数，不能为负数
     * 返回：
     * 消息数据列表，每条消息包含方案id、列头字段、消息id、标题、内容、结尾、渠道、接收人id、接收人姓名、创建时间和行数据，
     * 行数据以字段编号为key、字段值为value
     */
    public List<MsgDataBo> queryWarnMsgData(Long schemeId, Long sceneId, Long objTplId, Long receiverId, String channel, Date createTime, int start, int limit) {

        // Validation runs before the try block, so its KDBizException reaches the caller, and
        // every later error reaches the caller as a KDBizException from the catch below.
        LOGGER.info("queryWarnMsgData_param_schemeId:{},sceneId:{},objTplId:{},receiverId:{},channel:{},createTime:{},start:{},limit:{}",
                schemeId, sceneId, objTplId, receiverId, channel, createTime, start, limit);

        // 参数校验并构造查询条件
        List<QFilter> qFilterList = checkParamAndBuildQFilter(schemeId, sceneId, objTplId, receiverId, channel, createTime, start, limit);

        // ================================================================ 分批查询
        // 批量查询的起始行数
        int batchStart = 0;
        // 每批查询的消息数量
        int batchLimit = BATCH_LIMIT;

        // 还需跳过的行数据数量和还需返回的行数据数量
        int dataStart = start;
        // Both values shrink after each full batch: dataStart by the rows skipped and dataLimit by
        // the rows taken, so the next batch continues the count. Example: with start 3 and limit
        // 2, a batch that yields 3 skipped rows and then only 1 more row leaves dataStart 0 and
        // dataLimit 1 for the next batch.
        int dataLimit = limit;

        // 按时区给字段值转类型
        TimeZone timeZone = KDDateUtils.getSysTimeZone();

        // 组装明细数据，消息id_消息数据
        // LinkedHashMap 让数据按查询顺序存储
        LinkedHashMap<Long, MsgDataBo> msgDataBoMap = Maps.newLinkedHashMapWithExpectedSize(batchLimit);

        // Any failure from here on, such as a JSON parse error or a column list shorter than its
        // heads, ends in the catch and is thrown to the caller.
        try {

            // Each pass re-runs the same id-ordered message query and cuts out the next window of
            // BATCH_LIMIT rows. The loop ends when the window is empty, the limit is met or the
            // window is short.
            while (true) {

                // 查询消息
                DataSet msgQueryDS = MSG_PERSIST_HELPER.queryDataSet("MsgPersistDataService_msg_query",
                        "id,warnscheme,datahead,msgtitle,msgmain,msgend,channel,receiverentry.receiverid,receiverentry.receivername,createtime",
                        qFilterList.toArray(new QFilter[0]), "id");

                LOGGER.info("queryWarnMsgData_batchStart:{},batchLimit:{}", batchStart, batchLimit);

                // 取当前批次
                DataSet msgPersistDS = msgQueryDS.range(batchStart, batchLimit);
                // 消息id，用于查询明细数据
                List<Long> msgIds = Lists.newArrayListWithExpectedSize(batchLimit);

                // An empty window means every message has been read; rows collected in earlier
                // batches are still returned.
                if (!msgPersistDS.hasNext()) {
                    msgPersistDS.close();
                    msgQueryDS.close();
                    break;
                }

                // 组装消息明细
                for (Row msg : msgPersistDS) {
                    // If the same id appears twice in a window, the later MsgDataBo replaces the
                    // earlier one in the map, while msgIds holds the id twice.
                    Long id = msg.getLong("id");
                    msgIds.add(id);

                    MsgDataBo msgDataBo = new MsgDataBo();
                    msgDataBo.setMsgId(id);
                    msgDataBo.setWarnSchemeId(msg.getLong("warnscheme"));
                    msgDataBo.setChannel(msg.getString("channel"));
                    msgDataBo.setMsgTitle(msg.getString("msgtitle"));
                    msgDataBo.setMsgMain(msg.getString("msgmain"));
                    msgDataBo.setMsgEnd(msg.getString("msgend"));
                    msgDataBo.setReceiverId(msg.getLong("receiverentry.receiverid"));
                    msgDataBo.setReceiverName(msg.getString("receiverentry.receivername"));
                    msgDataBo.setCreateTime(msg.getDate("createtime"));

                    // 方案字段，单据列头
                    String dataHeadStr = msg.getString("datahead");
                    // A message without head text keeps null heads, so its rows are ignored later
                    // and the message is removed.
                    if (HRStringUtils.isNotEmpty(dataHeadStr)) {
                        msgDataBo.setHeadFieldBos(JSONArray.parseArray(dataHeadStr, MsgDataHeadFieldBo.class));
                    }

                    msgDataBoMap.put(id, msgDataBo);
                }
                msgPersistDS.close();
                msgQueryDS.close();

                LOGGER.info("queryWarnMsgData_msgIdSize:{}", msgIds.size());

                // 基于消息id查明细数据
                DataSet rowDataSet = MSG_ROW_DATA_HELPER.queryDataSet("MsgPersistDataService_row_query", "id,msgpersist,rowdata",
                        new QFilter[]{new QFilter("msgpersist", "in", msgIds)}, "msgpersist");

                // 当前批次取到的行数据数量
                int dataCount = 0;
                // 当前批次跳过的行数据数量
                int dsCount = 0;
                // Rows arrive ordered by message id. The first dataStart rows of this batch are
                // only counted in dsCount, and each later row counts toward dataCount even when it
                // adds nothing to a message.
                for (Row rowData : rowDataSet) {
                    // 跳过起始行之前的数据
                    if (dsCount < dataStart) {
                        dsCount++;
                        continue;
                    }
                    // 数据量已够
                    if (dataCount >= dataLimit) {
                        break;
                    }
                    dataCount++;
                    Long msgId = rowData.getLong("msgpersist");
                    MsgDataBo msgDataBo = msgDataBoMap.get(msgId);
                    String rowDataStr = rowData. getString("rowdata");
                    // A row is kept only if its message is in the map and both the row text and
                    // the head list are present; otherwise it still uses up one unit of the limit.
                    if (msgDataBo != null && HRStringUtils.isNotEmpty(rowDataStr)) {
                        List<MsgDataHeadFieldBo> headFieldBos = msgDataBo.getHeadFieldBos();
                        if (headFieldBos != null) {
                            // 按列头顺序组装行数据
                            MsgDataRowBo msgDataRowBo = JSONObject.parseObject(rowDataStr, MsgDataRowBo.class);
                            List<String> columnData = msgDataRowBo.getColumnData();
                            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(headFieldBos.size());
                            // Columns are matched to heads by position: column i goes to the field
                            // number of head i, converted by MsgPersistUtils in the system time
                            // zone. A column list shorter than the heads raises an index error
                            // that fails the whole call.
                            for (int index = 0; index < headFieldBos.size(); index++) {
                                MsgDataHeadFieldBo fieldBo = headFieldBos.get(index);
                                String column = columnData.get(index);
                                String fieldNumber = fieldBo.getFieldNumber();
                                Object value = MsgPersistUtils.convertValueType(column, fieldBo, timeZone);
                                dataMap.put(fieldNumber, value);
                            }
                            msgDataBo.getRowData().add(dataMap);
                        }
                    }
                }
                rowDataSet.close();

                LOGGER.info("queryWarnMsgData_batchStart:{},batchLimit:{},dsCount:{},dataCount:{},dataLimit:{}",
                        batchStart, batchLimit, dsCount, dataCount, dataLimit);

                // 数据量够了
                if (dataCount >= dataLimit) {
                    break;
                }
                // 当前批次的消息不足一批，已没有更多消息
                if (msgIds.size() < batchLimit) {
                    break;
                }

                // Carry the paging state forward. dsCount is below dataStart only when this batch
                // had fewer rows than were left to skip.
                dataLimit -= dataCount;
                dataStart -= dsCount;
                batchStart += batchLimit;

                // 剔除没有真实数据的消息
                removeEmptyRowDataMsgMap(msgDataBoMap);
            }

            // 剔除没有真实数据的消息
            removeEmptyRowDataMsgMap(msgDataBoMap);

            // The list follows the map's insertion order, which is the message id order of the
            // query.
            return Lists.newArrayList(msgDataBoMap.values());
        } catch (Exception exception) {
            // 关闭所有数据集
            Algo.closeAllDataSet();
            LOGGER.error("queryWarnMsgData_error:", exception);
            // Any failure after validation reaches the caller as the validation errors do, so it
            // is not taken for no data.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * Every criterion is optional, but at least one of scheme, scene, warning object, receiver or
     * channel must be set; createTime alone is not enough. Scene and warning-object ids are
     * resolved here to scheme id lists with extra queries, and an id with no schemes still
     * restricts warnscheme, to the value 0, instead of being dropped. When several of these are
     * given, each adds its own warnscheme filter. The paging check runs after these lookups.
     */
    private static List<QFilter> checkParamAndBuildQFilter(Long schemeId, Long sceneId, Long objTplId, Long receiverId, String channel, Date createTime,
                                                    int start, int limit) {
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(6);
        // 所有参数都为空
        boolean allQFilterParamIsNull = true;
        if (schemeId != null) {
            allQFilterParamIsNull = false;
            qFilterList.add(new QFilter("warnscheme", "=", schemeId));
        }
        if (sceneId != null) {
            allQFilterParamIsNull = false;
            DynamicObject[] schemeIds = SCHEME_HELPER.queryOriginalArray("id", new QFilter[]{new QFilter("warnscene", "=", sceneId)});
            if (schemeIds.length > 0) {
                List<Long> schemeIdList = Lists.newArrayListWithExpectedSize(schemeIds.length);
                for (DynamicObject idDy : schemeIds) {
                    schemeIdList.add(idDy.getLong("id"));
                }
                qFilterList.add(new QFilter("warnscheme", "in", schemeIdList));
            } else {
                qFilterList.add(new QFilter("warnscheme", "=", 0L));
            }
        }
        if (objTplId != null) {
            allQFilterParamIsNull = false;
            // 通过预警对象查场景，再通过场景查方案
            DynamicObject[] sceneIds = SCENE_HELPER.queryOriginalArray("id", new QFilter[]{new QFilter("warnobjtpl", "=", objTplId)});
            if (sceneIds.length > 0) {
                List<Long> sceneIdList = Lists.newArrayListWithExpectedSize(sceneIds.length);
                for (DynamicObject idDy : sceneIds) {
                    sceneIdList.add(idDy.getLong("id"));
                }
                DynamicObject[] schemeIds = SCHEME_HELPER.queryOriginalArray("id", new QFilter[]{new QFilter("warnscene", "in", sceneIdList)});
                if (schemeIds.length > 0) {
                    List<Long> schemeIdList = Lists.newArrayListWithExpectedSize(schemeIds.length);
                    for (DynamicObject idDy : schemeIds) {
                        schemeIdList.add(idDy.getLong("id"));
                    }
                    qFilterList.add(new QFilter("warnscheme", "in", schemeIdList));
                } else {
                    qFilterList.add(new QFilter("warnscheme", "=", 0L));
                }
            } else {
                qFilterList.add(new QFilter("warnscheme", "=", 0L));
            }
        }
        if (receiverId != null) {
            allQFilterParamIsNull = false;
            // The receiver id is compared as its decimal text.
            qFilterList.add(new QFilter("receiverentry.receiverid", "=", String.valueOf(receiverId)));
        }
        if (HRStringUtils.isNotEmpty(channel)) {
            allQFilterParamIsNull = false;
            qFilterList.add(new QFilter("channel", "=", channel));
        }
        // createTime is not counted in this check, so a call with only a date fails.
        if (allQFilterParamIsNull) {
            throw new KDBizException(ResManager.loadKDString("参数不能全部为空", "MsgPersistDataService_0", "hrmp-hrcs-warn-business"));
        }
        if (start < 0 || limit < 0) {
            throw new KDBizException(ResManager.loadKDString("分页参数不能为负数", "MsgPersistDataService_1", "hrmp-hrcs-warn-business"));
        }
        if (createTime != null) {
            // 查询创建时间早于该日期次日零点的消息
            qFilterList.add(new QFilter("createtime", "<", new DateTime(createTime).withTimeAtStartOfDay().plusDays(1).toDate()));
        }
        return qFilterList;
    }

    /**
     * 剔除没有真实数据的消息
     */
    private static void removeEmptyRowDataMsgMap(LinkedHashMap<Long, MsgDataBo> msgDataBoMap) {
        // Deleting through the iterator allows removal during the walk. Each message with an empty
        // row list is dropped, and the map is changed in place.
        Iterator<Map.Entry<Long, MsgDataBo>> iterator = msgDataBoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, MsgDataBo> msgDataBoEntry = iterator.next();
            MsgDataBo msgDataBo = msgDataBoEntry.getValue();
            if (msgDataBo.getRowData().isEmpty()) {
                iterator.remove();
            }
        }
    }
}
