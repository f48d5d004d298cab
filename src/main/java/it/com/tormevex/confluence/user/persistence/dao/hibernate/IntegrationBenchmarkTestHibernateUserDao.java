/*
 * Benchmarks two bulk operations on the internal user DAO over a directory of 10000 users: setting
 * one attribute on every user in the directory, and counting its users. Each test fills the
 * directory through the inherited populateUsers, runs its operation, and clears the users with
 * deleteUsers.
 */
package it.com.tormevex.confluence.user.persistence.dao.hibernate;

import com.atlassian.confluence.core.BatchOperationManager;
import com.atlassian.confluence.impl.user.crowd.hibernate.InternalUserDao;
import com.atlassian.confluence.util.collections.Range;
import com.atlassian.crowd.embedded.spi.DirectoryDao;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BenchmarkOptions(benchmarkRounds = 5, warmupRounds = 0)
public class IntegrationBenchmarkTestHibernateUserDao extends AbstractIntegrationBenchmarkTestHibernateUserDao {
    private static final Logger log =
            LoggerFactory.getLogger(IntegrationBenchmarkTestHibernateUserDao.class);
    /**
     * Hides the inherited constant; populateUsers uses the parent's value while the count
     * assertion uses this one, so the two must stay equal.
     */
    private static final int NUM_USERS = 10000;

    @Rule
    public TestRule benchmarkRun = new BenchmarkRule();

    /**
     * These fields hide the inherited fields of the same names; the test bodies read these, while
     * the inherited helpers read the parent's.
     */
    @Autowired
    InternalUserDao userDao;

    @Autowired
    DirectoryDao directoryDao;

    @Autowired
    BatchOperationManager batchOperationManager;

    @Test
    public void settingAttributesWorksFastEnough() {
        populateUsers();
        log.info("updating attributes");

        // The one-element range runs the lambda once, so the single bulk update for the whole
        // directory goes through the batch manager.
        batchOperationManager.applyInBatches(Range.range(0, 1), 1, input -> {
            userDao.setAttributeForAllInDirectory(directoryId, "magic-name", "first-magic-value");
            return null;
        });
        log.info("update complete");

        deleteUsers();
    }

    @Test
    public void countingUsersIsFast() throws DirectoryNotFoundException {
        populateUsers();
        log.info("counting users");
        // getUserCount returns a long, so NUM_USERS is cast to match; any users left from an
        // earlier test in this directory would make the count differ.
        MatcherAssert.assertThat(userDao.getUserCount(directoryId), Matchers.is((long) NUM_USERS));
        log.info("done counting");

        deleteUsers();
    }
}
