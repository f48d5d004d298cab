/*
 * Benchmarks two ways of checking page permissions over a whole page tree. Setup bootstraps the
 * embedded user directory, creates two users, builds a space with a generated page hierarchy,
 * grants both users space permissions and gathers the home page and its descendants into
 * childPages. One test runs the READ, UPDATE, CREATE and DELETE checks once per page on fully
 * built content objects. The other hands each check the whole list of content-id targets at once.
 * Both end in validateResult, which expects exactly one authorized result per page, and cleanup
 * removes the users, their notifications and the space.
 */
package it.com.tormevex.confluence.api.impl.service.permissions.delegate;

import com.atlassian.confluence.api.impl.service.content.factory.ContentFactory;
import com.atlassian.confluence.api.impl.service.content.factory.PersonFactory;
import com.atlassian.confluence.api.impl.service.permissions.OperationServiceImpl;
import com.atlassian.confluence.api.impl.service.permissions.delegates.PageOperationDelegate;
import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.api.model.permissions.Target;
import com.atlassian.confluence.api.model.permissions.TargetType;
import com.atlassian.confluence.api.model.permissions.spi.OperationCheck;
import com.atlassian.confluence.api.model.validation.ValidationResult;
import com.atlassian.confluence.internal.security.SpacePermissionContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.crowd.EmbeddedCrowdBootstrap;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.security.password.Credential;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;
import com.carrotsearch.junitbenchmarks.annotation.AxisRange;
import com.carrotsearch.junitbenchmarks.annotation.BenchmarkMethodChart;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import it.com.tormevex.confluence.testsupport.AbstractBulkActionTest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Five measured rounds, with no warmup and no forced garbage collection between rounds; results
 * are charted on an axis from 0 to 1 into a file named with the given prefix.
 */
@AxisRange(min = 0, max = 1)
@BenchmarkMethodChart(filePrefix = "benchmark-lists")
@BenchmarkOptions(callgc = false,benchmarkRounds = 5, warmupRounds = 0)
public class IntegrationBenchmarkTestPageOperationDelegate extends AbstractBulkActionTest {
    @Rule
    public TestRule benchmarkRun = new BenchmarkRule();

    @Inject
    PageOperationDelegate pageOperationDelegate;
    @Inject
    PageManager pageManager;
    @Inject
    ContentFactory contentFactory;
    @Inject
    PersonFactory personFactory;
    @Inject
    OperationServiceImpl operationService;

    private final String originalSpaceKey = "TEST1";

    private final String originalSpaceName = "This is original space";

    /**
     * Set by generateTestData; setPermissionFor and prepareTestData both read it, so they must run
     * after it.
     */
    protected Space originalSpace;

    protected User testUser;

    protected User testUser2;

    protected ConfluenceUser confluenceTestUser;

    protected ConfluenceUser confluenceTestUser2;

    /**
     * The home page plus all its descendants; both tests build one target per entry.
     */
    protected List<Page> childPages;

    /**
     * Runs once before each test method, all in a single transaction. Exceptions are rethrown, so
     * a setup problem fails the test with its own cause.
     */
    @Before
    public void setup() throws EntityException {
        doInTransaction(transactionStatus -> {
            try {
                final EmbeddedCrowdBootstrap embeddedCrowdBootstrap =
                        (EmbeddedCrowdBootstrap) getApplicationContext().getBean("embeddedCrowdBootstrap");
                embeddedCrowdBootstrap.bootstrap();

                // Both users get the same password; only the first is checked in the tests, while
                // the second just receives the same permissions.
                final ConfluenceUserImpl user = new ConfluenceUserImpl("test", "test", "test@mail.example");
                testUser = userManager.createUser(user, Credential.unencrypted("test"));
                confluenceTestUser = (ConfluenceUser) testUser;

                final ConfluenceUserImpl user2 = new ConfluenceUserImpl("test2", "test2", "test2@mail.example");
                testUser2 = userManager.createUser(user2, Credential.unencrypted("test"));
                confluenceTestUser2 = (ConfluenceUser) testUser2;

                // Must come after the users exist, since confluenceTestUser is passed in, and
                // before setPermissionFor and prepareTestData, which read originalSpace.
                generateTestData(100, 10);

                setPermissionFor((ConfluenceUser) testUser);
                setPermissionFor((ConfluenceUser) testUser2);
                prepareTestData();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return null;
        });
    }

    @After
    public void cleanUp() {
        // Returns without opening a transaction when no user was ever created.
        if (testUser == null) {
            return;
        }
        // Errors here are only printed, so a failing cleanup never fails the test or hides its
        // result.
        doInTransaction(transactionStatus -> {
            try {
                Session session = getSession();
                notificationManager.removeAllNotificationsForUser(testUser);
                notificationManager.removeAllNotificationsForUser(testUser2);
                userManager.removeUser(testUser);
                userManager.removeUser(testUser2);

                removeSpace(session, originalSpace);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Called from setup after generateTestData. The home page is appended after its descendants so
     * that it is checked as well as every page below it.
     */
    public void prepareTestData() {
        Page parentPage = originalSpace.getHomePage();
        childPages = pageManager.getDescendants(parentPage);
        childPages.add(parentPage);
    }

    @Test
    public void testPermissionOnPageHierarchyOldMethod() {
        // Old path: each page is turned into a full Content model with space, container and
        // history expanded, and the target wraps that object, so this building is part of the
        // timed work.
        List<Target> childTargetList = childPages.stream()
                .map(child -> Target.forModelObject(contentFactory.buildFrom(child, Expansions.of("space", "container", "history"))))
                .collect(Collectors.toList());
        // Only the first test user is checked; the second user's grants are not read by either
        // test.
        Person checkingPerson = personFactory.forUser(confluenceTestUser);
        // The same four checks appear in both tests, so the two timings compare like with like.
        List<OperationCheck> operationChecks = ImmutableList.of(
                pageOperationDelegate.getOperation(OperationKey.READ),
                pageOperationDelegate.getOperation(OperationKey.UPDATE),
                pageOperationDelegate.getOperation(OperationKey.CREATE),
                pageOperationDelegate.getOperation(OperationKey.DELETE));

        // Keyed by target. A later check replaces the earlier result for the same target only
        // while that one is authorized, so one entry per target remains and a refusal is kept.
        // validateResult's size assertion relies on that.
        Map<Target, ValidationResult> validationResultMap = Maps.newHashMap();
        // One call per page and operation: with N pages this makes 4N canPerform calls.
        childTargetList.stream().forEach(childPageTarget -> {
            operationChecks.stream().forEach(operationCheck -> {
                ValidationResult validationResult = operationCheck.canPerform(checkingPerson, childPageTarget);
                validationResultMap.merge(childPageTarget, validationResult, (earlier, later) -> earlier.isAuthorized() ? later : earlier);

            });
        });


        validateResult(childTargetList, validationResultMap);
    }

    @Test
    public void testPermissionOnPageHierarchyNewMethod() {
        // New path: a target carries only the page id with type PAGE, so no Content model is built
        // before checking.
        List<Target> childTargetList = childPages.stream()
                .map(child -> Target.forContentId(ContentId.of(ContentType.PAGE, child.getId()), TargetType.PAGE))
                .collect(Collectors.toList());
        Person checkingPerson = personFactory.forUser(confluenceTestUser);
        List<OperationCheck> operationChecks = ImmutableList.of(
                pageOperationDelegate.getOperation(OperationKey.READ),
                pageOperationDelegate.getOperation(OperationKey.UPDATE),
                pageOperationDelegate.getOperation(OperationKey.CREATE),
                pageOperationDelegate.getOperation(OperationKey.DELETE));

        Map<Target, ValidationResult> validationResultMap = Maps.newHashMap();
        // Four calls in all, one per operation, each returning a map from target to result.
        operationChecks.stream().forEach(operationCheck -> {
            // Each check handles the whole list in one call. A later result replaces an earlier
            // one only while that one is authorized, so a refusal is kept.
            operationCheck.canPerform(checkingPerson, childTargetList).forEach((target, validationResult) ->
                    validationResultMap.merge(target, validationResult, (earlier, later) -> earlier.isAuthorized() ? later : earlier));
        });

        validateResult(childTargetList, validationResultMap);

    }

    /**
     * The size assertion fails if a check left a page out or returned a target not equal to any in
     * the list. Because the merge keeps the first refusal, one denied operation on any page fails
     * the second assertion.
     */
    private void validateResult(List<Target> childTargetList, Map<Target, ValidationResult> validationResultMap){
        Assert.assertEquals(childTargetList.size(), validationResultMap.size());
        Assert.assertTrue(validationResultMap.values().stream()
                .allMatch(validationResult -> validationResult.isAuthorized()));
    }

    /**
     * validateResult needs all four checks to pass for testUser on every page, so these grants
     * must cover all four operations.
     */
    private void setPermissionFor(ConfluenceUser user) {
        // A null user gets the global use permission with no user attached, plus anonymous view of
        // originalSpace, instead of per-user grants.
        if (user == null) {
            spacePermissionManager.savePermission(new SpacePermission(SpacePermission.USE_CONFLUENCE_PERMISSION), SpacePermissionContext.createDefault());

            final SpacePermission anonymousViewPermissionForOriginalSpace =
                    SpacePermission.createAnonymousSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, originalSpace);
            this.spacePermissionManager.savePermission(anonymousViewPermissionForOriginalSpace, SpacePermissionContext.createDefault());
        } else {
            // A null space makes this the user's global use permission rather than a permission in
            // a space.
            spacePermissionManager.savePermission(SpacePermission.createUserSpacePermission(SpacePermission.USE_CONFLUENCE_PERMISSION,
                    null, user), SpacePermissionContext.createDefault());

            SpacePermission testRemovePermissionForOriginalSpace = SpacePermission.createUserSpacePermission(SpacePermission.REMOVE_PAGE_PERMISSION, originalSpace, user);
            SpacePermission testViewPermissionForOriginalSpace = SpacePermission.createUserSpacePermission(SpacePermission.VIEWSPACE_PERMISSION, originalSpace, user);
            SpacePermission testEditPermissionForOriginalSpace = SpacePermission.createUserSpacePermission(SpacePermission.CREATEEDIT_PAGE_PERMISSION, originalSpace, user);
            this.spacePermissionManager.savePermission(testRemovePermissionForOriginalSpace, SpacePermissionContext.createDefault());
            this.spacePermissionManager.savePermission(testViewPermissionForOriginalSpace, SpacePermissionContext.createDefault());
            this.spacePermissionManager.savePermission(testEditPermissionForOriginalSpace, SpacePermissionContext.createDefault());
        }
    }
    /**
     * Creates the space with its home page carrying the given body, then has the hierarchy
     * generator add pages below that home page with confluenceTestUser as its single listed user.
     */
    private void generateTestData(int width, int childCount){
        final String body = "<span style=\"color: rgb(0,0,128);\">" +
                "<ac:link><ri:page ri:content-title=\"A quick look at the editor (step 2 of 9)\" />" +
                "<ac:plain-text-link-body><![CDATA[A quick look at the editor]]></ac:plain-text-link-body></ac:link><br />" +
                "\u00a0</span>";

        originalSpace = testDataCreator.createSpace(originalSpaceKey, originalSpaceName, "TEST1 Home Page",  body, confluenceTestUser);

        testDataCreator.pageHierarchyGenerator(originalSpace, originalSpace.getHomePage(), width, childCount, Collections.singletonList(confluenceTestUser));
    }

}
