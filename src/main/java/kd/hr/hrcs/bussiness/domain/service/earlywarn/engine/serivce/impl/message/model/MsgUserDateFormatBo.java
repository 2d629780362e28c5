/*
 * A receiver's own date, date-time and time display formats, used to format date values in the
 * messages built for that receiver.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.model;

public class MsgUserDateFormatBo {
    private String dateFormat;
    private String dateTimeFormat;
    private String timeFormat;

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }
}
