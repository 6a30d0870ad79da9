/*
 * Stores one partition's entries in a ConcurrentHashMap, so each put replaces the earlier value
 * and null keys or values throw NullPointerException.
 */
package kd.fi.fa.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个分区的共享缓存：文本键、文本值，进程内所有调用方共用。
 */
public class DistributeCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    /**
     * 写入（覆盖）一个键的值
     */
    public void put(String key, String value) {
        values.put(key, value);
    }
}
