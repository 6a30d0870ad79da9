// Stand-in for the platform's database: one embedded H2 in-memory database behind DB and TX, its
// tables made from the classpath resource fa-schema.sql.
package kd.bos.host;

import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.exception.KDException;

public final class Database {

    public static final String SCHEMA = "fa-schema.sql";

    /** MySQL mode with lower-case names runs the project's SQL as written. */
    private static final String OPTIONS = ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;LOCK_TIMEOUT=2000";

    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final ThreadLocal<Deque<Connection>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private static String url;
    private static Connection base;

    private Database() {
    }

    /** Drops the database and makes a fresh, empty one with the tables of fa-schema.sql. */
    public static synchronized void reset() {
        try {
            if (base != null) {
                base.close();
            }
            for (Connection c : OPEN.get()) {
                c.close();
            }
            OPEN.get().clear();
            url = "jdbc:h2:mem:fa" + DATABASES.incrementAndGet() + OPTIONS;
            base = DriverManager.getConnection(url);
            base.setAutoCommit(true);
            try (Statement st = base.createStatement()) {
                for (String sql : schema()) {
                    st.execute(sql);
                }
            }
        } catch (SQLException | UncheckedIOException e) {
            throw new KDException("cannot create the database: " + e.getMessage(), e);
        }
    }

    private static List<String> schema() {
        List<String> statements = new ArrayList<>();
        for (String text : Resources.texts(SCHEMA).values()) {
            StringBuilder sb = new StringBuilder();
            for (String line : text.split("\r?\n")) {
                if (!line.trim().startsWith("--")) {
                    sb.append(line).append('\n');
                }
            }
            for (String sql : sb.toString().split(";")) {
                if (!sql.isBlank()) {
                    statements.add(sql.trim());
                }
            }
        }
        return statements;
    }

    private static synchronized Connection base() {
        if (base == null) {
            reset();
        }
        return base;
    }

    /** The connection of the current transaction, or the auto-commit one outside a transaction. */
    public static Connection connection() {
        Connection c = OPEN.get().peek();
        return c != null ? c : base();
    }

    /** Opens a transaction on a connection of its own, which connection() gives until it ends. */
    public static Connection begin() {
        base();
        try {
            Connection c = DriverManager.getConnection(url);
            c.setAutoCommit(false);
            OPEN.get().push(c);
            return c;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** Commits (or rolls back) the transaction begun on c and closes c. */
    public static void end(Connection c, boolean commit) {
        OPEN.get().remove(c);
        try (c) {
            if (commit) {
                try {
                    c.commit();
                } catch (SQLException e) {
                    c.rollback();
                    throw e;
                }
            } else {
                c.rollback();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** Inserts one row; each value is converted to its column's type. */
    public static void insert(String table, Map<String, Object> row) {
        String t = table.toLowerCase(Locale.ROOT);
        Map<String, Integer> types = columns(t);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String column = e.getKey().toLowerCase(Locale.ROOT);
            Integer type = types.get(column);
            if (type == null) {
                throw new KDException("table " + t + " has no column " + e.getKey() + " (fa-schema.sql)");
            }
            names.add(column);
            values.add(convert(e.getValue(), type, t + "." + column));
        }
        String sql = "INSERT INTO " + t + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** The columns of a table (lower case) with their SQL types. */
    static Map<String, Integer> columns(String table) {
        if (!table.matches("[a-z0-9_]+")) {
            throw new KDException("bad table name " + table);
        }
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
            ResultSetMetaData md = rs.getMetaData();
            Map<String, Integer> types = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                types.put(md.getColumnName(i).toLowerCase(Locale.ROOT), md.getColumnType(i));
            }
            return types;
        } catch (SQLException e) {
            throw new KDException("no table " + table + " in fa-schema.sql", e);
        }
    }

    private static Object convert(Object v, int type, String column) {
        if (v == null) {
            return null;
        }
        try {
            switch (type) {
                case Types.BIGINT:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    return v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : number(v).longValueExact();
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    return v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : number(v);
                case Types.BOOLEAN:
                case Types.BIT:
                    return v instanceof Boolean ? v : "true".equalsIgnoreCase(v.toString()) || number(v).signum() != 0;
                case Types.DATE:
                    return java.sql.Date.valueOf(dateTime(v).toLocalDate());
                case Types.TIMESTAMP:
                    return Timestamp.valueOf(dateTime(v));
                default:
                    if (v instanceof java.util.Date || v instanceof LocalDate || v instanceof LocalDateTime) {
                        return plain(dateTime(v));
                    }
                    return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            }
        } catch (RuntimeException e) {
            throw new KDException("value " + v + " does not fit column " + column, e);
        }
    }

    private static BigDecimal number(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private static LocalDateTime dateTime(Object v) {
        if (v instanceof java.sql.Date) {
            return ((java.sql.Date) v).toLocalDate().atStartOfDay();
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime();
        }
        if (v instanceof LocalDate) {
            return ((LocalDate) v).atStartOfDay();
        }
        if (v instanceof LocalDateTime) {
            return (LocalDateTime) v;
        }
        String s = v.toString().trim();
        return s.length() <= 10 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s.replace(' ', 'T'));
    }

    /** Every table (by name) with its rows as text, "column=value" for each non-null column. */
    public static Map<String, List<String>> snapshot() {
        Map<String, List<String>> tables = new TreeMap<>();
        try (Statement st = connection().createStatement()) {
            List<String> names = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("SELECT table_name FROM information_schema.tables"
                    + " WHERE table_schema = CURRENT_SCHEMA")) {
                while (rs.next()) {
                    names.add(rs.getString(1).toLowerCase(Locale.ROOT));
                }
            }
            for (String table : names) {
                List<String> rows = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            Object v = rs.getObject(i);
                            if (v != null) {
                                sb.append(sb.length() == 0 ? "" : " ")
                                        .append(md.getColumnLabel(i).toLowerCase(Locale.ROOT)).append('=').append(text(v));
                            }
                        }
                        rows.add(sb.toString());
                    }
                }
                rows.sort(null);
                tables.put(table, rows);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
        return tables;
    }

    /**
     * The rows that differ between two snapshots: "+ table row" (inserted), "- table row" (deleted)
     * and "~ table first-column: column old -> new, ..." (a row whose first column stayed).
     */
    public static List<String> diff(Map<String, List<String>> before, Map<String, List<String>> after) {
        List<String> lines = new ArrayList<>();
        TreeSet<String> tables = new TreeSet<>(before.keySet());
        tables.addAll(after.keySet());
        for (String table : tables) {
            List<String> removed = new ArrayList<>(before.getOrDefault(table, List.of()));
            List<String> added = new ArrayList<>();
            for (String row : after.getOrDefault(table, List.of())) {
                if (!removed.remove(row)) {
                    added.add(row);
                }
            }
            Map<String, List<String>> removedByKey = byFirst(removed);
            Map<String, List<String>> addedByKey = byFirst(added);
            for (Map.Entry<String, List<String>> e : removedByKey.entrySet()) {
                List<String> now = addedByKey.get(e.getKey());
                if (e.getValue().size() == 1 && now != null && now.size() == 1) {
                    lines.add("~ " + table + " " + e.getKey() + ": " + changes(e.getValue().get(0), now.get(0)));
                    removed.remove(e.getValue().get(0));
                    added.remove(now.get(0));
                }
            }
            removed.forEach(row -> lines.add("- " + table + " " + row));
            added.forEach(row -> lines.add("+ " + table + " " + row));
        }
        return lines;
    }

    private static Map<String, List<String>> byFirst(List<String> rows) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (String row : rows) {
            List<String> tokens = Values.tokens(row, "row " + row);
            m.computeIfAbsent(tokens.isEmpty() ? "" : tokens.get(0), k -> new ArrayList<>()).add(row);
        }
        return m;
    }

    private static String changes(String was, String now) {
        Map<String, String> a = values(was);
        Map<String, String> b = values(now);
        TreeSet<String> columns = new TreeSet<>(a.keySet());
        columns.addAll(b.keySet());
        List<String> out = new ArrayList<>();
        for (String column : columns) {
            String x = a.getOrDefault(column, "null");
            String y = b.getOrDefault(column, "null");
            if (!x.equals(y)) {
                out.add(column + " " + x + " -> " + y);
            }
        }
        return String.join(", ", out);
    }

    private static Map<String, String> values(String row) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String token : Values.tokens(row, "row " + row)) {
            int eq = token.indexOf('=');
            m.put(token.substring(0, eq), token.substring(eq + 1));
        }
        return m;
    }

    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        if (v instanceof java.sql.Date) {
            return v.toString();
        }
        if (v instanceof Timestamp || v instanceof LocalDateTime) {
            v = plain(v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime() : (LocalDateTime) v);
        }
        return Values.format(v.toString());
    }

    private static String plain(LocalDateTime t) {
        return t.toLocalTime().equals(LocalTime.MIDNIGHT) ? t.toLocalDate().toString()
                : t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
