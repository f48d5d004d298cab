// Stand-in for the wiki server's content permission manager: adds a permission to the page's set of its type.
package com.atlassian.confluence.core;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;

import org.springframework.stereotype.Component;

import standin.wiki.container.TransactionalBean;

@Component
public class ContentPermissionManager extends TransactionalBean {
    public void addContentPermission(ContentPermission permission, Page page) {
        ContentPermissionSet set = page.getPermissionSets().stream()
                .filter(s -> s.getType().equals(permission.getType())).findFirst().orElse(null);
        if (set == null) {
            set = new ContentPermissionSet(permission.getType(), page);
            page.getPermissionSets().add(set);
            session().save(set);
        }
        set.getPermissions().add(permission);
    }
}
