// Stand-in for the platform's database: the rows of each entity in memory for one run, seeded from
// JSON. A reference is kept as the id of its row and resolved when a row is loaded. The few SQL
// statements the code gives run on these rows, a table being an entity's or entry's metadata "table".
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every entity's records in memory as plain maps keyed by primary key, in one shared
 * instance that reset replaces, together with the seed's context, an id counter and a set of lock
 * names. Seeding and save flatten records into these maps: a reference becomes its row's id, a
 * multi-reference a list of ids, and an entry a list of row maps. Load and query turn the maps
 * back into DynamicObjects, following references three levels deep and leaving deeper or missing
 * ones as an object that holds only its id. Filters are checked record by record by walking each
 * field path, where a path through an entry yields one value per row and a condition other than
 * "not in" holds when any value meets it. Query flattens the selected paths into open rows, one
 * per entry row when an entry field is named, and execute edits the maps directly for the two
 * statement forms it parses. Snapshot copies the maps and their lists so that restore can roll
 * every later change back.
 */
public final class Store {
    private static Store current = new Store();
    private final Map<String, Map<Object, Map<String, Object>>> rows = new HashMap<>();
    private final JSONObject context = new JSONObject();
    private long nextId = 1_000_000L;
    /** the data locks held: entity/id/operation */
    private final Set<String> locks = new HashSet<>();

    public static Store get() {
        return current;
    }

    public static Store reset() {
        current = new Store();
        return current;
    }

    public long nextId() {
        return nextId++;
    }

    public Set<String> locks() {
        return locks;
    }

    public Map<Object, Map<String, Object>> rows(String entity) {
        return rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The seed's "_context": current user and org, app settings, the items a setting denies. */
    public JSONObject context() {
        return context;
    }

    /** A primary key as the store keeps it: a number as a Long, an entity number as text; null for none. */
    public static Object pk(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = v == null ? "" : v.toString().trim();
        if (s.matches("-?\\d+(\\.0+)?")) {
            long id = new BigDecimal(s).longValue();
            return id == 0 ? null : id;
        }
        return s.isEmpty() ? null : s;
    }

    /** The type of an entity: its metadata, or an open type that takes the fields its rows carry. */
    public static DynamicObjectType type(String entity) {
        Metadata m = Metadata.of(entity);
        return m != null ? m.type : new MainEntityType(entity, true);
    }

    // ---- seeding ----

    public void seed(JSONObject json) {
        for (String entity : json.keySet()) {
            if ("_context".equals(entity)) {
                context.putAll(json.getJSONObject(entity));
                continue;
            }
            DynamicObjectType type = type(entity);
            for (Object row : json.getJSONArray(entity)) {
                Map<String, Object> raw = fromJson(type, (JSONObject) row);
                raw.put("id", pk(raw.get("id")));
                rows(entity).put(raw.get("id"), raw);
            }
        }
    }

    private Map<String, Object> fromJson(DynamicObjectType type, JSONObject json) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.property(e.getKey());
            Object v = e.getValue();
            if (p == null || v == null) {
                raw.put(e.getKey(), v instanceof Integer ? Long.valueOf((Integer) v) : v);
            } else if ("entry".equals(p.kind())) {
                List<Map<String, Object>> entry = new ArrayList<>();
                for (Object r : (JSONArray) v) {
                    entry.add(fromJson(p.itemType(), (JSONObject) r));
                }
                raw.put(p.getName(), entry);
            } else if ("refs".equals(p.kind())) {
                raw.put(p.getName(), ((JSONArray) v).stream().map(Store::pk).collect(Collectors.toList()));
            } else {
                raw.put(p.getName(), p.isRef() ? pk(v) : p.convert(v));
            }
        }
        raw.putIfAbsent("id", nextId());
        return raw;
    }

    // ---- objects ----

    private DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, int depth) {
        DynamicObject o = new DynamicObject(type);
        if (type.isOpen()) {
            raw.forEach(o::set);
            return o;
        }
        for (DynamicProperty p : type.properties().values()) {
            String name = p.getName();
            Object v = raw.get(name);
            if (!raw.containsKey(name)) {
                continue;
            }
            switch (p.kind()) {
                case "ref":
                    o.set(name, refObject(p.target(), v, depth));
                    break;
                case "itemclass":
                    o.set(name, refObject((String) raw.get(p.target()), v, depth));
                    break;
                case "refs":
                    DynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(p.itemType());
                    for (Object id : (List<?>) v) {
                        refs.addNew().set("fbasedataid", refObject(p.target(), id, depth));
                    }
                    o.set(name, refs);
                    break;
                case "entry":
                    DynamicObjectCollection entry = o.getDynamicObjectCollection(name);
                    for (Object r : (List<?>) v) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rowRaw = (Map<String, Object>) r;
                        entry.add(toObject(p.itemType(), rowRaw, depth));
                    }
                    break;
                default:
                    o.set(name, v);
            }
        }
        return o;
    }

    private DynamicObject refObject(String entity, Object id, int depth) {
        Object pk = pk(id);
        if (pk == null || entity == null) {
            return null;
        }
        Map<String, Object> raw = rows(entity).get(pk);
        if (raw == null || depth >= 3) {
            DynamicObject bare = new DynamicObject(type(entity));
            bare.set("id", pk);
            return bare;
        }
        return toObject(type(entity), raw, depth + 1);
    }

    /** A referenced record, as a reference field holds it. */
    public DynamicObject reference(String entity, Object id) {
        return refObject(entity, id, 0);
    }

    /** One stored record, or null. */
    public DynamicObject load(String entity, Object pk) {
        Map<String, Object> raw = pk(pk) == null ? null : rows(entity).get(pk(pk));
        return raw == null ? null : toObject(type(entity), raw, 0);
    }

    /** The stored records that match every filter; an entry condition holds when one row meets it. */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : rows(entity).values()) {
            DynamicObject o = toObject(type(entity), raw, 0);
            if (matches(o, filters)) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * The select list ("path" or "path alias") of every matching record as flat rows. When the select
     * list or a filter names an entry field, each entry row gives one result row.
     */
    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBys) {
        DynamicObjectType type = type(entity);
        List<String> names = Arrays.stream(fields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        List<String> paths = names.stream().map(n -> n.split("\\s+")[0]).collect(Collectors.toList());
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            collectPaths(f, paths);
        }
        String entry = null;
        for (String path : paths) {
            DynamicProperty p = type.property(path.split("\\.")[0]);
            if (p != null && "entry".equals(p.kind())) {
                entry = p.getName();
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, true);
        if (!names.contains("id")) {
            rowType.properties().remove("id");
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        List<DynamicObject> sources = new ArrayList<>();
        for (Map<String, Object> raw : rows(entity).values()) {
            sources.add(toObject(type, raw, 0));
        }
        sources.sort(order(orderBys));
        for (DynamicObject o : sources) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : new ArrayList<>(o.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows = Collections.singletonList(null);
            }
            for (DynamicObject row : entryRows) {
                if (entry != null) {
                    DynamicObjectCollection bound = o.getDynamicObjectCollection(entry);
                    bound.clear();
                    if (row != null) {
                        bound.add(row);
                    }
                }
                if (matches(o, filters)) {
                    DynamicObject r = result.addNew();
                    for (String name : names) {
                        String[] pathAlias = name.split("\\s+");
                        List<Object> values = resolve(o, pathAlias[0], false);
                        if (values != null) {
                            Object v = values.get(0);
                            r.set(pathAlias[pathAlias.length - 1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                        }
                    }
                }
            }
        }
        return result;
    }

    /** "field [asc|desc], ...": an empty value comes first; a blank order keeps the stored order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBys) {
        Comparator<DynamicObject> c = (a, b) -> 0;
        for (String item : orderBys == null || orderBys.trim().isEmpty() ? new String[0] : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing(o -> (Comparable) normal(resolve(o, parts[0], true).get(0)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            c = c.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        return c;
    }

    private static void collectPaths(QFilter f, List<String> paths) {
        if (!"expr".equals(f.getCP())) {
            paths.add(f.getProperty());
        }
        for (Object[] nest : f.getNests()) {
            collectPaths((QFilter) nest[1], paths);
        }
    }

    /** Removes the records that match and returns their ids. */
    public List<Object> delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : load(entity, filters)) {
            rows(entity).remove(o.getPkValue());
            ids.add(o.getPkValue());
        }
        return ids;
    }

    /** Stores a record (a new one gets its id, and the current user as its creator) and returns its id. */
    public long save(DynamicObject o) {
        if (o.getDataEntityType().has("creator") && o.get("creator") == null) {
            o.set("creator", context.getLongValue("user"));
        }
        long id = o.getLong("id");
        if (id == 0) {
            id = nextId();
            o.set("id", id);
        }
        if (o.getDataEntityType().property("modifytime") != null) {
            o.set("modifytime", new Date());
        }
        rows(o.getDataEntityType().getName()).put(id, toRaw(o));
        return id;
    }

    private Map<String, Object> toRaw(DynamicObject o) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (DynamicProperty p : o.getDataEntityType().properties().values()) {
            Object v = o.get(p.getName());
            if ("entry".equals(p.kind())) {
                List<Map<String, Object>> entry = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getLong("id") == 0) {
                        row.set("id", nextId());
                    }
                    entry.add(toRaw(row));
                }
                v = entry;
            } else if ("refs".equals(p.kind())) {
                v = ((DynamicObjectCollection) v).stream().map(r -> r.getLong("fbasedataid_id")).collect(Collectors.toList());
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            raw.put(p.getName(), v);
        }
        return raw;
    }

    // ---- filters ----

    public boolean matches(DynamicObject o, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !matches(o, f)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(DynamicObject o, QFilter f) {
        boolean result;
        if ("expr".equals(f.getCP())) {
            // "value cp value" of literals, e.g. "1 != 1"
            String[] parts = f.getProperty().trim().split("\\s+");
            result = compare(parts[0], parts[1], parts[2]);
        } else {
            // a number stands for itself: "1 = 1" holds for every record
            List<Object> values = f.getProperty().matches("\\d+") ? Collections.singletonList(f.getProperty()) : resolve(o, f.getProperty(), true);
            result = "not in".equals(f.getCP()) ? values.stream().allMatch(v -> compare(v, f.getCP(), f.getValue()))
                    : values.stream().anyMatch(v -> compare(v, f.getCP(), f.getValue()));
        }
        for (Object[] nest : f.getNests()) {
            boolean next = matches(o, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The values a dotted path reaches, one per entry row it passes; null when the path is unknown. */
    private static List<Object> resolve(Object cur, String path, boolean strict) {
        if (cur == null) {
            return Collections.singletonList(null);
        }
        if (cur instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                List<Object> sub = resolve(row, path, strict);
                if (sub == null) {
                    return null;
                }
                all.addAll(sub);
            }
            return all.isEmpty() ? Collections.singletonList(null) : all;
        }
        DynamicObject o = (DynamicObject) cur;
        DynamicObjectType type = o.getDataEntityType();
        if (type.has(path) || type.isOpen() && !path.contains(".")) {
            return Collections.singletonList(o.get(path));
        }
        int dot = path.indexOf('.');
        if (dot > 0 && type.property(path.substring(0, dot)) != null) {
            return resolve(o.get(path.substring(0, dot)), path.substring(dot + 1), strict);
        }
        if (strict && !type.isOpen()) {
            throw new IllegalArgumentException(type.getName() + " has no field " + path);
        }
        return type.isOpen() ? Collections.singletonList(null) : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean compare(Object v, String cp, Object target) {
        switch (cp) {
            case "=":
                return equal(v, target);
            case "!=":
                return target == null ? v != null : !equal(v, target);
            case "in":
                return items(target).stream().anyMatch(t -> equal(v, t));
            case "not in":
                return items(target).stream().noneMatch(t -> equal(v, t));
            case ">":
            case ">=":
            case "<":
            case "<=":
                return v != null && target != null && holds(cp, ((Comparable) normal(v)).compareTo(normal(target)));
            case "like":
                return v != null && v.toString().matches(target.toString().replace("%", ".*").replace("_", "."));
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("the stand-in does not compare with " + cp);
        }
    }

    private static boolean holds(String cp, int comparison) {
        return ">".equals(cp) ? comparison > 0 : ">=".equals(cp) ? comparison >= 0 : "<".equals(cp) ? comparison < 0 : comparison <= 0;
    }

    private static List<Object> items(Object target) {
        if (target == null) {
            return Collections.emptyList();
        }
        if (target instanceof Collection) {
            return new ArrayList<>((Collection<?>) target);
        }
        if (target.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(target); i++) {
                list.add(Array.get(target, i));
            }
            return list;
        }
        return Collections.singletonList(target);
    }

    private static boolean equal(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        Object x = normal(a);
        Object y = normal(b);
        return x instanceof BigDecimal && y instanceof BigDecimal ? ((BigDecimal) x).compareTo((BigDecimal) y) == 0 : x.toString().equals(y.toString());
    }

    private static Object normal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = String.valueOf(v);
        if ("true".equals(s) || "false".equals(s)) {
            return "true".equals(s) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : s;
    }

    // ---- printing ----

    /** A value as the user sees it: a reference by its number (or name, or id). */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            for (String key : new String[]{"number", "billno", "name"}) {
                if (o.getDataEntityType().has(key) && o.get(key) != null) {
                    return o.getString(key);
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) v).stream().map(r -> text(r.get("fbasedataid"))).collect(Collectors.toList()).toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String s = f.format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return v.toString();
    }

    // ---- transactions ----

    /** A copy of all stored rows, which restore puts back. */
    public Map<String, Map<Object, Map<String, Object>>> snapshot() {
        Map<String, Map<Object, Map<String, Object>>> copy = new HashMap<>();
        rows.forEach((entity, byId) -> {
            Map<Object, Map<String, Object>> rowsCopy = new LinkedHashMap<>();
            byId.forEach((id, raw) -> rowsCopy.put(id, copy(raw)));
            copy.put(entity, rowsCopy);
        });
        return copy;
    }

    public void restore(Map<String, Map<Object, Map<String, Object>>> snapshot) {
        rows.clear();
        rows.putAll(snapshot);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>();
        raw.forEach((k, v) -> {
            if (v instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<Object>) v) {
                    list.add(item instanceof Map ? copy((Map<String, Object>) item) : item);
                }
                v = list;
            }
            copy.put(k, v);
        });
        return copy;
    }

    /** The stored records that match every filter, in the order asked ("field [asc|desc], ..."). */
    public List<DynamicObject> load(String entity, QFilter[] filters, String orderBys) {
        List<DynamicObject> result = load(entity, filters);
        result.sort(order(orderBys));
        return result;
    }

    // ---- statements ----

    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(\\w+)\\s*(=|in)\\s*(.+?)\\s*;?\\s*");
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(\\w+)\\s*(=|in)\\s*(.+?)\\s*;?\\s*");

    /**
     * Runs one of the statements the code gives, "update <table> set fa = ?, ... where fb = ?" or
     * "delete from <table> where fb in (?, ...)", on the stored rows: the table is an entity's or an
     * entry's metadata "table", a column fxxx its field xxx (fentryid an entry row's id). Returns the
     * number of rows it changed.
     */
    @SuppressWarnings("unchecked")
    public int execute(String sql, Object[] params) {
        Matcher update = UPDATE.matcher(sql);
        Matcher delete = DELETE.matcher(sql);
        boolean isUpdate = update.matches();
        // Only an update or delete whose where clause tests one column with "=" or "in" is run
        // here, and any other statement throws, where a database would run it.
        if (!isUpdate && !delete.matches()) {
            throw new IllegalArgumentException("the stand-in does not run " + sql);
        }
        Matcher m = isUpdate ? update : delete;
        int at = 0;
        Map<String, Object> sets = new LinkedHashMap<>();
        if (isUpdate) {
            for (String item : m.group(2).split(",")) {
                sets.put(column(item.split("=")[0]), params[at++]);
            }
        }
        String where = column(m.group(isUpdate ? 3 : 2));
        int count = (int) m.group(isUpdate ? 5 : 4).chars().filter(c -> c == '?').count();
        List<Object> values = Arrays.asList(params).subList(at, at + count);
        String table = m.group(1);
        int changed = 0;
        for (String entity : new ArrayList<>(rows.keySet())) {
            Metadata meta = Metadata.of(entity);
            String entry = meta == null ? null : meta.tableOwner(table);
            if (entry == null) {
                continue;
            }
            DynamicObjectType type = entry.isEmpty() ? meta.type : meta.type.entryProperty(entry).itemType();
            for (Map<String, Object> raw : new ArrayList<>(rows(entity).values())) {
                List<Map<String, Object>> targets = entry.isEmpty() ? new ArrayList<>(Collections.singletonList(raw))
                        : (List<Map<String, Object>>) raw.getOrDefault(entry, new ArrayList<>());
                for (Iterator<Map<String, Object>> it = targets.iterator(); it.hasNext(); ) {
                    Map<String, Object> target = it.next();
                    if (values.stream().noneMatch(v -> equal(target.get(where), v))) {
                        continue;
                    }
                    changed++;
                    if (!isUpdate) {
                        it.remove();
                        if (entry.isEmpty()) {
                            rows(entity).remove(raw.get("id"));
                        }
                        continue;
                    }
                    sets.forEach((field, v) -> {
                        DynamicProperty p = type.property(field);
                        target.put(field, p == null ? v : p.isRef() ? pk(v) : p.convert(v));
                    });
                }
            }
        }
        return changed;
    }

    /** The field of a column: fxxx is xxx, fentryid an entry row's id. */
    private static String column(String name) {
        String field = name.trim().toLowerCase().substring(1);
        return "entryid".equals(field) ? "id" : field;
    }
}
