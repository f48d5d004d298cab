// Stand-in for the wiki server's stateless REST test runner: the stateless runner, for classes that
// inject only REST and RPC clients.
package com.atlassian.confluence.test.stateless;

import org.junit.runners.model.InitializationError;

public class ConfluenceStatelessRestTestRunner extends ConfluenceStatelessTestRunner {
    public ConfluenceStatelessRestTestRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }
}
