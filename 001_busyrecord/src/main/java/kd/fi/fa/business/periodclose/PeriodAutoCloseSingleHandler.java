/*
 * Closes one asset book by moving its current period to the next one, under a per-book mutex owned
 * by the calling plugin. forCenter wraps close, turns its outcome into a result map, and can
 * record a message in the periodclose distributed cache. close reloads the book and checks that it
 * is enabled (status C) and has both a current and a next period. It then saves the move and
 * cleans up deleted business change records, and always releases the lock in finally.
 */
package kd.fi.fa.business.periodclose;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.busyrecord.utils.BusyChgRecordUtils;
import kd.fi.fa.business.pclock.FaMutexLocks;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.cache.CacheHelper;
import kd.fi.fa.cache.CacheModule;

/**
 * 一个账簿的关账：账簿的当前期间结束，当前期间移到下一期间。
 * <p>
 * 同一账簿同时只做一个关账（由发起关账的操作插件持有）；关账后清理该账簿已过保留期的已删除业务变动记录。
 */
public class PeriodAutoCloseSingleHandler {

    private static final String ASSET_BOOK = "fa_assetbook";

    /** 发起关账的操作插件，关账期间由它持有账簿的关账锁 */
    private final AbstractOperationServicePlugIn plugin;

    public PeriodAutoCloseSingleHandler(AbstractOperationServicePlugIn plugin) {
        this.plugin = plugin;
    }

    /**
     * 结账中心的关账：关闭账簿的当前期间。
     * 结果中 Boolean.class 为是否关账（账簿正由另一关账处理时为 false），出错时只有 Exception.class 为该异常。
     * 传入的账簿对象不被修改，关账后的当前期间要从库中重新读取。
     *
     * @param assetBook     账簿（fa_assetbook）
     * @param closeCacheKey 结账中心记录各账簿关账结果的缓存键，可为 null（不记录）
     */
    public Map<Class<?>, Object> forCenter(DynamicObject assetBook, String closeCacheKey) {
        // Holds either Boolean.class or Exception.class, never both, because an exception skips
        // the Boolean put.
        Map<Class<?>, Object> result = new HashMap<>(2);
        String outcome;
        try {
            boolean closed = close(assetBook);
            result.put(Boolean.class, closed);
            outcome = closed ? ResManager.loadKDString("关账成功", "PeriodAutoCloseSingleHandler_0", "fi-fa-business", new Object[0])
                    : ResManager.loadKDString("账簿正在关账", "PeriodAutoCloseSingleHandler_1", "fi-fa-business", new Object[0]);
        } catch (Exception e) {
            result.put(Exception.class, e);
            // A null message becomes the text "null".
            outcome = String.valueOf(e.getMessage());
        }
        if (closeCacheKey != null) {
            // The key is closeCacheKey, "_" and the book pk. For example, key k and book 7 give
            // "k_7".
            CacheHelper.getDistributeCache(CacheModule.periodclose).put(closeCacheKey + "_" + assetBook.getPkValue(), outcome);
        }
        return result;
    }

    private boolean close(DynamicObject assetBook) {
        Object bookId = assetBook.getPkValue();
        // The key "fa_assetbook#id#periodclose" differs from the "entity#id" keys that
        // AbstractPcLockOperationServicePlugIn builds, so the two kinds of lock never collide.
        List<String> lockKeys = Collections.singletonList(ASSET_BOOK + "#" + bookId + "#periodclose");
        // When another owner holds the key, this returns false without throwing; forCenter reports
        // that as a book already being closed.
        if (!FaMutexLocks.tryLock(lockKeys, plugin, ASSET_BOOK + " periodclose").isEmpty()) {
            return false;
        }
        try {
            // Reloaded rather than using the argument, so the caller's object is never modified.
            DynamicObject book = BusinessDataServiceHelper.loadSingle(bookId, ASSET_BOOK);
            if (book == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("账簿%s不存在。",
                        "PeriodAutoCloseSingleHandler_2", "fi-fa-business", new Object[0]), bookId));
            }
            if (!"C".equals(book.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("账簿【%s】未启用，不能关账。",
                        "PeriodAutoCloseSingleHandler_3", "fi-fa-business", new Object[0]), book.getString("name")));
            }
            DynamicObject curPeriod = book.getDynamicObject("curperiod");
            if (curPeriod == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("账簿【%s】没有当前期间，不能关账。",
                        "PeriodAutoCloseSingleHandler_4", "fi-fa-business", new Object[0]), book.getString("name")));
            }
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
            if (nextPeriod == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("期间【%s】之后没有期间，账簿【%s】不能关账。",
                        "PeriodAutoCloseSingleHandler_5", "fi-fa-business", new Object[0]),
                        curPeriod.getString("name"), book.getString("name")));
            }
            book.set("curperiod", nextPeriod.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{book});
            // 当前期间前移后，更早期间的已删除业务变动记录过了保留期
            BusyChgRecordUtils.deleteBusyChgRecord(BusinessDataServiceHelper.loadSingle(bookId, ASSET_BOOK));
            return true;
        } finally {
            // The lock is released both on success and on every exception thrown above.
            FaMutexLocks.unlock(lockKeys, plugin);
        }
    }
}
