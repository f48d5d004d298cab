// Stand-in for the wiki server's user: a name, full name and email.
package com.atlassian.user;

public interface User {
    String getName();

    String getFullName();

    String getEmail();
}
