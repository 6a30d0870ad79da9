/*
 * Hands out one DistributeCache per CacheModule, created on first request. Synchronization makes
 * concurrent first calls for a module get the same instance.
 */
package kd.fi.fa.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * 按分区取共享缓存：同一分区总是同一个缓存。
 */
public class CacheHelper {

    private static final Map<CacheModule, DistributeCache> CACHES = new EnumMap<>(CacheModule.class);

    public static synchronized DistributeCache getDistributeCache(CacheModule module) {
        return CACHES.computeIfAbsent(module, k -> new DistributeCache());
    }
}
