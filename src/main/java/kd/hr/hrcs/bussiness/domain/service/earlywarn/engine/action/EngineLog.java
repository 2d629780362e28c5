/*
 * Holds the identity of one early-warning run and sends its log writes to EarlyWarnLogHelper under
 * a single log id. One factory wraps an existing log id. The other first creates a new log record
 * for the scheme, scene and operation type and then uses the id it returns. Actions call logRecord
 * for each step, and endRecord closes the run with a status, the concurrency id and the limit
 * status held here.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.action;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.helper.EarlyWarnLogHelper;
import kd.hr.hrcs.common.model.earlywarn.log.EarlyWarnDetailLog;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleOperationType;
import kd.hr.hrcs.common.model.earlywarn.log.WarnScheduleStatus;

/**
 * <p>日志对象</p>
 */
public class EngineLog {

    private String warnSchemeId;
    private Long warnSceneId;
    private String warnBizObjId;
    private long earlyWarnLogId;
    /**
     * Starts empty and is never filled by this class, because logRecord writes straight through
     * the helper; it only holds whatever a caller sets.
     */
    private List<EarlyWarnDetailLog> detailLogs = new ArrayList<>();

    private String concurrentID;

    /**
     * Defaults to "1" and is passed to endLog unchanged unless a caller sets another value.
     */
    private String limitStatus = "1";

    /**
     * The parameter order differs from the constructor's: the log id comes first here and last
     * there.
     */
    public static EngineLog getInstance(long earlyWarnLogId, String warnSchemeId, Long warnSceneId, String bizObjId) {
        return new EngineLog(warnSchemeId, warnSceneId, bizObjId, earlyWarnLogId);
    }

    /**
     * The log record is stored before the object exists, so every EngineLog from this factory
     * carries a real log id.
     */
    public static EngineLog getInstance(String warnSchemeId, Long warnSceneId, String bizObjId, WarnScheduleOperationType operationType) {
        //创建预警日志
        long earlyWarnLogId = EarlyWarnLogHelper.createLog(warnSchemeId, warnSceneId, operationType);
        return new EngineLog(warnSchemeId, warnSceneId, bizObjId, earlyWarnLogId);
    }

    public EngineLog(String warnSchemeId, Long warnSceneId, String bizObjId, long earlyWarnLogId) {
        this.warnSchemeId = warnSchemeId;
        this.warnSceneId = warnSceneId;
        this.warnBizObjId = bizObjId;
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public String getWarnSchemeId() {
        return warnSchemeId;
    }

    public void setWarnSchemeId(String warnSchemeId) {
        this.warnSchemeId = warnSchemeId;
    }

    public long getEarlyWarnLogId() {
        return earlyWarnLogId;
    }

    public void setEarlyWarnLogId(long earlyWarnLogId) {
        this.earlyWarnLogId = earlyWarnLogId;
    }

    public List<EarlyWarnDetailLog> getDetailLogs() {
        return detailLogs;
    }

    public void setDetailLogs(List<EarlyWarnDetailLog> detailLogs) {
        this.detailLogs = detailLogs;
    }

    public Long getWarnSceneId() {
        return warnSceneId;
    }

    public void setWarnSceneId(Long warnSceneId) {
        this.warnSceneId = warnSceneId;
    }

    public String getWarnBizObjId() {
        return warnBizObjId;
    }

    public void setWarnBizObjId(String warnBizObjId) {
        this.warnBizObjId = warnBizObjId;
    }

    public String getConcurrentID() {
        return concurrentID;
    }

    public void setConcurrentID(String concurrentID) {
        this.concurrentID = concurrentID;
    }

    public String getLimitStatus() {
        return limitStatus;
    }

    public void setLimitStatus(String limitStatus) {
        this.limitStatus = limitStatus;
    }

    /**
     * 保存明细日志
     *
     * @param execStep
     * @param result
     */
    public void logRecord(String execStep, String result) {
        // Each call saves a detail row right away against earlyWarnLogId; nothing is buffered.
        EarlyWarnLogHelper.saveDetailLog(earlyWarnLogId, execStep, result);
    }

    /**
     * 结束
     *
     * @param status
     */
    public void endRecord(WarnScheduleStatus status) {
        // concurrentID is still null here if no caller has set it.
        EarlyWarnLogHelper.endLog(earlyWarnLogId, status, concurrentID, limitStatus);
    }
}
