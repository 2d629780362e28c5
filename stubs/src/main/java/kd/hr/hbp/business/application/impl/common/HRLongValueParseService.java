/* Stand-in of the platform: reads an id of any form (number or text) as a Long. */
package kd.hr.hbp.business.application.impl.common;

import java.math.BigDecimal;

public class HRLongValueParseService {
    private static final HRLongValueParseService INSTANCE = new HRLongValueParseService();

    private HRLongValueParseService() {
    }

    public static HRLongValueParseService getInstance() {
        return INSTANCE;
    }

    /** The value as a Long; null for null, blank text, or text that is not a whole number. */
    public Long parseLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(text).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }
}
