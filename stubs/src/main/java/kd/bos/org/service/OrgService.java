/* Stand-in of the platform: organisations, from the platform table T_ORG_ORG. */
package kd.bos.org.service;

import java.util.List;
import java.util.Map;

import host.Db;

public class OrgService {

    /** The organisation without a parent (the first by id if there are several). */
    public long getRootOrgId() {
        List<Map<String, Object>> rows = Db.query("SELECT FID FROM T_ORG_ORG WHERE FPARENTID IS NULL OR FPARENTID = 0 ORDER BY FID FETCH FIRST 1 ROWS ONLY");
        if (rows.isEmpty()) {
            throw new IllegalStateException("no root organisation: bos_org (T_ORG_ORG) has no row without a parent");
        }
        return ((Number) rows.get(0).get("FID")).longValue();
    }
}
