// Stand-in for the wiki server's REST test client: sessions as the admin or as a given user.
package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;

public class ConfluenceRestClient {
    public ConfluenceRestSession getAdminSession() {
        return createSession(UserWithDetails.ADMIN);
    }

    public ConfluenceRestSession createSession(UserWithDetails user) {
        return new ConfluenceRestSession(user);
    }
}
