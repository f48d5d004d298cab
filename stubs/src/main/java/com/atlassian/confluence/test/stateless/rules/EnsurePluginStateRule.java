// Stand-in for the wiki server's test library rule: enables the named plugins on the stand-in server
// before the tests it wraps.
package com.atlassian.confluence.test.stateless.rules;

import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;

import standin.wiki.Wiki;

public class EnsurePluginStateRule extends ExternalResource {
    private final List<String> enabled;

    private EnsurePluginStateRule(List<String> enabled) {
        this.enabled = enabled;
    }

    public static Builder ensurePluginState() {
        return new Builder();
    }

    @Override
    protected void before() {
        Wiki.get().enabledPlugins.addAll(enabled);
    }

    public static class Builder {
        private final List<String> enabled = new ArrayList<>();

        public Builder ensureEnabled(String pluginKey) {
            enabled.add(pluginKey);
            return this;
        }

        public EnsurePluginStateRule build() {
            return new EnsurePluginStateRule(enabled);
        }
    }
}
