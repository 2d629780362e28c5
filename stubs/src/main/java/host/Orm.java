/*
 * Stand-in of the platform: the ORM over the one database. Select lists and filters name
 * properties by path ("warnscene.id", "entitytype.number", "entryentity.dimension"); each path
 * becomes joins through references and entries. Loads give whole objects (entries, references and
 * multi-language values filled); saves assign ids and rewrite entries; deletes remove entries too.
 */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    /** How deep references of references are loaded. */
    private static final int REFERENCE_DEPTH = 3;

    private Orm() {
    }

    // ---------------------------------------------------------------- queries

    /** One flat query: the rows of the selected paths (keys as selected, or their "as" alias). */
    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(Meta.get(entity));
        List<String[]> selected = parseSelect(selectFields, q.main);
        List<String> cols = new ArrayList<>();
        String[] names = new String[selected.size()];
        String[] keys = new String[selected.size()];
        Class<?>[] types = new Class<?>[selected.size()];
        for (int i = 0; i < selected.size(); i++) {
            String[] s = selected.get(i);
            Resolved r = q.resolve(s[0]);
            names[i] = s[1];
            keys[i] = "C" + i;
            types[i] = r.type;
            cols.add(r.column + " AS C" + i);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", cols));
        List<Object> whereParams = new ArrayList<>();
        String where = q.where(filters, whereParams);
        String order = q.orderBy(orderBy);
        sql.append(" FROM ").append(q.from()).append(where).append(order);
        if (top > 0) {
            sql.append(" FETCH FIRST ").append(top).append(" ROWS ONLY");
        }
        List<Object> params = new ArrayList<>(q.joinParams);
        params.addAll(whereParams);
        List<Map<String, Object>> rows = Db.query(sql.toString(), params.toArray());
        for (Map<String, Object> row : rows) {
            for (int i = 0; i < keys.length; i++) {
                row.put(keys[i], typed(types[i], row.get(keys[i])));
            }
        }
        return DataSet.fromMaps(names, types, rows, keys);
    }

    /** Flat rows as objects whose properties are the selected names. */
    public static DynamicObjectCollection queryOriginal(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DataSet ds = queryDataSet(entity, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (kd.bos.algo.Field f : ds.getRowMeta().getFields()) {
            rowType.addProperty(new DynamicProperty(f.getName(), f.getName(), f.getDataType().getJavaType()));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (kd.bos.algo.Row r : ds) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < r.values().length; i++) {
                o.values().put(ds.getRowMeta().getField(i).getName(), r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }

    /** The ids of the main rows that pass the filters, in order. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy) {
        Set<Object> ids = new LinkedHashSet<>();
        for (kd.bos.algo.Row r : queryDataSet(entity, "id", filters, orderBy, -1)) {
            ids.add(r.get(0));
        }
        return new ArrayList<>(ids);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !queryDataSet(entity, "id", filters, null, 1).isEmpty();
    }

    private static List<String[]> parseSelect(String selectFields, MainEntityType main) {
        List<String[]> list = new ArrayList<>();
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.trim().equals("*")) {
            for (DynamicProperty p : main.propertyMap().values()) {
                if (!(p instanceof EntryProp)) {
                    list.add(new String[]{p.getName(), p.getName()});
                }
            }
            return list;
        }
        for (String item : selectFields.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] parts = t.split("(?i)\\s+as\\s+");
            list.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return list;
    }

    static final class Resolved {
        final String column;
        final Class<?> type;

        Resolved(String column, Class<?> type) {
            this.column = column;
            this.type = type;
        }
    }

    /** Builds the joins that the paths of one query need. */
    static final class Query {
        final MainEntityType main;
        final Map<String, String> aliases = new HashMap<>();
        final List<String> joins = new ArrayList<>();
        final List<Object> joinParams = new ArrayList<>();

        Query(MainEntityType main) {
            this.main = main;
            aliases.put("", "T0");
        }

        String from() {
            return main.getAlias() + " T0" + String.join("", joins);
        }

        String where(QFilter[] filters, List<Object> params) {
            List<String> parts = new ArrayList<>();
            if (filters != null) {
                for (QFilter f : filters) {
                    if (f != null) {
                        parts.add(f.toSql(p -> resolve(p).column, params));
                    }
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                String dir = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? " DESC" : " ASC";
                items.add(resolve(parts[0]).column + dir);
            }
            return " ORDER BY " + String.join(", ", items);
        }

        Resolved resolve(String path) {
            return resolveFrom(main, "T0", "", path);
        }

        /** Joins another entity under a key of its own; the ON condition is SQL built by the caller. */
        String addRoot(String key, MainEntityType type, String joinKind, String on, List<Object> onParams) {
            String a = "T" + aliases.size();
            aliases.put(key + "#ROOT", a);
            joins.add(" " + joinKind + " JOIN " + type.getAlias() + " " + a + " ON " + on.replace("#ALIAS#", a));
            joinParams.addAll(onParams);
            return a;
        }

        /** A path resolved from an entity of the query whose SQL alias is given. */
        Resolved resolveFrom(DynamicObjectType start, String startAlias, String keyPrefix, String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType type = start;
            String prefix = keyPrefix;
            String alias = startAlias;
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                DynamicProperty p = type.getProperty(seg.toLowerCase(Locale.ROOT));
                if (p == null) {
                    p = type.getProperty(seg);
                }
                if (p == null && type.getParent() != null && "id".equalsIgnoreCase(seg)) {
                    p = type.getPrimaryKey();
                }
                if (p == null && i == 0 && seg.equalsIgnoreCase(start.getName())) {
                    continue;
                }
                if (p == null) {
                    throw new IllegalArgumentException("no property " + seg + " in " + type.getName() + " (path " + path + ")");
                }
                String key = prefix + p.getName();
                if (p instanceof EntryProp) {
                    EntityType item = ((EntryProp) p).getItemType();
                    String a = join(key, item.getAlias(), "FID", alias + "." + type.getPrimaryKey().getAlias());
                    if (last) {
                        return new Resolved(a + "." + item.getPrimaryKey().getAlias(), Long.class);
                    }
                    type = item;
                    alias = a;
                } else if (p instanceof BasedataProp && !last) {
                    MainEntityType target = Meta.find(((BasedataProp) p).getBaseEntityId());
                    if ("id".equalsIgnoreCase(segs[i + 1]) && i + 1 == segs.length - 1) {
                        return new Resolved(alias + "." + p.getAlias(), ((BasedataProp) p).getIdType());
                    }
                    if (target == null) {
                        throw new IllegalArgumentException("unknown entity " + ((BasedataProp) p).getBaseEntityId() + " (path " + path + ")");
                    }
                    alias = join(key, target.getAlias(), target.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                    type = target;
                } else if (!last) {
                    throw new IllegalArgumentException("property " + seg + " of " + type.getName() + " has no properties (path " + path + ")");
                } else if (p.isLocalized()) {
                    String link = Meta.localeLink(type);
                    String l = aliases.get(key + "#L");
                    if (l == null) {
                        l = "T" + aliases.size();
                        aliases.put(key + "#L", l);
                        joins.add(" LEFT JOIN " + type.getLocaleTable() + " " + l + " ON " + l + "." + link + " = " + alias + "."
                                + type.getPrimaryKey().getAlias() + " AND " + l + ".FLOCALEID = ?");
                        joinParams.add(RequestContext.get().getLang().toString());
                    }
                    String col = p.isInMainTable() ? "COALESCE(" + l + "." + p.getAlias() + ", " + alias + "." + p.getAlias() + ")" : l + "." + p.getAlias();
                    return new Resolved(col, String.class);
                } else {
                    Class<?> t = p instanceof BasedataProp ? ((BasedataProp) p).getIdType() : p.getPropertyType();
                    return new Resolved(alias + "." + p.getAlias(), t);
                }
                prefix = key + ".";
            }
            return new Resolved(alias + "." + type.getPrimaryKey().getAlias(), type.getPrimaryKey().getPropertyType());
        }

        private String join(String key, String table, String column, String on) {
            String a = aliases.get(key);
            if (a == null) {
                a = "T" + aliases.size();
                aliases.put(key, a);
                joins.add(" LEFT JOIN " + table + " " + a + " ON " + a + "." + column + " = " + on);
            }
            return a;
        }
    }

    // ---------------------------------------------------------------- loads

    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        return load(entity, ids(entity, filters, orderBy).toArray());
    }

    /** Whole objects by id, in the order of the ids; unknown ids are left out. */
    public static DynamicObject[] load(String entity, Object[] ids) {
        MainEntityType type = Meta.get(entity);
        Map<Object, DynamicObject> loaded = loadRows(type, Arrays.asList(ids), 0);
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = loaded.get(key(id, type.getPrimaryKey().getPropertyType()));
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadOne(String entity, Object id) {
        DynamicObject[] objs = load(entity, new Object[]{id});
        return objs.length == 0 ? null : objs[0];
    }

    private static Object key(Object id, Class<?> type) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return null;
        }
        if (Long.class.equals(type)) {
            return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString().trim());
        }
        if (Integer.class.equals(type)) {
            return id instanceof Number ? ((Number) id).intValue() : Integer.valueOf(id.toString().trim());
        }
        return id.toString();
    }

    private static Map<Object, DynamicObject> loadRows(MainEntityType type, Collection<?> ids, int depth) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            Object k;
            try {
                k = key(id, type.getPrimaryKey().getPropertyType());
            } catch (NumberFormatException e) {
                continue;
            }
            if (k != null) {
                keys.add(k);
            }
        }
        if (keys.isEmpty()) {
            return result;
        }
        List<Map<String, Object>> rows = select(type.getAlias(), type.getPrimaryKey().getAlias(), keys, null);
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(type);
            fillRow(type, o, row, depth);
            result.put(o.getPkValue(), o);
            objects.add(o);
        }
        fillLocale(type, objects);
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                loadEntries((EntryProp) p, objects, depth);
            }
        }
        return result;
    }

    private static void loadEntries(EntryProp prop, List<DynamicObject> parents, int depth) {
        EntityType item = prop.getItemType();
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject p : parents) {
            byId.put(p.getPkValue(), p);
        }
        if (byId.isEmpty()) {
            return;
        }
        List<DynamicObject> rowsLoaded = new ArrayList<>();
        for (Map<String, Object> row : select(item.getAlias(), "FID", new ArrayList<>(byId.keySet()), "FSEQ")) {
            DynamicObject parent = byId.get(row.get("FID"));
            DynamicObject o = new DynamicObject(item);
            fillRow(item, o, row, depth);
            parent.getDynamicObjectCollection(prop.getName()).add(o);
            rowsLoaded.add(o);
        }
        fillLocale(item, rowsLoaded);
    }

    private static List<Map<String, Object>> select(String table, String keyColumn, List<Object> keys, String order) {
        List<String> marks = new ArrayList<>();
        for (int i = 0; i < keys.size(); i++) {
            marks.add("?");
        }
        String sql = "SELECT * FROM " + table + " WHERE " + keyColumn + " IN (" + String.join(",", marks) + ")"
                + (order == null ? "" : " ORDER BY " + order);
        return Db.query(sql, keys.toArray());
    }

    private static void fillRow(DynamicObjectType type, DynamicObject o, Map<String, Object> row, int depth) {
        o.getDataEntityState().setFromDatabase(true);
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp || !row.containsKey(p.getAlias())) {
                continue;
            }
            if (p.isLocalized()) {
                if (row.get(p.getAlias()) != null) {
                    ((ILocaleString) o.values().get(p.getName())).setLocaleValue((String) row.get(p.getAlias()));
                }
                continue;
            }
            Object v = typed(p.getPropertyType(), row.get(p.getAlias()));
            if (p instanceof BasedataProp) {
                v = reference((BasedataProp) p, v, depth);
            }
            o.values().put(p.getName(), v);
        }
    }

    private static DynamicObject reference(BasedataProp p, Object id, int depth) {
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            return null;
        }
        MainEntityType target = Meta.find(p.getBaseEntityId());
        if (target == null || depth >= REFERENCE_DEPTH) {
            DynamicObjectType bare = target != null ? target : new DynamicObjectType(p.getBaseEntityId());
            if (target == null) {
                DynamicProperty pk = new DynamicProperty("id", "FID", p.getIdType());
                bare.addProperty(pk);
                bare.setPrimaryKey(pk);
            }
            DynamicObject o = new DynamicObject(bare);
            o.values().put("id", id);
            return o;
        }
        return loadRows(target, List.of(id), depth + 1).get(key(id, target.getPrimaryKey().getPropertyType()));
    }

    private static void fillLocale(DynamicObjectType type, List<DynamicObject> objects) {
        if (type.getLocaleTable() == null || objects.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> byId = new HashMap<>();
        for (DynamicObject o : objects) {
            byId.put(o.getPkValue(), o);
        }
        String link = Meta.localeLink(type);
        for (Map<String, Object> row : select(type.getLocaleTable(), link, new ArrayList<>(byId.keySet()), null)) {
            DynamicObject o = byId.get(row.get(link));
            for (DynamicProperty p : type.propertyMap().values()) {
                if (p.isLocalized() && row.containsKey(p.getAlias())) {
                    ((ILocaleString) o.values().get(p.getName())).setItem((String) row.get("FLOCALEID"), (String) row.get(p.getAlias()));
                }
            }
        }
    }

    /** A stored flag ('1'/'0') as a Boolean; other values as stored. */
    private static Object typed(Class<?> type, Object v) {
        if (Boolean.class.equals(type) && v != null && !(v instanceof Boolean)) {
            return "1".equals(v.toString().trim());
        }
        return v;
    }

    // ---------------------------------------------------------------- saves and deletes

    /** Saves whole objects: a new object (id 0) gets an id; an existing row is rewritten. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            saveRow(o.getDynamicObjectType(), o, null);
        }
        return objects;
    }

    private static void saveRow(DynamicObjectType type, DynamicObject o, Object parentId) {
        o.getDataEntityState().setFromDatabase(true);
        DynamicProperty pk = type.getPrimaryKey();
        Object id = o.getPkValue();
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            id = Db.nextId();
            o.values().put(pk.getName(), id);
        }
        Map<String, Object> cols = new LinkedHashMap<>();
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp || p == pk || (p.isLocalized() && !p.isInMainTable())) {
                continue;
            }
            if (!o.values().containsKey(p.getName())) {
                continue;
            }
            Object v = o.values().get(p.getName());
            if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v == null && p instanceof BasedataProp && Long.class.equals(((BasedataProp) p).getIdType())) {
                v = 0L; // an empty reference by number is kept as 0, as the platform does
            }
            cols.put(p.getAlias(), v);
        }
        if (parentId != null) {
            cols.put("FID", parentId);
        }
        boolean exists = !Db.query("SELECT 1 FROM " + type.getAlias() + " WHERE " + pk.getAlias() + " = ?", id).isEmpty();
        List<Object> params = new ArrayList<>();
        if (exists) {
            List<String> sets = new ArrayList<>();
            for (Map.Entry<String, Object> c : cols.entrySet()) {
                sets.add(c.getKey() + " = ?");
                params.add(Db.jdbc(c.getValue()));
            }
            params.add(id);
            if (!sets.isEmpty()) {
                Db.update("UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE " + pk.getAlias() + " = ?", params.toArray());
            }
        } else {
            List<String> names = new ArrayList<>();
            names.add(pk.getAlias());
            params.add(id);
            for (Map.Entry<String, Object> c : cols.entrySet()) {
                if (c.getValue() != null) {
                    names.add(c.getKey());
                    params.add(Db.jdbc(c.getValue()));
                }
            }
            Db.update("INSERT INTO " + type.getAlias() + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", params.toArray());
        }
        saveLocale(type, o, id);
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                EntityType item = ((EntryProp) p).getItemType();
                deleteEntryRows(item, List.of(id));
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (item.getProperty("seq") != null) {
                        row.values().put("seq", seq++);
                    }
                    saveRow(item, row, id);
                }
            }
        }
    }

    private static void saveLocale(DynamicObjectType type, DynamicObject o, Object id) {
        if (type.getLocaleTable() == null) {
            return;
        }
        String link = Meta.localeLink(type);
        Db.update("DELETE FROM " + type.getLocaleTable() + " WHERE " + link + " = ?", id);
        Map<String, Map<String, String>> byLocale = new LinkedHashMap<>();
        for (DynamicProperty p : type.propertyMap().values()) {
            Object v = p.isLocalized() ? o.values().get(p.getName()) : null;
            if (v instanceof ILocaleString) {
                for (Map.Entry<String, String> e : ((ILocaleString) v).entrySet()) {
                    byLocale.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).put(p.getAlias(), e.getValue());
                }
            }
        }
        for (Map.Entry<String, Map<String, String>> e : byLocale.entrySet()) {
            List<String> names = new ArrayList<>(List.of("FPKID", link, "FLOCALEID"));
            List<Object> params = new ArrayList<>(List.of(Db.nextId(), id, e.getKey()));
            names.addAll(e.getValue().keySet());
            params.addAll(e.getValue().values());
            Db.update("INSERT INTO " + type.getLocaleTable() + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", params.toArray());
        }
    }

    /** Deletes main rows by id, with their entries and multi-language rows. */
    public static int delete(String entity, Object[] ids) {
        MainEntityType type = Meta.get(entity);
        List<Object> keys = new ArrayList<>();
        for (Object id : ids) {
            keys.add(key(id, type.getPrimaryKey().getPropertyType()));
        }
        if (keys.isEmpty()) {
            return 0;
        }
        for (DynamicProperty p : type.propertyMap().values()) {
            if (p instanceof EntryProp) {
                deleteEntryRows(((EntryProp) p).getItemType(), keys);
            }
        }
        deleteWhere(type.getLocaleTable(), "FID", keys);
        return deleteWhere(type.getAlias(), type.getPrimaryKey().getAlias(), keys);
    }

    public static int deleteByFilter(String entity, QFilter[] filters) {
        return delete(entity, ids(entity, filters, null).toArray());
    }

    private static void deleteEntryRows(EntityType item, List<Object> parentIds) {
        if (item.getLocaleTable() != null) {
            List<Object> entryIds = new ArrayList<>();
            for (Map<String, Object> r : select(item.getAlias(), "FID", parentIds, null)) {
                entryIds.add(r.get("FENTRYID"));
            }
            deleteWhere(item.getLocaleTable(), "FENTRYID", entryIds);
        }
        deleteWhere(item.getAlias(), "FID", parentIds);
    }

    private static int deleteWhere(String table, String column, List<Object> keys) {
        if (table == null || keys.isEmpty()) {
            return 0;
        }
        return Db.update("DELETE FROM " + table + " WHERE " + column + " IN ("
                + String.join(",", java.util.Collections.nCopies(keys.size(), "?")) + ")", keys.toArray());
    }

    /** A new object of the entity: entries empty, id 0. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(Meta.get(entity));
    }

    /** A new row of one of the entity's entries. */
    public static DynamicObject newEntryRow(String entity, String entryName) {
        DynamicProperty p = Meta.get(entity).getProperty(entryName);
        if (!(p instanceof EntryProp)) {
            throw new IllegalArgumentException("no entry " + entryName + " in " + entity);
        }
        return new DynamicObject(((EntryProp) p).getItemType());
    }
}
