/* Stand-in of the platform: the ISV this environment works as, the one row of T_META_ISV. */
package kd.bos.isv;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        List<Map<String, Object>> rows = host.Db.query("SELECT FID FROM T_META_ISV");
        if (rows.size() != 1) {
            throw new KDBizException("T_META_ISV must hold the environment's ISV in one row; it holds " + rows.size());
        }
        return new ISVInfo((String) rows.get(0).get("FID"));
    }
}
