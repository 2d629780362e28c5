/*
 * Turns stored text back into typed values for persisted warning message rows. convertValueType
 * picks a conversion from the column head's data type and hands date text to toDate. toDate tries
 * epoch milliseconds first, then each pattern in order. A number or date that fails to parse comes
 * back as text instead of raising an error.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.warn.MsgDataHeadFieldBo;

/**
 * 预警消息持久化工具：把保存的行数据文本按列头类型还原为值
 */
public class MsgPersistUtils {

    /**
     * Tried longest first, because parse reads from the start: a shorter pattern tried first would
     * silently drop the time part. Non-lenient parsing rejects out-of-range parts such as month
     * 13.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private MsgPersistUtils() {
    }

    /**
     * 按列头的数据类型还原一列的值：布尔为 Boolean；日期为 Date（保存的是毫秒数，
     * 否则按常用日期格式在给定时区解析）；整数（含时间控件的当天秒数）、长整数、小数为对应数值；
     * 空文本的非文本类型为 null；无法还原时返回原文本
     */
    public static Object convertValueType(String column, MsgDataHeadFieldBo fieldBo, TimeZone timeZone) {
        // A null column stays null, and a missing head leaves the text unchanged.
        if (column == null || fieldBo == null) {
            return column;
        }
        DataTypeEnum dataType = DataTypeEnum.of(fieldBo.getDataType());
        // Text types and unknown types keep the original, untrimmed text.
        if (dataType == null || dataType == DataTypeEnum.STRING || dataType == DataTypeEnum.LOCALESTRING) {
            return column;
        }
        String text = column.trim();
        // Blank text of a non-text type means no value, e.g. " " in an integer column gives null.
        if (text.isEmpty()) {
            return null;
        }
        try {
            switch (dataType) {
                case BOOLEAN:
                    // "1" and any casing of "true" give true; every other text, including "0",
                    // gives false.
                    return "1".equals(text) || Boolean.parseBoolean(text);
                case DATETIME:
                    return toDate(text, timeZone);
                case INTEGER:
                    return Integer.valueOf(text);
                case LONG:
                    return Long.valueOf(text);
                case BIGDECIMAL:
                    return new BigDecimal(text);
                default:
                    return column;
            }
        } catch (NumberFormatException e) {
            return column;
        }
    }

    private static Object toDate(String text, TimeZone timeZone) {
        // Text of digits only, with an optional minus sign, is read as epoch milliseconds, e.g.
        // "1000" is one second after the epoch. This check runs before the patterns, so any
        // all-digit text is taken as milliseconds.
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : DATE_PATTERNS) {
            // A new format is made for each attempt, because SimpleDateFormat keeps mutable state
            // and this static method may run on many threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            if (timeZone != null) {
                format.setTimeZone(timeZone);
            }
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // No pattern matched, so the trimmed text is returned and callers receive either a Date or
        // a String.
        return text;
    }
}
