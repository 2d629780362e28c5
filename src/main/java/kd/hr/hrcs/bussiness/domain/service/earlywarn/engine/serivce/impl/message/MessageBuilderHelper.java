/*
 * Turns early-warning message configuration records into per-channel content configs, sorts the
 * placeholders found in message text into kinds, and fills those placeholders with system values,
 * recipient names and formatted row values. buildMsgConf produces the configs that
 * buildMsgFieldsTypes later reads back from the context, and its field classification drives
 * hasSysParamWithUser and buildSysParamsUserList, which put in the recipient name. getAllFieldType
 * and getFieldFormatBoMap build maps keyed by "#" plus the field alias, which getStringFieldName
 * reads together with the user formats from getUserDateFormatBo. All text substitution goes
 * through commonReplaceAll, which treats its pattern as a regular expression. The class is a
 * lazily created singleton that holds no mutable state of its own.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.service.ServiceFactory;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.MsgFieldsTypes;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgUserDateFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.systemparam.SystemParamCalc;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.util.StringTemplateParser;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.FixedValueSysParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageFieldTypesBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageTableConfigBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnMsgSysParamEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

import org.joda.time.DateTime;

/**
 * 消息构造帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class MessageBuilderHelper {

    /**
     * Shared logger for date-formatting failures and for failed regex replacements.
     */
    public static final Log log = LogFactory.getLog(MessageBuilderHelper.class);

    /**
     * Private so that instances come only from getInstance.
     */
    private MessageBuilderHelper() {

    }

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile MessageBuilderHelper service = null;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static MessageBuilderHelper getInstance() {
        if (service == null) {
            synchronized (MessageBuilderHelper.class) {
                if (service == null) {
                    service = new MessageBuilderHelper();
                }
            }
        }
        return service;
    }

    /**
     * 构造默认的消息内容定义
     *
     * @param schemeTableConfigMap
     * @param warnMsgConfArr
     * @return
     */
    public List<MessageContentConfigBo> buildMsgConf(Map<String, List<DynamicObject>> schemeTableConfigMap, DynamicObject[] warnMsgConfArr) {

        // A null or empty config array yields an immutable empty list, so callers must not add to
        // the result.
        if (warnMsgConfArr == null || warnMsgConfArr.length == 0) {
            return Collections.emptyList();
        }

        // One content config is built per message config record, kept in array order.
        List<MessageContentConfigBo> msgContentConfigList = Lists.newArrayListWithExpectedSize(warnMsgConfArr.length);
        for (DynamicObject warnMsgConf : warnMsgConfArr) {
            MessageContentConfigBo messageContentConfigBo = new MessageContentConfigBo();
            messageContentConfigBo.setChannel(warnMsgConf.getString("channel"));
            messageContentConfigBo.setMsgTitle(warnMsgConf.getString("msgtitle"));
            messageContentConfigBo.setMsgMain(warnMsgConf.getString("msgmain"));
            messageContentConfigBo.setMsgEnd(warnMsgConf.getString("msgconclusion"));
            messageContentConfigBo.setMsgTableTitle(warnMsgConf.getString("msgtabletitle"));

            // 消息字段配置行
            if (schemeTableConfigMap.containsKey(warnMsgConf.getString("channel"))) {
                // Table rows are looked up by this record's channel. When the map has no entry for
                // the channel, setMsgTable is never called for this config.
                List<DynamicObject> tableConfigDyns = schemeTableConfigMap.get(warnMsgConf.getString("channel"));
                List<MessageTableConfigBo> msgTable = Lists.newArrayListWithExpectedSize(tableConfigDyns.size());
                for (DynamicObject tableConfigDyn : tableConfigDyns) {
                    // Rows with an empty title line are dropped even if they name a data field. A
                    // row with a title but an empty data field is kept.
                    if (HRStringUtils.isEmpty(tableConfigDyn.getString("titleline"))) {
                        continue;
                    }
                    MessageTableConfigBo messageTableConfigBo = new MessageTableConfigBo();
                    messageTableConfigBo.setLineTitle(tableConfigDyn.getString("titleline"));
                    messageTableConfigBo.setFieldName(tableConfigDyn.getString("dataline"));
                    msgTable.add(messageTableConfigBo);
                }
                messageContentConfigBo.setMsgTable(msgTable);
            }
            msgContentConfigList.add(messageContentConfigBo);
        }
        return msgContentConfigList;
    }

    /**
     * 构建预警消息模板字段配置信息
     *
     * @param context
     * @return
     */
    public List<MessageFieldTypesBo> buildMsgFieldsTypes(EarlyWarnContext context) {
        List<MessageFieldTypesBo> messageFieldTypesBoList = Lists.newArrayListWithExpectedSize(10);

        // One parser is reused for the title, main text and ending of every channel.
        StringTemplateParser parser = new StringTemplateParser();
        List<MessageContentConfigBo> msgContentConfigList = context.getMsgContentConfigList();
        for (MessageContentConfigBo contentConfigBo : msgContentConfigList) {
            List<String> titleFields = parser.parseFields(contentConfigBo.getMsgTitle());
            List<String> mainFields = parser.parseFields(contentConfigBo.getMsgMain());
            List<String> endFields = parser.parseFields(contentConfigBo.getMsgEnd());
            // Each text part is classified on its own. buildMsgFieldsTypes returns null for a part
            // with no placeholders, so the title, main and end types on the result may be null.
            MsgFieldsTypes msgFieldsTypesTitle = buildMsgFieldsTypes(titleFields);
            MsgFieldsTypes msgFieldsTypesMain = buildMsgFieldsTypes(mainFields);
            MsgFieldsTypes msgFieldsTypesEnd = buildMsgFieldsTypes(endFields);
            MessageFieldTypesBo messageFieldTypesBo = new MessageFieldTypesBo();
            messageFieldTypesBo.setChannel(contentConfigBo.getChannel());
            messageFieldTypesBo.setMsgFieldsTypesTitle(msgFieldsTypesTitle);
            messageFieldTypesBo.setMsgFieldsTypesMain(msgFieldsTypesMain);
            messageFieldTypesBo.setMsgFieldsTypesEnd(msgFieldsTypesEnd);

            // 表格字段配置
            List<MessageTableConfigBo> messageTableConfigBos = contentConfigBo.getMsgTable();
            if (CollectionUtils.isNotEmpty(messageTableConfigBos)) {
                // Table fields come from the configured field names of the table rows, not from
                // parsing text. Empty names are dropped, and if none remain the table types are
                // never set.
                List<String> tableFields = Lists.newArrayListWithExpectedSize(10);
                for (MessageTableConfigBo messageTableConfigBo : messageTableConfigBos) {
                    String field = messageTableConfigBo.getFieldName();
                    if (StringUtils.isNotEmpty(field)) {
                        tableFields.add(field);
                    }
                }
                if (CollectionUtils.isNotEmpty(tableFields)) {
                    MsgFieldsTypes msgFieldsTypesTable = buildMsgFieldsTypes(tableFields);
                    messageFieldTypesBo.setMsgFieldsTypesTable(msgFieldsTypesTable);
                }
            }
            // One result is added per content config, in the same order as the context list.
            messageFieldTypesBoList.add(messageFieldTypesBo);
        }

        return messageFieldTypesBoList;
    }

    /**
     * Returns true when any of the four parts holds at least one placeholder of any kind, with
     * null parts counting as empty. The isMergeMsg flag plays no part in the result.
     */
    public boolean hasFieldVariable(MessageFieldTypesBo messageFieldTypesBo, boolean isMergeMsg) {
        if (messageFieldTypesBo == null) {
            return false;
        }

        MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
        MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
        MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
        MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();

        if ((msgFieldsTypesTitle != null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getAllFields()))
                || (msgFieldsTypesMain != null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getAllFields()))
                || (msgFieldsTypesEnd != null && !CollectionUtils.isEmpty(msgFieldsTypesEnd.getAllFields()))
                || (msgFieldsTypesTable != null && !CollectionUtils.isEmpty(msgFieldsTypesTable.getAllFields()))
        ) {
            return true;
        }

        return false;
    }

    /**
     * Looks only for the receiver-name parameter. In merge mode all four parts are checked;
     * otherwise only title and main are checked. This mirrors buildSysParamUser, which rewrites
     * the ending and table rows only in merge mode.
     */
    public boolean hasSysParamWithUser(MessageFieldTypesBo messageFieldTypesBo, boolean isMergeMsg) {
        if (messageFieldTypesBo == null) {
            return false;
        }

        MsgFieldsTypes msgFieldsTypesTitle = messageFieldTypesBo.getMsgFieldsTypesTitle();
        MsgFieldsTypes msgFieldsTypesMain = messageFieldTypesBo.getMsgFieldsTypesMain();
        if (isMergeMsg) {
            MsgFieldsTypes msgFieldsTypesEnd = messageFieldTypesBo.getMsgFieldsTypesEnd();
            MsgFieldsTypes msgFieldsTypesTable = messageFieldTypesBo.getMsgFieldsTypesTable();

            if ((msgFieldsTypesTitle != null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getSysParamWithUser()))
                    || (msgFieldsTypesMain != null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getSysParamWithUser()))
                    || (msgFieldsTypesEnd != null && !CollectionUtils.isEmpty(msgFieldsTypesEnd.getSysParamWithUser()))
                    || (msgFieldsTypesTable != null && !CollectionUtils.isEmpty(msgFieldsTypesTable.getSysParamWithUser()))
            ) {
                return true;
            }
        } else {
            if ((msgFieldsTypesTitle != null && !CollectionUtils.isEmpty(msgFieldsTypesTitle.getSysParamWithUser()))
                    || (msgFieldsTypesMain != null && !CollectionUtils.isEmpty(msgFieldsTypesMain.getSysParamWithUser()))
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * 设置消息的消息收件人
     *
     * @param context
     * @param hrMessageInfoList
     * @param channelMessageField
     */
    public void buildSysParamsUserList(EarlyWarnContext context, List<HRMessageInfo> hrMessageInfoList, Map<String, MessageFieldTypesBo> channelMessageField) {
        // All recipient ids are gathered only to detect the case where no message has a recipient.
        // In that case nothing is changed, not even recName.
        Set<Long> receiverUserIds = Sets.newHashSetWithExpectedSize(16);
        hrMessageInfoList.stream().forEach(e -> receiverUserIds.addAll(e.getReceiverUserIds()));
        if (CollectionUtils.isEmpty(receiverUserIds)) {
            return;
        }

        Map<Long, String> userIdNameMap = context.getUserIdNameMap();

        MessageFieldTypesBo messageFieldTypesBo;
        // Fixed at true here, so the ending and table rows are always part of both the check and
        // the replacement.
        boolean isMergeMsg = true;
        for (HRMessageInfo hrMessageInfo : hrMessageInfoList) {
            // The channel config is looked up by the message's channel. The recipient name is set
            // from the first recipient id before the null check, so messages on unconfigured
            // channels still get a name. Each message needs at least one recipient id because
            // index 0 is read.
            messageFieldTypesBo = channelMessageField.get(hrMessageInfo.getChannel());

            // 系统参数 收件人名字
            hrMessageInfo.setRecName(userIdNameMap.get(hrMessageInfo.getReceiverUserIds().get(0)));
            if (messageFieldTypesBo == null) {
                continue;
            }

            // 是否应用了系统参数中的收件人名
            boolean hasSysParamWithUser = getInstance().hasSysParamWithUser(messageFieldTypesBo, isMergeMsg);
            if (!hasSysParamWithUser) {
                continue;
            }

            // Only the first recipient's name is used. If the name map has no entry for that id,
            // commonReplaceAll blanks the marker instead of leaving it.
            getInstance().buildSysParamUser(userIdNameMap.get(hrMessageInfo.getReceiverUserIds().get(0)), hrMessageInfo, isMergeMsg);
        }
    }

    /**
     * 使用真实的用户名替换消息的收件人
     *
     * @param userName
     * @param hrMessageInfo
     * @param isMergeMsg
     */
    private void buildSysParamUser(String userName, HRMessageInfo hrMessageInfo, boolean isMergeMsg) {
        // The escaped brackets make the pattern match the literal bracketed marker, for example
        // "[N]" for a parameter named N, rather than a regex character class.
        String receiverName = "\\[" + WarnMsgSysParamEnum.RECEIVER_NAME.getName() + "\\]";
        String msgTitle = hrMessageInfo.getTitle();
        if (StringUtils.isNotEmpty(msgTitle)) {
            // The emptiness check keeps a null title null, because commonReplaceAll would turn
            // empty input into "".
            hrMessageInfo.setTitle(commonReplaceAll(msgTitle, receiverName, userName));
        }
        String msgMain = hrMessageInfo.getMsgMain();
        if (StringUtils.isNotEmpty(msgMain)) {
            hrMessageInfo.setMsgMain(commonReplaceAll(msgMain, receiverName, userName));
        }
        if (isMergeMsg) {

            String msgEnd = hrMessageInfo.getMsgEnd();
            if (StringUtils.isNotEmpty(msgEnd)) {
                hrMessageInfo.setMsgEnd(commonReplaceAll(msgEnd, receiverName, userName));
            }

            // Table rows get no text replacement. Instead, every row in every table list whose
            // field name equals the receiver-name parameter has its value set to the user name.
            List<List<MessageTableConfigBo>> msgTableLists = hrMessageInfo.getMsgTableLists();
            if (CollectionUtils.isEmpty(msgTableLists)) {
                return;
            }
            for (List<MessageTableConfigBo> msgTable : msgTableLists) {
                for (MessageTableConfigBo messageTableConfigBo : msgTable) {
                    String fieldName = messageTableConfigBo.getFieldName();
                    if (WarnMsgSysParamEnum.RECEIVER_NAME.getName().equals(fieldName)) {
                        messageTableConfigBo.setFieldValue(userName);
                    }
                }
            }
        }

    }

    /**
     * Returns null rather than an empty object for a null or empty list. allFields keeps every
     * entry, including empty ones and fixed parameters, and the two sublists are created only when
     * needed, so each stays null when nothing fits it. Example: fields [receiver-name, "#age",
     * total] give allFields of three entries, sysParamWithUser [receiver-name] and commonFields
     * ["#age"].
     */
    public MsgFieldsTypes buildMsgFieldsTypes(List<String> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }
        MsgFieldsTypes msgFieldsTypes = new MsgFieldsTypes();
        msgFieldsTypes.setAllFields(fields);
        for (String field : fields) {
            if (StringUtils.isEmpty(field)) {
                continue;
            }

            // Total, system date and system time get no sublist because they are filled by
            // buildSysParamDataCount and buildFixedValueSysParam, which need no per-user or
            // per-row data.
            if (field.equals(WarnMsgSysParamEnum.TOTAL.getName()) || field.equals(WarnMsgSysParamEnum.SYS_DATE.getName()) || field.equals(WarnMsgSysParamEnum.SYS_TIME.getName())) {
                continue;
            }

            if (field.equals(WarnMsgSysParamEnum.RECEIVER_NAME.getName())) {
                List<String> sysParamWithUser = msgFieldsTypes.getSysParamWithUser();
                if (sysParamWithUser == null) {
                    // Sized to the input list, which is the largest size this sublist can reach.
                    sysParamWithUser = Lists.newArrayListWithExpectedSize(fields.size());
                    msgFieldsTypes.setSysParamWithUser(sysParamWithUser);
                }
                sysParamWithUser.add(field);
                continue;
            }

            List<String> commonFields = msgFieldsTypes.getCommonFields();
            if (commonFields == null) {
                commonFields = Lists.newArrayListWithExpectedSize(fields.size());
                msgFieldsTypes.setCommonFields(commonFields);
            }
            commonFields.add(field);

        }
        return msgFieldsTypes;
    }

    /**
     * Applies each field in list order, feeding each replacement's output into the next. A null or
     * empty list returns the content unchanged.
     */
    public String buildFixedValueSysParam(List<String> fields, String content, FixedValueSysParamBo fixedValueSysParamBo) {
        if (CollectionUtils.isNotEmpty(fields)) {
            for (String field : fields) {
                content = buildFixedValueSysParam(field, content, fixedValueSysParamBo);
            }
        }
        return content;
    }

    /**
     * Only the system date and system time are handled, and any other field returns the content
     * unchanged. Both values come from the same stored date in the parameter object, so every
     * message built with one object shows the same moment.
     */
    public String buildFixedValueSysParam(String field, String content, FixedValueSysParamBo fixedValueSysParamBo) {
        if (StringUtils.isEmpty(field)) {
            return content;
        }
        // Checks are made field by field, so the date marker is rewritten only when the field list
        // passed in contains it.
        if (field.equals(WarnMsgSysParamEnum.SYS_DATE.getName())) {
            String sysDate = SystemParamCalc.getSysDate(fixedValueSysParamBo.getSysDate());
            content = commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_DATE.getName() + "\\]", sysDate);
        }
        if (field.equals(WarnMsgSysParamEnum.SYS_TIME.getName())) {
            String sysTime = SystemParamCalc.getSysTime(fixedValueSysParamBo.getSysDate());
            content = commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.SYS_TIME.getName() + "\\]", sysTime);
        }
        return content;
    }

    /**
     * 替换全部命中的总人数字段
     *
     * @param field
     * @param content
     * @param count
     * @return
     */
    public String buildSysParamDataCount(String field, String content, long count) {
        // Negative counts are clamped first, so a count of -3 is rendered as the text for 0.
        if (StringUtils.isEmpty(field)) {
            return content;
        }

        if (count < 0) {
            count = 0;
        }

        if (field.equals(WarnMsgSysParamEnum.TOTAL.getName())) {
            String strCount = SystemParamCalc.getDataCount(count);
            content = commonReplaceAll(content, "\\[" + WarnMsgSysParamEnum.TOTAL.getName() + "\\]", strCount);
        }
        return content;
    }

    /**
     * 获取可用字段编码-数据类型映射
     *
     * @param context
     * @return
     */
    public Map<String, String> getAllFieldType(EarlyWarnContext context) {
        // Returns null, not an empty map, when the context has no query field list, so callers
        // must handle null.
        List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
        if (queryFieldList == null) {
            return null;
        }
        Map<String, String> allFieldSNameTypes = Maps.newHashMapWithExpectedSize(16);

        for (QueryFieldCommonBo queryFieldCommonBo : queryFieldList) {
            // Keys carry the "#" prefix that placeholders use. When two query fields share an
            // alias, the later type overwrites the earlier one.
            allFieldSNameTypes.put("#" + queryFieldCommonBo.getFieldAlias(), queryFieldCommonBo.getValueType());
        }

        List<WarnCalFieldBo> calFieldList = context.getCalFieldList();
        if (calFieldList != null && calFieldList.size() > 0) {
            for (WarnCalFieldBo warnCalFieldBo : calFieldList) {
                // Calculated fields are added only when no query field already uses the key, so
                // query field types win on a clash.
                String key = "#" + warnCalFieldBo.getFieldNumber();
                if (!allFieldSNameTypes.containsKey(key)) {
                    allFieldSNameTypes.put(key, warnCalFieldBo.getValueType());
                }
            }
        }
        return allFieldSNameTypes;
    }

    /**
     * Unlike getAllFieldType, this returns an empty map when the query list is null. Only
     * date-time or time fields and decimal fields can get entries.
     */
    public Map<String, MsgFieldFormatBo> getFieldFormatBoMap(EarlyWarnContext context) {
        List<QueryFieldCommonBo> queryFieldList = context.getQueryFieldList();
        if (queryFieldList == null) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        Map<String, MsgFieldFormatBo> fieldFormatMap = Maps.newHashMapWithExpectedSize(queryFieldList.size());
        // Caches form metadata per entity number for this call, so each entity's runtime metadata
        // is read once. Entities whose id lookup fails are not cached and are looked up again for
        // each of their fields.
        Map<String, FormMetadata> metaMap = Maps.newHashMapWithExpectedSize(queryFieldList.size());
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
        for (QueryFieldCommonBo queryFieldCommonBo : queryFieldList) {
            if (DataTypeEnum.DATETIME.getDataTypeKey().equals(queryFieldCommonBo.getValueType())
                    || FieldControlType.TIME.getValue().equals(queryFieldCommonBo.getControlType())) {
                String entityNumber = queryFieldCommonBo.getEntityNumber();
                if (HRStringUtils.isNotEmpty(entityNumber) && HRStringUtils.isNotEmpty(queryFieldCommonBo.getFieldPath())) {

                    // The field path is expected as the entity number, a dot, then the field key.
                    // Removing that prefix gives the control key, so path "a.b" with entity "a"
                    // yields "b".
                    String fieldNumber = queryFieldCommonBo.getFieldPath().replaceFirst(entityNumber + ".", "");
                    FormMetadata runtimeMeta = metaMap.get(entityNumber);
                    if (runtimeMeta == null) {
                        String entityId = MetadataDao.getIdByNumber(entityNumber, MetaCategory.Form);
                        if (HRStringUtils.isNotEmpty(entityId)) {
                            runtimeMeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
                            metaMap.put(entityNumber, runtimeMeta);
                        }
                    }
                    // When no metadata is found, no entry is added, and getStringFieldName later
                    // falls back to yyyy-MM-dd for such dates.
                    if (runtimeMeta != null) {
                        List<ControlAp<?>> items = runtimeMeta.getItems();
                        boolean find = false;
                        for (ControlAp<?> item : items) {
                            String key = item.getKey();
                            // Only field controls are matched, and the first control whose key
                            // matches supplies the display format and mask.
                            if (item instanceof FieldAp && fieldNumber.equals(key)) {
                                String displayFormatString = ((FieldAp) item).getDisplayFormatString();
                                String mask = ((FieldAp) item).getMask();
                                MsgFieldFormatBo formatBo = new MsgFieldFormatBo();
                                formatBo.setMask(mask);
                                formatBo.setDisplayFormatString(displayFormatString);
                                formatBo.setControlType(queryFieldCommonBo.getControlType());
                                fieldFormatMap.put("#" + queryFieldCommonBo.getFieldAlias(), formatBo);
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            // 找不到对应控件时，只记录控件类型，不带格式
                            MsgFieldFormatBo formatBo = new MsgFieldFormatBo();
                            formatBo.setControlType(queryFieldCommonBo.getControlType());
                            fieldFormatMap.put("#" + queryFieldCommonBo.getFieldAlias(), formatBo);
                        }
                    }
                }
            } else if (FieldControlType.DECIMAL.getValue().equals(queryFieldCommonBo.getControlType())) {
                String entityNumber = queryFieldCommonBo.getEntityNumber();
                if (HRStringUtils.isNotEmpty(entityNumber) && HRStringUtils.isNotEmpty(queryFieldCommonBo.getFieldPath())) {
                    // Decimal fields take precision, scale and zero display from the entity
                    // property. A field whose property is not a DecimalProp gets no entry, so its
                    // values are later rounded to 10 decimal places.
                    MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
                    String fieldNumber = queryFieldCommonBo.getFieldPath().replaceFirst(entityNumber + ".", "");
                    if (mainEntityType != null) {
                        DynamicProperty property = mainEntityType.getProperty(fieldNumber);
                        if (property instanceof DecimalProp) {
                            MsgFieldFormatBo formatBo = new MsgFieldFormatBo();
                            formatBo.setControlType(queryFieldCommonBo.getControlType());
                            formatBo.setPrecision(((DecimalProp) property).getPrecision());
                            formatBo.setScale(((DecimalProp) property).getScale());
                            formatBo.setZeroShow(((DecimalProp) property).isZeroShow());
                            fieldFormatMap.put("#" + queryFieldCommonBo.getFieldAlias(), formatBo);
                        }
                    }
                }
            }
        }
        return fieldFormatMap;
    }

    /**
     * Combines the user's date format and time format from the localization service. The date-time
     * format is the date format, a space and the time format, so "yyyy-MM-dd" and "HH:mm" give
     * "yyyy-MM-dd HH:mm".
     */
    public MsgUserDateFormatBo getUserDateFormatBo(Long userId) {

        IInteService service = ServiceFactory.getService(IInteService.class);
        String dateFormatStr = service.getDateFormat(userId);
        Map<String, String> timeFormatMap = service.getTimeFormat(userId);

        MsgUserDateFormatBo userDateFormatBo = new MsgUserDateFormatBo();
        String timeFormat = timeFormatMap.get("timeFormat");
        userDateFormatBo.setDateFormat(dateFormatStr);
        userDateFormatBo.setDateTimeFormat(dateFormatStr + " " + timeFormat);
        userDateFormatBo.setTimeFormat(timeFormat);

        return userDateFormatBo;
    }

    /**
     * 处理替换其他字段的值
     *
     * @param commonFieldSNameTypes
     * @param field
     * @param row
     * @param content
     * @param isTable
     * @param dateFieldFormatMap
     * @param userDateFormat
     * @param newMessageTableConfigBo
     * @return
     */
    public String buildCommonField(Map<String, String> commonFieldSNameTypes, String field, Row row, String content, boolean isTable,
                                   Map<String, MsgFieldFormatBo> dateFieldFormatMap, MsgUserDateFormatBo userDateFormat, MessageTableConfigBo newMessageTableConfigBo) {
        // Placeholders shorter than two characters, such as a lone "#", are ignored and the
        // content is returned unchanged.
        if (StringUtils.isEmpty(field) || field.length() < 2) {
            return content;
        }

        if (content == null) {
            return "";
        }

        // Every "#" is stripped to get the row column name. The raw row value and the formatted
        // string are both stored on newMessageTableConfigBo. The return value is always "", so the
        // result travels through that object, not the returned string.
        String realFieldName = field.replaceAll("#", "");
        newMessageTableConfigBo.setOriginalValue(row.get(realFieldName));
        String strFieldValue = getStringFieldName(commonFieldSNameTypes, realFieldName, row, dateFieldFormatMap, userDateFormat);
        newMessageTableConfigBo.setFieldValue(strFieldValue);

        return "";
    }

    /**
     * 根据字段类型，字段名称获取值
     *
     * @param commonFieldSNameTypes
     * @param fieldName
     * @param row
     * @param fieldFormatMap
     * @param userDateFormat
     * @return
     */
    public String getStringFieldName(Map<String, String> commonFieldSNameTypes, String fieldName,
                                     Row row, Map<String, MsgFieldFormatBo> fieldFormatMap, MsgUserDateFormatBo userDateFormat) {
        String strFieldValue;
        // The type is looked up by "#" plus the column name. A field missing from the type map
        // falls through to the generic toString branch, and null values become "" in every branch.
        String fieldType = commonFieldSNameTypes.get("#" + fieldName);
        if (DataTypeEnum.LONG.getDataTypeKey().equals(fieldType)) {// 长整形
            Long lValue = row.getLong(fieldName);
            if (lValue == null) {
                strFieldValue = "";
            } else {
                strFieldValue = String.valueOf(lValue.longValue());
            }
        } else if (DataTypeEnum.STRING.getDataTypeKey().equals(fieldType)) {// 文本型
            strFieldValue = row.getString(fieldName);
            if (strFieldValue == null) {
                strFieldValue = "";
            }
        } else if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(fieldType)) {// 布尔型
            Object bFiledValue = row.get(fieldName);
            if (bFiledValue == null) {
                strFieldValue = "";
            } else {
                strFieldValue = String.valueOf(bFiledValue);
            }
        } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(fieldType)) {// 时间型
            Date dateFiledValue = row.getDate(fieldName);
            if (dateFiledValue == null) {
                strFieldValue = "";
            } else {
                // Formatting order is: the control's display format, then its mask, then the
                // user's date or date-time format chosen by control type, then fixed patterns. A
                // field with no format entry uses yyyy-MM-dd. The chosen pattern is recorded as
                // the show mask on the shared format entry, so it stays there for later rows.
                MsgFieldFormatBo formatBo = fieldFormatMap.get("#" + fieldName);
                if (formatBo == null) {
                    strFieldValue = HRDateTimeUtils.formatCache(dateFiledValue, "yyyy-MM-dd");
                } else {
                    String displayFormatString = formatBo.getDisplayFormatString();
                    String mask = formatBo.getMask();
                    String controlType = formatBo.getControlType();
                    if (HRStringUtils.isNotEmpty(displayFormatString)) {
                        try {
                            strFieldValue = HRDateTimeUtils.formatCache(dateFiledValue, displayFormatString);
                            formatBo.setDateShowFormatMask(displayFormatString);
                        } catch (Exception exception) {
                            log.error("getStringFieldName_format_date_error_", exception);
                            strFieldValue = String.valueOf(dateFiledValue);
                            formatBo.setDateShowFormatMask(displayFormatString);
                        }
                    } else if (HRStringUtils.isNotEmpty(mask)) {
                        try {
                            // Upper-case D becomes lower-case d, so a mask such as "yyyy-MM-DD" is
                            // read as day of month rather than day of year by Java-style date
                            // patterns.
                            mask = mask.replace("D", "d");
                            strFieldValue = HRDateTimeUtils.formatCache(dateFiledValue, mask);
                            formatBo.setDateShowFormatMask(mask);
                        } catch (Exception exception) {
                            log.error("getStringFieldName_format_date_error_", exception);
                            strFieldValue = String.valueOf(dateFiledValue);
                        }
                    } else {
                        // Only date and date-time control types pick a user format. Other control
                        // types leave it null and fall to the fixed patterns below.
                        String userDateFormatStr = null;
                        if (FieldControlType.DATE.getValue().equals(controlType)) {
                            userDateFormatStr = userDateFormat.getDateFormat();
                        } else if (FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                            userDateFormatStr = userDateFormat.getDateTimeFormat();
                        }
                        if (HRStringUtils.isNotEmpty(userDateFormatStr)) {
                            try {
                                strFieldValue = HRDateTimeUtils.formatCache(dateFiledValue, userDateFormatStr);
                                formatBo.setDateShowFormatMask(userDateFormatStr);
                            } catch (Exception exception) {
                                log.error("getStringFieldName_format_date_error_", exception);
                                strFieldValue = String.valueOf(dateFiledValue);
                            }
                        } else {
                            if (FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                                strFieldValue = HRDateTimeUtils.formatCache(dateFiledValue, "yyyy-MM-dd HH:mm:ss");
                                formatBo.setDateShowFormatMask("yyyy-MM-dd HH:mm:ss");
                            } else {
                                strFieldValue = HRDateTimeUtils.formatCache(dateFiledValue, "yyyy-MM-dd");
                                formatBo.setDateShowFormatMask("yyyy-MM-dd");
                            }
                        }
                    }
                }
            }
        } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(fieldType)) {// 浮点型
            // Values are rounded HALF_UP to the configured scale, so 2.345 with scale 2 gives
            // 2.35. With no format entry, 1.5 becomes "1.5000000000".
            BigDecimal bdFiledValue = row.getBigDecimal(fieldName);
            if (bdFiledValue == null) {
                strFieldValue = "";
            } else {
                MsgFieldFormatBo fieldFormatBo = fieldFormatMap.get("#" + fieldName);
                if (fieldFormatBo != null) {
                    bdFiledValue = bdFiledValue.setScale(fieldFormatBo.getScale(), RoundingMode.HALF_UP);
                } else {
                    // 无格式配置时，强制保留10位小数
                    bdFiledValue = bdFiledValue.setScale(10, RoundingMode.HALF_UP);
                }
                // compareTo ignores scale, so 0.00 counts as zero. Zero is blanked only when a
                // format entry exists and says not to show zero.
                if (BigDecimal.ZERO.compareTo(bdFiledValue) == 0) {// 0
                    if (fieldFormatBo != null && !fieldFormatBo.isZeroShow()) {
                        strFieldValue = "";
                    } else {
                        strFieldValue = bdFiledValue.toPlainString();
                    }
                } else {
                    strFieldValue = bdFiledValue.toPlainString();
                }
            }
        } else if (DataTypeEnum.INTEGER.getDataTypeKey().equals(fieldType)) {// 整型
            Integer iFiledValue = row.getInteger(fieldName);
            MsgFieldFormatBo formatBo = fieldFormatMap.get("#" + fieldName);
            // Time controls store the time of day as whole seconds. The pattern is chosen as the
            // mask, then the user's time format, then HH:mm:ss.
            if (formatBo != null && FieldControlType.TIME.getValue().equals(formatBo.getControlType())) {
                String mask = formatBo.getMask();
                String format;
                if (HRStringUtils.isNotEmpty(mask)) {
                    format = mask;
                } else {
                    if (HRStringUtils.isNotEmpty(userDateFormat.getTimeFormat())) {
                        format = userDateFormat.getTimeFormat();
                    } else {
                        format = "HH:mm:ss";
                    }
                }
                // Both null and -1 give an empty value. Otherwise the seconds are turned into a
                // time on today's date in the default zone, so 3661 formats as 01:01:01 with
                // HH:mm:ss.
                if (iFiledValue == null || iFiledValue == -1) {
                    strFieldValue = "";
                } else {
                    // 时间控件的值为当天的秒数
                    Date date = (new DateTime())
                            .withTimeAtStartOfDay()
                            .withMillisOfDay(iFiledValue * 1000)
                            .toDate();
                    strFieldValue = HRDateTimeUtils.formatCache(date, format);
                }
                // The chosen pattern is recorded even when the value is empty.
                formatBo.setDateShowFormatMask(format);
            } else {
                if (iFiledValue == null) {
                    strFieldValue = "";
                } else {
                    strFieldValue = String.valueOf(iFiledValue.intValue());
                }
            }

        } else if (DataTypeEnum.LOCALESTRING.getDataTypeKey().equals(fieldType)) {// 国际化多语言文本
            // Multilingual text is shown in the current locale's value.
            ILocaleString oFiledValue = (ILocaleString) row.get(fieldName);
            if (oFiledValue == null) {
                strFieldValue = "";
            } else {
                strFieldValue = String.valueOf(oFiledValue.getLocaleValue());
            }
        } else {
            Object objValue = row.get(fieldName);
            if (objValue != null) {
                strFieldValue = String.valueOf(objValue);
            } else {
                strFieldValue = "";
            }
        }
        return strFieldValue;
    }

    /**
     * Empty content returns "", an empty pattern returns the content unchanged, and a null
     * replacement becomes "", which blanks the marker. The replacement is quoted, so "$" and "\"
     * in it are inserted as they are; any exception is logged and the content is returned
     * unchanged.
     */
    public String commonReplaceAll(String content, String regex, String replacement) {
        if (StringUtils.isEmpty(content)) {
            return "";
        }
        if (StringUtils.isEmpty(regex)) {
            return content;
        }
        if (replacement == null) {
            replacement = "";
        }
        try {
            content = content.replaceAll(regex, Matcher.quoteReplacement(replacement));
        } catch (Exception ex) {
            log.error("HR warn parse message error! content,{},regex{},replacement{},message: {}", content, regex, replacement, ex.getMessage());
            return content;
        }
        return content;
    }
}
