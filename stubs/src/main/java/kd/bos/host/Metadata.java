// Stand-in for the platform (kd.bos): the entity metadata, read from every "fa-entities.txt" on
// the classpath. Format (indentation nests; '#' starts a comment):
//   entity <key> [display name]
//     field <name> <text|long|int|decimal|date|boolean> [display name]
//     field <name> <basedata|mulbasedata> <entity> [display name]
//     entry <name> [display name]
//       subentry <name> [display name]
//     table <name>       (the entity's rows live in that H2 table: see TableRows)
//     rows <entity>      (another form over that entity's rows: its fields and its stored rows)
// Every entity, entry and sub-entry row has "id" (long); entry and sub-entry rows have "seq" (int).
// Blocks of the same entity merge. An entity that is not declared gets a dynamic type whose
// fields are typed by the values set.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;

public final class Metadata {

    /** The resource read from the classpath. */
    public static final String RESOURCE = "fa-entities.txt";

    private static Map<String, MainEntityType> declared;
    private static final Map<String, MainEntityType> DYNAMIC = new HashMap<>();
    private static final Map<String, String> TABLES = new HashMap<>();
    private static final Map<String, String> ROWS_OF = new HashMap<>();

    private Metadata() {
    }

    /** The type of an entity: the declared one, else a dynamic one (the same object on each call). */
    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = declared().get(entity);
        if (type != null) {
            return type;
        }
        return DYNAMIC.computeIfAbsent(entity, key -> {
            MainEntityType t = new MainEntityType(key);
            t.setDynamic(true);
            t.registerProperty(new PKFieldProp("id"));
            return t;
        });
    }

    /** The H2 table that holds the entity's rows, or null when the store holds them. */
    public static synchronized String table(String entity) {
        declared();
        return TABLES.get(entity);
    }

    /** The entity whose stored rows this entity's rows are: itself, or the one its "rows" line names. */
    public static synchronized String rowsOf(String entity) {
        declared();
        return ROWS_OF.getOrDefault(entity, entity);
    }

    /** Forgets the dynamic types (the host's reset). */
    public static synchronized void clearDynamic() {
        DYNAMIC.clear();
    }

    /** A stable table id for an entity's table. */
    public static long tableId(String entity, String table) {
        return 10_000_000_000L + ((entity + "/" + table).hashCode() & 0x7fffffffL);
    }

    private static Map<String, MainEntityType> declared() {
        if (declared == null) {
            declared = new LinkedHashMap<>();
            Resources.texts(RESOURCE).forEach((url, text) -> parse(text, url, declared));
            ROWS_OF.forEach((form, base) -> {
                for (Object p : declared.get(base).getProperties()) {
                    add(declared.get(form), (DynamicProperty) p, form + ": ");
                }
            });
        }
        return declared;
    }

    private static void parse(String text, String source, Map<String, MainEntityType> into) {
        List<Object[]> stack = new ArrayList<>();
        String[] lines = text.split("\r?\n");
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            int indent = Values.indent(line);
            String[] t = line.trim().split("\\s+");
            String where = source + ":" + (n + 1) + ": ";
            if ("entity".equals(t[0])) {
                if (t.length < 2) {
                    throw new IllegalStateException(where + "entity without a key");
                }
                MainEntityType type = into.get(t[1]);
                if (type == null) {
                    type = new MainEntityType(t[1]);
                    type.registerProperty(new PKFieldProp("id"));
                    into.put(t[1], type);
                }
                if (t.length > 2) {
                    type.setDisplayName(new LocaleString(rest(t, 2)));
                }
                stack.clear();
                stack.add(new Object[]{indent, type});
                continue;
            }
            while (!stack.isEmpty() && (Integer) stack.get(stack.size() - 1)[0] >= indent) {
                stack.remove(stack.size() - 1);
            }
            if (stack.isEmpty() || t.length < 2) {
                throw new IllegalStateException(where + "expected 'entity <key>' or an indented field/entry line");
            }
            DynamicObjectType owner = (DynamicObjectType) stack.get(stack.size() - 1)[1];
            String name = t[1];
            switch (t[0]) {
                case "entry":
                case "subentry": {
                    DynamicProperty old = owner.getProperty(name);
                    EntryType item;
                    if (old instanceof EntryProp) {
                        item = (EntryType) ((EntryProp) old).getItemType();
                    } else {
                        item = new EntryType(name);
                        item.registerProperty(new PKFieldProp("id"));
                        item.registerProperty(new DynamicProperty("seq", Integer.class, new LocaleString("seq")));
                        LocaleString display = new LocaleString(t.length > 2 ? rest(t, 2) : name);
                        item.setDisplayName(display);
                        add(owner, "subentry".equals(t[0]) ? new SubEntryProp(name, item, display)
                                : new EntryProp(name, item, display), where);
                    }
                    stack.add(new Object[]{indent, item});
                    break;
                }
                case "rows":
                    ROWS_OF.put(owner.getName(), name);
                    break;
                case "table":
                    TABLES.put(owner.getName(), name);
                    break;
                case "field":
                    if (t.length < 3) {
                        throw new IllegalStateException(where + "field without a type");
                    }
                    add(owner, field(name, t, where), where);
                    break;
                default:
                    throw new IllegalStateException(where + "unknown line kind '" + t[0] + "'");
            }
        }
    }

    private static DynamicProperty field(String name, String[] t, String where) {
        String kind = t[2];
        boolean ref = "basedata".equals(kind) || "mulbasedata".equals(kind);
        if (ref && t.length < 4) {
            throw new IllegalStateException(where + kind + " field without the referenced entity");
        }
        int displayAt = ref ? 4 : 3;
        LocaleString display = new LocaleString(t.length > displayAt ? rest(t, displayAt) : name);
        switch (kind) {
            case "text":
                return new DynamicProperty(name, String.class, display);
            case "long":
                return new DynamicProperty(name, Long.class, display);
            case "int":
                return new DynamicProperty(name, Integer.class, display);
            case "decimal":
                return new DecimalProp(name, display);
            case "date":
                return new DateProp(name, display);
            case "boolean":
                return new DynamicProperty(name, Boolean.class, display);
            case "basedata":
                return new BasedataProp(name, t[3], display);
            case "mulbasedata":
                return new MulBasedataProp(name, t[3], display);
            default:
                throw new IllegalStateException(where + "unknown field type '" + kind
                        + "' (text, long, int, decimal, date, boolean, basedata <entity>, mulbasedata <entity>)");
        }
    }

    private static void add(DynamicObjectType owner, DynamicProperty property, String where) {
        DynamicProperty old = owner.getProperty(property.getName());
        if (old != null && old.getName().equals(property.getName())) {
            if (old.getClass() != property.getClass() || old.getPropertyType() != property.getPropertyType()
                    || !String.valueOf(old.getRefEntity()).equals(String.valueOf(property.getRefEntity()))) {
                System.err.println(where + owner.getName() + "." + property.getName()
                        + " is declared twice with different types; the first one is kept");
            }
            return;
        }
        owner.registerProperty(property);
    }

    private static String rest(String[] t, int from) {
        return String.join(" ", Arrays.copyOfRange(t, from, t.length));
    }
}
