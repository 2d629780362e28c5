/*
 * Checks, before an early-warning run goes on, that the warn scene's receiver permission-dimension
 * setup is complete, then sets progress to 5. When the scene's permrc flag is on, it loads the
 * entity control record for the scene's warnfromentiy object. Every dimension listed in that
 * record must be mapped by a receiver permission row that has both a dimension and a field name.
 * Any gap is written to the engine log and then thrown as a KDBizException, which stops the run. A
 * missing scene, control record or control entry list ends the check quietly.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.EarlyWarnContext;

/**
 * <p>配置校验动作</p>
 */
@ExcludeFromJacocoGeneratedReport
public class CheckConfigAction implements IEarlyWarnAction {

    /**
     * Label under which every detail log row from this action is recorded; it is resolved on each
     * call rather than kept in a field.
     */
    @ExcludeFromJacocoGeneratedReport
    private String getActionTag() {
        return ResManager.loadKDString("配置校验动作", "CheckConfigAction_0",
                "hrmp-hrcs-warn-business", new Object[0]);
    }

    @Override
    public void execute(EarlyWarnContext context, EngineLog log) {

        // Progress is set only when the check returns normally; a failed rule throws before the
        // next line, so the context keeps its earlier progress.
        this.checkReceiverPermDimConfig(context, log);
        context.setProgress(5.0);
    }

    /**
     * 检查接收人权限维度的配置
     *
     * @param context 预警上下文
     * @param log     日志工具类
     */
    @ExcludeFromJacocoGeneratedReport
    private void checkReceiverPermDimConfig(EarlyWarnContext context, EngineLog log) {
        DynamicObject warnScene = context.getWarnScene();
        // No scene means there is nothing to check, so the action passes without writing any log
        // entry.
        if (warnScene == null) {
            return;
        }
        boolean isOpenRCPermCheck = warnScene.getBoolean("permrc");
        // With permrc off, the whole check is skipped, including both the start and end log
        // entries.
        if (isOpenRCPermCheck) {
            log.logRecord(this.getActionTag(), ResManager.loadKDString("开启接收人权限维度配置校验。", "CheckConfigAction_1",
                    "hrmp-hrcs-warn-business", new Object[0]));
            DynamicObject warnFromEntity = warnScene.getDynamicObject("warnfromentiy");
            // The control lookup below needs this object's id, so a missing one is reported as a
            // failure rather than skipped.
            if (warnFromEntity == null) {
                String errorMsg = ResManager.loadKDString("执行失败，关联的预警场景中的消息接收人的处理预警业务功能为空。", "CheckConfigAction_2", "hrmp-hrcs-warn-business", new Object[0]);
                log.logRecord(this.getActionTag(), errorMsg);
                throw new KDBizException(errorMsg);
            }
            HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
            // The control record is matched by comparing its entitytype.number with the id string
            // of the warnfromentiy object; only the dimension and propkey columns of its entries
            // are loaded.
            DynamicObject entityCtrlDyna = entityCtrlHelper.queryOne("entryentity.dimension,entryentity.propkey", new QFilter[]{new QFilter("entitytype.number", "=", warnFromEntity.getString("id"))});
            // No control record, or one with no entries, means no dimension has to be mapped, so
            // the check passes; the end log entry is not written in that case.
            if (Objects.isNull(entityCtrlDyna)) {
                return;
            }
            DynamicObjectCollection entryDynaColl = entityCtrlDyna.getDynamicObjectCollection("entryentity");
            if (entryDynaColl.isEmpty()) {
                return;
            }
            DynamicObjectCollection warnRCPermEntry = warnScene.getDynamicObjectCollection("warnrcpermentryentity");
            // Collects the ids of the dimensions the scene maps. Each row must have a dimension
            // and a field name, and the first incomplete row aborts the run.
            Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(warnRCPermEntry.size());
            for (DynamicObject warnRCPermEntryDy : warnRCPermEntry) {
                DynamicObject permDimDy = warnRCPermEntryDy.getDynamicObject("warnentityperm");
                if (permDimDy == null) {
                    String errorMsg = ResManager.loadKDString("执行失败，关联预警场景中的消息接收人控权设置存在控权维度为空。", "CheckConfigAction_3", "hrmp-hrcs-warn-business", new Object[0]);
                    log.logRecord(getActionTag(), errorMsg);
                    throw new KDBizException(errorMsg);
                }
                String fieldName = warnRCPermEntryDy.getString("fieldname");
                if (HRStringUtils.isEmpty(fieldName)) {
                    // The dimension's name fills the {0} placeholder, so the log names the row at
                    // fault.
                    String errorMsg = MessageFormat.format(ResManager.loadKDString("执行失败，关联预警场景中的消息接收人控权设置的控权维度{0}映射的预警对象控权字段为空。", "CheckConfigAction_4", "hrmp-hrcs-warn-business", new Object[0]), permDimDy.getString("name"));
                    log.logRecord(getActionTag(), errorMsg);
                    throw new KDBizException(errorMsg);
                }
                dimIdSet.add(permDimDy.getLong("id"));
            }
            // Every dimension the entity control requires must be among the scene's mapped ids,
            // while extra scene rows are allowed. Example: control entries for dimensions 10 and
            // 20 against scene rows that map only 10 fail on 20.
            for (DynamicObject entryDyna : entryDynaColl) {
                long dimId = entryDyna.getLong("dimension.id");
                if (!dimIdSet.contains(dimId)) {
                    String errorMsg = ResManager.loadKDString("执行失败，关联预警场景中的消息接收人控权设置中存在未配置的映射关系。", "CheckConfigAction_5", "hrmp-hrcs-warn-business", new Object[0]);
                    log.logRecord(getActionTag(), errorMsg);
                    throw new KDBizException(errorMsg);
                }
            }
            log.logRecord(this.getActionTag(), ResManager.loadKDString("结束接收人权限维度配置校验。", "CheckConfigAction_6", "hrmp-hrcs-warn-business", new Object[0]));
        }
    }

}
