// Stand-in for the wiki server's user with a lasting key.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {
    UserKey getKey();

    String getLowerName();
}
