package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * <p>启动执行命令动作接口</p>
 */
public interface IEarlyWarnAction {


   /**
    * 执行方法
    * @param context
    * @param log
    */
   void execute(EarlyWarnContext context, EngineLog log);
}
