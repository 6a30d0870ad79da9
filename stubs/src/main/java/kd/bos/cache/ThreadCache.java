// Stand-in for the platform (kd.bos): values cached for the current thread (one request).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    /** The cached value of the key; on the first call the supplier gives it. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> cache = CACHE.get();
        if (cache.containsKey(key)) {
            return (T) cache.get(key);
        }
        T value = supplier.get();
        cache.put(key, value);
        return value;
    }

    /** Forgets this thread's values (the host does this between runs). */
    public static void clear() {
        CACHE.get().clear();
    }
}
