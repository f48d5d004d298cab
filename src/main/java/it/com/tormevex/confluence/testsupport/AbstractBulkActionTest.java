package it.com.tormevex.confluence.testsupport;

import com.atlassian.confluence.core.NotificationManager;
import com.atlassian.confluence.internal.security.SpacePermissionManagerInternal;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.user.UserManager;

import it.com.tormevex.confluence.AbstractInjectableConfluenceSingleContextSpringPersistenceTest;

import javax.inject.Inject;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Before;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Base of the suites that act on many pages at once: the server beans they use, a creator of test data, and
 * transaction and session helpers.
 */
public abstract class AbstractBulkActionTest extends AbstractInjectableConfluenceSingleContextSpringPersistenceTest {
    @Inject
    protected UserManager userManager;

    @Inject
    protected NotificationManager notificationManager;

    @Inject
    protected SpacePermissionManagerInternal spacePermissionManager;

    @Inject
    private SpaceManager spaceManager;

    @Inject
    private PageManager pageManager;

    @Inject
    private SessionFactory sessionFactory;

    protected TestDataCreator testDataCreator;

    @Before
    public void createTestDataCreator() {
        testDataCreator = new TestDataCreator(spaceManager, pageManager);
    }

    /** Runs the callback in the current transaction, or in a new one when there is none. */
    protected <T> T doInTransaction(TransactionCallback<T> callback) {
        return new TransactionTemplate(getTransactionManager()).execute(callback);
    }

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    /** Removes the space with its pages and permissions, and writes the removal out at once. */
    protected void removeSpace(Session session, Space space) {
        spaceManager.removeSpace(space);
        session.flush();
    }
}
