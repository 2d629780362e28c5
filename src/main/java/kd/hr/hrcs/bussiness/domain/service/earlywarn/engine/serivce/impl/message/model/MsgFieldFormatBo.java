/*
 * Mutable holder describing how one message-content field is formatted: its field type, a display
 * mask and format string, a date pattern, numeric precision and scale, and whether zero values are
 * shown. State lives only in each instance and is read and written through plain accessors, with
 * no validation or formatting done here.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 消息内容字段格式描述
 */
@ExcludeFromJacocoGeneratedReport
public  class MsgFieldFormatBo {

    /** 字段类型 */
    private String controlType;

    /** 字段显示掩码 */
    private String mask;

    /** 显示格式掩码 */
    private String displayFormatString;

    /** 日期字段显示格式 */
    private String dateShowFormatMask = "yyyy-MM-dd";

    /** 数值一共的位数 */
    private int precision = 23;

    /** 数值显示位数 */
    private int scale = 10;

    /** 数值为零时是否显示 */
    private boolean zeroShow;

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public void setDisplayFormatString(String displayFormatString) {
        this.displayFormatString = displayFormatString;
    }

    /**
     * Returns yyyy-MM-dd until the setter replaces it; the setter stores whatever it is given,
     * null included.
     */
    public String getDateShowFormatMask() {
        return dateShowFormatMask;
    }

    public void setDateShowFormatMask(String dateShowFormatMask) {
        this.dateShowFormatMask = dateShowFormatMask;
    }

    /**
     * Returns 23 total digits until setPrecision is called.
     */
    public int getPrecision() {
        return precision;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    /**
     * Returns 10 until setScale is called; the setter takes any int, with no check against
     * precision.
     */
    public int getScale() {
        return scale;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * False by default, since the field has no initializer.
     */
    public boolean isZeroShow() {
        return zeroShow;
    }

    @ExcludeFromJacocoGeneratedReport
    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
