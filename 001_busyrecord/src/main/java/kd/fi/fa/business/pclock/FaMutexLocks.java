/*
 * A lock table for the whole process, kept in a static map and guarded by synchronized static
 * methods, that grants a set of keys to an owner all or nothing. Ownership is compared by object
 * identity, so an owner locking keys it already holds just replaces their descriptions. Locks live
 * only in this JVM's memory.
 */
package kd.fi.fa.business.pclock;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 互斥锁登记：一个键同一时刻只由一个持有者持有。加锁时要么全部键都锁上，要么一个也不锁。
 * 持有者是一个对象（如一次操作），同一持有者重复加锁不算冲突。
 */
public final class FaMutexLocks {

    private static final Map<String, Holder> LOCKS = new HashMap<>(64);

    private FaMutexLocks() {
    }

    /**
     * 锁住这些键。
     *
     * @param keys        键
     * @param owner       持有者
     * @param description 持有者的说明，冲突时告诉别的操作是谁持有
     * @return 被别的持有者锁住的键及其持有者说明；为空时表示已全部锁上
     */
    public static synchronized Map<String, String> tryLock(Collection<String> keys, Object owner, String description) {
        Map<String, String> conflicts = new LinkedHashMap<>();
        for (String key : keys) {
            Holder holder = LOCKS.get(key);
            // Compared by reference, so a distinct owner object that is equal by equals still
            // conflicts.
            if (holder != null && holder.owner != owner) {
                conflicts.put(key, holder.description);
            }
        }
        // Keys are written only when none conflicts, so a failed call leaves the table unchanged.
        // A key repeated in the collection is simply written twice.
        if (conflicts.isEmpty()) {
            for (String key : keys) {
                LOCKS.put(key, new Holder(owner, description));
            }
        }
        return conflicts;
    }

    /**
     * 释放该持有者持有的这些键；别的持有者的键不动。
     */
    public static synchronized void unlock(Collection<String> keys, Object owner) {
        for (String key : keys) {
            Holder holder = LOCKS.get(key);
            // A key held by another owner, or not held at all, is left alone.
            if (holder != null && holder.owner == owner) {
                LOCKS.remove(key);
            }
        }
    }

    private static final class Holder {
        private final Object owner;
        private final String description;

        private Holder(Object owner, String description) {
            this.owner = owner;
            this.description = description;
        }
    }
}
