/*
 * Base operation plugin that takes in-memory mutex locks on an operation's data when its
 * transaction begins and releases them when the operation ends or the transaction rolls back. Each
 * call to lock reruns setPcLockCofig and setlockedEntityNameAndData. It builds "entity#id" keys
 * and asks FaMutexLocks for all of them at once, with this plugin instance as owner. Any conflict
 * aborts the operation with a message. unlock releases only keys this instance holds, so a second
 * call does nothing.
 */
package kd.fi.fa.business.pclock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.fa.business.pclock.po.LockedBaseData;

/**
 * 加并发锁的操作插件基类。子类在 setPcLockCofig 中登记锁方案，在 setlockedEntityNameAndData 中给出要锁的数据
 * （缺省为本次操作的单据）。事务开始时锁住这些数据，直到操作结束（事务回滚时随即释放）；
 * 数据已被别的操作锁住时，本次操作失败，提示数据和锁住它的操作。
 */
public abstract class AbstractPcLockOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /** 本操作所用的锁方案编号 */
    protected List<String> pcLockCofigBillNoList = new ArrayList<>(2);

    /** 本操作要锁的数据 */
    protected Set<LockedBaseData> lockedDataSet;

    /** 本操作已持有的锁 */
    private List<String> heldLockKeys = Collections.emptyList();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loading billno lets the default lock data carry the bill number shown in conflict
        // messages.
        super.onPreparePropertys(e);
        // 缺省锁定单据本身，提示中显示单据编号
        e.getFieldKeys().add("billno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // A conflict throws here, inside the operation's transaction.
        lock(e.getOperationKey(), e.getDataEntities());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // After a rollback the commit listener has already released the keys and emptied
        // heldLockKeys, so this call does nothing.
        unlock();
    }

    /**
     * 登记锁方案：子类把方案编号加入 pcLockCofigBillNoList。没有方案的操作不加锁。
     */
    protected void setPcLockCofig() {
    }

    /**
     * 给出要锁的数据（放入 lockedDataSet）。缺省锁定本次操作的单据（尚无id的新单据不锁）。
     */
    protected void setlockedEntityNameAndData(DynamicObject[] bills) {
        lockedDataSet = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            Object pk = bill.getPkValue();
            // Unsaved bills with a null or 0 pk are skipped. If every bill is skipped, lock
            // returns without locking.
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                continue;
            }
            LockedBaseData lockedBaseData = new LockedBaseData();
            lockedBaseData.setLockedEntityName(bill.getDynamicObjectType().getName());
            lockedBaseData.setLockedDataId(Long.valueOf(String.valueOf(pk)));
            lockedBaseData.setLockedDataNum(bill.getString("billno"));
            lockedDataSet.add(lockedBaseData);
        }
    }

    private void lock(String operationKey, DynamicObject[] bills) {
        // Reset on each call so schemes registered by an earlier run of this instance do not
        // accumulate.
        pcLockCofigBillNoList = new ArrayList<>(2);
        setPcLockCofig();
        if (pcLockCofigBillNoList.isEmpty() || bills == null || bills.length == 0) {
            return;
        }
        // Cleared so that if a subclass leaves it unset, lock returns instead of reusing the
        // previous run's data.
        lockedDataSet = null;
        setlockedEntityNameAndData(bills);
        if (lockedDataSet == null || lockedDataSet.isEmpty()) {
            return;
        }
        // Each key is the entity name, "#" and the id. For example, id 42 of entity e gives
        // "e#42". Duplicate entries in the set become one key.
        Map<String, LockedBaseData> key2Data = new LinkedHashMap<>(lockedDataSet.size());
        for (LockedBaseData data : lockedDataSet) {
            key2Data.put(data.getLockedEntityName() + "#" + data.getLockedDataId(), data);
        }
        // Built from the first bill's entity and the operation key. Other operations see this text
        // as the holder when they hit a conflict.
        String entityName = bills[0].getDynamicObjectType().getName();
        String description = entityName + " " + operationKey;
        Map<String, String> conflicts = FaMutexLocks.tryLock(key2Data.keySet(), this, description);
        if (!conflicts.isEmpty()) {
            // TreeSets sort and deduplicate the numbers and holder texts; an entry without a
            // number shows its id.
            Set<String> numbers = new TreeSet<>();
            Set<String> holders = new TreeSet<>(conflicts.values());
            for (String key : conflicts.keySet()) {
                LockedBaseData data = key2Data.get(key);
                numbers.add(data.getLockedDataNum() == null ? String.valueOf(data.getLockedDataId()) : data.getLockedDataNum());
            }
            throw new KDBizException(String.format(ResManager.loadKDString("数据[%1$s]正被其他操作[%2$s]锁定，请稍后再试。",
                    "AbstractPcLockOperationServicePlugIn_0", "fi-fa-business", new Object[0]),
                    String.join("、", numbers), String.join("、", holders)));
        }
        // Recorded only after every key is granted, so unlock never touches keys that another
        // owner holds.
        heldLockKeys = new ArrayList<>(key2Data.keySet());
        // 事务回滚时操作随之结束，锁即释放；提交后锁持有到 afterExecuteOperationTransaction
        TX.addCommitListener(rollbacked -> {
            if (rollbacked) {
                unlock();
            }
        });
    }

    private void unlock() {
        FaMutexLocks.unlock(heldLockKeys, this);
        heldLockKeys = Collections.emptyList();
    }
}
