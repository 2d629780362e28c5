/*
 * Entry point for one early-warn run. It checks the request parameters, binds an EngineLog to the
 * run's log id, scheme, and scene or business object, and drives an EarlyWarnEngine built from the
 * same values. Both success and failure leave an entry in that engine log, and a failure is then
 * rethrown to the caller. All callers share one instance, created lazily.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDExceptionKit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.EarlyWarnEngine;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action.EngineLog;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.IEarlyWarnService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.WarnExecuteParamBo;

public class EarlyWarnServiceImpl implements IEarlyWarnService {

    private static Log logger = LogFactory.getLog(EarlyWarnServiceImpl.class);

    private EarlyWarnServiceImpl() {
    }

    /**
     * Volatile so that the double-checked locking in getInstance never hands a partly built
     * instance to another thread.
     */
    private static volatile EarlyWarnServiceImpl service = null;

    public static EarlyWarnServiceImpl getInstance() {
        if (service == null) {
            synchronized (EarlyWarnServiceImpl.class) {
                if (service == null) {
                    service = new EarlyWarnServiceImpl();
                }
            }
        }
        return service;
    }

    /**
     * Looked up again on every call.
     */
    private String getActionTag() {
        return ResManager.loadKDString("预警执行微服务", "EarlyWarnServiceImpl_0", "hrmp-hrcs-warn-business", new Object[0]);
    }

    @Override
    public void execute(WarnExecuteParamBo warnExecuteParamBo) {
        // 入参
        String operationType = warnExecuteParamBo.getOperationType();
        long earlyWarnLogId = warnExecuteParamBo.getEarlyWarnLogId();
        Long warnSchemeId = warnExecuteParamBo.getWarnSchemeId();
        // 方案为空情况
        if (warnSchemeId == null || warnSchemeId == 0L) {
            logger.error("warn scheme id is null, can't be execute!");
            return;
        }
        Long warnSceneId = warnExecuteParamBo.getWarnSceneId();
        String bizObjId = warnExecuteParamBo.getBizObjId();
        // 场景和对象 都为空
        if ((warnSceneId == null || warnSceneId == 0L) && HRStringUtils.isEmpty(bizObjId)) {
            logger.error("scene_id_and_bizObjId_is_null, can't be execute!");
            return;
        }
        EngineLog log = EngineLog.getInstance(earlyWarnLogId, String.valueOf(warnSchemeId), warnSceneId, bizObjId);
        log.logRecord(this.getActionTag(), String.format(ResManager.loadKDString("预警微服务调用成功，等待引擎执行...traceId：%s", "EarlyWarnServiceImpl_1", "hrmp-hrcs-warn-business", new Object[0]), RequestContext.get().getTraceId()));
        try {
            // 引擎入口
            EarlyWarnEngine engine = new EarlyWarnEngine(String.valueOf(warnSchemeId), warnSceneId, bizObjId, log, operationType, warnExecuteParamBo.getExportProgress());
            engine.execute();
            log.logRecord(this.getActionTag(), ResManager.loadKDString("预警微服务调用完成...", "EarlyWarnServiceImpl_2", "hrmp-hrcs-warn-business", new Object[0]));
        } catch (Throwable e) {
            // A null message becomes an empty string before it is formatted into the error code.
            String msg = e.getMessage() == null ? "" : e.getMessage();
            String info = KDExceptionKit.formatErrorMessage(new ErrorCode("500", msg), new Object[]{e});
            log.logRecord(this.getActionTag(), String.format(ResManager.loadKDString("预警微服务异常：%s", "EarlyWarnServiceImpl_4", "hrmp-hrcs-warn-business", new Object[0]), info));
            logger.error(this.getActionTag(), e);
            // Rethrowing the same throwable lets the caller see the failure after it has been
            // recorded in both logs.
            throw e;
        }
    }

}
