// Stand-in for the wiki server's relation manager: named relations between users and content, each kept once.
package com.atlassian.confluence.dmz.relations;

import com.atlassian.confluence.api.model.relations.RelationDescriptor;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class RelationManager extends TransactionalBean {
    /** The source and target are each a user or a page. */
    public void addRelation(Object source, Object target, RelationDescriptor<?, ?> relation) {
        Relation added = new Relation(key(source), relation.getRelationName(), key(target));
        if (session().get(Relation.class, added.getId()) == null) {
            session().save(added);
        }
    }

    public void removeAllRelations(List<Page> pages) {
        session().createQuery("delete from Relation where source in :keys or target in :keys")
                .setParameterList("keys", pages.stream().map(RelationManager::key).collect(Collectors.toList()))
                .executeUpdate();
    }

    private static String key(Object entity) {
        return entity instanceof Page page ? "content " + page.getId()
                : "user " + ((ConfluenceUser) entity).getKey().getStringValue();
    }
}
