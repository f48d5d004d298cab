// Stand-in for the wiki server's relation of a user who edited a draft to that draft.
package com.atlassian.confluence.api.model.relations;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.people.User;

public class CollaboratorRelationDescriptor extends NamedRelationDescriptor<User, Content> {
    public static final CollaboratorRelationDescriptor COLLABORATOR = new CollaboratorRelationDescriptor();

    private CollaboratorRelationDescriptor() {
        super("collaborator", User.class, Content.class);
    }
}
