/*
 * Mutable record of one step of a warning run. Its setters return this, so a caller can fill it in
 * one chain, e.g. new EarlyWarnDetailLog().setId(headId).setSeq(1).setExecStep(step). The
 * primitive id, entryId and seq are 0 until set. Field names are lowercase while accessor names
 * use camel case, so code that maps by field name sees different spellings from code that uses
 * getters.
 */
package kd.hr.hrcs.common.model.earlywarn.log;

import java.util.Date;

/**
 * 预警执行日志明细，保存为实体 hrcs_earlywarn_log 的分录 entryentity 的一行。
 * id 是所属日志（表头）的 id，entryId 是分录行自己的主键；其余字段名即分录属性名。
 */
public class EarlyWarnDetailLog {

    private long id;
    private long entryId;
    private int seq;
    private String execstep;
    private Date enstarttime;
    private String result;

    public long getId() {
        return id;
    }

    public EarlyWarnDetailLog setId(long id) {
        this.id = id;
        return this;
    }

    public long getEntryId() {
        return entryId;
    }

    public EarlyWarnDetailLog setEntryId(long entryId) {
        this.entryId = entryId;
        return this;
    }

    public int getSeq() {
        return seq;
    }

    public EarlyWarnDetailLog setSeq(int seq) {
        this.seq = seq;
        return this;
    }

    public String getExecStep() {
        return execstep;
    }

    public EarlyWarnDetailLog setExecStep(String execStep) {
        this.execstep = execStep;
        return this;
    }

    public Date getEnStartTime() {
        return enstarttime;
    }

    public EarlyWarnDetailLog setEnStartTime(Date enStartTime) {
        this.enstarttime = enStartTime;
        return this;
    }

    public String getResult() {
        return result;
    }

    public EarlyWarnDetailLog setResult(String result) {
        this.result = result;
        return this;
    }
}
