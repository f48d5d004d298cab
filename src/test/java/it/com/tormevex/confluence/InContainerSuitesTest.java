/*
 * Runs each in-container benchmark suite through Suites.assertPasses, which runs the class with
 * JUnitCore and fails unless the run succeeded and at least one test ran. There is one test method
 * per suite, so a failure names the suite it came from. Only the user DAO check also pins the
 * number of tests run.
 */
package it.com.tormevex.confluence;

import it.com.tormevex.confluence.api.impl.service.permissions.delegate.IntegrationBenchmarkTestPageOperationDelegate;
import it.com.tormevex.confluence.pages.IntegrationBenchmarkTestDefaultPageManager;
import it.com.tormevex.confluence.security.IntegrationBenchmarkTestDefaultPermissionManager;
import it.com.tormevex.confluence.security.persistence.dao.hibernate.IntegrationBenchmarkTestContentPermissionSetDao;
import it.com.tormevex.confluence.user.persistence.dao.hibernate.IntegrationBenchmarkTestConfluenceHibernateUserDao;
import it.com.tormevex.confluence.user.persistence.dao.hibernate.IntegrationBenchmarkTestHibernateUserDao;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static standin.wiki.Suites.assertPasses;

/** Each in-container suite passes on the stand-in server's Spring context. */
public class InContainerSuitesTest {
    @Test
    public void pageOperationDelegateSuitePasses() {
        assertPasses(IntegrationBenchmarkTestPageOperationDelegate.class);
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

    /**
     * assertPasses accepts any run count above zero, and JUnit does not count ignored tests as
     * run. Requiring exactly 2 here fails if either benchmark is skipped or dropped.
     */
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
