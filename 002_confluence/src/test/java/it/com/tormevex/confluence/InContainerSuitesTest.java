package it.com.tormevex.confluence;

import com.atlassian.confluence.internal.security.SpacePermissionContext;
import com.atlassian.confluence.security.SpacePermission;

import it.com.tormevex.confluence.api.impl.service.permissions.delegate.IntegrationBenchmarkTestPageOperationDelegate;
import it.com.tormevex.confluence.pages.IntegrationBenchmarkTestDefaultPageManager;
import it.com.tormevex.confluence.security.IntegrationBenchmarkTestDefaultPermissionManager;
import it.com.tormevex.confluence.security.persistence.dao.hibernate.IntegrationBenchmarkTestContentPermissionSetDao;
import it.com.tormevex.confluence.user.persistence.dao.hibernate.IntegrationBenchmarkTestConfluenceHibernateUserDao;
import it.com.tormevex.confluence.user.persistence.dao.hibernate.IntegrationBenchmarkTestHibernateUserDao;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.wiki.Suites.assertPasses;

/** J10 to J15: each in-container suite passes on the stand-in server's Spring context. */
public class InContainerSuitesTest {
    @Test
    public void pageOperationDelegateSuitePasses() {
        assertPasses(IntegrationBenchmarkTestPageOperationDelegate.class);
    }

    /** The suite with edit permission taken from its users once its data is made. */
    public static class PageOperationDelegateWithoutEdit extends IntegrationBenchmarkTestPageOperationDelegate {
        @Override
        public void prepareTestData() {
            super.prepareTestData();
            spacePermissionManager.getPermissions(originalSpace, SpacePermission.CREATEEDIT_PAGE_PERMISSION).forEach(permission ->
                    spacePermissionManager.removePermission(permission, SpacePermissionContext.createDefault()));
        }
    }

    @Test
    public void pageOperationDelegateSuiteFailsWhenAnEarlierCheckIsRefused() {
        // Update and create are refused while the last check, delete, is allowed.
        Result result = new JUnitCore().run(PageOperationDelegateWithoutEdit.class);
        assertEquals(2, result.getFailureCount());
        result.getFailures().forEach(failure -> assertTrue(failure.getTrace(), failure.getException() instanceof AssertionError));
    }

    @Test
    public void defaultPageManagerSuitePasses() {
        assertPasses(IntegrationBenchmarkTestDefaultPageManager.class);
    }

    @Test
    public void defaultPermissionManagerSuitePasses() {
        assertPasses(IntegrationBenchmarkTestDefaultPermissionManager.class);
    }

    @Test
    public void contentPermissionSetDaoSuitePasses() {
        assertPasses(IntegrationBenchmarkTestContentPermissionSetDao.class);
    }

    @Test
    public void hibernateUserDaoSuitePasses() {
        // Both benchmarks run: counting the users and setting an attribute on all of them.
        assertEquals(2, assertPasses(IntegrationBenchmarkTestHibernateUserDao.class).getRunCount());
    }

    @Test
    public void confluenceHibernateUserDaoSuitePasses() {
        assertPasses(IntegrationBenchmarkTestConfluenceHibernateUserDao.class);
    }
}
