// Stand-in for the wiki server's dark features manager: the site features switched on.
package com.atlassian.confluence.setup.settings;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Holds enabled keys in a concurrent in-memory set and never rejects a key as unknown.
 */
@Component
public class DarkFeaturesManager {
    private final Set<String> siteFeatures = ConcurrentHashMap.newKeySet();

    public void enableSiteFeature(String key) throws UnknownFeatureException {
        siteFeatures.add(key);
    }

    public void disableSiteFeature(String key) throws UnknownFeatureException {
        siteFeatures.remove(key);
    }

    public boolean isSiteFeatureEnabled(String key) {
        return siteFeatures.contains(key);
    }
}
