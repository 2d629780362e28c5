/*
 * Parses the scene's message-field configuration into the shared context so that later message
 * steps can use it. It asks MessageBuilderHelper for the common field types first. A null result
 * ends the action early, which leaves the field types, the format map and the message field list
 * unset and skips the success log entry. Otherwise the three results are stored in order, and each
 * later helper call gets the context with the earlier results already in it.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageBuilderHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model.MsgFieldFormatBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * <p>配置解析</p>
 */
public class ConfigureAction implements IEarlyWarnAction {
    /**
     * Class logger. Inside execute, the parameter named log hides it, so calls there go to the
     * engine log.
     */
    public static final Log log = LogFactory.getLog(ConfigureAction.class);

    /**
     * This is an instance field, so the tag text is resolved once, when the action object is
     * created.
     */
    private String ACTION_TAG_MESSAGE = ResManager.loadKDString("配置解析", "ConfigureAction_1", "hrmp-hrcs-warn-business", new Object[0]);

    /**
     * 执行方法
     *
     * @param context
     * @param log
     */
    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {
        log.logRecord(ACTION_TAG_MESSAGE, ResManager.loadKDString("开始解析配置...", "ConfigureAction_2", "hrmp-hrcs-warn-business", new Object[0]));
        Map<String, String> commonFieldSNameTypes = MessageBuilderHelper.getInstance().getAllFieldType(context);
        if (commonFieldSNameTypes == null) {
            return;
        }
        context.setCommonFieldSNameTypes(commonFieldSNameTypes);
        Map<String, MsgFieldFormatBo> fieldFormatMap = MessageBuilderHelper.getInstance().getFieldFormatBoMap(context);
        context.setFieldFormatBoMap(fieldFormatMap);

        context.setMessageFieldTypesBoList(MessageBuilderHelper.getInstance().buildMsgFieldsTypes(context));
        log.logRecord(ACTION_TAG_MESSAGE, ResManager.loadKDString("成功解析配置...", "ConfigureAction_3", "hrmp-hrcs-warn-business", new Object[0]));
    }

}
