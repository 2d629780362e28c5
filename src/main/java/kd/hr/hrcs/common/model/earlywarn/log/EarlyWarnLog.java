/*
 * Mutable header record of one warning run. Its fluent setters return this for chaining. id is a
 * primitive long that is 0 until set, while the scene id and user id are boxed and stay null until
 * set. The scheme id is a String, unlike the numeric scene id. Status and type are plain text with
 * no check that they match any enum.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

import java.util.Date;

/**
 * 预警执行日志（表头），保存到实体 hrcs_earlywarn_log。
 * 每个实例字段名即实体属性名，id 为主键。
 */
public class EarlyWarnLog {
    private long id;
    private String warnschemeid;
    /**
     * Boxed, so an unset scene id reads as null rather than 0.
     */
    private Long warnsceneid;
    private Date starttime;
    private Date endtime;
    private String execstatus;
    private String exectype;
    /**
     * Boxed like the scene id, so no user reads as null.
     */
    private Long userid;

    public long getId() {
        return id;
    }

    public EarlyWarnLog setId(long id) {
        this.id = id;
        return this;
    }

    public String getWarnSchemeId() {
        return warnschemeid;
    }

    public EarlyWarnLog setWarnSchemeId(String warnSchemeId) {
        this.warnschemeid = warnSchemeId;
        return this;
    }

    public Long getWarnSceneId() {
        return warnsceneid;
    }

    public EarlyWarnLog setWarnSceneId(Long warnSceneId) {
        this.warnsceneid = warnSceneId;
        return this;
    }

    public Date getStartTime() {
        return starttime;
    }

    public EarlyWarnLog setStartTime(Date startTime) {
        this.starttime = startTime;
        return this;
    }

    public Date getEndTime() {
        return endtime;
    }

    public EarlyWarnLog setEndTime(Date endTime) {
        this.endtime = endTime;
        return this;
    }

    public String getExecStatus() {
        return execstatus;
    }

    public EarlyWarnLog setExecStatus(String execStatus) {
        this.execstatus = execStatus;
        return this;
    }

    public String getExecType() {
        return exectype;
    }

    public EarlyWarnLog setExecType(String execType) {
        this.exectype = execType;
        return this;
    }

    public Long getUserId() {
        return userid;
    }

    public EarlyWarnLog setUserId(Long userId) {
        this.userid = userId;
        return this;
    }
}
