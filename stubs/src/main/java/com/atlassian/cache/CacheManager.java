// Stand-in for the wiki server's cache manager: named caches shared by all threads, flushed all at once.
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CacheManager {
    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getCache(String name) {
        return (Map<K, V>) caches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    public void flushCaches() {
        caches.values().forEach(Map::clear);
    }
}
