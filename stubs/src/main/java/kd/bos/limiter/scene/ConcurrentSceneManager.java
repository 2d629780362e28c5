/*
 * Stand-in of the platform: the registered limited scenes by number. The map reads the platform
 * table T_LIMITER_SCENE at each access, so scenes loaded later are seen; it cannot be changed.
 */
package kd.bos.limiter.scene;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Db;

public final class ConcurrentSceneManager {
    public static final Map<String, ConcurrentScene> scenes = new StoredScenes();

    private ConcurrentSceneManager() {
    }

    private static final class StoredScenes extends AbstractMap<String, ConcurrentScene> {
        private static final String SELECT = "SELECT FNUMBER, FLIMITTYPE, FENABLE, FMAXCONCURRENCY FROM T_LIMITER_SCENE";

        @Override
        public ConcurrentScene get(Object key) {
            if (!(key instanceof String)) {
                return null;
            }
            List<Map<String, Object>> rows = Db.query(SELECT + " WHERE FNUMBER = ?", key);
            return rows.isEmpty() ? null : scene(rows.get(0));
        }

        @Override
        public Set<Entry<String, ConcurrentScene>> entrySet() {
            Set<Entry<String, ConcurrentScene>> entries = new LinkedHashSet<>();
            for (Map<String, Object> row : Db.query(SELECT + " ORDER BY FNUMBER")) {
                ConcurrentScene scene = scene(row);
                entries.add(new SimpleImmutableEntry<>(scene.getNumber(), scene));
            }
            return entries;
        }

        private static ConcurrentScene scene(Map<String, Object> row) {
            Number type = (Number) row.get("FLIMITTYPE");
            Number max = (Number) row.get("FMAXCONCURRENCY");
            return new ConcurrentScene((String) row.get("FNUMBER"), type == null ? 0 : type.intValue(),
                    "1".equals(String.valueOf(row.get("FENABLE")).trim()), max == null ? null : max.intValue());
        }
    }
}
