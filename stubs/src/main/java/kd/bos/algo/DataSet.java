// Stand-in for the platform (kd.bos): the rows of a query, read once from the first to the last.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** True when no row is left to read. */
    boolean isEmpty();

    /** A DataSet of at most the next n rows. */
    DataSet top(int n);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
