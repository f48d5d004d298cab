// Stand-in for the wiki server's page operation delegate: whether a person may read, update, create under or
// delete a page, asked of the permission manager (update and create need edit permission).
package com.atlassian.confluence.api.impl.service.permissions.delegates;

import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.api.model.permissions.spi.OperationCheck;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PageOperationDelegate {
    @Autowired
    private PageManager pageManager;

    @Autowired
    private PermissionManager permissionManager;

    @Autowired
    private ConfluenceUserDao confluenceUserDao;

    public OperationCheck getOperation(OperationKey key) {
        Permission permission = switch (key) {
            case READ -> Permission.VIEW;
            case DELETE -> Permission.REMOVE;
            default -> Permission.EDIT;
        };
        return (person, target) -> new ValidationResult(permissionManager.hasPermission(user(person), permission,
                pageManager.getPage(target.contentId().asLong())));
    }

    private ConfluenceUser user(Person person) {
        return person instanceof User user ? confluenceUserDao.findByUsername(user.getUsername()) : null;
    }
}
