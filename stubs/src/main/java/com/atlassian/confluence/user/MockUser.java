// Stand-in for the wiki server's test user: a name, full name and email to create a user from.
package com.atlassian.confluence.user;

public class MockUser extends ConfluenceUserImpl {
    public MockUser(String name, String fullName, String email) {
        super(name, fullName, email);
    }
}
