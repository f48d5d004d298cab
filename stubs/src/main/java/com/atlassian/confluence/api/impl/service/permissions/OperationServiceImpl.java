// Stand-in for the wiki server's operation service; the suites only inject it, and check through the delegates.
package com.atlassian.confluence.api.impl.service.permissions;

import org.springframework.stereotype.Component;

@Component
public class OperationServiceImpl {
}
