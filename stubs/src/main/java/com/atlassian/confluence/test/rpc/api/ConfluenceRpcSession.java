// Stand-in for the wiki server's RPC test session: admin operations on the stand-in server's state.
package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.Plugin;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.rpc.api.permissions.PermissionsRpc;

import standin.wiki.Plugins;
import standin.wiki.Watches;
import standin.wiki.Wiki;

public class ConfluenceRpcSession {
    ConfluenceRpcSession() {
    }

    public UserComponent getUserComponent() {
        return new UserComponent();
    }

    public SystemComponent getSystemComponent() {
        return new SystemComponent();
    }

    public PermissionsRpc getPermissionsComponent() {
        return new PermissionsRpc();
    }

    public PluginComponent getPluginComponent() {
        return new PluginComponent();
    }

    public FunctestComponent getFunctestComponent() {
        return new FunctestComponent();
    }

    public static class UserComponent {
        public void removeUserFromGroup(String username, String group) {
            Wiki.get().users.get(username).groups.remove(group);
        }

        public void removeUser(String username) {
            Wiki.get().removeUser(username);
        }
    }

    public static class SystemComponent {
        public void enableAnonymousAccess() {
            Wiki.get().anonymousAccess = true;
        }

        public void disableAnonymousAccess() {
            Wiki.get().anonymousAccess = false;
        }

        /** The stand-in server applies every change at once, so its index queue is always empty. */
        public void flushIndexQueue() {
        }
    }

    public static class PluginComponent {
        public boolean isPluginInstalled(Plugin plugin) {
            return Plugins.INSTALLED.containsKey(plugin.getKey());
        }

        public void installPlugin(UploadablePlugin plugin) {
            Plugins.install(plugin.getDescriptor(), plugin.getClasses());
        }
    }

    public static class FunctestComponent {
        public void setWatchSpace(UserWithDetails user, Space space, ContentType contentType, boolean watch) {
            String relation = Watches.spaceWatch(user.getUsername(), space.getKey(), contentType == null ? null : contentType.name().toLowerCase());
            if (watch) {
                Wiki.get().relations.add(relation);
            } else {
                Wiki.get().relations.remove(relation);
            }
        }
    }
}
