// Stand-in for the platform (kd.bos): transactions on the embedded database of kd.bos.host.Database.
// Each transaction of its own runs on a connection of its own, so the one that requiresNew starts
// commits or rolls back apart from the one around it.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.host.Database;

public final class TX {

    private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static boolean inTX() {
        return !FRAMES.get().isEmpty();
    }

    /** The listener hears when the current transaction ends; outside a transaction it hears at once. */
    public static void addCommitListener(CommitListener listener) {
        Frame frame = FRAMES.get().peek();
        if (frame == null) {
            listener.onEnded(false);
        } else {
            frame.listeners.add(listener);
        }
    }

    /** Joins the current transaction, or starts one when there is none. */
    public static TXHandle required() {
        Frame frame = FRAMES.get().peek();
        return frame != null ? new TXHandle(frame, false) : begin();
    }

    /** Starts a transaction of its own, even inside another. */
    public static TXHandle requiresNew() {
        return begin();
    }

    private static TXHandle begin() {
        Frame frame = new Frame(Database.begin());
        FRAMES.get().push(frame);
        return new TXHandle(frame, true);
    }

    static void remove(Frame frame) {
        FRAMES.get().remove(frame);
    }

    static final class Frame {
        final Connection connection;
        final List<CommitListener> listeners = new ArrayList<>();
        boolean rollback;

        Frame(Connection connection) {
            this.connection = connection;
        }
    }
}
