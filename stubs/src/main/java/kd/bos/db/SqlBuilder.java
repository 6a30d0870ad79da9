// Stand-in for the platform (kd.bos): SQL text built in pieces, each piece with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sqlPart, Object... partParams) {
        sql.append(sqlPart);
        if (partParams != null) {
            Collections.addAll(params, partParams);
        }
        return this;
    }

    /** Appends {@code sqlPart IN (?, ?, ...)} with one parameter per value; no values match no row. */
    public SqlBuilder appendIn(String sqlPart, Object[] values) {
        sql.append(sqlPart).append(" IN (");
        if (values == null || values.length == 0) {
            sql.append("NULL");
        } else {
            for (int i = 0; i < values.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                params.add(values[i]);
            }
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
