// Stand-in for the platform (kd.bos): a filter on entity fields. A condition is a field (plain,
// dotted through references and entries, or "<ref>_id"), an operator (= != > >= < <= in,
// "not in") and a value. and/or add filters to this
// one (changing it) and return it; the chain is read as SQL reads it: AND before OR, each added
// filter in brackets.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.host.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filter as text. */
    public String toSerializedString() {
        return toString();
    }

    /** Every field name in this filter and the filters added to it. */
    public Set<String> getFieldNames() {
        Set<String> names = new LinkedHashSet<>();
        names.add(property);
        for (QFilter nest : nests) {
            names.addAll(nest.getFieldNames());
        }
        return names;
    }

    /**
     * Whether a row passes, given the value of each field name for that row (a collection value,
     * from a multi-select field, passes when one of its values does).
     */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = false;
        boolean group = matches(valueOf.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            if (nestIsAnd.get(i)) {
                group = group && nests.get(i).test(valueOf);
            } else {
                result = result || group;
                group = nests.get(i).test(valueOf);
            }
        }
        return result || group;
    }

    private boolean matches(Object rowValue) {
        if (rowValue instanceof Collection<?> && !(value instanceof Collection<?>)) {
            Collection<?> values = (Collection<?>) rowValue;
            boolean negative = "!=".equals(cp) || "not in".equals(cp);
            if (values.isEmpty()) {
                return matchOne(null);
            }
            for (Object v : values) {
                boolean m = matchOne(v);
                if (negative && !m) {
                    return false;
                }
                if (!negative && m) {
                    return true;
                }
            }
            return negative;
        }
        return matchOne(rowValue);
    }

    private boolean matchOne(Object v) {
        if ("in".equals(cp)) {
            return in(v);
        }
        if ("not in".equals(cp)) {
            return !in(v);
        }
        // the row value against the filter value; null when the two cannot be compared
        Integer c = Values.compare(v, value);
        switch (cp) {
            case "=":
                return c != null && c == 0;
            case "!=":
                return c != null && c != 0;
            case ">":
                return c != null && c > 0;
            case ">=":
                return c != null && c >= 0;
            case "<":
                return c != null && c < 0;
            case "<=":
                return c != null && c <= 0;
            default:
                throw new IllegalArgumentException("operator not known: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object candidate : values(value)) {
            if (Values.same(v, candidate)) {
                return true;
            }
        }
        return false;
    }

    /** The values of an "in" value: a collection, an array or a single value. */
    private static Collection<?> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection<?>) {
            return (Collection<?>) value;
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ');
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<String> items = new ArrayList<>();
            for (Object v : values(value)) {
                items.add(Values.format(v));
            }
            sb.append('(').append(String.join(",", items)).append(')');
        } else {
            sb.append(Values.format(value));
        }
        for (int i = 0; i < nests.size(); i++) {
            sb.append(nestIsAnd.get(i) ? " AND (" : " OR (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }
}
