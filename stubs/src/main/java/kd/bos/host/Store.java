// Stand-in for the platform (kd.bos): the business data, in memory: the stored rows of each
// entity by id. Ids are unique across entities (and entry rows). Loads give copies, so a loaded
// object changes the store only when it is saved. References are kept as ids.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public final class Store {

    /** Ids made by the store start above this, like the platform's long ids. */
    private static final long ID_BASE = 1_800_000_000_000_000_000L;

    private static final Map<String, Map<Long, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<Long, String> ENTITY_OF = new HashMap<>();
    private static final Set<Long> USED = new HashSet<>();
    private static final Map<String, Long> COUNTERS = new HashMap<>();
    private static long lastId = ID_BASE;

    private Store() {
    }

    /** Empties the store (and the dynamic entity types and the thread cache). */
    public static synchronized void clear() {
        ROWS.clear();
        ENTITY_OF.clear();
        USED.clear();
        COUNTERS.clear();
        lastId = ID_BASE;
        Metadata.clearDynamic();
        ThreadCache.clear();
    }

    /** A new id, unique across the store (no id that a saved row was given). */
    private static long newId() {
        do {
            lastId++;
        } while (USED.contains(lastId));
        USED.add(lastId);
        return lastId;
    }

    /** The next value of a named counter (1, 2, ...), e.g. the code-rule numbers of an entity. */
    public static synchronized long nextCount(String counter) {
        return COUNTERS.merge(counter, 1L, Long::sum);
    }

    /** A copy of the stored row (from the database, nothing changed), or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = stored(entity, Values.toLong(id));
        return row == null ? null : as(entity, copy(row, true));
    }

    /** The copy as an object of the named entity (another form over the same rows), or itself. */
    private static DynamicObject as(String entity, DynamicObject copy) {
        if (entity.equals(copy.getDynamicObjectType().getName())) {
            return copy;
        }
        DynamicObject form = new DynamicObject(Metadata.type(entity));
        form.hostValues().putAll(copy.hostValues());
        form.getDataEntityState().setFromDatabase(true);
        return form;
    }

    /**
     * The referenced row of an entity: a copy of the stored row, or, when no row has that id, an
     * object of the entity's type with only the id.
     */
    public static synchronized DynamicObject resolve(String entity, long id) {
        DynamicObject row = load(entity, id);
        if (row == null) {
            row = new DynamicObject(Metadata.type(entity));
            row.hostValues().put("id", id);
        }
        return row;
    }

    /** A copy of the stored row with this id, whatever its entity, or null. */
    public static synchronized DynamicObject resolveAny(long id) {
        String entity = ENTITY_OF.get(id);
        return entity == null ? null : load(entity, id);
    }

    /**
     * Stores an object (new or changed) under its type's name. Rows and entry rows without an id
     * get a new one, set on the object itself. The object then counts as from the database with no
     * changes. Returns the id.
     */
    public static synchronized Object save(DynamicObject object) {
        String entity = Metadata.rowsOf(object.getDynamicObjectType().getName());
        assignIds(object);
        long id = (Long) object.getPkValue();
        String table = Metadata.table(entity);
        if (table != null) {
            TableRows.write(object, table);
            markSaved(object);
            return id;
        }
        String owner = ENTITY_OF.get(id);
        if (owner != null && !owner.equals(entity)) {
            throw new IllegalStateException("id " + id + " of " + entity + " is already used by " + owner);
        }
        ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, as(entity, copy(object, true)));
        ENTITY_OF.put(id, entity);
        markSaved(object);
        return id;
    }

    /** Removes a stored row; true when there was one. */
    public static synchronized boolean delete(String form, Object id) {
        String entity = Metadata.rowsOf(form);
        String table = Metadata.table(entity);
        if (table != null) {
            return TableRows.delete(table, id);
        }
        Map<Long, DynamicObject> rows = ROWS.get(entity);
        long key = Values.toLong(id);
        if (rows == null || rows.remove(key) == null) {
            return false;
        }
        ENTITY_OF.remove(key);
        return true;
    }

    /** The stored rows of an entity themselves (not copies): for the host's queries only. */
    static synchronized Collection<DynamicObject> rows(String form) {
        String entity = form == null ? null : Metadata.rowsOf(form);
        String table = entity == null ? null : Metadata.table(entity);
        if (table != null) {
            return TableRows.read(entity, table);
        }
        Map<Long, DynamicObject> rows = ROWS.get(entity);
        return rows == null ? Collections.emptyList() : new ArrayList<>(rows.values());
    }

    /** The stored row itself (not a copy), or null: for the host's queries only. */
    static synchronized DynamicObject stored(String form, long id) {
        String entity = form == null ? null : Metadata.rowsOf(form);
        if (entity != null && Metadata.table(entity) != null) {
            return rows(entity).stream().filter(r -> Values.toLong(r.getPkValue()) == id).findFirst().orElse(null);
        }
        Map<Long, DynamicObject> rows = entity == null ? null : ROWS.get(entity);
        return rows == null ? null : rows.get(id);
    }

    /** The stored row with this id, whatever its entity (not a copy), or null. */
    static synchronized DynamicObject storedAny(long id) {
        return stored(ENTITY_OF.get(id), id);
    }

    /**
     * A deep copy: entries copied, references kept as ids (loaded again when read), dates copied.
     * The copy is from the database when fromDatabase is true.
     */
    public static DynamicObject copy(DynamicObject source, boolean fromDatabase) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        Map<String, Object> values = copy.hostValues();
        for (Map.Entry<String, Object> e : source.hostValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject row : rows) {
                    copied.add(copy(row, fromDatabase));
                }
                v = copied;
            } else if (v instanceof DynamicObject) {
                long id = Values.toLong(((DynamicObject) v).getPkValue());
                v = id == 0L ? null : (Object) id;
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            values.put(e.getKey(), v);
        }
        copy.getDataEntityState().setFromDatabase(fromDatabase);
        return copy;
    }

    private static void assignIds(DynamicObject object) {
        long id = Values.toLong(object.getPkValue());
        if (id == 0L) {
            object.set("id", newId());
        } else {
            USED.add(id);
        }
        for (Object v : object.hostValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static void markSaved(DynamicObject object) {
        object.getDataEntityState().setFromDatabase(true);
        object.getDataEntityState().clearChanges();
        for (Object v : object.hostValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    markSaved(row);
                }
            }
        }
    }

    /**
     * Every stored row as text, for printing what an operation changed: key "entity id", value
     * the row's fields (entry fields as "entry[id].field") with their printed values.
     */
    public static synchronized Map<String, Map<String, String>> snapshot() {
        Map<String, Map<String, String>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, DynamicObject>> entity : ROWS.entrySet()) {
            for (Map.Entry<Long, DynamicObject> row : entity.getValue().entrySet()) {
                Map<String, String> fields = new LinkedHashMap<>();
                flatten(row.getValue(), "", fields);
                snapshot.put(entity.getKey() + " " + row.getKey(), fields);
            }
        }
        return snapshot;
    }

    private static void flatten(DynamicObject row, String prefix, Map<String, String> fields) {
        for (Map.Entry<String, Object> e : row.hostValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType type = ((DynamicObjectCollection) v).getDynamicObjectType();
                boolean multi = type != null && type.getProperty(MulBasedataProp.BASEDATA_FIELD) != null
                        && type.getProperty("seq") == null;
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    String at = prefix + e.getKey() + "[" + item.getPkValue() + "]";
                    if (multi) {
                        fields.put(at, Values.format(item.hostValues().get(MulBasedataProp.BASEDATA_FIELD)));
                    } else {
                        flatten(item, at + ".", fields);
                    }
                }
            } else if (!(prefix.length() > 0 && "id".equals(e.getKey()))) {
                fields.put(prefix + e.getKey(), Values.format(v));
            }
        }
    }

    /**
     * What changed between two snapshots, one line per row: "saved <entity> <id>: fields",
     * "changed <entity> <id>: field old -> new, ..." and "deleted <entity> <id>". Empty values are
     * left out of the saved rows.
     */
    public static List<String> diff(Map<String, Map<String, String>> before, Map<String, Map<String, String>> after) {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : after.entrySet()) {
            Map<String, String> old = before.get(e.getKey());
            if (old == null) {
                List<String> fields = new ArrayList<>();
                for (Map.Entry<String, String> f : e.getValue().entrySet()) {
                    if (!Values.isEmptyPrinted(f.getValue()) && !"id".equals(f.getKey())) {
                        fields.add(f.getKey() + "=" + f.getValue());
                    }
                }
                lines.add("saved " + e.getKey() + ": " + String.join(", ", fields));
            } else if (!old.equals(e.getValue())) {
                List<String> changes = new ArrayList<>();
                for (String field : new LinkedHashSet<>(concat(old.keySet(), e.getValue().keySet()))) {
                    String was = old.get(field);
                    String now = e.getValue().get(field);
                    // a field that is absent and one that is empty are the same value
                    boolean bothEmpty = (was == null || Values.isEmptyPrinted(was)) && (now == null || Values.isEmptyPrinted(now));
                    if (!bothEmpty && (was == null ? now != null : !was.equals(now))) {
                        changes.add(field + " " + (was == null ? "-" : was) + " -> " + (now == null ? "-" : now));
                    }
                }
                if (!changes.isEmpty()) {
                    lines.add("changed " + e.getKey() + ": " + String.join(", ", changes));
                }
            }
        }
        for (String key : before.keySet()) {
            if (!after.containsKey(key)) {
                lines.add("deleted " + key);
            }
        }
        return lines;
    }

    private static List<String> concat(Collection<String> a, Collection<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
