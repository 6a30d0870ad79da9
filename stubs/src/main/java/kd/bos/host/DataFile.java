// Stand-in for the platform (kd.bos): the data-file reader of the host. Lines ('#' starts a
// comment; indentation nests):
//   row <entity> name=value ...       a stored business row
//   bill <entity> name=value ...      a bill handed to the operation (not stored); when a stored
//                                     row has its id, the bill is that row edited
//     entry <entry> name=value ...    an entry row of the row/bill above
//       subentry <sub> name=value ... a sub-entry row of the entry row above
//   sql <table> column=value ...      a row inserted into that table of the database; in a
//                                     column ending in "tableid" an entity key stands for its table id
// Values: numbers, true/false, null, dates yyyy-MM-dd, "quoted text" (backslash escapes), bare
// text; references by id; a multi-select reference as ids joined by commas (assetunits=100,101).
// Rows and sql lines are stored in file order first, then the bills are made.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public final class DataFile {

    private DataFile() {
    }

    /** One line of the file with the lines nested under it. */
    private static final class Node {
        final String kind;
        final String name;
        final Map<String, Object> fields = new LinkedHashMap<>();
        final List<Node> children = new ArrayList<>();
        final int indent;

        Node(String kind, String name, int indent) {
            this.kind = kind;
            this.name = name;
            this.indent = indent;
        }
    }

    /**
     * Reads a data file: stores its rows, inserts its sql rows into the database and returns its
     * bills, in file order.
     */
    public static List<DynamicObject> load(String text) {
        List<Node> top = parse(text);
        for (Node node : top) {
            if ("row".equals(node.kind)) {
                DynamicObject row = new DynamicObject(Metadata.type(node.name));
                fill(row, node);
                Store.save(row);
            } else if ("sql".equals(node.kind)) {
                Map<String, Object> values = new LinkedHashMap<>(node.fields);
                // a table-id column (fttableid, fstableid...) may name the entity: its table id goes in
                values.replaceAll((column, v) -> column.endsWith("tableid") && v instanceof String
                        ? Metadata.tableId((String) v, (String) v) : v);
                Database.insert(node.name, values);
            }
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Node node : top) {
            if ("bill".equals(node.kind)) {
                Object id = node.fields.get("id");
                DynamicObject bill = id == null ? null : Store.load(node.name, id);
                if (bill == null) {
                    bill = new DynamicObject(Metadata.type(node.name));
                }
                fill(bill, node);
                bills.add(bill);
            }
        }
        return bills;
    }

    /** Sets a node's fields and entries on an object (a stored row's entries are replaced when the node names that entry). */
    private static void fill(DynamicObject target, Node node) {
        for (Map.Entry<String, Object> field : node.fields.entrySet()) {
            DynamicProperty property = target.getDynamicObjectType().getProperty(field.getKey());
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection refs = target.getDynamicObjectCollection(field.getKey());
                refs.clear();
                Object v = field.getValue();
                if (v != null && !Values.toStr(v).trim().isEmpty()) {
                    for (String id : Values.toStr(v).split(",")) {
                        refs.addNew().set(MulBasedataProp.BASEDATA_FIELD, Values.toLong(id.trim()));
                    }
                }
            } else {
                target.set(field.getKey(), field.getValue());
            }
        }
        Map<String, List<Node>> byEntry = new LinkedHashMap<>();
        for (Node child : node.children) {
            byEntry.computeIfAbsent(child.name, k -> new ArrayList<>()).add(child);
        }
        for (Map.Entry<String, List<Node>> entry : byEntry.entrySet()) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
            Map<Long, DynamicObject> old = new HashMap<>();
            for (DynamicObject row : rows) {
                old.put((Long) row.getPkValue(), row);
            }
            DynamicObjectType rowType = rows.getDynamicObjectType();
            List<DynamicObject> fresh = new ArrayList<>();
            for (Node child : entry.getValue()) {
                Object id = child.fields.get("id");
                DynamicObject row = id == null ? null : old.get(Values.toLong(id));
                if (row == null) {
                    if (rowType == null) {
                        rowType = rows.addNew().getDynamicObjectType();
                        rows.clear();
                    }
                    row = new DynamicObject(rowType);
                    if (rowType.getProperty("seq") != null && !child.fields.containsKey("seq")) {
                        row.set("seq", fresh.size() + 1);
                    }
                }
                fill(row, child);
                fresh.add(row);
            }
            rows.clear();
            rows.addAll(fresh);
        }
    }

    private static List<Node> parse(String text) {
        List<Node> top = new ArrayList<>();
        List<Node> stack = new ArrayList<>();
        String[] lines = text.split("\r?\n");
        for (int n = 0; n < lines.length; n++) {
            List<String> tokens = Values.tokens(lines[n], "data file line " + (n + 1));
            if (tokens.isEmpty()) {
                continue;
            }
            int indent = Values.indent(lines[n]);
            String kind = tokens.get(0);
            if (tokens.size() < 2) {
                throw new IllegalArgumentException("data file line " + (n + 1) + ": '" + kind + "' without a name");
            }
            Node node = new Node(kind, tokens.get(1), indent);
            for (String token : tokens.subList(2, tokens.size())) {
                int eq = token.indexOf('=');
                if (eq <= 0) {
                    throw new IllegalArgumentException("data file line " + (n + 1) + ": expected name=value, found " + token);
                }
                node.fields.put(token.substring(0, eq), Values.parse(token.substring(eq + 1)));
            }
            switch (kind) {
                case "row":
                case "bill":
                case "sql":
                    top.add(node);
                    stack.clear();
                    stack.add(node);
                    break;
                case "entry":
                case "subentry":
                    while (!stack.isEmpty() && stack.get(stack.size() - 1).indent >= indent) {
                        stack.remove(stack.size() - 1);
                    }
                    if (stack.isEmpty() || "sql".equals(stack.get(stack.size() - 1).kind)) {
                        throw new IllegalArgumentException("data file line " + (n + 1) + ": " + kind
                                + " must be indented under a row, bill or entry");
                    }
                    stack.get(stack.size() - 1).children.add(node);
                    stack.add(node);
                    break;
                default:
                    throw new IllegalArgumentException("data file line " + (n + 1) + ": unknown kind '" + kind
                            + "' (row, bill, entry, subentry, sql)");
            }
        }
        return top;
    }
}
