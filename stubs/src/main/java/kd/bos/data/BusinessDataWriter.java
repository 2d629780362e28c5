/*
 * Stand-in of the platform: writes beans to the table of the entity or entry their type is bound
 * to (see OrmUtils): a row with the bean's key is rewritten, else inserted; a bean without a key
 * gets a new one.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Db;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public final class BusinessDataWriter {
    private BusinessDataWriter() {
    }

    public static void save(IDataEntityType type, Object[] beans) {
        if (!(type instanceof OrmUtils.BeanType)) {
            throw new IllegalArgumentException("not a bean type: " + type);
        }
        OrmUtils.BeanType beanType = (OrmUtils.BeanType) type;
        // Only one row in the bean type's own table is written per bean, unlike the platform's
        // writer, which also saves a DynamicObject's entry rows and multi-language tables.
        for (Object bean : beans) {
            Map<String, Object> cols = beanType.columns(bean);
            String pk = beanType.getPrimaryKey().getAlias();
            Object id = cols.get(pk);
            if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
                id = Db.nextId();
                beanType.setKey(bean, id);
                cols.put(pk, id);
            }
            boolean exists = !Db.query("SELECT 1 FROM " + beanType.getTable() + " WHERE " + pk + " = ?", id).isEmpty();
            List<String> names = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            if (exists) {
                for (Map.Entry<String, Object> c : cols.entrySet()) {
                    if (!c.getKey().equals(pk)) {
                        names.add(c.getKey() + " = ?");
                        params.add(Db.jdbc(c.getValue()));
                    }
                }
                params.add(id);
                if (!names.isEmpty()) {
                    Db.update("UPDATE " + beanType.getTable() + " SET " + String.join(", ", names) + " WHERE " + pk + " = ?", params.toArray());
                }
            } else {
                for (Map.Entry<String, Object> c : cols.entrySet()) {
                    if (c.getValue() != null) {
                        names.add(c.getKey());
                        params.add(Db.jdbc(c.getValue()));
                    }
                }
                Db.update("INSERT INTO " + beanType.getTable() + " (" + String.join(", ", names) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(names.size(), "?")) + ")", params.toArray());
            }
        }
    }
}
