/*
 * Runs the receiver step of an early-warn run: it writes start and finish entries to the engine
 * log, hands the context to the shared ReceiverProcessor to resolve receivers, and sets progress
 * to 25.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.receiver.ReceiverProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

public class ReceiverAction implements IEarlyWarnAction{
    public static final Log log = LogFactory.getLog(ReceiverAction.class);

    /**
     * Loaded when each instance is constructed and used as the tag for both log entries this
     * action writes.
     */
    private String ACTION_TAG_RECEIVER = ResManager.loadKDString("获取接收人动作", "ReceiverAction_0", "hrmp-hrcs-warn-business", new Object[0]);

    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        log.logRecord(ACTION_TAG_RECEIVER, ResManager.loadKDString("开始处理接收人信息...", "ReceiverAction_1", "hrmp-hrcs-warn-business", new Object[0]));
        ReceiverProcessor.getInstance().processReceiver(context, log);
        context.setProgress(25.0);
        log.logRecord(ACTION_TAG_RECEIVER, String.format(ResManager.loadKDString("解析成功【%s】接收人", "ReceiverAction_2", "hrmp-hrcs-warn-business", new Object[0]), context.getUserCount()));
    }

}
