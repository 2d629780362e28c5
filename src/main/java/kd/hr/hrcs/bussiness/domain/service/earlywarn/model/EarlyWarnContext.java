/*
 * Holds the mutable state of one early-warning run as it moves from fetching data to building and
 * sending messages. The constructor fixes the scheme, scene, log id, join entities and query
 * fields. Later stages fill the rest through setters: the fetched DataSet and its total, batch
 * flags, receiver results, grouped receivers, message lists, the Excel builder and field type
 * maps. Every setter stores the reference it is given as is, and every getter returns the stored
 * reference. Only setProgress has logic: it reports progress to the ExportProgress only when the
 * operation type is PokeTest.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.export.ExportProgress;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.message.HRMessageInfo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageGridExcelBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.store.DBMessageStorage;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.message.IMessageStorage;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageFieldTypesBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.WarnUserDataBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.receiver.ReceiverFieldResultBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

/**
 * 预警执行上下文，用于记录或传递执行过程中需要的信息
 */
public class EarlyWarnContext implements Serializable {

    /**
     * A fixed serial version lets Java serialization treat contexts written by other builds of
     * this class as compatible, as long as the number stays unchanged.
     */
    private static final long serialVersionUID = 4674331292389545774L;

    /**
     * The constructor does not set this tag, so it stays null until setActionTag is called.
     */
    private String actionTag;

    /**
     * 预警方案
     */
    private DynamicObject warnScheme;
    /**
     * 预警场景
     */
    private DynamicObject warnScene;
    /**
     * 预警执行日志id
     */
    private long earlyWarnLogId;
    /**
     * 业务过滤实体集合。
     */
    private List<JoinEntityCommonBo> warnEntityList;

    /**
     * 预警计算字段
     */
    private List<WarnCalFieldBo> calFieldList;

    /**
     * Comes from the constructor's queryFields argument and is stored without copying, so later
     * changes to the caller's list are visible here.
     */
    private List<QueryFieldCommonBo> queryFieldList;
    /**
     * 取数之后的数据集合
     */
    private DataSet dataSet;

    /**
     * 取数结果的总数
     */
    private long total;

    /**
     * Starts false and changes only through setHasTotalField.
     */
    private boolean hasTotalField = false;

    /**
     * 本次执行是否是第一批数据，默认是第一批数据
     */
    private boolean isFirst = true;
    /**
     * 是否是最后一批数据
     */
    private boolean isLast = false;

    /**
     * 接收人员结果集
     */
    private List<Long> receiverUserIds;

    /**
     * 个人关系的预警执行结果
     */
    private List<ReceiverFieldResultBo> userRelationResult;

    /**
     * Kept as its own list beside userRelationResult and positionResult; each of the three stays
     * null until its own setter runs.
     */
    private List<ReceiverFieldResultBo> adminOrgResult;

    /**
     * Null until setPositionResult is called, because the constructor leaves it unset.
     */
    private List<ReceiverFieldResultBo> positionResult;

    /**
     * 角色中的人员列表
     */
    private Map<String, List<Long>> userRoleMap;

    /**
     * 分组加他们对应的数据
     */
    private Map<Long, DataSet> groupReceiver;

    /**
     * An int with default 0, unlike the long counters total and msgTotal.
     */
    private int userCount;

    /**
     *  用户id和用户名称
     */
    private Map<Long, String> userIdNameMap;

    /**
     * A long counter that stays 0 until setMsgTotal is called.
     */
    private long msgTotal;

    /**
     * 用户与其数据的集合
     */
    List<WarnUserDataBo> warnUserDataBoList;

    /**
     * 消息信息类集合
     *
     * @see HRMessageInfo
     */
    private List<HRMessageInfo> hrMessageInfoList;

    /**
     * 最终要发送的消息内容
     */
    private List<HRMessageInfo> sendMessageInfoList;

    /**
     * 是否拆分消息。
     */
    private boolean isSplitMsg = false;

    /**
     * 消息内容动态配置列表。
     */
    private List<MessageContentConfigBo> msgContentConfigList;
    /**
     * 拆分维度，如果 isSplitMsg 为true的情况下，则需要取这个值，用于判断按照哪个维度拆分。
     */
    private String splitDimension;

    /**
     * 字段格式配置信息
     */
    private Map<String, MsgFieldFormatBo> fieldFormatBoMap;

    /**
     * Created once when the context is built, final and without a setter, so every
     * getMessageStorageService call in one run returns this same DBMessageStorage instance.
     */
    private final IMessageStorage messageStorageService = new DBMessageStorage();

    /**
     * 进度反馈
     */
    private ExportProgress exportProgress;
    /**
     * 数据排序字段
     */
    private String[] dataOrderFields;
    /**
     * 操作类型
     */
    private String operationType;

    /**
     * Null until setExcelBuilder stores a builder; getExcelBuilder returns this field directly.
     */
    private MessageGridExcelBuilder ExcelBuilder;

    /**
     * 进度条进度值
     */
    private double progress;

    /**
     * 字段名与类型的映射，用于生成Excel
     */
    private Map<String,String> commonFieldSNameTypes;

    /**
     * 消息字段类型列表
     */
    private List<MessageFieldTypesBo> messageFieldTypesBoList;

    /**
     * Sets only these five inputs; every other field keeps its declared default (null, 0, false,
     * or true for isFirst) until a later stage calls its setter.
     */
    public EarlyWarnContext(DynamicObject warnScheme, DynamicObject warnScene, long earlyWarnLogId,
                            List<JoinEntityCommonBo> joinEntities,
                            List<QueryFieldCommonBo> queryFields) {
        this.warnScheme = warnScheme;
        this.warnScene = warnScene;
        this.earlyWarnLogId = earlyWarnLogId;
        this.warnEntityList = joinEntities;
        this.queryFieldList = queryFields;

    }

    public String getActionTag() {
        return actionTag;
    }

    public void setActionTag(String actionTag) {
        this.actionTag = actionTag;
    }

    public DynamicObject getWarnScheme() {
        return warnScheme;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setWarnScheme(DynamicObject warnScheme) {
        this.warnScheme = warnScheme;
    }

    public DynamicObject getWarnScene() {
        return warnScene;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setWarnScene(DynamicObject warnScene) {
        this.warnScene = warnScene;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public List<JoinEntityCommonBo> getWarnEntityList() {
        return warnEntityList;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setWarnEntityList(List<JoinEntityCommonBo> warnEntityList) {
        this.warnEntityList = warnEntityList;
    }

    public List<QueryFieldCommonBo> getQueryFieldList() {
        return queryFieldList;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setQueryFieldList(List<QueryFieldCommonBo> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * Returns false unless setHasTotalField(true) has been called.
     */
    public boolean isHasTotalField() {
        return hasTotalField;
    }

    public void setHasTotalField(boolean hasTotalField) {
        this.hasTotalField = hasTotalField;
    }

    /**
     * Returns true for a context that never called setFirst, because the field defaults to true.
     */
    public boolean isFirst() {
        return isFirst;
    }

    /**
     * Writes the same field that isFirst() reads, so setFirst(false) is the only way to mark a
     * batch as not the first.
     */
    public void setFirst(boolean first) {
        isFirst = first;
    }

    public boolean isLast() {
        return isLast;
    }

    /**
     * The field defaults to false, so a batch counts as the last one only after an explicit
     * setLast(true).
     */
    public void setLast(boolean last) {
        isLast = last;
    }

    public List<Long> getReceiverUserIds() {
        return receiverUserIds;
    }

    /**
     * Stores the caller's list itself, so later edits to that list change what getReceiverUserIds
     * returns.
     */
    public void setReceiverUserIds(List<Long> receiverUserIds) {
        this.receiverUserIds = receiverUserIds;
    }

    public List<HRMessageInfo> getHrMessageInfoList() {
        return hrMessageInfoList;
    }

    /**
     * This list is separate from sendMessageInfoList; setting one never changes the other.
     */
    public void setHrMessageInfoList(List<HRMessageInfo> hrMessageInfoList) {
        this.hrMessageInfoList = hrMessageInfoList;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<HRMessageInfo> getSendMessageInfoList() {
        return sendMessageInfoList;
    }

    /**
     * Holds the final list to send, kept apart from hrMessageInfoList, which may hold a different
     * set.
     */
    public void setSendMessageInfoList(List<HRMessageInfo> sendMessageInfoList) {
        this.sendMessageInfoList = sendMessageInfoList;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setGroupReceiver(Map<Long, DataSet> groupReceiver) {
        this.groupReceiver = groupReceiver;
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<Long, DataSet> getGroupReceiver() {
        return groupReceiver;
    }

    public boolean isSplitMsg() {
        return isSplitMsg;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setSplitMsg(boolean splitMsg) {
        isSplitMsg = splitMsg;
    }

    @ExcludeFromJacocoGeneratedReport
    public String getSplitDimension() {
        return splitDimension;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setSplitDimension(String splitDimension) {
        this.splitDimension = splitDimension;
    }

    public List<MessageContentConfigBo> getMsgContentConfigList() {
        return msgContentConfigList;
    }

    public void setMsgContentConfigList(List<MessageContentConfigBo> msgContentConfigList) {
        this.msgContentConfigList = msgContentConfigList;
    }

    public List<WarnCalFieldBo> getCalFieldList() {
        return calFieldList;
    }

    public void setCalFieldList(List<WarnCalFieldBo> calFieldList) {
        this.calFieldList = calFieldList;
    }

    public List<ReceiverFieldResultBo> getUserRelationResult() {
        return userRelationResult;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setUserRelationResult(List<ReceiverFieldResultBo> userRelationResult) {
        this.userRelationResult = userRelationResult;
    }

    /**
     * Maps each string key to a list of user ids; null until set.
     */
    public Map<String, List<Long>> getUserRoleMap() {
        return userRoleMap;
    }

    public void setUserRoleMap(Map<String, List<Long>> userRoleMap) {
        this.userRoleMap = userRoleMap;
    }

    public List<WarnUserDataBo> getWarnUserDataBoList() {
        return warnUserDataBoList;
    }

    public void setWarnUserDataBoList(List<WarnUserDataBo> warnUserDataBoList) {
        this.warnUserDataBoList = warnUserDataBoList;
    }

    @ExcludeFromJacocoGeneratedReport
    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public long getMsgTotal() {
        return msgTotal;
    }

    public void setMsgTotal(long msgTotal) {
        this.msgTotal = msgTotal;
    }

    public Map<String, MsgFieldFormatBo> getFieldFormatBoMap() {
        return fieldFormatBoMap;
    }

    public void setFieldFormatBoMap(Map<String, MsgFieldFormatBo> fieldFormatBoMap) {
        this.fieldFormatBoMap = fieldFormatBoMap;
    }

    public List<ReceiverFieldResultBo> getAdminOrgResult() {
        return adminOrgResult;
    }

    public void setAdminOrgResult(List<ReceiverFieldResultBo> adminOrgResult) {
        this.adminOrgResult = adminOrgResult;
    }

    public List<ReceiverFieldResultBo> getPositionResult() {
        return positionResult;
    }

    public void setPositionResult(List<ReceiverFieldResultBo> positionResult) {
        this.positionResult = positionResult;
    }

    /**
     * Always returns the instance created at construction.
     */
    public IMessageStorage getMessageStorageService() {
        return messageStorageService;
    }

    /**
     * Returns the stored array itself, so writes to its elements change the order fields this
     * context holds.
     */
    public String[] getDataOrderFields() {
        return dataOrderFields;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setDataOrderFields(String[] dataOrderFields) {
        this.dataOrderFields = dataOrderFields;
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    /**
     * Must be called before setProgress in PokeTest mode, because setProgress calls
     * getExportProgress() without a null check.
     */
    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }

    public String getOperationType() {
        return operationType;
    }

    /**
     * The value stored here decides whether setProgress stores and reports anything.
     */
    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public MessageGridExcelBuilder getExcelBuilder() {
        return ExcelBuilder;
    }

    public void setExcelBuilder(MessageGridExcelBuilder excelBuilder) {
        ExcelBuilder = excelBuilder;
    }

    public Map<String, String> getCommonFieldSNameTypes() {
        return commonFieldSNameTypes;
    }

    public void setCommonFieldSNameTypes(Map<String, String> commonFieldSNameTypes) {
        this.commonFieldSNameTypes = commonFieldSNameTypes;
    }

    public List<MessageFieldTypesBo> getMessageFieldTypesBoList() {
        return messageFieldTypesBoList;
    }

    public void setMessageFieldTypesBoList(List<MessageFieldTypesBo> messageFieldTypesBoList) {
        this.messageFieldTypesBoList = messageFieldTypesBoList;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * For any operation type other than PokeTest's string form, including null, the call does
     * nothing and getProgress keeps its previous value.
     */
    public void setProgress(double progress) {
        //仅在脚本测试时记录并反馈进度
        if (WarnScheduleOperationType.PokeTest.toString().equals(this.getOperationType())) {
            // The field gets the value before clamping, so setProgress(120) stores 120 and
            // getProgress then returns 120.
            this.progress = progress;
            // Clamping changes only the local parameter used for the report: 120 becomes 100, so
            // the reported value stays within the total of 100.
            if (progress > 100) {
                progress = 100;
            }
            // Reports against a fixed total of 100, and the int cast drops the fraction, so 57.9
            // is sent as 57.
            this.getExportProgress().feedbackProgress(100, (int) progress);
        }
    }

    public Map<Long, String> getUserIdNameMap() {
        return userIdNameMap;
    }

    public void setUserIdNameMap(Map<Long, String> userIdNameMap) {
        this.userIdNameMap = userIdNameMap;
    }
}
