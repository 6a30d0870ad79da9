// Stand-in for the platform (kd.bos): queries over the in-memory store. A field name is plain,
// dotted through references and entries ("org.number", "detail_entry.realcard.number") or
// "<ref>_id"; case is ignored. A row is joined with the rows of every entry that a selected or
// filtered field goes through (an empty entry gives one row with empty entry fields), as the
// database's join does. A select string is "path [alias], ..."; the value of a bare reference is
// its id, of a bare entry name the entry row's id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** The stored rows of an entity (themselves, not copies) that pass every filter. */
    static List<DynamicObject> match(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Set<String> paths = filterFields(filters);
        for (DynamicObject header : Store.rows(entity)) {
            for (Ctx ctx : expand(header, entryPaths(header, paths))) {
                if (passes(ctx, filters)) {
                    result.add(header);
                    break;
                }
            }
        }
        return result;
    }

    /** Copies of the stored rows of an entity that pass every filter (from the database). */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : match(entity, filters)) {
            copies.add(Store.copy(row, true));
        }
        return copies;
    }

    /**
     * Query rows: one per stored row, or one per joined entry row when a selected field goes
     * through an entry; each keeps the selected values under the alias or the select text.
     * orderBy: "field [ASC|DESC], ..." or null; top: the most rows, or -1.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        List<String[]> select = parseSelect(fields);
        List<String[]> order = parseOrder(orderBy);
        Set<String> selectPaths = new LinkedHashSet<>();
        for (String[] item : select) {
            selectPaths.add(item[0]);
        }
        for (String[] item : order) {
            selectPaths.add(item[0]);
        }
        Set<String> filterPaths = filterFields(filters);
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject header : Store.rows(entity)) {
            List<String> selected = entryPaths(header, selectPaths);
            Set<String> all = new LinkedHashSet<>(selected);
            all.addAll(entryPaths(header, filterPaths));
            Set<String> seen = new LinkedHashSet<>();
            for (Ctx ctx : expand(header, new ArrayList<>(all))) {
                if (passes(ctx, filters) && seen.add(ctx.key(selected))) {
                    rows.add(ctx);
                }
            }
        }
        if (!order.isEmpty()) {
            rows.sort(comparator(order));
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        type.setDynamic(true);
        for (String[] item : select) {
            type.registerProperty(new DynamicProperty(item[1], Object.class, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (Ctx ctx : rows) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(type);
            for (String[] item : select) {
                Object v = resolve(ctx, item[0]);
                row.hostValues().put(item[1], v instanceof Date ? ((Date) v).clone() : v);
            }
            result.add(row);
        }
        return result;
    }

    /** The value of a field for one stored row (no entries joined: entry fields read as empty). */
    public static Object valueOf(DynamicObject row, String path) {
        return resolve(new Ctx(row), path);
    }

    private static boolean passes(Ctx ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(ctx, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<String> filterFields(QFilter[] filters) {
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    paths.addAll(filter.getFieldNames());
                }
            }
        }
        return paths;
    }

    /** "a, b alias, c as d": {path, key} pairs. */
    private static List<String[]> parseSelect(String fields) {
        List<String[]> items = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty()) {
            fields = "id";
        }
        for (String part : fields.split(",")) {
            String[] t = part.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String key = t.length == 1 ? t[0] : t[t.length - 1];
            items.add(new String[]{t[0], key});
        }
        return items;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> items = new ArrayList<>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String[] t = part.trim().split("\\s+");
                if (!t[0].isEmpty()) {
                    items.add(new String[]{t[0], t.length > 1 ? t[1].toLowerCase(Locale.ROOT) : "asc"});
                }
            }
        }
        return items;
    }

    private static Comparator<Ctx> comparator(List<String[]> order) {
        return (a, b) -> {
            for (String[] item : order) {
                Object va = resolve(a, item[0]);
                Object vb = resolve(b, item[0]);
                int c;
                if (va == null || vb == null) {
                    c = va == null ? (vb == null ? 0 : -1) : 1;
                } else {
                    Integer cmp = Values.compare(va, vb);
                    c = cmp == null ? 0 : Integer.signum(cmp);
                }
                if (c != 0) {
                    return "desc".equals(item[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** A stored row with one chosen row for each joined entry (by lower-case entry path). */
    private static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject header) {
            this(header, new HashMap<>());
        }

        Ctx(DynamicObject header, Map<String, DynamicObject> rows) {
            this.header = header;
            this.rows = rows;
        }

        Ctx with(String path, DynamicObject row) {
            Map<String, DynamicObject> copy = new HashMap<>(rows);
            copy.put(path, row);
            return new Ctx(header, copy);
        }

        String key(Collection<String> paths) {
            StringBuilder sb = new StringBuilder();
            for (String path : paths) {
                DynamicObject row = rows.get(path);
                sb.append(row == null ? "-" : System.identityHashCode(row)).append('/');
            }
            return sb.toString();
        }
    }

    /** The entry paths (lower case, parents first) that these fields go through. */
    private static List<String> entryPaths(DynamicObject header, Collection<String> fields) {
        Set<String> paths = new LinkedHashSet<>();
        for (String field : fields) {
            DynamicObject sample = header;
            DynamicObjectType type = header.getDynamicObjectType();
            String prefix = "";
            for (String seg : field.split("\\.")) {
                if (type == null) {
                    break;
                }
                Object raw = sample == null ? null : raw(sample, seg);
                DynamicProperty property = type.getProperty(seg);
                DynamicObjectType itemType = property != null ? property.getCollectionItemType() : null;
                if (itemType == null && raw instanceof DynamicObjectCollection) {
                    itemType = ((DynamicObjectCollection) raw).getDynamicObjectType();
                    if (itemType == null) {
                        itemType = new DynamicObjectType(seg);
                    }
                }
                if (itemType == null) {
                    break;
                }
                prefix = prefix.isEmpty() ? seg.toLowerCase(Locale.ROOT) : prefix + "." + seg.toLowerCase(Locale.ROOT);
                paths.add(prefix);
                sample = raw instanceof DynamicObjectCollection && !((DynamicObjectCollection) raw).isEmpty()
                        ? ((DynamicObjectCollection) raw).get(0) : null;
                type = itemType;
            }
        }
        return new ArrayList<>(paths);
    }

    /** The joined rows of one stored row over these entry paths. */
    private static List<Ctx> expand(DynamicObject header, List<String> paths) {
        List<Ctx> ctxs = new ArrayList<>();
        ctxs.add(new Ctx(header));
        for (String path : paths) {
            int dot = path.lastIndexOf('.');
            String parentPath = dot < 0 ? "" : path.substring(0, dot);
            String seg = path.substring(dot + 1);
            List<Ctx> next = new ArrayList<>();
            for (Ctx ctx : ctxs) {
                DynamicObject parent = parentPath.isEmpty() ? header : ctx.rows.get(parentPath);
                Object raw = parent == null ? null : raw(parent, seg);
                if (raw instanceof DynamicObjectCollection && !((DynamicObjectCollection) raw).isEmpty()) {
                    for (DynamicObject row : (DynamicObjectCollection) raw) {
                        next.add(ctx.with(path, row));
                    }
                } else {
                    next.add(ctx.with(path, null));
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** The value of a field on a joined row, read from the stored values (nothing is loaded or cached). */
    private static Object resolve(Ctx ctx, String path) {
        String[] segs = path.split("\\.");
        DynamicObject obj = ctx.header;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            if (obj == null) {
                return null;
            }
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            DynamicProperty property = obj.getDynamicObjectType().getProperty(seg);
            String key = property != null ? property.getName() : keyOf(obj, seg);
            Object raw = key == null ? null : obj.hostValues().get(key);
            if ((property != null && property.getCollectionItemType() != null) || raw instanceof DynamicObjectCollection) {
                prefix = prefix.isEmpty() ? seg.toLowerCase(Locale.ROOT) : prefix + "." + seg.toLowerCase(Locale.ROOT);
                DynamicObject row = ctx.rows.get(prefix);
                if (last) {
                    if (row == null) {
                        return null;
                    }
                    return property instanceof MulBasedataProp
                            ? (Object) Values.toLong(row.hostValues().get(MulBasedataProp.BASEDATA_FIELD)) : row.getPkValue();
                }
                obj = row;
                continue;
            }
            if (key == null) {
                String lower = seg.toLowerCase(Locale.ROOT);
                if (last && lower.endsWith("_id") && seg.length() > 3) {
                    String head = seg.substring(0, seg.length() - 3);
                    DynamicProperty ref = obj.getDynamicObjectType().getProperty(head);
                    String headKey = ref != null ? ref.getName() : keyOf(obj, head);
                    if (headKey != null) {
                        return Values.toLong(obj.hostValues().get(headKey));
                    }
                }
                return null;
            }
            boolean ref = property != null ? property.getRefEntity() != null : raw instanceof DynamicObject;
            if (last) {
                return ref ? (Object) Values.toLong(raw) : raw;
            }
            if (!ref && !(property == null || property.getPropertyType() == Object.class)) {
                return null;
            }
            if (!ref && !(raw instanceof Number)) {
                return null;
            }
            if (i + 1 == segs.length - 1 && "id".equalsIgnoreCase(segs[i + 1])) {
                return Values.toLong(raw);
            }
            obj = target(property, raw);
        }
        return null;
    }

    /** The referenced row: the object itself when one is held, else the stored row (not a copy). */
    private static DynamicObject target(DynamicProperty property, Object raw) {
        if (raw instanceof DynamicObject) {
            return (DynamicObject) raw;
        }
        long id = Values.toLong(raw);
        if (id == 0L) {
            return null;
        }
        return property != null && property.getRefEntity() != null
                ? Store.stored(property.getRefEntity(), id) : Store.storedAny(id);
    }

    private static Object raw(DynamicObject obj, String seg) {
        DynamicProperty property = obj.getDynamicObjectType().getProperty(seg);
        String key = property != null ? property.getName() : keyOf(obj, seg);
        return key == null ? null : obj.hostValues().get(key);
    }

    private static String keyOf(DynamicObject obj, String name) {
        if (obj.hostValues().containsKey(name)) {
            return name;
        }
        for (String key : obj.hostValues().keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }
}
