// Stand-in for the wiki server's content permission set DAO: the sets of a type that a page inherits from its
// ancestors, found by walking up its parents.
package com.atlassian.confluence.security.persistence.dao.hibernate;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermissionSet;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class HibernateContentPermissionSetDao extends TransactionalBean {
    public List<ContentPermissionSet> getInheritedContentPermissionSets(Page page, String type) {
        List<ContentPermissionSet> sets = new ArrayList<>();
        for (Page ancestor = page.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            ancestor.getPermissionSets().stream().filter(set -> set.getType().equals(type)).forEach(sets::add);
        }
        return sets;
    }
}
