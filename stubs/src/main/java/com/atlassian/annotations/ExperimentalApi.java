// Stand-in for the wiki server's marker of experimental API types.
package com.atlassian.annotations;

public @interface ExperimentalApi {
}
