// Stand-in for the wiki server's REST annotation that lets anonymous users call a resource method.
package com.atlassian.plugins.rest.common.security;

public @interface AnonymousAllowed {
}
