/*
 * Builds early-warning messages that are not split per record: for each receiver it produces one
 * message per channel, filled from that receiver's data rows and sent in batches of 6000 rows.
 * buildMessage resets the context's message list and runs parseNoParamMessage. parseUserData then
 * flags whether any template uses the total parameter and hands each receiver's rows to parseBody.
 * parseBody gathers common-field values and per-channel table rows and calls handleMessageInfo for
 * each batch, which copies the channel templates, fills placeholders and system parameters, builds
 * content and sends. Batch state (first, last, total) passes between these calls through the
 * context.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.MsgFieldsTypes;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgUserDateFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.FixedValueSysParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageFieldTypesBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;

/**
 * 不拆分的消息，预警消息构造、发送
 * 支持多渠道
 * 注意：支持分批发送，因此消息会被截取
 * 一个用户信息被拆分到多条消息中
 * 注意总计系统参数的处理。
 */
public class NoSplitMessageNewBuilder extends AbstractMessageBuilder {
    /**
     * Shared logger, used here only to record parse failures before they are rethrown.
     */
    private static final Log LOGGER = LogFactory.getLog(NoSplitMessageNewBuilder.class);

    /**
     * Private so that instances come only from getInstance.
     */
    private NoSplitMessageNewBuilder() {
    }

    /**
     * Lazily created singleton. It is volatile so that the double-checked locking in getInstance
     * publishes a fully constructed instance to other threads.
     */
    private static volatile NoSplitMessageNewBuilder service = null;

    public static NoSplitMessageNewBuilder getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (service == null) {
            synchronized (NoSplitMessageNewBuilder.class) {
                if (service == null) {
                    service = new NoSplitMessageNewBuilder();
                }
            }
        }
        return service;
    }

    /**
     * Resets the context's message list, builds the messages without common fields, then builds
     * and sends the per-receiver messages from the warning data.
     */
    @Override
    public void buildMessage(EarlyWarnContext context, EngineLog log) {
        // The log is kept on the builder because sendMessage later reads it back through getLog.
        setLog(log);
        //初始化消息
        List<MessageFieldTypesBo> messageFieldTypesBoList = context.getMessageFieldTypesBoList();
        // The new list is placed in the context before any parsing, so parseNoParamMessage and
        // handleMessageInfo both work on this same list object.
        List<HRMessageInfo> hrMessageInfoList = Lists.newArrayListWithExpectedSize(10);
        context.setHrMessageInfoList(hrMessageInfoList);
        //构造没有通用字段的消息
        parseNoParamMessage(context, messageFieldTypesBoList, hrMessageInfoList);
        //解析用户数据，添加通用字段（含分页），封装消息
        parseUserData(context, messageFieldTypesBoList);
    }

    /**
     * 解析用户数据，并分页，解析数据中的通用字段到消息中。
     * 注意一个用户信息拆分到多条消息中
     */
    private void parseUserData(EarlyWarnContext context,
            List<MessageFieldTypesBo> messageFieldTypesBoList) {
        //获取用户数据
        List<WarnUserDataBo> warnUserDataBoList = context.getWarnUserDataBoList();
        //获取日期格式化需要的对象
        Map<String, MsgFieldFormatBo> fieldFormatBoMap = context.getFieldFormatBoMap();
        // With no user data, only the messages from parseNoParamMessage are produced.
        if (CollectionUtils.isEmpty(warnUserDataBoList)) {
            return;
        }
        for (WarnUserDataBo warnUserDataBo : warnUserDataBoList) {
            DataSet body = warnUserDataBo.getBody();
            Long receiverUserId = warnUserDataBo.getReceiverUserId();
            // Entries without a row set or receiver are skipped rather than failing the whole run.
            if (body == null || receiverUserId == null) {
                continue;
            }
            // buildTotal runs again for each receiver and rewrites the context's total flag from
            // the full template list. The flag is therefore set before any batch of this receiver
            // is sent.
            try {
                // The date format is looked up per receiver so that date fields are rendered in
                // that user's format.
                MsgUserDateFormatBo userDateFormat = MessageBuilderHelper.getInstance().getUserDateFormatBo(receiverUserId);
                // Both maps are new for each receiver and are filled by buildChannelMessageInfo,
                // keyed by channel. parseBody then reads them for every batch of that receiver.
                Map<String, MessageFieldTypesBo> channelMessageField = Maps.newHashMapWithExpectedSize(messageFieldTypesBoList.size());
                Map<String, HRMessageInfo> channelMessageInfo = Maps.newHashMapWithExpectedSize(16);
                //构建总计字段的标记
                buildTotal(context, messageFieldTypesBoList);
                //构建渠道和消息信息
                buildChannelMessageInfo(context, messageFieldTypesBoList, receiverUserId, channelMessageField, channelMessageInfo);
                //分页解析消息体
                parseBody(context, fieldFormatBoMap, body, receiverUserId, userDateFormat, channelMessageField, channelMessageInfo);
            } catch (Exception ex) {
                // A failure for one receiver is logged with its stack trace and rethrown as a
                // business exception that carries the original message. This stops processing of
                // the remaining receivers.
                LOGGER.error(ResManager.loadKDString("预警消息解析失败。", "MessageProcessor_0", "hrmp-hrcs-warn-business", new Object[0]), ex);
                throw new KDBizException(String.format(ResManager.loadKDString("发送消息失败，错误信息：“%s”。", "MessageProcessor_6", "hrmp-hrcs-warn-business", new Object[0]), ex.getMessage()));
            } finally {
                // The row set is closed whether parsing succeeded or threw, since it is read only
                // once here.
                body.close();
            }
        }
    }

    /**
     * 解析内容生成消息信息
     */
    private void parseBody(EarlyWarnContext context,
            Map<String, MsgFieldFormatBo> fieldFormatBoMap,
            DataSet body,
            Long receiverUserId,
            MsgUserDateFormatBo userDateFormat,
            Map<String, MessageFieldTypesBo> channelMessageField,
            Map<String, HRMessageInfo> channelMessageInfo) {
        // Counts the title, main and end fields of all channels, only to size the map of collected
        // common-field values. An AtomicInteger is used because the lambda cannot update a local
        // int.
        AtomicInteger fieldCount = new AtomicInteger();
        channelMessageField.values().stream().forEach(val -> {
            if (val.getMsgFieldsTypesTitle() != null && val.getMsgFieldsTypesTitle().getAllFields() != null) {
                fieldCount.addAndGet(val.getMsgFieldsTypesTitle().getAllFields().size());
            }
            if (val.getMsgFieldsTypesMain() != null && val.getMsgFieldsTypesMain().getAllFields() != null) {
                fieldCount.addAndGet(val.getMsgFieldsTypesMain().getAllFields().size());
            }
            if (val.getMsgFieldsTypesEnd() != null && val.getMsgFieldsTypesEnd().getAllFields() != null) {
                fieldCount.addAndGet(val.getMsgFieldsTypesEnd().getAllFields().size());
            }
        });
        // Maps each placeholder name to its joined value. It is never cleared between batches, so
        // later batches reuse the values gathered from the earlier rows.
        Map<String, String> fieldValues = Maps.newHashMapWithExpectedSize(fieldCount.get());
        //渠道和表格数据
        Map<String, List<List<MessageTableConfigBo>>> newTableMaps = Maps.newHashMapWithExpectedSize(16);
        // patchCount counts the rows in the current batch and is reset after each send. count is
        // the running total for this receiver and becomes the total system parameter.
        int patchCount = 0;
        int count = 0;
        // isFirst stays true only for a batch that ends at or before row 6000. isLast is set once
        // no rows remain.
        boolean isFirst = true;
        boolean isLast = false;
        //添加通用字段，分批发送消息。
        while (body.hasNext()) {
            Row row = body.next();
            patchCount += 1;
            count += 1;
            this.buildCommonFieldMapWithOutTable(fieldValues, newTableMaps, channelMessageField,
                    context.getCommonFieldSNameTypes(), row, fieldFormatBoMap, userDateFormat, count, channelMessageInfo);
            // A batch is sent every 6000 rows. Example with 13000 rows: at row 6000 the count is
            // not over 6000, so the batch is first and, with rows remaining, not last. At row
            // 12000 the batch is neither first nor last. The remaining 1000 rows are sent after
            // the loop as last, with total 13000.
            if (patchCount >= 6000) {
                if (count > 6000) {
                    isFirst = false;
                }
                // When the row count is an exact multiple of 6000, the full batch is also the
                // final one, so the total is set and the batch is marked last here. patchCount
                // then drops to 0, so no extra send happens after the loop. Example: 6000 rows
                // give one batch that is both first and last, with total 6000.
                if (patchCount == 6000 && !body.hasNext()) {
                    context.setTotal(count);
                    isLast = true;
                }
                // The flags are passed through the context because handleMessageInfo and the total
                // helpers read them from there.
                context.setFirst(isFirst);
                context.setLast(isLast);
                //构造消息并发送
                handleMessageInfo(context, receiverUserId, channelMessageField, channelMessageInfo, fieldValues, newTableMaps);
                patchCount = 0;
                // Table rows belong to a single batch, so they are dropped after sending.
                // Common-field values are kept.
                newTableMaps.clear();
            }
        }
        // Sends the trailing partial batch. It is always last and carries the final count as its
        // total. When count is 6000 or less, it is also the first and only batch.
        if (patchCount > 0) {
            if (count > 6000) {
                isFirst = false;
            }
            context.setTotal(count);
            context.setFirst(isFirst);
            context.setLast(true);
            handleMessageInfo(context, receiverUserId, channelMessageField, channelMessageInfo, fieldValues, newTableMaps);
        }
        newTableMaps.clear();
    }

    /**
     * 构造消息并发送
     */
    private void handleMessageInfo(EarlyWarnContext context,
            Long receiverUserId,
            Map<String, MessageFieldTypesBo> channelMessageField,
            Map<String, HRMessageInfo> channelMessageInfo,
            Map<String, String> fieldValues,
            Map<String, List<List<MessageTableConfigBo>>> newTableMaps) {
        //生成新的消息信息，同一个渠道只有一条。填入通用字段和用户参数数据
        List<HRMessageInfo> hrMessageInfoList = context.getHrMessageInfoList();

        // A new message is made for each channel from that channel's template, so each send
        // carries its own copy and the templates stay unfilled for the next batch.
        for (Map.Entry<String, HRMessageInfo> entry : channelMessageInfo.entrySet()) {
            HRMessageInfo hrMessageInfo = entry.getValue();
            HRMessageInfo hrMessageInfoNew = new HRMessageInfo();
            hrMessageInfoNew.setChannel(hrMessageInfo.getChannel());
            // Only the channel and id are copied here. Title, main, end, table and receiver are
            // filled by buildCommonFieldsAndTotal.
            hrMessageInfoNew.setId(hrMessageInfo.getId());
            //构建标题，表头，表尾和表格中的通用字段
            this.buildCommonFieldsAndTotal(context, receiverUserId, fieldValues, newTableMaps, hrMessageInfo, hrMessageInfoNew);
            //封装
            hrMessageInfoList.add(hrMessageInfoNew);
        }
        //加上非通用字段和系统参数
        MessageBuilderHelper.getInstance().buildSysParamsUserList(context, hrMessageInfoList, channelMessageField);
        //构造消息内容。
        buildContent(hrMessageInfoList);
        //含总计字段且分多批时，在最后一批更新已发送消息中的总计
        if (context.isHasTotalField() && !context.isFirst() && context.isLast()) {
            // This branch runs only on the last batch of a multi-batch run when a template uses
            // the total. The messages held in the context's send list then get the total written
            // into title, main, end and table cells, and their content is rebuilt.
            List<HRMessageInfo> sendMessageInfoList = context.getSendMessageInfoList();
            if (CollectionUtils.isNotEmpty(sendMessageInfoList)) {
                //更新了sendMessageInfoList中的内容
                sendMessageInfoList.stream().forEach(msg -> this.buildCommonFieldsAndTotal(context, msg));
            }
            //构造消息内容。
            this.buildContent(sendMessageInfoList);
        }
        //发送消息
        if (hrMessageInfoList.size() > 0) {
            // Messages are sent only when this batch produced some. Clearing the list afterwards
            // also empties the list held by the context, so the next batch starts empty.
            sendMessage(context, this.getLog());
            //清理
            hrMessageInfoList.clear();
        }
    }

    /**
     * 构建总计和总计字段
     *
     * @param context 上下文
     * @param sendMessageInfo 已发送的消息信息
     */
    private void buildCommonFieldsAndTotal(EarlyWarnContext context, HRMessageInfo sendMessageInfo) {
        //标题
        String newTitle = sendMessageInfo.getTitle();
        // Used on messages that are already built. It only inserts the total, and only on the last
        // batch; otherwise each part is written back unchanged.
        if (context.isLast()) {
            newTitle = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newTitle, context.getTotal());
        }
        sendMessageInfo.setTitle(newTitle);
        //正文
        String newMain = sendMessageInfo.getMsgMain();
        if (context.isLast()) {
            newMain = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newMain, context.getTotal());
        }
        sendMessageInfo.setMsgMain(newMain);
        //寄语
        String newEnd = sendMessageInfo.getMsgEnd();
        if (context.isLast()) {
            newEnd = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newEnd, context.getTotal());
        }
        sendMessageInfo.setMsgEnd(newEnd);
        //表格
        List<List<MessageTableConfigBo>> newTableLists = sendMessageInfo.getMsgTableLists();
        // Table cells are updated in place in the message's own table list, so no setter is
        // needed.
        if (context.isLast()) {
            this.buildTableSysParamDataCount(newTableLists, context.getTotal());
        }
    }

    /**
     * 构建总计字段包含情况的标记。
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildTotal(EarlyWarnContext context, List<MessageFieldTypesBo> messageFieldTypesBoList) {
        // An AtomicBoolean lets the lambdas set the flag from inside forEach.
        AtomicBoolean countFlag = new AtomicBoolean(false);
        messageFieldTypesBoList.stream().forEach(type -> {
            if (type.getMsgFieldsTypesTitle() != null && type.getMsgFieldsTypesTitle().getAllFields() != null) {
                type.getMsgFieldsTypesTitle().getAllFields().stream().forEach(field -> {
                    // Matching ignores case and skips empty names. A single match in the title,
                    // main, end or table of any channel turns the flag on.
                    if (StringUtils.isNotEmpty(field) && field.equalsIgnoreCase(WarnMsgSysParamEnum.TOTAL.getName())) {
                        countFlag.set(true);
                        return;
                    }
                });
            }
            if (type.getMsgFieldsTypesMain() != null && type.getMsgFieldsTypesMain().getAllFields() != null) {
                type.getMsgFieldsTypesMain().getAllFields().stream().forEach(field -> {
                    if (StringUtils.isNotEmpty(field) && field.equalsIgnoreCase(WarnMsgSysParamEnum.TOTAL.getName())) {
                        countFlag.set(true);
                        return;
                    }
                });
            }
            if (type.getMsgFieldsTypesEnd() != null && type.getMsgFieldsTypesEnd().getAllFields() != null) {
                type.getMsgFieldsTypesEnd().getAllFields().stream().forEach(field -> {
                    if (StringUtils.isNotEmpty(field) && field.equalsIgnoreCase(WarnMsgSysParamEnum.TOTAL.getName())) {
                        countFlag.set(true);
                        return;
                    }
                });
            }
            if (type.getMsgFieldsTypesTable() != null && type.getMsgFieldsTypesTable().getAllFields() != null) {
                type.getMsgFieldsTypesTable().getAllFields().stream().forEach(field -> {
                    if (StringUtils.isNotEmpty(field) && field.equalsIgnoreCase(WarnMsgSysParamEnum.TOTAL.getName())) {
                        countFlag.set(true);
                        return;
                    }
                });
            }
        });
        // The result is stored in the context, where handleMessageInfo and both
        // buildCommonFieldsAndTotal variants read it.
        context.setHasTotalField(countFlag.get());
    }

    /**
     * Used on each new message. It replaces every bracketed common-field placeholder with its
     * collected value, adds the total only on the last batch when a total field exists, attaches
     * this channel's table rows and sets the single receiver.
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildCommonFieldsAndTotal(EarlyWarnContext context,
            Long receiverUserId,
            Map<String, String> fieldValues,
            Map<String, List<List<MessageTableConfigBo>>> newTableMaps,
            HRMessageInfo hrMessageInfo,
            HRMessageInfo hrMessageInfoNew) {
        //标题
        String newTitle = hrMessageInfo.getTitle();
        // Every collected value is tried against each text part. The key is wrapped in escaped
        // brackets so that a placeholder written as [name] is matched. Example: fieldValues {dept:
        // "A、B"} turns "[dept] alert" into "A、B alert".
        for (Map.Entry<String, String> entryV : fieldValues.entrySet()) {
            newTitle = MessageBuilderHelper.getInstance().commonReplaceAll(newTitle, "\\[" + entryV.getKey() + "\\]", entryV.getValue());
        }
        if (context.isHasTotalField() && context.isLast()) {
            newTitle = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newTitle, context.getTotal());
        }
        hrMessageInfoNew.setTitle(newTitle);
        //正文
        String newMain = hrMessageInfo.getMsgMain();
        for (Map.Entry<String, String> entryV : fieldValues.entrySet()) {
            newMain = MessageBuilderHelper.getInstance().commonReplaceAll(newMain, "\\[" + entryV.getKey() + "\\]", entryV.getValue());
        }
        if (context.isHasTotalField() && context.isLast()) {
            newMain = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newMain, context.getTotal());
        }
        hrMessageInfoNew.setMsgMain(newMain);
        //寄语
        String newEnd = hrMessageInfo.getMsgEnd();
        for (Map.Entry<String, String> entryV : fieldValues.entrySet()) {
            newEnd = MessageBuilderHelper.getInstance().commonReplaceAll(newEnd, "\\[" + entryV.getKey() + "\\]", entryV.getValue());
        }
        if (context.isHasTotalField() && context.isLast()) {
            newEnd = MessageBuilderHelper.getInstance().buildSysParamDataCount(WarnMsgSysParamEnum.TOTAL.getName(), newEnd, context.getTotal());
        }
        hrMessageInfoNew.setMsgEnd(newEnd);
        //表格
        List<List<MessageTableConfigBo>> newTableLists = newTableMaps.get(hrMessageInfo.getChannel());
        if (context.isHasTotalField() && context.isLast()) {
            this.buildTableSysParamDataCount(newTableLists, context.getTotal());
        }
        hrMessageInfoNew.setMsgTableLists(newTableLists);

        // Each message is addressed to exactly this receiver.
        hrMessageInfoNew.setReceiverUserIds(Lists.newArrayList(receiverUserId));
    }

    @ExcludeFromJacocoGeneratedReport
    private void buildTableSysParamDataCount(List<List<MessageTableConfigBo>> newTableLists, long total) {
        // There is nothing to fill for a missing or empty table.
        if (newTableLists == null || newTableLists.size() == 0) {
            return;
        }
        for (List<MessageTableConfigBo> messageTableConfigBoList : newTableLists) {
            if (CollectionUtils.isEmpty(messageTableConfigBoList)) {
                continue;
            }
            for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBoList) {
                String fieldName = messageTableConfigBo.getFieldName();
                if (StringUtils.isEmpty(fieldName)) {
                    continue;
                }
                // This is an exact, case-sensitive match on the total name. The cell value becomes
                // the decimal total; for example, 13000 becomes "13000".
                if (WarnMsgSysParamEnum.TOTAL.getName().equals(fieldName)) {
                    messageTableConfigBo.setFieldValue(String.valueOf(total));
                }
            }
        }
    }

    /**
     * 构造公共字段Map信息，如果字段是表格字段，则按照消息类型赋值，单独生成 tableMap
     *
     * @param fieldValues 通用字段
     * @param newTableMaps 表格根据渠道存储的数据
     * @param channelMessageField 消息渠道和字段信息
     * @param commonFieldSNameTypes 字段短名称和类型的对应关系
     * @param row 用户数据行
     * @param dateFieldFormatMap 日期格式化映射
     * @param userDateFormat 用户的日期格式化对象
     * @param count 当前行数，超过一定条数后不再收集标题、正文、寄语中的通用字段值
     * @param channelMessageInfo 各个渠道的消息信息Map
     */
    public void buildCommonFieldMapWithOutTable(Map<String, String> fieldValues,
            Map<String, List<List<MessageTableConfigBo>>> newTableMaps,
            Map<String, MessageFieldTypesBo> channelMessageField,
            Map<String, String> commonFieldSNameTypes,
            Row row,
            Map<String, MsgFieldFormatBo> dateFieldFormatMap,
            MsgUserDateFormatBo userDateFormat,
            int count,
            Map<String, HRMessageInfo> channelMessageInfo) {
        if (row == null) {
            return;
        }
        // Runs once per channel, so the same row is added as a table row to every channel that has
        // a table.
        for (MessageFieldTypesBo messageFieldTypesBo : channelMessageField.values()) {
            MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();
            MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
            MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
            MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
            //过滤
            if (count <= 20) {
                // Title, main and end values are gathered only from the receiver's first 20 rows;
                // later rows add only table rows. count starts at 1, so rows 1 through 20 are
                // read.
                buildTypeFiledValue(fieldValues, commonFieldSNameTypes, row, dateFieldFormatMap, userDateFormat, msgFieldsTypesTitle, msgFieldsTypesMain, msgFieldsTypesEnd);
            }
            //表格中的通用字段按行单独处理
            if (msgFieldsTypesTable != null) {
                List<String> tableCommonFields = msgFieldsTypesTable.getCommonFields();
                HRMessageInfo hrMessageInfo = channelMessageInfo.get(messageFieldTypesBo.getChannel());
                List<List<MessageTableConfigBo>> newTableLists = newTableMaps.get(messageFieldTypesBo.getChannel());
                // The list is created on first use for the channel and put back, so later rows
                // append to the same list.
                if (null == newTableLists) {
                    newTableLists = Lists.newArrayListWithCapacity(10);
                }
                // One table row is appended per data row. It is built from the template's first
                // table, with its common fields filled from this row.
                newTableLists.add(this.buildCommonFieldMapForTable(hrMessageInfo, commonFieldSNameTypes, tableCommonFields, row, dateFieldFormatMap, userDateFormat));
                newTableMaps.put(messageFieldTypesBo.getChannel(), newTableLists);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void buildTypeFiledValue(Map<String, String> fieldValues,
            Map<String, String> commonFieldSNameTypes,
            Row row,
            Map<String, MsgFieldFormatBo> dateFieldFormatMap,
            MsgUserDateFormatBo userDateFormat,
            MsgFieldsTypes msgFieldsTypesTitle,
            MsgFieldsTypes msgFieldsTypesMain,
            MsgFieldsTypes msgFieldsTypesEnd) {
        // Each part that is present adds its common fields to the same shared map. A field used in
        // several parts therefore lands under one key, and repeated values are skipped.
        if (msgFieldsTypesTitle != null) {
            buildFieldValue(fieldValues, commonFieldSNameTypes, row, dateFieldFormatMap, userDateFormat,
                    msgFieldsTypesTitle.getCommonFields());
        }
        if (msgFieldsTypesMain != null) {
            buildFieldValue(fieldValues, commonFieldSNameTypes, row, dateFieldFormatMap, userDateFormat,
                    msgFieldsTypesMain.getCommonFields());
        }
        if (msgFieldsTypesEnd != null) {
            buildFieldValue(fieldValues, commonFieldSNameTypes, row, dateFieldFormatMap, userDateFormat,
                    msgFieldsTypesEnd.getCommonFields());
        }
    }

    /**
     * 封装字段值信息
     *
     * @param fieldValue            字段-值信息
     * @param commonFieldSNameTypes 字段短名称和类型的对应关系
     * @param row                   用户数据行
     * @param dateFieldFormatMap    日期格式化映射
     * @param userDateFormat        用户的日期格式化对象
     * @param commonFields         通用字段
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildFieldValue(
                                 Map<String, String> fieldValue,
                                 Map<String, String> commonFieldSNameTypes,
                                 Row row,
                                 Map<String, MsgFieldFormatBo> dateFieldFormatMap,
                                 MsgUserDateFormatBo userDateFormat,
                                 List<String> commonFields) {
        if (CollectionUtils.isEmpty(commonFields)) {
            return;
        }

        for (String fieldName : commonFields) {
            // Only names known in the short-name map are read; other placeholders are left as they
            // are.
            if (StringUtils.isEmpty(fieldName) || !commonFieldSNameTypes.containsKey(fieldName)) {
                continue;
            }
            // The row is read using the name with every '#' removed. The map key keeps the name as
            // written, so it matches the placeholder text.
            String realFieldName = fieldName.replaceAll("#", "");
            String value = MessageBuilderHelper.getInstance().getStringFieldName(commonFieldSNameTypes, realFieldName, row, dateFieldFormatMap, userDateFormat);
            // Blank values are not collected, so they never add an empty item to the joined list.
            if (StringUtils.isBlank(value)) {
                continue;
            }
            //存储通用字段的数据对应关系。
            String tmpValue = fieldValue.get(fieldName);
            // Skips a value already in the joined list. Both sides are wrapped in '、' so that only
            // a whole item matches, not the end of a longer one.
            if (tmpValue != null && ('、' + tmpValue + '、').indexOf('、' + value + '、') > -1) {
                continue;
            }
            // Values are joined with '、' in the order the rows are read. Example: rows with A, B,
            // A give "A、B".
            if (StringUtils.isNotEmpty(tmpValue)) {
                tmpValue = tmpValue + '、' + value;
            } else {
                tmpValue = value;
            }
            fieldValue.put(fieldName, tmpValue);
        }
    }

    /**
     * Replaces the system date and time placeholders. An empty template or a missing parameter
     * object yields an empty string rather than the template.
     */
    @Override
    public String buildFixedValueSysParams(String content, FixedValueSysParamBo fixedValueSysParamBo) {
        if (StringUtils.isEmpty(content) || fixedValueSysParamBo == null) {
            return StringUtils.getEmpty();
        }
        //系统日期
        String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
        // The date and the time are both derived from the same getSysDate value, so they describe
        // one moment.
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_DATE.getName() + "\\]", sysDate);
        //系统时间
        String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_TIME.getName() + "\\]", sysTime);
        return content;
    }

    /**
     * 给表格填充其中的公共字段数据，表格数据按照行集合的顺序，如果集合中含有公共字段，则填进去
     *
     * @param hrMessageInfo         消息信息
     * @param commonFieldSNameTypes 字段短名称和类型的对应关系
     * @param tableCommonFields     给表格数据根据类型赋值
     * @param row                   用户数据行
     * @param dateFieldFormatMap    日期格式化映射
     * @param userDateFormat        用户的日期格式化对象
     */
    private List<MessageTableConfigBo> buildCommonFieldMapForTable(HRMessageInfo hrMessageInfo,
                                                                   Map<String, String> commonFieldSNameTypes,
                                                                   List<String> tableCommonFields,
                                                                   Row row,
                                                                   Map<String, MsgFieldFormatBo> dateFieldFormatMap,
                                                                   MsgUserDateFormatBo userDateFormat) {
        // Returns null when the channel has no message or not exactly one usable table.
        if (hrMessageInfo == null) {
            return null;
        }
        // The template's single table is used as the row layout.
        List<List<MessageTableConfigBo>> msgTableLists = hrMessageInfo.getMsgTableLists();
        //只处理唯一一个表格数据。
        if (CollectionUtils.isEmpty(msgTableLists) || msgTableLists.size() != 1) {
            return null;
        }
        List<MessageTableConfigBo> messageTableConfigBos = msgTableLists.get(0);
        if (CollectionUtils.isEmpty(messageTableConfigBos)) {
            return null;
        }
        // The set gives a quick lookup for each cell. It stays null when the table has no common
        // fields, so every cell then copies its template value.
        Set<String> tableCommonFieldsSet = null;
        if (CollectionUtils.isNotEmpty(tableCommonFields)) {
            tableCommonFieldsSet = tableCommonFields.stream().collect(Collectors.toSet());
        }
        List<MessageTableConfigBo> newTableList = Lists.newArrayListWithExpectedSize(messageTableConfigBos.size());
        for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
            // Each cell is a new object, so filling a row never changes the template table.
            MessageTableConfigBo newMessageTableConfigBo = new MessageTableConfigBo();
            String filedName = messageTableConfigBo.getFieldName();
            newMessageTableConfigBo.setLineTitle(messageTableConfigBo.getLineTitle());
            newMessageTableConfigBo.setFieldName(filedName);
            // A cell whose field name is a table common field is filled from the row by
            // buildCommonField, with the template value passed along. Other cells keep the
            // template's static value.
            if (tableCommonFieldsSet != null && tableCommonFieldsSet.contains(filedName)) {
                //确定为动态字段
                MessageBuilderHelper.getInstance().buildCommonField(commonFieldSNameTypes, filedName, row, messageTableConfigBo.getFieldValue(), true,
                        dateFieldFormatMap, userDateFormat, newMessageTableConfigBo);
            } else {
                newMessageTableConfigBo.setFieldValue(messageTableConfigBo.getFieldValue());
            }
            // Cells keep the template order, so every row lines up with the template's line
            // titles.
            newTableList.add(newMessageTableConfigBo);
        }
        return newTableList;
    }
}
