// Stand-in for the wiki server's options of a space permission change; the stand-in knows only the default.
package com.atlassian.confluence.internal.security;

public final class SpacePermissionContext {
    private SpacePermissionContext() {
    }

    public static SpacePermissionContext createDefault() {
        return new SpacePermissionContext();
    }
}
