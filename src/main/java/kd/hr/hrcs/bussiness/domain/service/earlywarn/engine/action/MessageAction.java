/*
 * Sends the warning messages by passing the context and the engine log to the shared
 * MessageProcessor instance, which does all the work.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageProcessor;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * <p>发送消息动作</p>
 */
public class MessageAction implements IEarlyWarnAction{
    /**
     * Class logger. Inside execute, the parameter named log hides it, so the engine log is what
     * gets passed on.
     */
    public static final Log log = LogFactory.getLog(MessageAction.class);


    /**
     *
     * 执行方法
     * @param context
     * @param log
     */
    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        MessageProcessor.getInstance().processMessage(context,log);
    }

}
