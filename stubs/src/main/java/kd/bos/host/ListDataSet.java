// Stand-in for the platform (kd.bos): a DataSet over rows held in memory (the rows of a query,
// read when it ran).
package kd.bos.host;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;

public class ListDataSet implements DataSet {

    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int next;

    /** fields: the column names, in the order of each row's values. */
    public ListDataSet(List<String> fields, List<Object[]> rows) {
        for (int i = 0; i < fields.size(); i++) {
            index.putIfAbsent(fields.get(i).toLowerCase(Locale.ROOT), i);
        }
        this.rows = rows;
    }

    private ListDataSet(Map<String, Integer> index, List<Object[]> rows) {
        this.index.putAll(index);
        this.rows = rows;
    }

    /** Reads every row of the result set (by column label). */
    public static ListDataSet of(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<String> fields = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            fields.add(md.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = rs.getObject(i + 1);
            }
            rows.add(values);
        }
        return new ListDataSet(fields, rows);
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ListRow(rows.get(next++));
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet top(int n) {
        int to = Math.min(rows.size(), next + Math.max(0, n));
        return new ListDataSet(index, new ArrayList<>(rows.subList(next, to)));
    }

    @Override
    public void close() {
        // Every row was read up front, so closing only moves the cursor past the last row:
        // afterwards hasNext and isEmpty report no rows and nothing is released, whereas the
        // platform's DataSet holds resources that close frees.
        next = rows.size();
    }

    public class ListRow implements Row {
        private final Object[] values;

        ListRow(Object[] values) {
            this.values = values;
        }

        public Object get(String field) {
            Integer i = index.get(field.toLowerCase(Locale.ROOT));
            if (i == null) {
                throw new KDException("no field " + field + " in the DataSet, only " + index.keySet());
            }
            return values[i];
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null) {
                return null;
            }
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            return Long.valueOf(v.toString().trim());
        }
    }
}
