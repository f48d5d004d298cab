// Stand-in for the wiki server's person factory: the API person of a user.
package com.atlassian.confluence.api.impl.service.content.factory;

import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.user.ConfluenceUser;

import org.springframework.stereotype.Component;

@Component
public class PersonFactory {
    public Person forUser(ConfluenceUser user) {
        return new User(user.getName(), user.getFullName());
    }
}
