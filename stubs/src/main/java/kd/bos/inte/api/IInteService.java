/* Stand-in of the platform: the localisation service (users' date and time formats). */
package kd.bos.inte.api;

import java.util.Map;

public interface IInteService {
    /** The user's date format, a SimpleDateFormat pattern. */
    String getDateFormat(Long userId);

    /** The user's time format under "timeFormat", a SimpleDateFormat pattern. */
    Map<String, String> getTimeFormat(Long userId);
}
