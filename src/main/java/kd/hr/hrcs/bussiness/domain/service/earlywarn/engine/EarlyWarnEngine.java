/*
 * Builds an early-warning run for one warn scheme, runs a fixed chain of actions over it, and for
 * test runs exports the result to Excel. The constructor loads the scheme and picks the
 * business-object path or the scene path from its "warntype". It then stores the query setup and
 * the per-channel message configuration in an EarlyWarnContext. execute() then runs the action
 * chain against that context. Scheduled runs take a distributed lock per scheme, and month-end
 * schedules record each run day so the same day does not run twice. The context is dropped after a
 * run, so each instance runs only once.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.CheckConfigAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.ConfigureAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.GetDataAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.IEarlyWarnAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.PermissionAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.ReceiverAction;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageBuilderHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageGridExcelBuilder;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageSender;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message.MessageContentConfigBo;
import kd.hr.hrcs.common.constants.earlywarn.WarnRepeatPeriodEnum;
import kd.hr.hrcs.common.constants.earlywarn.WarningConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description:预警执行引擎
 */
public class EarlyWarnEngine implements WarningConstants, WarningSceneConstants {

    /**
     * Platform logger for technical errors; the run's own progress messages go to the EngineLog
     * field instead.
     */
    private static Log LOGGER = LogFactory.getLog(EarlyWarnEngine.class);

    /**
     * Static helpers shared by all engine instances, each bound to the entity number it loads,
     * queries, saves or deletes.
     */
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("hrcs_warnscheme");
    private static final HRBaseServiceHelper SCENE_HELPER = new HRBaseServiceHelper("hrcs_warnscene");
    private static final HRBaseServiceHelper WARNMSGCONF_HELPER = new HRBaseServiceHelper("hrcs_warnmsgconf");
    private static final HRBaseServiceHelper MONTH_EVENT_HELPER = new HRBaseServiceHelper("hrcs_warnmonthevent");
    /**
     * Filled once in the static block and never changed afterwards; every instance runs the same
     * action objects in list order against its own context and log.
     */
    private static final List<IEarlyWarnAction> actionChains = new ArrayList<>();

    /**
     * Created by initBizObjContext or initSceneContext during construction and set to null at the
     * end of executeAction, so one instance supports one run.
     */
    private EarlyWarnContext context;
    private EngineLog log;
    /**
     * Compared with WarnScheduleOperationType names: Task turns on per-scheme locking in
     * execute(), and PokeTest turns on the progress feedback and Excel export.
     */
    private String operationType;

    static {
        // Order matters because all actions share one context: the configuration is checked first,
        // then data is fetched, then configured, then receivers are resolved, and permissions are
        // applied last.
        actionChains.add(new CheckConfigAction());
        actionChains.add(new GetDataAction());
        actionChains.add(new ConfigureAction());
        actionChains.add(new ReceiverAction());
        actionChains.add(new PermissionAction());
    }

    /**
     * Localized label that tags every record this engine writes to the EngineLog.
     */
    private String getActionTag() {
        return ResManager.loadKDString("预警执行引擎", "EarlyWarnEngine_0", "hrmp-hrcs-warn-business", new Object[0]);
    }

    /**
     * All loading happens here, so a missing scheme, scene or entity fails with a KDException
     * before execute() is ever called.
     */
    public EarlyWarnEngine(String warnSchemeId, Long warnSceneId, String bizObjId, EngineLog log, String operationType, ExportProgress exportProgress) {
        this.log = log;
        this.operationType = operationType;
        this.init(warnSchemeId, warnSceneId, bizObjId, exportProgress);
    }

    private void init(String warnSchemeId, Long warnSceneId, String bizObjId, ExportProgress exportProgress) {
        log.logRecord(getActionTag(), ResManager.loadKDString("上下文初始化...", "EarlyWarnEngine_1", "hrmp-hrcs-warn-business", new Object[0]));
        DynamicObject warnScheme = SCHEME_HELPER.loadSingle(warnSchemeId);
        if (null == warnScheme) {
            throw new KDException(new ErrorCode("engine_init", ResManager.loadKDString("监控方案获取失败。", "EarlyWarnEngine_2", "hrmp-hrcs-warn-business", new Object[0])), new Object[]{ResManager.loadKDString("监控方案获取失败。", "EarlyWarnEngine_3", "hrmp-hrcs-warn-business", new Object[0])});
        }
        // Only the exact value "bizobj" selects the business-object path; any other value,
        // including null, takes the scene path and then needs a scene id.
        String warnType = warnScheme.getString("warntype");
        if ("bizobj".equals(warnType)) {
            // 数据表类型的方案
            this.initBizObjContext(warnScheme, bizObjId);
        } else {
            // 场景类型的方案
            this.initSceneContext(warnScheme, warnSceneId);
        }
        // 2) 加载方案的消息配置信息
        QFilter[] qFilters = {new QFilter("sourceid", "=", warnScheme.getLong("id"))};
        DynamicObject[] warnMsgConfArr = WARNMSGCONF_HELPER.loadDynamicObjectArray(qFilters);
        // 加载方案的“消息模板配置”信息
        Map<String, List<DynamicObject>> schemeTableConfigMap = getTableConfig(warnScheme.getLong("id"));
        List<MessageContentConfigBo> msgContentConfigList = MessageBuilderHelper.getInstance().buildMsgConf(schemeTableConfigMap, warnMsgConfArr);
        context.setMsgContentConfigList(msgContentConfigList);
        // 3) 如果是方案测试，则添加导出服务,保存进度信息
        if (WarnScheduleOperationType.PokeTest.toString().equals(this.operationType)) {
            context.setExportProgress(exportProgress);
            context.setOperationType(this.operationType);
            context.setExcelBuilder(new MessageGridExcelBuilder());
        }
        log.logRecord(getActionTag(), ResManager.loadKDString("上下文初始化成功...", "EarlyWarnEngine_6", "hrmp-hrcs-warn-business", new Object[0]));
    }

    /**
     * 获取“消息模板配置”的配置信息，按渠道分组
     *
     * @param sourceId 方案id
     * @return 渠道与表格配置的映射
     */
    private Map<String, List<DynamicObject>> getTableConfig(Long sourceId) {
        // Groups the scheme's message-table rows by their "channel" value in the order they were
        // returned. Rows with channels A, A, B give {A:[row1,row2], B:[row3]}; a null or empty
        // query result gives an empty map.
        Map<String, List<DynamicObject>> tableConfigMap = new HashMap<String, List<DynamicObject>>(16);
        // 获取方案对应的“消息模板配置-表格”的数据
        DynamicObject[] warnMsgTableArr = WarnSchemeService.queryMsgTableCollection(sourceId, "hrcs_warnscheme", null);
        if (warnMsgTableArr != null && warnMsgTableArr.length > 0) {
            for (DynamicObject tableConfig : warnMsgTableArr) {
                // The first row of a channel creates that channel's list, and later rows of the
                // same channel are appended to it.
                if (!tableConfigMap.containsKey(tableConfig.getString("channel"))) {
                    tableConfigMap.put(tableConfig.getString("channel"), new ArrayList<>(10));
                }
                tableConfigMap.get(tableConfig.getString("channel")).add(tableConfig);
            }
        }
        return tableConfigMap;
    }

    @ExcludeFromJacocoGeneratedReport
    public void execute() {
        // A missing scheme or an id of 0 only logs and returns, so nothing in the action chain
        // runs.
        DynamicObject dyScheme = context.getWarnScheme();
        if (dyScheme == null) {
            log.logRecord(getActionTag(), ResManager.loadKDString("引擎执行失败，获取预警方案为空...", "EarlyWarnEngine_9", "hrmp-hrcs-warn-business", new Object[0]));
            return;
        }
        Long schemeId = dyScheme.getLong("id");
        if (schemeId == null || schemeId == 0) {
            log.logRecord(getActionTag(), ResManager.loadKDString("引擎执行失败，获取预警方案为空...", "EarlyWarnEngine_9", "hrmp-hrcs-warn-business", new Object[0]));
            return;
        }
        // Task runs lock on a key built from the scheme id, so two scheduled runs of the same
        // scheme cannot overlap. The tryLock call does not wait: if another node holds the lock,
        // this run does nothing.
        if (WarnScheduleOperationType.Task.toString().equals(this.operationType)) {
            String lockKey = "hr_warn_job_execute_lock_" + schemeId;
            DLock lock = DLock.create(lockKey);
            try{
                if (lock.tryLock()) {
                    // The lock is passed on so the inner method can release it early when the
                    // scheme needs no same-day check.
                    this.executeAction(dyScheme,true, lock);
                }
            } finally {
                // Unlock errors are only logged, so an unlock failure cannot hide or replace an
                // exception from the run itself.
                try{
                    if(lock != null){
                        lock.unlock();
                    }
                } catch (Exception ex){
                    LOGGER.error("lock.unlock()_occur_exception: {}", CommonUtil.getStackTrace(ex));
                }
            }
        }else {
            // Manual and test runs skip the lock and the same-day check completely.
            this.executeAction();
        }
    }

    /**
     * Runs the whole action chain against the shared context. An exception from any action stops
     * the remaining actions and propagates to the caller.
     */
    private void executeAction() {
        log.logRecord(getActionTag(), ResManager.loadKDString("引擎开始执行...", "EarlyWarnEngine_7", "hrmp-hrcs-warn-business", new Object[0]));
        // 循环执行引擎动作
        actionChains.forEach(e -> e.execute(context, log));

        // After the chain, the table lists and the main and end parts of every message are
        // cleared. Only the reduced message objects are cached further down.
        if(CollectionUtils.isNotEmpty(context.getSendMessageInfoList())){
            context.getSendMessageInfoList().stream().forEach(hrMessageInfo -> {
                hrMessageInfo.setMsgTableLists(null);
                hrMessageInfo.setMsgMain(null);
                hrMessageInfo.setMsgEnd(null);
            });
        }

        if (WarnScheduleOperationType.PokeTest.toString().equals(this.operationType)) {
            LOGGER.info("EarlyWarnEngine.executeAction_start---------");
            try {
                // Counts reported to the export progress come from the context after all actions
                // ran; the cache key is reported too so the caller can fetch the cached messages.
                Map<String, Object> custData = Maps.newHashMapWithExpectedSize(5);
                String schemeNumber = context.getWarnScheme().getString("number");
                // Key is the user id, then the entity number, then the scheme number; for example,
                // user 100 and scheme W01 give "100hrcs_warnschemeW01". The same key is used for
                // cacheMessage below.
                String messageCacheKey = RequestContext.get().getCurrUserId() + "hrcs_warnscheme" + schemeNumber;
                custData.put("datacount", context.getTotal());
                custData.put("receivercount", context.getUserCount());
                custData.put("msgcount", context.getMsgTotal());
                custData.put("messageCacheKey", messageCacheKey);
                context.getExportProgress().feedbackCustData(custData);
                String url = writeFile(context.getExcelBuilder().getWb(), schemeNumber);
                String domainContext = UrlService.getDomainContextUrl();
                if(!domainContext.endsWith("/")) {
                    domainContext = domainContext + "/";
                }
                String fullUrl = domainContext + url;
                // The full URL is wrapped as a custom attachment URL under the scheme entity with
                // pkId 0, and that wrapped URL is what the progress receives.
                DisposableUrlParam urlParam = new DisposableUrlParam();
                urlParam.setEntityNum("hrcs_warnscheme");
                urlParam.setPath(fullUrl);
                urlParam.setPermItem("4730fc9f000004ae");
                urlParam.setPkId(0L);
                fullUrl = AttachmentServiceHelper.genCustomAttachUrl(urlParam);
                context.getExportProgress().feedbackFileUrl(fullUrl);
                // 推送的消息记得放入缓存里
                MessageSender.getInstance().cacheMessage(messageCacheKey, context.getSendMessageInfoList());
            } catch (Exception exception) {
                // Any failure in the export step is rethrown as a KDException with the system
                // error code and the original message.
                throw new KDException(exception, BosErrorCode.systemError, new Object[]{exception.getMessage()});
            }
            LOGGER.info("EarlyWarnEngine.executeAction_end---------");
        }

        // Releasing the context here is why an instance cannot be executed a second time.
        context = null;
        log.logRecord(getActionTag(), ResManager.loadKDString("引擎执行完成...", "EarlyWarnEngine_8", "hrmp-hrcs-warn-business", new Object[0]));
    }

    /**
     * 将工作簿写入临时文件缓存，并返回其地址
     * @param wb 工作簿
     * @param formName 文件名前缀
     * @throws IOException
     */
    private String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
        // Writes the whole workbook into memory, stores the bytes in the common temp-file cache
        // under a generated name, and returns the cache URL. The finally block closes both streams
        // and disposes and closes the workbook, even on failure. The builder's workbook can no
        // longer be used after this call.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The third argument, 10000, is passed to the temp-file cache's saveAsUrl as given.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
            if (wb != null) {
                wb.dispose();
                wb.close();
            }
        }
    }

    private String getTempFilename(String formName) {
        // Name pattern is formName, a dash, the formatted current time to milliseconds, a dash,
        // the current user name and ".xlsx"; for example "W01-<timestamp>-admin.xlsx".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        String filename = formName + "-" + currDateTime + "-" + userName + ".xlsx";
        return filename;
    }

    @ExcludeFromJacocoGeneratedReport
    private void executeAction(DynamicObject dyScheme, boolean isLocked, DLock lock) {
        if (!isLocked) {
            return;
        }
        if (!this.needLockData(dyScheme)) {
            try{
                if(lock != null){
                    lock.unlock();
                }
                this.executeAction();
            } catch (Exception ex){
                LOGGER.error("lock.unlock()_occur_exception: {}", CommonUtil.getStackTrace(ex));
                throw ex;
            }
            return;
        }

        Long schemeId = dyScheme.getLong("id");
        // If a record for today already exists, the run only logs and returns, so a second trigger
        // on the same day sends nothing.
        if (this.isExecutedToday(schemeId)){
            log.logRecord(getActionTag(), ResManager.loadKDString("该执行计划当天已执行，无需再次执行...", "EarlyWarnEngine_10", "hrmp-hrcs-warn-business", new Object[0]));
            return;
        }
        this.executeAction();
        // The day record is saved only after the chain returns normally, so a failed run leaves no
        // record and a later trigger on the same day can run again.
        this.saveMonthEvent(schemeId);
        this.deleteMonthEventPreMonthData();
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean isExecutedToday(Long schemeId) {
        if (schemeId == null || schemeId == 0L) {
            return false;
        }
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        DynamicObject dynamicObject = MONTH_EVENT_HELPER.queryOne("executed", new QFilter[]{new QFilter("schemeid", "=", schemeId),
                new QFilter("executedate", "=", today)});
        if (dynamicObject == null) {
            return Boolean.FALSE;
        }
        Boolean isExecutedToday = dynamicObject.getBoolean("executed");
        return isExecutedToday == null ? Boolean.FALSE : isExecutedToday;
    }

    @ExcludeFromJacocoGeneratedReport
    private void saveMonthEvent(Long schemeId) {
        if (schemeId == null || schemeId == 0L) {
            return;
        }
        Date today = HRDateTimeUtils.getSysTimeZoneToday();
        DynamicObject dynamicObject = MONTH_EVENT_HELPER.generateEmptyDynamicObject();
        dynamicObject.set("schemeid", schemeId);
        dynamicObject.set("executedate", today);
        dynamicObject.set("executed", Boolean.TRUE);
        MONTH_EVENT_HELPER.saveOne(dynamicObject);
    }

    /**
     * 删除上个月执行过的数据, 减少数据量
     */
    @ExcludeFromJacocoGeneratedReport
    private void deleteMonthEventPreMonthData() {
        // Moves today's start to day 1 of this month and deletes every record dated before it,
        // keeping the records of this month, so the one saved on the 1st guards that day.
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        calendar.setTime(HRDateTimeUtils.getSysTimeZoneToday());
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.setTimeZone(KDDateUtils.getSysTimeZone());
        // 本月第一天
        Date date = calendar.getTime();
        MONTH_EVENT_HELPER.deleteByFilter(new QFilter[]{new QFilter("executedate", "<", date)});
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean needLockData(DynamicObject dyScheme) {
        // Returns true only for a ByMonths scheme whose day list contains "L" together with at
        // least one other entry, where one of them is 28, 29, 30 or 31, and where today falls in
        // the window 27 to 31 or 1. For example, "L,30" on the 30th gives true; "L" alone, "15,L",
        // or "L,29" on the 10th give false.
        String repeatPeriod = dyScheme.getString("repeatperiod");
        if (!WarnRepeatPeriodEnum.ByMonths.getPeriod().equals(repeatPeriod)) {
            return false;
        }

        String monthDays = dyScheme.getString("monthday");
        if (StringUtils.isEmpty(monthDays)) {
            return false;
        }
        // Empty entries from the split are dropped, so "L,,30" becomes the set {L, 30}. The set
        // also removes duplicate entries.
        String[] stringsMonthDays = monthDays.split(",");
        if (stringsMonthDays == null || stringsMonthDays.length == 0) {
            return false;
        }
        Set<String> setMonthDays = Arrays.stream(stringsMonthDays).filter(monthDay -> StringUtils.isNotEmpty(monthDay)).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(setMonthDays)) {
            return false;
        }
        // "L" alone gives false because the size check needs at least one more day besides "L".
        if(!setMonthDays.contains("L") || setMonthDays.size() <= 1){
            return false;
        }
        if(!setMonthDays.contains("28") && !setMonthDays.contains("29") && !setMonthDays.contains("30") && !setMonthDays.contains("31")){
            return false;
        }
        // 月底的最后几天
        Calendar calendar = Calendar.getInstance();
        // Reads today's day of month in the system time zone, the same zone used for the day
        // records.
        calendar.setTimeZone(KDDateUtils.getSysTimeZone());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if(day == 27 || day == 28 || day == 29 || day == 30 || day == 31 || day == 1){
            return true;
        }
        return false;
    }

    /**
     * 对象转换
     *
     * @param joinEntityBos 监控对象bo
     * @return 参数校验等Bo转换成HR标准（监控事件和监控数据的）Bo
     */
    public static List<JoinEntityCommonBo> transferJoinEntityBos(List<WarnJoinEntityBo> joinEntityBos) {
        List<JoinEntityCommonBo> listResults = JSON.parseArray(SerializationUtils.toJsonString(joinEntityBos), JoinEntityCommonBo.class);
        return listResults;
    }

    /**
     * 对象转换
     *
     * @param queryFieldBos 字段bo
     * @return 参数校验等Bo转换成HR标准（监控事件和监控数据的）Bo
     */
    public static List<QueryFieldCommonBo> transferQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
        List<QueryFieldCommonBo> listResults = JSON.parseArray(SerializationUtils.toJsonString(queryFieldBos), QueryFieldCommonBo.class);
        return listResults;
    }

    private void initSceneContext(DynamicObject warnScheme, Long warnSceneId) {
        // A null or 0 scene id and a scene that cannot be loaded both fail with the same "scene
        // not found" error.
        if (warnSceneId == null || warnSceneId == 0L){
            throw new KDException(new ErrorCode("engine_init", ResManager.loadKDString("监控场景获取失败。", "EarlyWarnEngine_12", "hrmp-hrcs-warn-business", new Object[0])),
                    new Object[]{ResManager.loadKDString("监控场景获取失败。", "EarlyWarnEngine_12", "hrmp-hrcs-warn-business", new Object[0])});
        }
        // 1) 从HR的“监控场景”数据表里加载“查询对象”相关的配置信息
        DynamicObject warnScene = SCENE_HELPER.loadSingle(warnSceneId);
        if (null == warnScene) {
            throw new KDException(new ErrorCode("engine_init", ResManager.loadKDString("监控场景获取失败。", "EarlyWarnEngine_12", "hrmp-hrcs-warn-business", new Object[0])),
                    new Object[]{ResManager.loadKDString("监控场景获取失败。", "EarlyWarnEngine_12", "hrmp-hrcs-warn-business", new Object[0])});
        }
        WarningSceneService sceneService = WarningSceneService.getInstance();
        List<WarnJoinEntityBo> joinEntities = sceneService.queryAllJoinEntitiesAndAssemble(warnScene);
        List<WarnQueryFieldBo> queryFields = sceneService.queryWarnQueryFieldsAndAssemble(warnScene);
        // 3) 加载场景的公共计算字段
        List<WarnCalFieldBo> allCalFields = WarnCalcFieldService.getInstance().loadAllSceneFieldCalFieldsForBo(warnScene);
        // Scene calculated fields are added as query fields whose alias, path and number all equal
        // the field number, with an empty entity number, so they belong to no joined entity.
        queryFields.addAll(allCalFields.stream().map(data -> {
            WarnQueryFieldBo warnQueryFieldBo = new WarnQueryFieldBo();
            warnQueryFieldBo.setFieldAlias(data.getFieldNumber());
            warnQueryFieldBo.setFieldPath(data.getFieldNumber());
            warnQueryFieldBo.setFieldNumber(data.getFieldNumber());
            warnQueryFieldBo.setValueType(data.getValueType());
            warnQueryFieldBo.setEntityNumber("");
            return warnQueryFieldBo;
        }).collect(Collectors.toList()));
        // The context gets the run's log id from the EngineLog, so records written during the run
        // can be linked to this log.
        context = new EarlyWarnContext(warnScheme, warnScene, log.getEarlyWarnLogId(), transferJoinEntityBos(joinEntities), transferQueryFieldBos(queryFields));
        // 4) 设置计算字段
        context.setCalFieldList(allCalFields);
    }

    @ExcludeFromJacocoGeneratedReport
    private void initBizObjContext(DynamicObject warnScheme, String bizObjId) {
        if (HRStringUtils.isEmpty(bizObjId)) {
            throw new KDException(new ErrorCode("engine_init", ResManager.loadKDString("监控实体获取失败。", "EarlyWarnEngine_11", "hrmp-hrcs-warn-business", new Object[0])),
                    new Object[]{ResManager.loadKDString("监控实体获取失败。", "EarlyWarnEngine_11", "hrmp-hrcs-warn-business", new Object[0])});
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObjId);
        if (dataEntityType == null) {
            throw new KDException(new ErrorCode("engine_init", ResManager.loadKDString("监控实体获取失败。", "EarlyWarnEngine_11", "hrmp-hrcs-warn-business", new Object[0])),
                    new Object[]{ResManager.loadKDString("监控实体获取失败。",  "EarlyWarnEngine_11", "hrmp-hrcs-warn-business", new Object[0])});
        }
        // 查询对象设置为主实体
        List<WarnJoinEntityBo> joinEntities = Lists.newArrayList(WarnSchemeService.getBizObjJoinEntityBo(bizObjId));
        FieldDefineService service = new FieldDefineService();
        List<FieldTreeNode> entityAllFields = service.getEntityAllFields(joinEntities, null, false);
        // 监控实体的所有字段
        List<WarnQueryFieldBo> queryFields = WarnSchemeService.transFieldTreeNodeToQueryField(entityAllFields);
        // Field control types are set on the converted fields before they are copied into the
        // common query-field type.
        AnalyseObjectUtil.setFieldControlType(queryFields);
        // 3) 加载方案的计算字段
        List<WarnCalFieldBo> allCalFields = WarnCalcFieldService.getInstance().loadAllSchemeCalFieldsForBo(warnScheme);
        context = new EarlyWarnContext(warnScheme, null, log.getEarlyWarnLogId(), transferJoinEntityBos(joinEntities), transferQueryFieldBos(queryFields));
        // 4) 设置计算字段
        context.setCalFieldList(allCalFields);
    }


}
