/*
 * Shared fixture for the user DAO benchmarks. Before each test it creates one internal Crowd
 * directory and records its id. Subclasses call populateUsers to add NUM_USERS users to that
 * directory and capture all user keys, then call deleteUsers to remove those users again. The
 * database work runs through BatchOperationManager callbacks.
 */
package it.com.tormevex.confluence.user.persistence.dao.hibernate;

import com.atlassian.confluence.core.BatchOperationManager;
import com.atlassian.confluence.impl.user.crowd.hibernate.InternalUserDao;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;
import com.atlassian.confluence.util.collections.Range;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.spi.DirectoryDao;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;

import it.com.tormevex.confluence.AbstractInjectableConfluenceSingleContextSpringPersistenceTest;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractIntegrationBenchmarkTestHibernateUserDao
        extends AbstractInjectableConfluenceSingleContextSpringPersistenceTest {
    private static final Logger log =
            LoggerFactory.getLogger(AbstractIntegrationBenchmarkTestHibernateUserDao.class);
    /**
     * Subclasses size their assertions from this value, so changing it changes what they expect.
     */
    static final int NUM_USERS = 10000;

    @Rule
    public TestRule benchmarkRun = new BenchmarkRule();

    @Autowired
    InternalUserDao userDao;

    @Autowired
    ConfluenceUserDao confluenceUserDao;

    @Autowired
    DirectoryDao directoryDao;

    @Autowired
    BatchOperationManager batchOperationManager;

    /**
     * Set by configureDirectory before each test and read by populateUsers and deleteUsers, so
     * those must run after it.
     */
    protected long directoryId;

    /**
     * Null until populateUsers runs; it holds every key that getAllUserKeys returns, not only keys
     * from this directory.
     */
    List<UserKey> userKeys;

    @Before
    public void configureDirectory() {

        // A one-element range with batch size 1 runs the lambda exactly once, putting the single
        // directory insert through the batch manager.
        batchOperationManager.applyInBatches(Range.range(0, 1), 1, input -> {
            Directory directory = directoryDao.add(
                    new DirectoryImpl("Test Directory", DirectoryType.INTERNAL, "java.lang.String"));
            directoryId = directory.getId();
            return null;
        });
    }

    public void populateUsers() {
        log.info("populating");
        // The batch size equals the range length, so all 10000 users, named "user 0" to "user
        // 9999", go through one batch.
        batchOperationManager.applyInBatches(Range.range(0, NUM_USERS), NUM_USERS, i -> {
            UserTemplate user = new UserTemplate("user " + i, directoryId);
            try {
                userDao.add(user, PasswordCredential.encrypted("password"));
            } catch (UserAlreadyExistsException | DirectoryNotFoundException e) {
                // The lambda cannot throw checked exceptions, so a duplicate user or a missing
                // directory aborts the population as an unchecked failure.
                throw new RuntimeException(e);
            }
            return null;
        });
        userKeys = confluenceUserDao.getAllUserKeys();
        log.info("done populating, userKeys size = {}", userKeys.size());
    }

    public void deleteUsers() {
        log.info("deleting");
        batchOperationManager.applyInBatches(Range.range(0, 1), 1, input -> {
            // Removes the users of this directory only; the directory itself is left in place.
            userDao.removeAllUsers(directoryId);
            return null;
        });
        log.info("done deleting");
    }
}
