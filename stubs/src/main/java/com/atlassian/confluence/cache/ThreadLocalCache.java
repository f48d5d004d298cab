// Stand-in for the wiki server's thread-local cache: answers kept for the current thread between init and dispose.
package com.atlassian.confluence.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadLocalCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = new ThreadLocal<>();

    private ThreadLocalCache() {
    }

    public static void init() {
        CACHE.set(new HashMap<>());
    }

    public static void dispose() {
        CACHE.remove();
    }

    public static void flush() {
        if (CACHE.get() != null) {
            CACHE.get().clear();
        }
    }

    /** The cached answer for the key, loaded once while the cache is open; without it, loaded each time. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> loader) {
        Map<Object, Object> cache = CACHE.get();
        return cache == null ? loader.get() : (T) cache.computeIfAbsent(key, k -> loader.get());
    }
}
