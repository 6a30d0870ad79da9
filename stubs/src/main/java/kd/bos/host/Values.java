// Stand-in for the platform (kd.bos): value conversions and comparisons shared by the data objects,
// the filters and the data-file reader of the stand-in, and how values are printed.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Values {

    private Values() {
    }

    /** The plain form of a value: enum to its name, data entity to its pk, locale text to its text. */
    public static Object plain(Object v) {
        if (v instanceof Enum<?>) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof LocalDate || v instanceof LocalDateTime) {
            return toDate(v);
        }
        return v;
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static int toInt(Object v) {
        return (int) toLong(v);
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** A date value, or null when the value is not one (no exception). */
    static Date dateOrNull(Object v) {
        try {
            return toDate(v);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Date) {
            return formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** yyyy-MM-dd, with the time when it is not midnight. */
    public static String formatDate(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                && c.get(Calendar.SECOND) == 0 && c.get(Calendar.MILLISECOND) == 0;
        return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(d);
    }

    /**
     * Compares two values as a database would: numbers by value, booleans against 1/0/"true",
     * dates against dates or date strings, text by text. An empty value counts as 0, "" or false
     * against a number, text or boolean. Returns null when the two cannot be compared.
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            Object empty;
            if (other instanceof Number) {
                empty = 0L;
            } else if (other instanceof Boolean) {
                empty = Boolean.FALSE;
            } else if (other instanceof String) {
                empty = "";
            } else {
                return null;
            }
            if (a == null) {
                a = empty;
            } else {
                b = empty;
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = dateOrNull(a);
            Date db = dateOrNull(b);
            return da == null || db == null ? null : Long.compare(da.getTime(), db.getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().trim().compareTo(b.toString().trim());
    }

    /** True when the two values are equal as {@link #compare} sees them. */
    public static boolean same(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    /**
     * A value as it is printed in row snapshots and diffs: text is quoted (backslash escapes) when
     * it is empty or holds a blank, a quote, a backslash, a comma or a '#'.
     */
    public static String format(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof String) {
            String s = (String) v;
            return s.isEmpty() || s.matches("(?s).*[\\s\"\\\\,#].*")
                    ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : s;
        }
        return toStr(v);
    }

    /** True for a printed value that is empty: null, "", 0 or false. */
    static boolean isEmptyPrinted(String printed) {
        return "null".equals(printed) || "\"\"".equals(printed) || "0".equals(printed) || "false".equals(printed);
    }

    /** The indentation of a line of a data file or of the entity metadata: a blank counts 1, a tab 4. */
    static int indent(String line) {
        int indent = 0;
        for (int i = 0; i < line.length() && Character.isWhitespace(line.charAt(i)); i++) {
            indent += line.charAt(i) == '\t' ? 4 : 1;
        }
        return indent;
    }

    /**
     * The tokens of a line of a data file or of a printed row: split at blanks outside quotes, up
     * to a '#' outside quotes. An unclosed quote is an error of that line ("where").
     */
    static List<String> tokens(String line, String where) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                current.append(c);
                if (c == '\\' && i + 1 < line.length()) {
                    current.append(line.charAt(++i));
                } else if (c == '"') {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
                current.append(c);
            } else if (c == '#') {
                break;
            } else if (Character.isWhitespace(c)) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (quoted) {
            throw new IllegalArgumentException(where + ": unclosed quote");
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /** A value token of a data file: quoted text, true/false, null, a number, a date, or bare text. */
    public static Object parse(String token) {
        if (token.length() >= 2 && token.startsWith("\"") && token.endsWith("\"")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < token.length() - 1; i++) {
                char c = token.charAt(i);
                if (c == '\\' && i + 1 < token.length() - 1) {
                    c = token.charAt(++i);
                }
                sb.append(c);
            }
            return sb.toString();
        }
        if ("true".equals(token) || "false".equals(token)) {
            return Boolean.valueOf(token);
        }
        if ("null".equals(token)) {
            return null;
        }
        if (token.matches("-?\\d+")) {
            try {
                return Long.valueOf(token);
            } catch (NumberFormatException e) {
                return new BigDecimal(token);
            }
        }
        if (token.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(token);
        }
        if (token.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return toDate(token);
        }
        return token;
    }
}
