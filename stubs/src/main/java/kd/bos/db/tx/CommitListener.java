// Stand-in for the platform (kd.bos): told when the transaction it was added to has ended.
package kd.bos.db.tx;

public interface CommitListener {

    void onEnded(boolean rollbacked);
}
