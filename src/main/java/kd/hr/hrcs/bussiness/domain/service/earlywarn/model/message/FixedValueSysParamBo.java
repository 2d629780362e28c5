/*
 * Holds the system time offered as a fixed-value parameter, through a plain getter and setter.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.message;

import java.util.Date;

/**
 * 固定值系统参数
 */
public class FixedValueSysParamBo {

    /**
     * 系统时间
     */
    private Date sysDate;

    public Date getSysDate() {
        return sysDate;
    }

    public void setSysDate(Date sysDate) {
        this.sysDate = sysDate;
    }
}
