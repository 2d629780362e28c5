/* Stand-in of the platform: the HR layer's text form of a filter. */
package kd.hr.hbp.business.service.query.util;

import kd.bos.orm.query.QFilter;

public final class QFilterUtilHR {
    private QFilterUtilHR() {
    }

    /**
     * The filter as a condition text that DataSet.filter and QFilter.of read. The stand-in has
     * one text form for filters, so the remaining arguments (which shape the platform's SQL text)
     * leave it unchanged. Null for no filter.
     */
    public static String toQFilterString(QFilter filter, boolean withBrackets, boolean withEntityAlias,
                                         Object entityType, Object params, int maxInCount) {
        return filter == null ? null : filter.toString();
    }
}
