// Stand-in for the platform (kd.bos): a hold on a transaction. Closing the handle that started the
// transaction commits it, or rolls it back when any handle on it was marked; then its commit
// listeners hear the outcome. Closing a handle that joined does nothing more.
package kd.bos.db.tx;

import java.util.ArrayList;

import kd.bos.host.Database;

public class TXHandle implements AutoCloseable {

    private final TX.Frame frame;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Frame frame, boolean owner) {
        this.frame = frame;
        this.owner = owner;
    }

    public void markRollback() {
        frame.rollback = true;
    }

    @Override
    public void close() {
        if (closed || !owner) {
            closed = true;
            return;
        }
        closed = true;
        TX.remove(frame);
        boolean rollbacked = frame.rollback;
        RuntimeException failure = null;
        try {
            Database.end(frame.connection, !rollbacked);
        } catch (RuntimeException e) {
            rollbacked = true;
            failure = e;
        }
        for (CommitListener listener : new ArrayList<>(frame.listeners)) {
            listener.onEnded(rollbacked);
        }
        if (failure != null) {
            throw failure;
        }
    }
}
