// Stand-in for the platform (kd.bos): a data object (a bill, base-data row, entry row or query
// row). Values are kept by property name. A reference (basedata) property holds the referenced
// row, loaded from the store when first read; its id reads as "<name>_id" or "<name>.id". A
// dotted name goes through references ("org.name"). A query row keeps each selected field under
// the select string itself ("detail_entry.realcard").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState(this);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property.getCollectionItemType() != null) {
                values.put(property.getName(), new DynamicObjectCollection(property.getCollectionItemType()));
            } else {
                values.put(property.getName(), property.getRefEntity() != null ? null : property.getDefaultValue());
            }
        }
    }

    @Override
    public Object getPkValue() {
        String key = keyOf("id");
        return Values.toLong(key == null ? null : values.get(key));
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || keyOf(name) != null;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return valueOf(property);
        }
        String key = keyOf(name);
        if (key != null) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if (!isRef(head)) {
                return null;
            }
            if ("id".equalsIgnoreCase(rest)) {
                long id = refId(head);
                return id == 0L ? null : (Object) id;
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        if (name.regionMatches(true, name.length() - 3, "_id", 0, 3) && isRef(name.substring(0, name.length() - 3))) {
            return refId(name.substring(0, name.length() - 3));
        }
        // An unmatched name reads as null in this stub, while the platform's DynamicObject throws
        // for a property its type does not have.
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            setProperty(property, value);
            return;
        }
        String key = keyOf(name);
        if (key != null) {
            put(key, "id".equalsIgnoreCase(key) ? (Object) Values.toLong(value) : value);
            return;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && isRef(name.substring(0, dot))) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            if ("id".equalsIgnoreCase(rest)) {
                setRefId(head, value);
            } else {
                DynamicObject ref = getDynamicObject(head);
                if (ref != null) {
                    ref.set(rest, value);
                }
            }
            return;
        }
        if (name.regionMatches(true, name.length() - 3, "_id", 0, 3) && isRef(name.substring(0, name.length() - 3))) {
            setRefId(name.substring(0, name.length() - 3), value);
            return;
        }
        // An undeclared name on a type that is not dynamic is still stored here, with no property
        // added; the platform's DynamicObject throws instead.
        if (type.isDynamic()) {
            type.registerProperty(new DynamicProperty(name, "id".equals(name) ? Long.class : Object.class, null));
        }
        put(name, "id".equalsIgnoreCase(name) ? (Object) Values.toLong(value) : value);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return Values.toInt(get(name));
    }

    /** The decimal value; 0 when the value is empty. */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal value = Values.toBigDecimal(get(name));
        return value == null ? BigDecimal.ZERO : value;
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(Values.toStr(value));
    }

    /** The referenced row, or null when the reference is empty. */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number && ((Number) value).longValue() != 0L) {
            // an id under a name that no declared reference has: the stored row with that id
            return Store.resolveAny(((Number) value).longValue());
        }
        return null;
    }

    /** The rows of an entry; an entry that the type does not declare starts empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // An undeclared entry name gives a new empty collection kept on the object in this stub;
        // the platform throws for a property the type does not have.
        if (value == null && type.getProperty(name) == null) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.setDynamic(true);
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            values.put(name, rows);
            return rows;
        }
        throw new ClassCastException(type.getName() + "." + name + " is no entry");
    }

    /** The values by property name, as kept (references as rows or ids): for the host's store. */
    public Map<String, Object> hostValues() {
        return values;
    }

    private Object valueOf(DynamicProperty property) {
        String key = property.getName();
        Object value = values.get(key);
        if (property.getCollectionItemType() != null) {
            if (value == null) {
                value = new DynamicObjectCollection(property.getCollectionItemType());
                values.put(key, value);
            }
            return value;
        }
        if (property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            long id = Values.toLong(value);
            DynamicObject ref = id == 0L ? null : Store.resolve(property.getRefEntity(), id);
            values.put(key, ref);
            return ref;
        }
        return value;
    }

    private void setProperty(DynamicProperty property, Object value) {
        Object converted;
        if (property.getRefEntity() != null) {
            if (value == null || value instanceof DynamicObject) {
                converted = value;
            } else {
                long id = Values.toLong(value);
                converted = id == 0L ? null : (Object) id;
            }
        } else if (property.getCollectionItemType() != null) {
            converted = value;
        } else {
            converted = property.convert(value);
        }
        put(property.getName(), converted);
    }

    private void put(String key, Object value) {
        Object old = values.put(key, value);
        if (!(value instanceof DynamicObjectCollection) && !Values.same(old, value)) {
            state.markChanged(key);
        }
    }

    /** True when this name holds a reference: a declared basedata property, or a row/id under an undeclared name. */
    private boolean isRef(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null && property.getRefEntity() != null) {
            return true;
        }
        if (property != null && property.getPropertyType() != Object.class) {
            return false;
        }
        String key = keyOf(name);
        if (key == null) {
            return false;
        }
        Object value = values.get(key);
        return value instanceof DynamicObject || value instanceof Long || value instanceof Integer;
    }

    private long refId(String name) {
        DynamicProperty property = type.getProperty(name);
        Object value = values.get(property != null ? property.getName() : keyOf(name));
        return Values.toLong(value);
    }

    private void setRefId(String name, Object id) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            setProperty(property, Values.toLong(id));
        } else {
            put(keyOf(name), Values.toLong(id));
        }
    }

    /** The key under which this name is kept (exact, else ignoring case), or null. */
    private String keyOf(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return property.getName();
        }
        for (String key : values.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(e.getKey()).append('=');
            Object v = e.getValue();
            sb.append(v instanceof DynamicObjectCollection ? v.toString() : Values.format(v));
        }
        return sb.append('}').toString();
    }
}
