// Stand-in for the platform (kd.bos): raw SQL on the embedded database of kd.bos.host.Database,
// inside the current transaction (kd.bos.db.tx.TX) when there is one. SQL errors are thrown as
// KDException.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;
import kd.bos.host.Database;
import kd.bos.host.ListDataSet;

public final class DB {

    /** Ids are unique in the whole run, for every table, and lie far above hand-written ones. */
    private static final AtomicLong IDS = new AtomicLong(2_000_000_000_000_000_000L);

    private DB() {
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    /**
     * The route argument is ignored in this stub; the platform runs the statement on the database
     * that the route names.
     */
    public static void execute(DBRoute route, String sql) {
        try (Statement st = Database.connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Statement st = Database.connection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw error(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sb) {
        return queryDataSet(algoKey, route, sb.getSql(), sb.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    /**
     * The algoKey and route arguments are ignored here, while the platform picks the database by
     * the route.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        Connection connection = Database.connection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return ListDataSet.of(rs);
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p != null && p.getClass() == java.util.Date.class) {
                p = new Timestamp(((java.util.Date) p).getTime());
            } else if (p instanceof Enum) {
                p = ((Enum<?>) p).name();
            }
            ps.setObject(i + 1, p);
        }
    }

    /** H2's message names the statement. */
    private static KDException error(SQLException e) {
        return new KDException(e.getMessage(), e);
    }
}
