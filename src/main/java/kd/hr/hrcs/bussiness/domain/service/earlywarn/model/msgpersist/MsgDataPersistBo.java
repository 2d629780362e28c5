/*
 * Builds and carries the stored form of one early-warning message: log and scheme ids, channel,
 * title, main text and end text, plus a table head, data rows and receivers. The static
 * buildPersistBo fills a new instance from an EarlyWarnContext and an HRMessageInfo. The first
 * table line of the message becomes the head. Every line, the first included, also becomes a data
 * row whose cells are normalised by the type of the head field at the same position. Receiver ids
 * become receiver entries named through the context's user map. The head must exist before rows
 * are built, because each row reads its column types from it.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;
import kd.hr.hbp.common.model.warn.MsgDataRowBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

public class MsgDataPersistBo {

    private static final Log LOGGER = LogFactory.getLog(MsgDataPersistBo.class);

    /**
     * String form of the context's early-warn log id.
     */
    private String logId;

    /**
     * Parsed from the warn scheme's primary key.
     */
    private long warnSchemeId;

    private String channel;

    /**
     * 消息数据的表头
     */
    private List<MsgDataHeadFieldBo> msgDataHeadFieldBos;
    /**
     * 消息数据的行
     */
    private List<MsgDataRowBo> msgDataRowBos;

    /**
     * 接受者集合
     */
    private List<MsgDataReceiverBo> receiverBos;
    /**
     * 消息标题
     */
    private String msgTitle;
    /**
     * 消息内容
     */
    private String msgMain;
    /**
     * 消息尾部
     */
    private String msgEnd;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public long getWarnSchemeId() {
        return warnSchemeId;
    }

    public void setWarnSchemeId(long warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public List<MsgDataReceiverBo> getReceiverBos() {
        return receiverBos;
    }

    public void setReceiverBos(List<MsgDataReceiverBo> receiverBos) {
        this.receiverBos = receiverBos;
    }

    public List<MsgDataHeadFieldBo> getMsgDataHeadFieldBos() {
        return msgDataHeadFieldBos;
    }

    public void setMsgDataHeadFieldBos(List<MsgDataHeadFieldBo> msgDataHeadFieldBos) {
        this.msgDataHeadFieldBos = msgDataHeadFieldBos;
    }

    public List<MsgDataRowBo> getMsgDataRowBos() {
        return msgDataRowBos;
    }

    public void setMsgDataRowBos(List<MsgDataRowBo> msgDataRowBos) {
        this.msgDataRowBos = msgDataRowBos;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgMain() {
        return msgMain;
    }

    public void setMsgMain(String msgMain) {
        this.msgMain = msgMain;
    }

    public String getMsgEnd() {
        return msgEnd;
    }

    public void setMsgEnd(String msgEnd) {
        this.msgEnd = msgEnd;
    }

    /**
     * 构建预警消息的持久化数据：表头、数据行和接收者
     */
    public static MsgDataPersistBo buildPersistBo(EarlyWarnContext context,
                                                 HRMessageInfo messageInfo, boolean buildRowData) {
        // Maps are keyed by field alias and field number; on a duplicate key the merge function
        // (x, y) -> y keeps the later entry.
        List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
        Map<String, QueryFieldCommonBo> queryFieldCommonBoMap = queryFieldList.stream().collect(Collectors.toMap(
                QueryFieldCommonBo::getFieldAlias, Function.identity(), (x, y) -> y));
        List<WarnCalFieldBo> calFieldList = context.getCalFieldList();
        Map<String, WarnCalFieldBo> warnCalFieldBoMap = calFieldList.stream().collect(Collectors.toMap(
                WarnCalFieldBo::getFieldNumber, Function.identity(), (x, y) -> y));
        Map<String, MsgFieldFormatBo> fieldFormatBoMap = context.getFieldFormatBoMap();
        MsgDataPersistBo msgDataPersistBo = new MsgDataPersistBo();
        // 日志表的id
        msgDataPersistBo.setLogId(String.valueOf(context.getEarlyWarnLogId()));
        // The key is turned into text and parsed, so a key whose text is not a long throws
        // NumberFormatException.
        msgDataPersistBo.setWarnSchemeId(Long.parseLong(String.valueOf(context.getWarnScheme().getPkValue())));
        msgDataPersistBo.setMsgTitle(messageInfo.getTitle());
        msgDataPersistBo.setMsgMain(messageInfo.getMsgMain());
        msgDataPersistBo.setMsgEnd(messageInfo.getMsgEnd());
        msgDataPersistBo.setChannel(messageInfo.getChannel());
        // 构建数据行
        if (buildRowData) {
            List<List<MessageTableConfigBo>> msgTableLists = messageInfo.getMsgTableLists();
            // With no table lines, head and rows stay null, but receivers are still built below.
            if (msgTableLists != null && !msgTableLists.isEmpty()) {
                //fieldName,重复的个数
                Map<String, Integer> fieldAliasMap = Maps.newHashMapWithExpectedSize(msgTableLists.size());
                List<MsgDataRowBo> rowDataBos = Lists.newArrayListWithExpectedSize(msgTableLists.size());
                for (int line = 0; line < msgTableLists.size(); line++) {
                    // 首行构建表头
                    if (line == 0) {
                        List<MessageTableConfigBo> messageHeadConfigBos = msgTableLists.get(line);
                        if (messageHeadConfigBos != null && !messageHeadConfigBos.isEmpty()) {
                            List<MsgDataHeadFieldBo> msgDataHeadFieldBos = Lists.newArrayListWithExpectedSize(messageHeadConfigBos.size());
                            for (MessageTableConfigBo headConfigBo : messageHeadConfigBos) {
                                MsgDataHeadFieldBo msgDataHeadFieldBo = new MsgDataHeadFieldBo();
                                // Only the first "#" is removed to get the field number, e.g.
                                // "#age" becomes "age"; the raw name is still used for the format
                                // lookup.
                                String fieldNumber = headConfigBo.getFieldName().replaceFirst("#", "");
                                String fieldAlias = fieldNumber;
                                msgDataHeadFieldBo.setFieldNumber(fieldNumber);
                                // Repeated columns get numbered aliases: three "#age" columns give
                                // age (stored 0), age_1 (0 raised to 1) and age_2 (1 raised to 2),
                                // so aliases stay unique.
                                Integer fieldDupCount = fieldAliasMap.get(fieldNumber);
                                if (fieldDupCount != null) {
                                    fieldAlias += "_" + ++fieldDupCount;
                                    fieldAliasMap.put(fieldNumber, fieldDupCount);
                                } else {
                                    fieldAliasMap.put(fieldNumber, 0);
                                }
                                // Every alias, numbered or not, carries the "field_prefix_"
                                // prefix.
                                msgDataHeadFieldBo.setFieldAlias("field_prefix_" + fieldAlias);
                                msgDataHeadFieldBo.setFieldName(headConfigBo.getLineTitle());
                                // Lookup uses the stripped field number, not the numbered alias.
                                // Query fields win over calculated fields, and a field found in
                                // neither is typed STRING.
                                QueryFieldCommonBo queryFieldCommonBo = queryFieldCommonBoMap.get(msgDataHeadFieldBo.getFieldNumber());
                                if (queryFieldCommonBo != null) {
                                    msgDataHeadFieldBo.setDataType(queryFieldCommonBo.getValueType());
                                    msgDataHeadFieldBo.setControlType(queryFieldCommonBo.getControlType());
                                    msgDataHeadFieldBo.setComplexType(queryFieldCommonBo.getComplexType());
                                    msgDataHeadFieldBo.setFieldPath(queryFieldCommonBo.getFieldPath());
                                    msgDataHeadFieldBo.setEntityNumber(queryFieldCommonBo.getEntityNumber());
                                    msgDataHeadFieldBo.setBaseDataNum(queryFieldCommonBo.getBaseDataNum());
                                    if (HRStringUtils.isNotEmpty(queryFieldCommonBo.getEntityNumber())) {
                                        // Removes the leading entity number and dot from the path
                                        // once, e.g. entity "e" with path "e.name" leaves "name".
                                        msgDataHeadFieldBo.setFieldPath(queryFieldCommonBo.getFieldPath().replaceFirst(queryFieldCommonBo.getEntityNumber() + ".", ""));
                                    }
                                } else {
                                    WarnCalFieldBo warnCalFieldBo = warnCalFieldBoMap.get(msgDataHeadFieldBo.getFieldNumber());
                                    if (warnCalFieldBo != null) {
                                        msgDataHeadFieldBo.setDataType(warnCalFieldBo.getValueType());
                                    } else {
                                        msgDataHeadFieldBo.setDataType(DataTypeEnum.STRING.getDataTypeKey());
                                    }
                                }

                                // Keyed by the raw field name with its "#", unlike the lookups
                                // above; without an entry, precision, scale, mask and date formats
                                // stay unset.
                                MsgFieldFormatBo fieldFormatBo = fieldFormatBoMap.get(headConfigBo.getFieldName());
                                if (fieldFormatBo != null) {
                                    msgDataHeadFieldBo.setPrecision(fieldFormatBo.getPrecision());
                                    msgDataHeadFieldBo.setScale(fieldFormatBo.getScale());
                                    msgDataHeadFieldBo.setMask(fieldFormatBo.getMask());
                                    msgDataHeadFieldBo.setDisplayDateFormatString(fieldFormatBo.getDisplayFormatString());
                                    msgDataHeadFieldBo.setDateShowFormatMask(fieldFormatBo.getDateShowFormatMask());
                                    msgDataHeadFieldBo.setZeroShow(fieldFormatBo.isZeroShow());
                                }
                                msgDataHeadFieldBos.add(msgDataHeadFieldBo);
                            }
                            LOGGER.info("setMsgDataHeadFieldBos_{}", msgDataHeadFieldBos);
                            // Set only when the first line is non-empty; a null or empty first
                            // line leaves no head for the rows below.
                            msgDataPersistBo.setMsgDataHeadFieldBos(msgDataHeadFieldBos);
                        }
                    }
                    // 每行构建数据
                    List<MessageTableConfigBo> messageDataBos = msgTableLists.get(line);
                    if (messageDataBos != null) {
                        // Cells are matched to head fields by position, so each row needs a head
                        // and no more cells than the head has fields, or get fails.
                        List<MsgDataHeadFieldBo> msgDataHeadFieldBos = msgDataPersistBo.getMsgDataHeadFieldBos();
                        MsgDataRowBo rowBo = new MsgDataRowBo();
                        List<String> columnData = Lists.newArrayListWithExpectedSize(messageDataBos.size());
                        for (int index = 0; index < messageDataBos.size(); index++) {
                            MessageTableConfigBo messageDataBo = messageDataBos.get(index);
                            MsgDataHeadFieldBo msgDataHeadFieldBo = msgDataHeadFieldBos.get(index);
                            String fieldValue = messageDataBo.getFieldValue();
                            //boolean、是否
                            if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())) {
                                String yes = ResManager.loadKDString("是", "MsgDataPersistBo_0", "hrmp-hrcs-warn-business", new Object[0]);
                                if (fieldValue == null) {
                                    fieldValue = String.valueOf(false);
                                } else {
                                    // 是 or true (a boolean cell holds true/false)
                                    fieldValue = String.valueOf((yes.equals(fieldValue) || Boolean.parseBoolean(fieldValue)));
                                }
                            }
                            //datetime、日期
                            else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(msgDataHeadFieldBo.getDataType())) {
                                Object originalValue = messageDataBo.getOriginalValue();
                                if (originalValue instanceof Date) {
                                    fieldValue = String.valueOf(((Date) originalValue).getTime());
                                }
                            }
                            // 时间
                            else if (FieldControlType.TIME.getValue().equals(msgDataHeadFieldBo.getControlType())) {
                                Object originalValue = messageDataBo.getOriginalValue();
                                if (originalValue instanceof Integer) {
                                    fieldValue = String.valueOf(originalValue);
                                }
                            }
                            // Cells of all other types keep the display text, which may be null.
                            columnData.add(fieldValue);
                        }
                        rowBo.setColumnData(columnData);
                        rowDataBos.add(rowBo);
                    }
                }
                // Rows are set even when the head was empty, so the row count always equals the
                // number of non-null table lines.
                msgDataPersistBo.setMsgDataRowBos(rowDataBos);
            }

            // Receivers are built only on the buildRowData path, whether or not the message has a
            // table.
            List<Long> receiverUserIds = messageInfo.getReceiverUserIds();
            if (receiverUserIds != null && !receiverUserIds.isEmpty()) {
                // removeIf edits the list returned by getReceiverUserIds in place, dropping null
                // ids first so the zero check cannot unbox a null.
                receiverUserIds.removeIf(Objects::isNull);
                receiverUserIds.removeIf(id -> id.longValue() == 0L);
                // If every id was null or zero, this leaves an empty list rather than null.
                List<MsgDataReceiverBo> receiverBos = Lists.newArrayListWithExpectedSize(receiverUserIds.size());
                for (Long receiverUserId : receiverUserIds) {
                    MsgDataReceiverBo receiverBo = new MsgDataReceiverBo();
                    receiverBo.setReceiverId(String.valueOf(receiverUserId));
                    // The name is null when the context's user map has no entry for the id; the id
                    // is still kept as text.
                    String userName = context.getUserIdNameMap().get(receiverUserId);
                    receiverBo.setReceiverName(userName);
                    receiverBos.add(receiverBo);
                }
                msgDataPersistBo.setReceiverBos(receiverBos);
            }
        }
        return msgDataPersistBo;
    }

    /**
     * Lists every field except channel.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public String toString() {
        return "MsgDataPersistBo{" +
                "logId='" + logId + '\'' +
                ", warnSchemeId=" + warnSchemeId +
                ", msgDataHeadFieldBos=" + msgDataHeadFieldBos +
                ", msgDataRowBos=" + msgDataRowBos +
                ", receiverBos=" + receiverBos +
                ", msgTitle='" + msgTitle + '\'' +
                ", msgMain='" + msgMain + '\'' +
                ", msgEnd='" + msgEnd + '\'' +
                '}';
    }
}
