/*
 * Runs one early-warning plan as a scheduled job. It reads the plan, scene and business object ids
 * from the job parameters, opens an EngineLog, takes a concurrency slot and hands a
 * WarnExecuteParamBo to EarlyWarnServiceImpl. Every run is bracketed by start and end log records.
 * In finally, the slot is released and the log is closed with a success or failure status. A
 * PokeTest run also reports to the task's progress record through a lazily created
 * WarnPokeTestProgressImpl, so its caller can read the failure text and the log id.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.plan;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.EarlyWarnServiceImpl;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.WarnExecuteParamBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.utils.ConcurrencyLimiterUtils;
import kd.hr.hrcs.common.model.earlywarn.log.WarnLimitStatus;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleStatus;

/**
 * 定时执行任务
 */
@ExcludeFromJacocoGeneratedReport
public class EarlyWarningTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(EarlyWarningTask.class);
    /**
     * Only getExportProgress creates this. For runs other than PokeTest it is still null when it
     * is passed into WarnExecuteParamBo.
     */
    private ExportProgress exportProgress;

    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    private String getActionTag() {
        return ResManager.loadKDString("EarlyWarningTask执行","EarlyWarningTask_0","hrmp-hrcs-warn-business",  new Object[0]);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Long warnSchemeId = HRLongValueParseService.getInstance().parseLong(map.get("warnSchemeId"));
        Long warnSceneId = HRLongValueParseService.getInstance().parseLong(map.get("warnSceneId"));
        String warnBizObjId = map.get("warnBizObjId") == null ? null : String.valueOf(map.get("warnBizObjId"));
        if(warnSchemeId == null){
            LOGGER.error("warnSchemeId is empty!");
            return;
        }

        // Either the scene id or the business object id must be present. When both are missing,
        // the run aborts before any log record is written.
        if (warnSceneId == null && HRStringUtils.isEmpty(warnBizObjId)) {
            LOGGER.error("warnSceneId_and_warnBizObjId_is_empty!");
            return;
        }

        // Defaults to Task when the parameter is absent. Otherwise the parameter's string form is
        // resolved, so callers may pass either the enum or its name.
        WarnScheduleOperationType operationType = WarnScheduleOperationType.Task;
        Object operationName = map.get("operationType");
        if(operationName != null){
            operationType = WarnScheduleOperationType.getBy(operationName.toString());
        }
        EngineLog log = EngineLog.getInstance(String.valueOf(warnSchemeId),warnSceneId, warnBizObjId, operationType);
        if(WarnScheduleOperationType.PokeTest == operationType){
            log.logRecord(getActionTag(), ResManager.loadKDString("穿行测试开始","WarnSchemeEditPlugin_13","hrmp-hrcs-warn-formplugin", new Object[0]));
            // Marks the test as started with 0 of 100 done. This first call also creates the
            // progress object, which is why it already exists when the engine runs.
            getExportProgress().feedbackProgress(100, 0);
        }else{
            log.logRecord(getActionTag(), ResManager.loadKDString("预警调度计划开始执行","EarlyWarningTask_1","hrmp-hrcs-warn-business",  new Object[0]));
        }
        WarnScheduleStatus status =WarnScheduleStatus.Success;
        try {
            // Taking a slot in the LIMITS_WARN_SCHEME_EXECUTE scene may throw
            // AcquireFailedException. The id is kept on the log so that finally can release it.
            String concurrentID = ConcurrencyLimiterUtils.getConcurrentID("LIMITS_WARN_SCHEME_EXECUTE","HR_WARN_EXECUTE");
            log.setConcurrentID(concurrentID);
            EarlyWarnServiceImpl.getInstance().execute(new WarnExecuteParamBo(warnSceneId, warnBizObjId, warnSchemeId, operationType.toString(), log.getEarlyWarnLogId(), exportProgress));

        } catch (Throwable e) {
            status = WarnScheduleStatus.Failure;
            String errorMsg = e.getLocalizedMessage();
            LOGGER.error(getActionTag(), "warnSchemeId:{}", warnSchemeId, e);
            // A throttled run also gets the Failure limit status on its log, and a note about
            // exceeding the maximum concurrency is appended to the message.
            if(e instanceof AcquireFailedException){
                log.setLimitStatus(WarnLimitStatus.Failure.getStatus());
                errorMsg += ResManager.loadKDString("执行限流超过最大并发","EarlyWarningTask_4","hrmp-hrcs-warn-business",  new Object[0]);
            }
            if(WarnScheduleOperationType.PokeTest == operationType){
                errorMsg = String.format(ResManager.loadKDString("穿行测试异常：%s","WarnSchemeEditPlugin_15","hrmp-hrcs-warn-formplugin", new Object[0]),errorMsg);

                log.logRecord(getActionTag(), errorMsg);
                getExportProgress().fail(errorMsg);
                // The return skips the general failure record, but finally still runs. After fail
                // has stored the message, a failed PokeTest still gets its end record, 100 percent
                // progress, the log id and completion.
                return;
            }
            log.logRecord(getActionTag(),String.format(ResManager.loadKDString("预警调度计划执行异常：%s","EarlyWarningTask_3","hrmp-hrcs-warn-business",  new Object[0]),errorMsg));

        }finally {
            if(WarnScheduleOperationType.PokeTest == operationType){
                log.logRecord(getActionTag(), ResManager.loadKDString("穿行测试结束","WarnSchemeEditPlugin_16","hrmp-hrcs-warn-formplugin", new Object[0]));
                getExportProgress().feedbackProgress(100, 100);
                getExportProgress().feedbackLogId(log.getEarlyWarnLogId());
                getExportProgress().complete();
            }else{
                log.logRecord(getActionTag(), ResManager.loadKDString("预警调度计划执行结束","EarlyWarningTask_2","hrmp-hrcs-warn-business",  new Object[0]));
            }
            // Runs on every path, including the early return from the catch. The log closes with
            // Success unless an exception set Failure.
            log.endRecord(status);
            // Releases whatever concurrency id the log holds, even when acquiring the slot failed.
            ConcurrencyLimiterUtils.release(log.getConcurrentID());

        }

    }

    private ExportProgress getExportProgress(){
        if(exportProgress == null){
            // Bound to the inherited task id, so progress updates land on this job's own task
            // record.
            exportProgress = new WarnPokeTestProgressImpl(taskId);
        }
        return exportProgress;
    }

    @Override
    public boolean isSupportReSchedule() {
        return false;
    }

}
