/*
 * Benchmarks bulk lookup of Confluence users by key. The test fills the directory through the
 * inherited populateUsers, fetches the stored keys in fixed-size partitions, and keeps one user
 * per lower-case name from each partition. It then checks that the total matches NUM_USERS and
 * removes the users again.
 */
package it.com.tormevex.confluence.user.persistence.dao.hibernate;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BenchmarkOptions(benchmarkRounds = 5, warmupRounds = 0)
public class IntegrationBenchmarkTestConfluenceHibernateUserDao
        extends AbstractIntegrationBenchmarkTestHibernateUserDao {
    /**
     * With 10000 keys this gives 25 partitions of 400 each.
     */
    private final static int BULK_FETCH_USERS_BATCH_SIZE = 400;
    private static final Logger log =
            LoggerFactory.getLogger(IntegrationBenchmarkTestConfluenceHibernateUserDao.class);

    @Rule
    public TestRule benchmarkRun = new BenchmarkRule();

    @Test
    public void findByKeysFast() {
        populateUsers();
        log.info("start findByKeys");

        List<ConfluenceUser> confluenceUsers = new ArrayList<>();
        List<List<UserKey>> partitions = Lists.partition(userKeys, BULK_FETCH_USERS_BATCH_SIZE);
        for (List<UserKey> partition : partitions) {
            // Keys that resolve to no user, and users with no lower name, are dropped; two users
            // in one partition with the same lower name collapse to the first.
            Map<String, ConfluenceUser> usersByLowerName =
                    confluenceUserDao.findByKeys(ImmutableSet.copyOf(partition)).values().stream()
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .filter(user -> user.getLowerName() != null)
                            .collect(Collectors.toMap(
                                    ConfluenceUser::getLowerName, Function.identity(), (u1, u2) -> u1));
            confluenceUsers.addAll(usersByLowerName.values());
        }
        // This passes only if every key resolved to a user with a distinct lower name and
        // getAllUserKeys returned exactly NUM_USERS keys.
        MatcherAssert.assertThat(confluenceUsers, Matchers.hasSize(NUM_USERS));
        log.info("end findByKeys");
        deleteUsers();
    }
}
