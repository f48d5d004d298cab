// Stand-in for the wiki server's transactional cache factory: named caches of the current thread.
package com.atlassian.confluence.cache;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TransactionalCacheFactory {
    private final ThreadLocal<Map<String, Map<Object, Object>>> caches = ThreadLocal.withInitial(HashMap::new);

    @SuppressWarnings("unchecked")
    public <K, V> Map<K, V> getCache(String name) {
        return (Map<K, V>) caches.get().computeIfAbsent(name, n -> new HashMap<>());
    }

    public void clearCurrentThreadTransactionalCaches() {
        caches.remove();
    }
}
