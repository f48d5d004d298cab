/*
 * Benchmarks PermissionManager.hasPermission for view access to a space under two space-permission
 * cache modes, picked per test by a pair of site dark features. Before each test's transaction,
 * setUpDbBeforeTestTransaction creates four spaces, test users and groups, a fixed set of grants
 * that decide each assertion, and random filler grants; tearDownDbAfterTestTransaction removes
 * them all afterwards. The rule chain first switches the cache mode named by the test's
 * SpacePermissionCacheConfig, then hands control to the benchmark rule, which repeats the test
 * body in warmup and measured rounds. Each test passes its check to one of three loop helpers,
 * which differ in which caches they flush and whether they clear the Hibernate session before each
 * call. All tests share the instance fields that setup fills, so setup must finish before any of
 * them runs.
 */
package it.com.tormevex.confluence.security;

import com.atlassian.cache.CacheManager;
import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.cache.TransactionalCacheFactory;
import com.atlassian.confluence.internal.security.SpacePermissionContext;
import com.atlassian.confluence.internal.security.SpacePermissionManagerInternal;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.setup.settings.DarkFeaturesManager;
import com.atlassian.confluence.setup.settings.UnknownFeatureException;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.test.util.AnnotatedMethodTemplate;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.MockUser;
import com.atlassian.confluence.user.crowd.EmbeddedCrowdBootstrap;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.UserManager;
import com.atlassian.user.security.password.Credential;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;
import com.carrotsearch.junitbenchmarks.Clock;

import it.com.tormevex.confluence.AbstractInjectableConfluenceSingleContextSpringPersistenceTest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.transaction.AfterTransaction;
import org.springframework.test.context.transaction.BeforeTransaction;

/**
 * Benchmarks permission checks with fine-grained and coarse-grained space permission caching.
 */
@BenchmarkOptions(callgc = false, benchmarkRounds = 5, warmupRounds = 3, clock = Clock.REAL_TIME)
public class IntegrationBenchmarkTestDefaultPermissionManager extends AbstractInjectableConfluenceSingleContextSpringPersistenceTest
{
    /**
     * The loop helpers call the check this many times per round. With the class options (3 warmup
     * and 5 benchmark rounds), each check runs 8 times per test, once per round.
     */
    private static final int ITERATIONS_PER_BENCHMARK_ROUND = 1;
    /**
     * Setup reads spaces.get(0) through spaces.get(3) for the four space roles, so any value below
     * 4 makes setup throw IndexOutOfBoundsException. Extra spaces would only receive filler
     * grants.
     */
    private static final int NUMBER_OF_SPACES = 4;
    /**
     * Each extra group gets one random grant per space plus one random global grant. With 1 group
     * and 4 spaces that is 4 + 1 = 5 filler rows.
     */
    private static final int NUMBER_OF_EXTRA_GROUPS = 1;
    /**
     * Each extra user gets filler the same way as an extra group. With the counts shown, groups
     * and users together add (1 + 1) * (4 + 1) = 10 filler rows.
     */
    private static final int NUMBER_OF_EXTRA_USERS = 1;

    /**
     * SpacePermissionCacheType always sets this key and its disable twin to opposite states, so
     * the mode never depends on what an earlier test left behind.
     */
    private static final String SPACE_PERMS_COARSE_GRAINED_CACHE_DARK_FEATURE_ENABLE_KEY = "confluence.cache.all.space.permissions.enabled";
    private static final String SPACE_PERMS_COARSE_GRAINED_CACHE_DARK_FEATURE_DISABLE_KEY = "confluence.cache.all.space.permissions.disabled";

    /**
     * List.copyOf gives an indexable, unmodifiable copy that getRandomSpacePermType can pick from
     * by position. It throws if the source holds a null element.
     */
    private static final List<String> SPACE_PERMISSION_TYPES = List.copyOf(SpacePermission.GENERIC_SPACE_PERMISSIONS);
    private static final List<String> GLOBAL_PERMISSION_TYPES = List.copyOf(SpacePermission.GLOBAL_PERMISSIONS);

    /**
     * Unseeded, so the filler permission types differ from run to run and cannot be reproduced.
     */
    private static final Random RANDOM = new Random();

    private static final String PERMISSION_ASSIGNED_TO_TEST_USERS = SpacePermission.VIEWSPACE_PERMISSION;
    private static final String LICENSED_GROUP_NAME = "licensed-users";
    private static final String SPACE_PERMISSION_VIA_GROUP = "permission-via-group";

    /**
     * The cache-type rule is outermost, so the dark feature switch happens once, before
     * BenchmarkRule starts its rounds, and is never part of a measured time. The inner rule is
     * built when the test instance is constructed, but it reads darkFeaturesManager only when the
     * test runs, after injection.
     */
    @Rule
    public TestRule rules = RuleChain.outerRule(new SpacePermissionsCacheTypeRule(getClass())).around(new BenchmarkRule());

    /**
     * Target of every benchmark call. It also supplies withExemption, which wraps every permission
     * write in setup and teardown.
     */
    @Autowired
    @Qualifier("permissionManager")
    private PermissionManager permissionManager;

    @Autowired
    private DarkFeaturesManager darkFeaturesManager;

    @Autowired
    @Qualifier("userManager")
    private UserManager userManager;

    @Autowired
    private GroupManager groupManager;

    @Autowired
    private EmbeddedCrowdBootstrap embeddedCrowdBootstrap;

    @Autowired
    private SpaceManager spaceManager;

    /**
     * The internal interface is needed for savePermission and the removal calls that take a
     * SpacePermissionContext.
     */
    @Autowired
    @Qualifier("spacePermissionManager")
    private SpacePermissionManagerInternal spacePermissionManager;

    /**
     * Holds the global caches that flushCaches empties last.
     */
    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private TransactionalCacheFactory transactionalCacheFactory;

    /**
     * Its current session is cleared between cold-cache iterations.
     */
    @Autowired
    @Qualifier("sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * Holds only the filler groups. The licensed and via-group groups are kept in their own
     * fields, and teardown removes each set separately.
     */
    private List<Group> groups;
    private List<ConfluenceUser> extraUsers;
    private List<Space> spaces;
    /**
     * The four space fields point into spaces (S2, S3, S4 and S1 respectively). The field name
     * says which principals should be allowed to view each one.
     */
    private Space spaceWhereLicensedUsersHavePermission;
    private Space spaceWhereAnonymousHasPermission;
    private Space spaceWhereUnlicensedAuthenticatedHasPermission;
    private Space spaceWhereTestUsersLackPermission;
    /**
     * Gets the global USECONFLUENCE grant. Its two members are the licensed test users.
     */
    private Group licensedGroup;
    /**
     * Gets view permission on S2. Only licensedUserWithPermissionViaGroup is a member, so this is
     * that user's only route to S2.
     */
    private Group spacePermissionViaGroup;
    /**
     * Creates the spaces and is the authenticated user only while they are created.
     */
    private ConfluenceUser adminUser;
    private ConfluenceUser licensedUserWithPermissionAsUser;
    private ConfluenceUser licensedUserWithPermissionViaGroup;
    /**
     * Belongs to no group and has no grant of its own. Its access comes only from the
     * authenticated-users grants made in setup.
     */
    private ConfluenceUser unlicensedAuthenticatedUser;

    /**
     * Spring runs this before it opens the test transaction, so these writes are not undone by
     * that transaction's rollback. tearDownDbAfterTestTransaction has to delete everything created
     * here.
     */
    @BeforeTransaction
    public void setUpDbBeforeTestTransaction() throws Exception
    {
        // Initialises the thread-local cache for this thread. The cache is flushed by
        // flushThreadLocalCaches and disposed at the very end of teardown.
        ThreadLocalCache.init();

        // Runs before any user or group is created, because those calls go through the embedded
        // Crowd directory.
        embeddedCrowdBootstrap.bootstrap();

        this.adminUser = createUser("administrator");
        // The space creation calls run as the administrator. The reset below clears this again, so
        // the later setup steps and the benchmarks run with no authenticated user. Each benchmark
        // passes its user to hasPermission explicitly.
        AuthenticatedUserThreadLocal.set(adminUser);
        // The stream is sequential so that spaces keeps key order S1 to S4, which the role
        // assignments below rely on. Each key is also used as the space name, with a null
        // description.
        this.spaces = IntStream.rangeClosed(1, NUMBER_OF_SPACES).mapToObj(i -> "S" + i).sequential()
                .map(spaceKey -> spaceManager.createSpace(spaceKey, spaceKey, null, adminUser))
                .collect(Collectors.toList());
        AuthenticatedUserThreadLocal.reset();

        // Created before the filler groups and the via-group group. Teardown deletes them in a
        // different order, which is fine because only the memberships need to go first.
        this.licensedGroup = createGroup(LICENSED_GROUP_NAME);
        groups = IntStream.rangeClosed(1, NUMBER_OF_EXTRA_GROUPS).mapToObj(i -> "group" + i).sequential()
                .map(this::createGroup)
                .collect(Collectors.toList());
        this.spacePermissionViaGroup = createGroup(SPACE_PERMISSION_VIA_GROUP);

        // Licensed only through membership of licensedGroup. Setup also grants this user view
        // permission on S2 directly.
        this.licensedUserWithPermissionAsUser = createUser("licensedUserWithPermissionAsUser");
        groupManager.addMembership(licensedGroup, licensedUserWithPermissionAsUser);

        // Licensed through licensedGroup, and has view permission on S2 only through
        // spacePermissionViaGroup.
        this.licensedUserWithPermissionViaGroup = createUser("licensedUserWithPermissionViaGroup");
        groupManager.addMembership(licensedGroup, licensedUserWithPermissionViaGroup);
        groupManager.addMembership(spacePermissionViaGroup, licensedUserWithPermissionViaGroup);

        // Deliberately added to no group.
        this.unlicensedAuthenticatedUser = createUser("unlicensedAuthenticatedUser");

        // S1 gets no grant for any test principal, only filler. The three NoPermission benchmark
        // sets assert false against it.
        this.spaceWhereTestUsersLackPermission = spaces.get(0);
        this.spaceWhereLicensedUsersHavePermission = spaces.get(1);
        this.spaceWhereAnonymousHasPermission = spaces.get(2);
        this.spaceWhereUnlicensedAuthenticatedHasPermission = spaces.get(3);

        // A null space makes a grant global. The first three saves set up use-Confluence access
        // for the licensed group, for all authenticated users and for anonymous users. The rest
        // grant view permission on S2, S3 and S4.
        permissionManager.withExemption(() -> {
            // members of the licensed group may use Confluence
            this.spacePermissionManager.savePermission(
                    SpacePermission.createGroupSpacePermission(SpacePermission.USECONFLUENCE_PERMISSION, null, licensedGroup.getName()),
                    SpacePermissionContext.createDefault());
            // target of a authenticated group permission
            this.spacePermissionManager.savePermission(
                    SpacePermission.createAuthenticatedUsersSpacePermission(SpacePermission.LIMITED_USECONFLUENCE_PERMISSION, null),
                    SpacePermissionContext.createDefault());
            // target of an anonymous group permission
            this.spacePermissionManager.savePermission(
                    SpacePermission.createUserSpacePermission(SpacePermission.USECONFLUENCE_PERMISSION, null, (ConfluenceUser) null),
                    SpacePermissionContext.createDefault());

            // specific users with permission to a space
            this.spacePermissionManager.savePermission(
                    SpacePermission.createUserSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, spaceWhereLicensedUsersHavePermission, licensedUserWithPermissionAsUser),
                    SpacePermissionContext.createDefault());

            // group, authenticated and anonymous permissions on their own spaces
            this.spacePermissionManager.savePermission(
                    SpacePermission.createGroupSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, spaceWhereLicensedUsersHavePermission, spacePermissionViaGroup.getName()),
                    SpacePermissionContext.createDefault());
            // This is the only view grant on S4 for test principals. Together with the global
            // LIMITED_USECONFLUENCE grant to authenticated users, it is what the unlicensed user's
            // true assertions rely on.
            this.spacePermissionManager.savePermission(
                    SpacePermission.createAuthenticatedUsersSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, spaceWhereUnlicensedAuthenticatedHasPermission),
                    SpacePermissionContext.createDefault());
            // A null user marks an anonymous grant. It is the only view grant on S3, which the
            // anonymous benchmarks pass null against.
            this.spacePermissionManager.savePermission(
                    SpacePermission.createUserSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, spaceWhereAnonymousHasPermission, (ConfluenceUser) null),
                    SpacePermissionContext.createDefault());
        });

        // Runs after the fixed grants, so random filler cannot replace them. It only adds rows
        // that permission lookups have to sift through.
        this.bulkUpDbWithExtraUsersAndPermissions();

        // Leaves the caches empty after all the writes above, so the first warmup round of every
        // benchmark starts cold.
        flushCaches();
    }

    /**
     * Creates the filler users and gives every filler group and user random space grants on all
     * spaces, plus one random global grant each. The extra rows make the permission data less
     * trivial than the fixed grants alone.
     */
    private void bulkUpDbWithExtraUsersAndPermissions()
    {
        // Filler users are created here rather than with the other users, so extraUsers is set
        // only once this method has run. Teardown relies on that field.
        this.extraUsers = IntStream.rangeClosed(1, NUMBER_OF_EXTRA_USERS).mapToObj(i -> "user" + i).sequential()
                .map(this::createUser)
                .collect(Collectors.toList());

        permissionManager.withExemption(() -> {
            // For each group, one random space grant per space. The same type may come up again
            // for a different space.
            groups.forEach(group -> {
                spaces.forEach(space -> {
                    this.spacePermissionManager.savePermission(
                            SpacePermission.createGroupSpacePermission(getRandomSpacePermType(), space, group.getName()),
                            SpacePermissionContext.createDefault());
                });
                // A null space makes this a global grant. If the random type is
                // USECONFLUENCE_PERMISSION or LIMITED_USECONFLUENCE_PERMISSION, teardown's removal
                // by type deletes it too.
                this.spacePermissionManager.savePermission(
                        SpacePermission.createGroupSpacePermission(getRandomGlobalPermType(), null, group.getName()),
                        SpacePermissionContext.createDefault());
            });
            // Filler users get the same pattern as filler groups, through user grants instead of
            // group grants.
            extraUsers.forEach(user -> {
                spaces.forEach(space -> {
                    this.spacePermissionManager.savePermission(
                            SpacePermission.createUserSpacePermission(getRandomSpacePermType(), space, user),
                            SpacePermissionContext.createDefault());
                });
                this.spacePermissionManager.savePermission(
                        SpacePermission.createUserSpacePermission(getRandomGlobalPermType(), null, user),
                        SpacePermissionContext.createDefault());
            });
        });
    }

    /**
     * Runs after the test transaction ends and undoes setup in dependency order. Permissions go
     * before spaces, memberships before groups, and users last.
     */
    @AfterTransaction
    public void tearDownDbAfterTestTransaction() throws Exception
    {
        permissionManager.withExemption(() -> {
            // Removes every grant attached to a space. This covers the fixed view grants,
            // including the via-group and authenticated ones, and all filler space grants.
            spaces.forEach(space -> spacePermissionManager.removeAllPermissions(space, SpacePermissionContext.createDefault()));
            // Clears the licensed group's global USECONFLUENCE grant and anything else it holds.
            spacePermissionManager.removeAllPermissionsForGroup(licensedGroup.getName(), SpacePermissionContext.createDefault());
            // Removes every remaining global USECONFLUENCE grant, including the anonymous one,
            // which has no user or group to remove it by.
            spacePermissionManager.getGlobalPermissions(SpacePermission.USECONFLUENCE_PERMISSION).forEach(spacePermission ->
                    spacePermissionManager.removePermission(spacePermission, SpacePermissionContext.createDefault()));
            // Removes the authenticated-users LIMITED_USECONFLUENCE grant made in setup.
            spacePermissionManager.getGlobalPermissions(SpacePermission.LIMITED_USECONFLUENCE_PERMISSION).forEach(spacePermission ->
                    spacePermissionManager.removePermission(spacePermission, SpacePermissionContext.createDefault()));
            // Removes the random global filler grants of the extra groups and users.
            groups.forEach(group -> spacePermissionManager.removeAllPermissionsForGroup(group.getName(), SpacePermissionContext.createDefault()));
            // Removes whatever filler grants the extra users still hold after the space-level
            // removal above.
            extraUsers.forEach(user -> spacePermissionManager.removeAllUserPermissions(user, SpacePermissionContext.createDefault()));
            // Spaces are removed only after their grants are gone, and still inside the exemption.
            spaces.forEach(spaceManager::removeSpace);
        });

        // Memberships are dropped before their groups are removed, in reverse of the order setup
        // added them.
        groupManager.removeMembership(spacePermissionViaGroup, licensedUserWithPermissionViaGroup);
        groupManager.removeMembership(licensedGroup, licensedUserWithPermissionViaGroup);
        groupManager.removeMembership(licensedGroup, licensedUserWithPermissionAsUser);
        groups.forEach(this::removeGroup);
        removeGroup(licensedGroup);
        removeGroup(spacePermissionViaGroup);

        // The administrator is removed last, after every other user.
        extraUsers.forEach(this::removeUser);
        removeUser(unlicensedAuthenticatedUser);
        removeUser(licensedUserWithPermissionAsUser);
        removeUser(licensedUserWithPermissionViaGroup);
        removeUser(adminUser);

        // Pairs with ThreadLocalCache.init at the start of setup, on the same thread.
        ThreadLocalCache.dispose();
    }

    // the "hasPermission" benchmark group

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceViaGroupColdCache() throws Exception
    {
        // Cold-cache benchmark. Before every call, the thread-local, transactional and global
        // caches are flushed and the Hibernate session is cleared, so the flush cost is inside the
        // measured time. cacheFlushOnly measures that cost on its own. This case reaches S2 only
        // through group membership.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceAsUserColdCache() throws Exception
    {
        // Same cold check, but S2 is reached through the user's own grant.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionAsUser, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedAnonymousUserSpaceColdCache() throws Exception
    {
        // A null user makes this an anonymous check against S3's anonymous grant.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereAnonymousHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedUnlicensedAuthenticatedUserSpaceColdCache() throws Exception
    {
        // Passes only through the authenticated-users grants, since this user holds no licence
        // group membership.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereUnlicensedAuthenticatedHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceNoPermissionColdCache() throws Exception
    {
        // A licensed user on S1, which has no grant for them, so false is asserted.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedAnonymousSpaceNoPermissionColdCache() throws Exception
    {
        // An anonymous check on S1, which has no anonymous view grant.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedUnlicensedAuthenticatedSpaceNoPermissionColdCache() throws Exception
    {
        // An authenticated but unlicensed user on S1, which has no authenticated view grant.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    /**
     * The same seven cold-cache cases follow with the coarse-grained dark feature on. Only the
     * activated cache mode differs from the fine-grained set above.
     */
    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceViaGroupColdCache() throws Exception
    {
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceAsUserColdCache() throws Exception
    {
        // A direct user grant under coarse-grained caching.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionAsUser, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedAnonymousUserSpaceColdCache() throws Exception
    {
        // Anonymous access to S3 under coarse-grained caching.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereAnonymousHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedUnlicensedAuthenticatedUserSpaceColdCache() throws Exception
    {
        // Authenticated-only access to S4 under coarse-grained caching.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereUnlicensedAuthenticatedHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceNoPermissionColdCache() throws Exception
    {
        // The negative case for a licensed user under coarse-grained caching.
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedAnonymousSpaceNoPermissionColdCache() throws Exception
    {
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedUnlicensedAuthenticatedSpaceNoPermissionColdCache() throws Exception
    {
        iterateBenchmarkWithFullCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    /**
     * Only the thread-local cache is flushed and the session cleared before each call.
     * Transactional and global cache entries from the warmup rounds stay in place, so this
     * isolates the thread-local layer.
     */
    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceViaGroupColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceAsUserColdLocalWarmGlobalCache() throws Exception
    {
        // A direct user grant with only the thread-local cache flushed.
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionAsUser, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedAnonymousUserSpaceColdLocalWarmGlobalCache() throws Exception
    {
        // Anonymous access to S3 with only the thread-local cache flushed.
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereAnonymousHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedUnlicensedAuthenticatedUserSpaceColdLocalWarmGlobalCache() throws Exception
    {
        // Authenticated-only access to S4 with only the thread-local cache flushed.
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereUnlicensedAuthenticatedHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceNoPermissionColdLocalWarmGlobalCache() throws Exception
    {
        // The licensed user's negative case on S1 with only the thread-local cache flushed.
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedAnonymousSpaceNoPermissionColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedUnlicensedAuthenticatedSpaceNoPermissionColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    /**
     * The coarse-grained counterparts of the thread-local-only cases follow.
     */
    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceViaGroupColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceAsUserColdLocalWarmGlobalCache() throws Exception
    {
        // A direct user grant, coarse-grained, thread-local flush only.
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionAsUser, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedAnonymousUserSpaceColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereAnonymousHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedUnlicensedAuthenticatedUserSpaceColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereUnlicensedAuthenticatedHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceNoPermissionColdLocalWarmGlobalCache() throws Exception
    {
        // The negative licensed case, coarse-grained, thread-local flush only.
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedAnonymousSpaceNoPermissionColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedUnlicensedAuthenticatedSpaceNoPermissionColdLocalWarmGlobalCache() throws Exception
    {
        iterateBenchmarkWithThreadLocalCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceViaGroupWarmCache() throws Exception
    {
        // Nothing is flushed and the session is not cleared, so after the warmup rounds every
        // layer can answer from cache.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceAsUserWarmCache() throws Exception
    {
        // A direct user grant with all caches warm.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionAsUser, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedAnonymousUserSpaceWarmCache() throws Exception
    {
        // Anonymous access to S3 with all caches warm.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereAnonymousHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedUnlicensedAuthenticatedUserSpaceWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereUnlicensedAuthenticatedHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedLicensedUserSpaceNoPermissionWarmCache() throws Exception
    {
        // The negative licensed case with all caches warm.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedAnonymousSpaceNoPermissionWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.FINE_GRAINED)
    public void fineGrainedUnlicensedAuthenticatedSpaceNoPermissionWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceViaGroupWarmCache() throws Exception
    {
        // The coarse-grained counterparts of the warm-cache cases follow.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceAsUserWarmCache() throws Exception
    {
        // A direct user grant, coarse-grained, all caches warm.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(licensedUserWithPermissionAsUser, Permission.VIEW, spaceWhereLicensedUsersHavePermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedAnonymousUserSpaceWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereAnonymousHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedUnlicensedAuthenticatedUserSpaceWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertTrue(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereUnlicensedAuthenticatedHasPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedLicensedUserSpaceNoPermissionWarmCache() throws Exception
    {
        // The negative licensed case, coarse-grained, all caches warm.
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(licensedUserWithPermissionViaGroup, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedAnonymousSpaceNoPermissionWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(null, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void coarseGrainedUnlicensedAuthenticatedSpaceNoPermissionWarmCache() throws Exception
    {
        iterateBenchmarkNoCacheFlush(() ->
                Assert.assertFalse(permissionManager.hasPermission(unlicensedAuthenticatedUser, Permission.VIEW, spaceWhereTestUsersLackPermission)));
    }

    // measures the cost of the cache flush on its own
    @Test
    @SpacePermissionCacheConfig(type = SpacePermissionCacheType.COARSE_GRAINED)
    public void cacheFlushOnly() throws Exception
    {
        // The empty body leaves only flushCaches and clearHibernateSession in the measured time.
        // That is the overhead every cold-cache benchmark also pays.
        iterateBenchmarkWithFullCacheFlush(() -> {});
    }

    /**
     * Flushing and clearing happen inside the loop, before each call, so every iteration starts
     * cold, not just the first one in a round.
     */
    private void iterateBenchmarkWithFullCacheFlush(Runnable runnable)
    {
        for (int i = 0; i < ITERATIONS_PER_BENCHMARK_ROUND; i++)
        {
            flushCaches();
            clearHibernateSession();

            runnable.run();
        }
    }

    /**
     * Leaves the transactional and global caches untouched, so they keep whatever earlier rounds
     * loaded into them.
     */
    private void iterateBenchmarkWithThreadLocalCacheFlush(Runnable runnable)
    {
        for (int i = 0; i < ITERATIONS_PER_BENCHMARK_ROUND; i++)
        {
            flushThreadLocalCaches();
            clearHibernateSession();

            runnable.run();
        }
    }

    /**
     * Touches no caches and leaves the session as it is, so loaded entities stay attached between
     * calls.
     */
    private void iterateBenchmarkNoCacheFlush(Runnable runnable)
    {
        for (int i = 0; i < ITERATIONS_PER_BENCHMARK_ROUND; i++)
        {
            runnable.run();
        }
    }

    private void flushCaches()
    {
        // flushes the thread-local, transactional and global caches in turn
        flushThreadLocalCaches();
        // Clears only the current thread's transactional caches. The benchmark calls run on that
        // same thread.
        flushTransactionalCaches();
        // Empties every cache managed by the cache manager.
        cacheManager.flushCaches();
    }

    private void flushThreadLocalCaches()
    {
        // Works on the thread-local cache that setup initialised for this thread.
        ThreadLocalCache.flush();
    }

    private void flushTransactionalCaches()
    {
        transactionalCacheFactory.clearCurrentThreadTransactionalCaches();
    }

    private void clearHibernateSession()
    {
        // Session.clear detaches every loaded entity. Later permission lookups therefore cannot be
        // answered from the session's first-level cache.
        getSessionWithoutAllowCreate().clear();
    }

    private Session getSessionWithoutAllowCreate()
    {
        // getCurrentSession returns the session bound to the current context, the one the test
        // transaction's work runs in.
        return sessionFactory.getCurrentSession();
    }

    /**
     * Turns the checked EntityException into an unchecked one, so the method can be used as
     * this::createGroup inside a stream map.
     */
    private Group createGroup(String groupName)
    {
        try
        {
            return groupManager.createGroup(groupName);
        }
        catch (EntityException e)
        {
            throw new RuntimeException(e);
        }
    }

    private ConfluenceUser createUser(String username)
    {
        try
        {
            return (ConfluenceUser) userManager.createUser(new MockUser(username, username + " Flintstone", username + "@example.org"), Credential.unencrypted(username));
        }
        catch (EntityException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The checked exception is wrapped, so teardown can call this through the extraUsers.forEach
     * method reference.
     */
    private void removeUser(ConfluenceUser user)
    {
        try
        {
            userManager.removeUser(user);
        }
        catch (EntityException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wrapped the same way, for groups.forEach(this::removeGroup) in teardown.
     */
    private void removeGroup(Group group)
    {
        try
        {
            groupManager.removeGroup(group);
        }
        catch (EntityException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static String getRandomGlobalPermType()
    {
        // nextInt(size) gives an index from 0 to size − 1, so with five types it is one of 0 to 4.
        // An empty list would make nextInt throw IllegalArgumentException.
        return GLOBAL_PERMISSION_TYPES.get(RANDOM.nextInt(GLOBAL_PERMISSION_TYPES.size()));
    }

    private static String getRandomSpacePermType()
    {
        // Picks uniformly from the generic space permission types, in the same way as the global
        // picker above.
        return SPACE_PERMISSION_TYPES.get(RANDOM.nextInt(SPACE_PERMISSION_TYPES.size()));
    }

    /**
     * Each constant sets both dark features, turning one on and the other off, so the cache mode
     * is fully decided by the constant and not by what was set before.
     */
    public enum SpacePermissionCacheType
    {
        FINE_GRAINED
        {
            @Override
            public void activate(final DarkFeaturesManager darkFeatureManager)
            {
                try
                {
                    // Fine-grained mode turns the disable key on and the enable key off.
                    darkFeatureManager.enableSiteFeature(SPACE_PERMS_COARSE_GRAINED_CACHE_DARK_FEATURE_DISABLE_KEY);
                    darkFeatureManager.disableSiteFeature(SPACE_PERMS_COARSE_GRAINED_CACHE_DARK_FEATURE_ENABLE_KEY);
                }
                catch (UnknownFeatureException e)
                {
                    // The unchecked wrapper lets activate keep a signature without throws. The
                    // failure still fails the test from the rule.
                    throw new RuntimeException(e);
                }
            }
        },
        COARSE_GRAINED
        {
            @Override
            public void activate(final DarkFeaturesManager darkFeatureManager)
            {
                try
                {
                    // Coarse-grained mode is the mirror image: the enable key on and the disable
                    // key off.
                    darkFeatureManager.enableSiteFeature(SPACE_PERMS_COARSE_GRAINED_CACHE_DARK_FEATURE_ENABLE_KEY);
                    darkFeatureManager.disableSiteFeature(SPACE_PERMS_COARSE_GRAINED_CACHE_DARK_FEATURE_DISABLE_KEY);
                }
                catch (UnknownFeatureException e)
                {
                    throw new RuntimeException(e);
                }
            }
        };

        /**
         * Called once per test by SpacePermissionsCacheTypeRule, before the benchmark rounds.
         */
        public abstract void activate(final DarkFeaturesManager darkFeatureManager);
    }

    /**
     * Runtime retention is needed so the rule can read the annotation reflectively while tests
     * run.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    private @interface SpacePermissionCacheConfig
    {
        /**
         * Every test here sets the type explicitly, so this default only matters for a future
         * annotated test that leaves it out.
         */
        SpacePermissionCacheType type() default SpacePermissionCacheType.FINE_GRAINED;
    }

    /**
     * An inner class, not a static one, because evaluate reads the enclosing test's injected
     * darkFeaturesManager.
     */
    private class SpacePermissionsCacheTypeRule extends AnnotatedMethodTemplate<SpacePermissionCacheConfig>
    {
        public SpacePermissionsCacheTypeRule(final Class testClass)
        {
            super(testClass);
        }

        @Override
        protected Statement applyForAnnotation(final Statement next, final Description description, final SpacePermissionCacheConfig annotation)
        {
            return new Statement()
            {
                @Override
                public void evaluate() throws Throwable
                {
                    // Switches the cache mode before next runs, so the switch happens outside
                    // BenchmarkRule's rounds. Nothing switches it back afterwards; the next test's
                    // own activation sets both features again.
                    annotation.type().activate(darkFeaturesManager);
                    // Here next is the statement wrapped by BenchmarkRule, which runs all the
                    // warmup and measured rounds.
                    next.evaluate();
                }
            };
        }
    }
}
