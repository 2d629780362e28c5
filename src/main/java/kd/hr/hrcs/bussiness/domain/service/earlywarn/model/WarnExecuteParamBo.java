/*
 * Carries the inputs for starting one early-warning run: scene id, business object id, scheme id,
 * operation type, log id and a progress reporter. Callers fill it through the six-argument
 * constructor or through the no-argument constructor plus setters.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model;

import kd.bos.mvc.export.ExportProgress;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;

/**
 * 预警执行参数
 */
@ExcludeFromJacocoGeneratedReport
public class WarnExecuteParamBo {

    /**
     * warnScene 预警场景
     */
    private Long warnSceneId;

    /**
     * bizObjectId 业务实体编码
     */
    private String bizObjId;

    /**
     * warnScheme 预警方案
     */
    private Long warnSchemeId;


    /**
     * 操作类型，默认为定时任务
     * @see WarnScheduleOperationType
     *
     */
    private String operationType = WarnScheduleOperationType.Task.toString();

    /**
     * A primitive long, so it reads 0 when neither the constructor nor the setter supplies it,
     * while the Long ids stay null.
     */
    private long earlyWarnLogId;

    /**
     * 进度反馈
     */
    private ExportProgress exportProgress;

    /**
     * Keeps the Task default for operationType and leaves every other field null or 0.
     */
    public WarnExecuteParamBo() {
    }

    /**
     * Overwrites operationType with the argument even when that argument is null, so the Task
     * default survives only through the no-argument constructor.
     */
    public WarnExecuteParamBo(Long warnSceneId, String bizObjId, Long warnSchemeId, String operationType, long earlyWarnLogId,ExportProgress exportProgress) {
        this.warnSceneId = warnSceneId;
        this.bizObjId = bizObjId;
        this.warnSchemeId = warnSchemeId;
        this.operationType = operationType;
        this.earlyWarnLogId = earlyWarnLogId;
        this.exportProgress = exportProgress;
    }

    public Long getWarnSceneId() {
        return warnSceneId;
    }

    public void setWarnSceneId(Long warnSceneId) {
        this.warnSceneId = warnSceneId;
    }

    public String getBizObjId() {
        return bizObjId;
    }

    public void setBizObjId(String bizObjId) {
        this.bizObjId = bizObjId;
    }

    public Long getWarnSchemeId() {
        return warnSchemeId;
    }

    public void setWarnSchemeId(Long warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        // Accepts any string, including null, and replaces the Task default.
        this.operationType = operationType;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public ExportProgress getExportProgress() {
        return exportProgress;
    }

    public void setExportProgress(ExportProgress exportProgress) {
        this.exportProgress = exportProgress;
    }
}
