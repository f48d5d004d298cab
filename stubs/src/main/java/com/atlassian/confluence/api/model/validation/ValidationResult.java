// Stand-in for the wiki server's validation result: whether the operation is allowed.
package com.atlassian.confluence.api.model.validation;

public record ValidationResult(boolean authorized) {
    public boolean isAuthorized() {
        return authorized;
    }
}
