/* Stand-in of the platform: the service a custom early-warning receiver plug-in implements. */
package kd.hr.hbp.business.service.warn;

import java.util.List;

public interface IEarlyWarnReceiverService {
    /** The user ids that receive the warning of this run. */
    List<Long> getReceiverIds(EarlyWarnContextApi context);

    /** The user ids of the user's leaders. */
    List<Long> getReceiverLeaders(long userId);

    /** The user ids of the leaders of the user's department. */
    List<Long> getReceiverDeptLeaders(long userId);
}
