// Stand-in for the platform (kd.bos): the rows of an entity that the metadata backs with a table
// ("table <name>" in its block) live in that H2 table, so that the entity helpers and the raw SQL
// see the same rows. Columns follow the platform's naming: id is "fid", a field "x" is "fx", or
// "fxid" for a reference (or where only that column exists). Fields without a column are not kept.
package kd.bos.host;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

final class TableRows {

    private TableRows() {
    }

    /** Every row of the entity's table, as objects of the entity (from the database). */
    static List<DynamicObject> read(String entity, String table) {
        MainEntityType type = Metadata.type(entity);
        Map<String, String> columns = columns(type, table);
        List<DynamicObject> rows = new ArrayList<>();
        try (PreparedStatement ps = Database.connection().prepareStatement("SELECT * FROM " + table);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (Map.Entry<String, String> c : columns.entrySet()) {
                    row.set(c.getKey(), rs.getObject(c.getValue()));
                }
                row.getDataEntityState().setFromDatabase(true);
                row.getDataEntityState().clearChanges();
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
        return rows;
    }

    /** Writes the object as the table row with its id (replacing the stored one). */
    static void write(DynamicObject object, String table) {
        delete(table, object.getPkValue());
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, String> c : columns((MainEntityType) object.getDynamicObjectType(), table).entrySet()) {
            row.put(c.getValue(), Values.plain(object.get(c.getKey())));
        }
        Database.insert(table, row);
    }

    /** Removes the table row with this id; true when there was one. */
    static boolean delete(String table, Object id) {
        try (PreparedStatement ps = Database.connection().prepareStatement("DELETE FROM " + table + " WHERE fid = ?")) {
            ps.setLong(1, Values.toLong(id));
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Field name to column name, for the fields that have a column. */
    private static Map<String, String> columns(MainEntityType type, String table) {
        Set<String> present = Database.columns(table).keySet();
        Map<String, String> columns = new LinkedHashMap<>();
        for (Object o : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) o;
            if (p instanceof EntryProp) {
                continue;
            }
            String name = p.getName().toLowerCase();
            String plain = "id".equals(name) ? "fid" : "f" + name;
            String first = p instanceof BasedataProp ? plain + "id" : plain;
            String second = p instanceof BasedataProp ? plain : plain + "id";
            if (present.contains(first)) {
                columns.put(p.getName(), first);
            } else if (present.contains(second)) {
                columns.put(p.getName(), second);
            }
        }
        return columns;
    }
}
