/*
 * Turns early-warning configuration and query rows into HRMessageInfo messages and passes them on
 * for storage, Excel export or sending. parseNoParamMessage builds messages without field
 * variables directly from each channel's content configuration. buildChannelMessageInfo builds a
 * per-receiver template for channels with variables, with only the system date and time
 * placeholders already filled. Common-field placeholders are filled from result rows, rows can be
 * grouped by a split dimension, and buildContent runs the HTML builder and then the plain-text
 * builder over the message list. All output goes through sendMessage, whose path depends on the
 * first/last flags and operation type held in the shared EarlyWarnContext.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgUserDateFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.FixedValueSysParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageFieldTypesBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 预警消息抽象类
 */
@ExcludeFromJacocoGeneratedReport
public abstract class AbstractMessageBuilder implements IMessageBuilder {

    private static Log LOGGER = LogFactory.getLog(AbstractMessageBuilder.class);
    /**
     * Engine log handed to sendMessage by parseNoParamMessage; it has to be set through setLog
     * before that call, because sendMessage writes to it after sending and when storage fails.
     */
    private EngineLog log;
    /**
     * Key under which buildGroupBodyList stores the whole body when the context does not split
     * messages.
     */
    private static final String defaultMapKey = "nosplit";

    public EngineLog getLog() {
        return log;
    }

    public void setLog(EngineLog log) {
        this.log = log;
    }

    /**
     * 无字段配置构造消息
     *
     * @param context
     * @param messageContentConfigBo
     */
    public void noParamBuildInfo(EarlyWarnContext context, MessageContentConfigBo messageContentConfigBo, List<HRMessageInfo> hrMessageInfoList) {
        // One message covers every receiver of the context, and it is added to the list only when
        // at least one receiver exists.
        HRMessageInfo hrMessageInfo = new HRMessageInfo();

        List<WarnUserDataBo> warnUserDataBoList = context.getWarnUserDataBoList();
        if (CollectionUtils.isEmpty(warnUserDataBoList)) {
            return;
        }

        Map<Long, String> userIdNameMap = context.getUserIdNameMap();
        //生成唯一id
        hrMessageInfo.setId(String.valueOf(ORM.create().genLongId("hrcs_warnmsgpersist")));
        //接收人信息
        hrMessageInfo.setReceiverUserIds(warnUserDataBoList.stream().map(WarnUserDataBo::getReceiverUserId).collect(Collectors.toList()));
        // The display name comes from the first receiver only; the early return above guarantees
        // the list is not empty.
        hrMessageInfo.setRecName(userIdNameMap.get(hrMessageInfo.getReceiverUserIds().get(0)));
        //接收渠道信息
        hrMessageInfo.setChannel(messageContentConfigBo.getChannel());
        //消息标题
        hrMessageInfo.setTitle(messageContentConfigBo.getMsgTitle());
        // Content here is just the main part, HTML line breaks and the ending; configurations
        // without field variables get no table.
        String content = Objects.toString(messageContentConfigBo.getMsgMain(), "") + "  <br><br>  " + Objects.toString(messageContentConfigBo.getMsgEnd(), "");
        //消息内容
        hrMessageInfo.setContent(content);
        //消息主体
        hrMessageInfo.setMsgMain(messageContentConfigBo.getMsgMain());
        //消息结束部分
        hrMessageInfo.setMsgEnd(messageContentConfigBo.getMsgEnd());
        hrMessageInfoList.add(hrMessageInfo);
    }

    /**
     * 构造固定值系统参数
     *
     * @param content
     * @param fixedValueSysParamBo
     * @return
     */
    public String buildFixedValueSysParams(String content, FixedValueSysParamBo fixedValueSysParamBo) {
        // Empty content or a missing parameter object yields an empty string rather than null, so
        // callers can set the result straight on a message.
        if (StringUtils.isEmpty(content) || fixedValueSysParamBo == null) {
            return StringUtils.getEmpty();
        }
        //系统日期处理
        String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
        //内容
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_DATE.getName() + "\\]", sysDate);
        //系统时间处理
        String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
        //内容
        content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_TIME.getName() + "\\]", sysTime);
        return content;
    }

    /**
     * 构造预警消息正文
     *
     * @param hrMessageInfoList 消息列表
     */
    public void buildContent(List<HRMessageInfo> hrMessageInfoList) {
        //构造html内容
        MergeMsgHtmlContentBuilder mergeMsgHtmlContentBuilder = new MergeMsgHtmlContentBuilder();
        // HTML content is built first, and the plain-text builder then runs over the same
        // messages.
        mergeMsgHtmlContentBuilder.buildContent(hrMessageInfoList);
        //构造纯文本内容
        MergeMsgPlainContentBuilder mergeMsgPlainContentBuilder = new MergeMsgPlainContentBuilder();
        mergeMsgPlainContentBuilder.buildContent(hrMessageInfoList);
    }

    /**
     * 构造分组信息
     * @param commonFieldSNameTypes
     * @param body
     * @param context
     * @param userDateFormat
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public Map<String, DataSet> buildGroupBodyList(Map<String, String> commonFieldSNameTypes, DataSet body, EarlyWarnContext context, MsgUserDateFormatBo userDateFormat) {
        // A linked map keeps groups in insertion order.
        Map<String, DataSet> bodyListGroupMap = Maps.newLinkedHashMapWithExpectedSize(16);

        // Without splitting, the whole body goes under the single key nosplit, so callers see
        // exactly one group.
        if (!context.isSplitMsg()) {
            bodyListGroupMap.put(defaultMapKey, body);
            return bodyListGroupMap;
        }

        return bodyListGroupMap;
    }

    /**
     * 按维度构造分组信息
     *
     * @param commonFieldSNameTypes
     * @param bodyList
     * @param splitDimension
     * @param bodyListGroupMap
     * @param fieldFormatMap
     */
    public void buildGroupBodyListByDim(Map<String, String> commonFieldSNameTypes, List<Row> bodyList, String splitDimension,
                                        Map<String, List<Row>> bodyListGroupMap, Map<String, MsgFieldFormatBo> fieldFormatMap, MsgUserDateFormatBo userDateFormat) {
        // Each row is keyed by the formatted text of the split-dimension field, so rows whose
        // values format the same end up in one group. Rows keep their original order inside each
        // group.
        for (Row row : bodyList) {
            String fieldValue = MessageBuilderHelper.getInstance().getStringFieldName(commonFieldSNameTypes, splitDimension, row, fieldFormatMap, userDateFormat);
            List<Row> groupListRow = bodyListGroupMap.get(fieldValue);
            // A missing key and an empty list are both treated as absent, and a new list is put in
            // their place.
            if (CollectionUtils.isEmpty(groupListRow)) {
                groupListRow = Lists.newArrayListWithExpectedSize(10);
                bodyListGroupMap.put(fieldValue, groupListRow);
            }
            groupListRow.add(row);
        }
    }

    /**
     * 构造通用字段信息，只包含非表格的通用信息
     *
     * @param commonFields
     * @param content
     * @param commonFieldSNameTypes
     * @param rowList
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public String buildCommonFieldMapWithOutTable(List<String> commonFields, String content, Map<String, String> commonFieldSNameTypes,
                                                  List<Row> rowList, Map<String, MsgFieldFormatBo> dateFieldFormatMap, MsgUserDateFormatBo userDateFormat) {
        // With no common fields or no rows, the content is returned unchanged.
        if (CollectionUtils.isEmpty(commonFields) || CollectionUtils.isEmpty(rowList)) {
            return content;
        }
        String fieldName;
        for (String field : commonFields) {
            fieldName = field;
            // Only fields with a known type are replaced, and the type map is looked up with the
            // field as written, including any '#'.
            if (!StringUtils.isEmpty(fieldName) && commonFieldSNameTypes.containsKey(fieldName)) {
                StringBuilder sbValue = new StringBuilder();
                for (int i = 0; i < rowList.size(); i++) {
                    // '#' is removed to get the name read from each row, while the placeholder
                    // replaced below still uses the original field text.
                    fieldName = field.replaceAll("#", "");
                    String value = MessageBuilderHelper.getInstance().getStringFieldName(commonFieldSNameTypes, fieldName, rowList.get(i), dateFieldFormatMap, userDateFormat);
                    if (StringUtils.isBlank(value)) {
                        continue;
                    }
                    String tmpValue = sbValue.toString();
                    //多个值以顿号分隔
                    if (('\u3001' + tmpValue + '\u3001').indexOf('\u3001' + value + '\u3001') > -1) {
                        //该值已存在
                        continue;
                    }
                    // No separator goes before the first value actually written: if row 0 is blank
                    // and row 1 gives "X", the builder is still empty and "X" is appended alone.
                    if (i != 0 && StringUtils.isNotEmpty(tmpValue)) {
                        sbValue.append('\u3001');
                    }
                    sbValue.append(value);
                }
                String strFieldValue = sbValue.toString();
                // Every [field] occurrence receives the joined values, or an empty string when all
                // rows were blank.
                content = MessageBuilderHelper.getInstance().commonReplaceAll(content, "\\[" + field + "\\]", strFieldValue);
            }
        }
        return content;
    }

    /**
     * 发送无参数消息
     *
     * @param context
     */
    public void parseNoParamMessage(EarlyWarnContext context, List<MessageFieldTypesBo> messageFieldTypesBoList, List<HRMessageInfo> hrMessageInfoList) {
        // Each field-type entry is paired with every content configuration of the same channel,
        // compared ignoring case.
        for (MessageFieldTypesBo messageFieldTypesBo : messageFieldTypesBoList) {
            for (MessageContentConfigBo messageContentConfigBo : context.getMsgContentConfigList()) {
                if (!StringUtil.equalsIgnoreCase(messageFieldTypesBo.getChannel(), messageContentConfigBo.getChannel())) {
                    continue;
                }
                //如果包含字段变量
                if (MessageBuilderHelper.getInstance().hasFieldVariable(messageFieldTypesBo, true)) {
                    //不是无参数库表
                    continue;
                }
                //如果表无参数字段，直接构造
                this.noParamBuildInfo(context, messageContentConfigBo, hrMessageInfoList);
            }
        }
        // Marking the call as both first and last makes sendMessage build the send list and send
        // in one pass; the list is cleared afterwards so these messages are not built into a later
        // send.
        if (hrMessageInfoList.size() > 0) {
            context.setFirst(true);
            context.setLast(true);
            sendMessage(context, log);
            hrMessageInfoList.clear();
        }
    }

    /**
     * 获取渠道固定值系统参数的消息体并按渠道分类缓存
     *
     * @param context
     * @param messageFieldTypesBoList
     * @param receiverUserId
     * @param channelMessageField
     * @param channelMessageInfo
     */
    public void buildChannelMessageInfo(EarlyWarnContext context, List<MessageFieldTypesBo> messageFieldTypesBoList, Long receiverUserId,
                                        Map<String, MessageFieldTypesBo> channelMessageField, Map<String, HRMessageInfo> channelMessageInfo) {
        // Fills two maps keyed by channel: the field-type entry, and a message whose date and time
        // placeholders are resolved for the given receiver. A later entry with the same channel
        // replaces an earlier one.
        for (MessageFieldTypesBo messageFieldTypesBo : messageFieldTypesBoList) {
            for (MessageContentConfigBo messageContentConfigBo : context.getMsgContentConfigList()) {
                if (!StringUtil.equalsIgnoreCase(messageFieldTypesBo.getChannel(), messageContentConfigBo.getChannel())) {
                    continue;
                }
                //如果不包含字段变量，必须要固定值参数才处理:
                if (!MessageBuilderHelper.getInstance().hasFieldVariable(messageFieldTypesBo, true)) {
                    //不是固定值系统参数库表
                    break;
                }
                //构造固定值系统参数消息体
                HRMessageInfo hrMessageInfo = buildFixedValueSysParams(context, messageContentConfigBo, receiverUserId);
                channelMessageField.put(messageFieldTypesBo.getChannel(), messageFieldTypesBo);
                channelMessageInfo.put(messageFieldTypesBo.getChannel(), hrMessageInfo);
            }
        }
    }

    /**
     * 构造固定值系统参数消息体
     */
    private HRMessageInfo buildFixedValueSysParams(EarlyWarnContext context, MessageContentConfigBo messageContentConfigBo, Long receiverUserId) {
        // msgTable is the configuration's own list: its entries get field values set below and
        // become the message's first table row without copying, so message and configuration share
        // these objects.
        List<MessageTableConfigBo> msgTable = messageContentConfigBo.getMsgTable();
        String msgTitle = messageContentConfigBo.getMsgTitle();
        String msgMain = messageContentConfigBo.getMsgMain();
        String msgEnd = messageContentConfigBo.getMsgEnd();
        HRMessageInfo hrMessageInfo = new HRMessageInfo();

        hrMessageInfo.setChannel(messageContentConfigBo.getChannel());
        //生成唯一id
        hrMessageInfo.setId(String.valueOf(ORM.create().genLongId("hrcs_warnmsgpersist")));
        //根据用户时区拿到当前系统日期
        Date date = HRDateTimeUtils.curUserDateBos(receiverUserId);
        FixedValueSysParamBo fixedValueSysParamBo = new FixedValueSysParamBo();
        fixedValueSysParamBo.setSysDate(date);
        //消息标题
        msgTitle = this.buildFixedValueSysParams(msgTitle, fixedValueSysParamBo);
        hrMessageInfo.setTitle(msgTitle);
        //消息主体
        msgMain = this.buildFixedValueSysParams(msgMain, fixedValueSysParamBo);
        hrMessageInfo.setMsgMain(msgMain);

        //消息结束部分
        msgEnd = this.buildFixedValueSysParams(msgEnd, fixedValueSysParamBo);
        hrMessageInfo.setMsgEnd(msgEnd);
        //消息表格
        this.buildTableFixedValueSysParam(msgTable, fixedValueSysParamBo, context.getTotal());
        List<List<MessageTableConfigBo>> msgTableLists = Lists.newArrayListWithExpectedSize(10);
        msgTableLists.add(msgTable);
        hrMessageInfo.setMsgTableLists(msgTableLists);
        return hrMessageInfo;
    }

    //构造表格固定值系统参数
    private void buildTableFixedValueSysParam(List<MessageTableConfigBo> msgTable, FixedValueSysParamBo fixedValueSysParamBo, long total) {
        if (CollectionUtils.isEmpty(msgTable) || fixedValueSysParamBo == null) {
            return;
        }
        String fieldName;
        String fieldValue;
        for (MessageTableConfigBo messageTableConfigBo : msgTable) {
            fieldName = messageTableConfigBo.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                continue;
            }
            // A column's value defaults to its field name. Only the system date and time columns
            // are computed: the name is wrapped as "[name]" and run through the same replacement
            // used for text, becoming the formatted date or time.
            fieldValue = fieldName;
            if (fieldName.equals(WarnMsgSysParamEnum.SYS_DATE.getName()) || fieldName.equals(WarnMsgSysParamEnum.SYS_TIME.getName())) {
                fieldValue = "[" + fieldName + "]";
                fieldValue = this.buildFixedValueSysParams(fieldValue, fixedValueSysParamBo);
            }
            messageTableConfigBo.setFieldValue(fieldValue);
        }
    }

    //发送消息
    public void sendMessage(EarlyWarnContext context, EngineLog log) {
        // Persisting happens before anything is sent; a storage failure is only logged with its
        // stack trace and does not stop the rest of the method.
        try {
            context.getMessageStorageService().storeMessage(context, log);
            // The message head is updated only on the last call, when a total field is configured
            // and messages are queued.
            if (context.isHasTotalField() && context.isLast() && CollectionUtils.isNotEmpty(context.getSendMessageInfoList())) {
                context.getMessageStorageService().updateStoreMessageHead(context, log);
            }
        } catch (Exception exception) {
            String error = ExceptionUtils.getStackTrace(exception);
            log.logRecord(context.getActionTag(), MessageFormat.format(
                    ResManager.loadKDString("持久化消息失败，错误信息：{0}", "MessageProcessor_9", "hrmp-hrcs-warn-business", new Object[0]), error));
        }
        //通过上下文判定是否需要发送还是放入批量发送集合里面
        if (context.isFirst()) {
            //增加poke test操作标识
            if (WarnScheduleOperationType.PokeTest.toString().equals(context.getOperationType())) {
                if (CollectionUtils.isEmpty(context.getSendMessageInfoList())) {
                    this.buildSendMessage(context);
                } else {
                    context.getSendMessageInfoList().addAll(context.getHrMessageInfoList());
                }
                context.setMsgTotal(context.getSendMessageInfoList().size());
                context.setProgress(context.getProgress() + 75d / context.getUserCount());
            } else {
                this.buildSendMessage(context);
            }
        }

        //增加poke test操作标识
        if (WarnScheduleOperationType.PokeTest.toString().equals(context.getOperationType())) {
            try {
                //生成excel文件
                context.getExcelBuilder().export(context);
            } catch (IOException ex) {
                throw new KDBizException(ex.getMessage());
            }
            return;
        }
        //不是最后一个，下面不需要执行，直接return
        if (!context.isLast()) {
            return;
        }
        //发送请求，获取发送结果
        Map<String, Object> result = MessageSender.getInstance().sendMessage(context);
        if (result != null) {
            Boolean isSuccess = (Boolean) result.get("success");
            //判断正确与否
            if (isSuccess == null || isSuccess) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                List<Long> successMsgIds = (List<Long>) data.get("successMsgIds");
                log.logRecord(context.getActionTag(), String.format(ResManager.loadKDString("成功发送消息%s条", "MessageProcessor_5", "hrmp-hrcs-warn-business", new Object[0]), successMsgIds.size()));
            } else {
                // On failure the description, or an empty string if it is missing, is logged and
                // then thrown as KDBizException.
                String errorMsg = (String) result.get("description");
                if (StringUtils.isEmpty(errorMsg)) {
                    errorMsg = "";
                }
                log.logRecord(context.getActionTag(), String.format(ResManager.loadKDString("发送消息失败，错误信息：“%s”。", "MessageProcessor_6", "hrmp-hrcs-warn-business", new Object[0]), errorMsg));
                throw new KDBizException(errorMsg);
            }
        }
    }

    //构造待发送消息集合
    private void buildSendMessage(EarlyWarnContext context) {
        // Messages are copied into a new list, so clearing the context's message list later leaves
        // the send list intact.
        List<HRMessageInfo> sendMessageInfoList = Lists.newArrayListWithExpectedSize(10);
        sendMessageInfoList.addAll(context.getHrMessageInfoList());
        context.setSendMessageInfoList(sendMessageInfoList);
    }
}
