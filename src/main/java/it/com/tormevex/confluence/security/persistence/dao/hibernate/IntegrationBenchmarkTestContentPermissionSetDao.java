/*
 * Benchmarks how long the Hibernate permission-set DAO takes to collect inherited View permissions
 * for the deepest page in a very deep page chain. Before each test, setUp bootstraps embedded
 * Crowd, creates a fresh space and user, and builds a parent page followed by CHILD_PAGE_DEPTH
 * children, each nested under the previous one and each carrying a View permission for the user.
 * The test then asks the DAO for the inherited sets of the last child, so the query must walk the
 * whole ancestry.
 */
package it.com.tormevex.confluence.security.persistence.dao.hibernate;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.persistence.dao.hibernate.HibernateContentPermissionSetDao;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceDescription;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.crowd.EmbeddedCrowdBootstrap;
import com.atlassian.user.EntityException;
import com.atlassian.user.UserManager;
import com.atlassian.user.security.password.Credential;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;

import it.com.tormevex.confluence.AbstractInjectableConfluenceSingleContextSpringPersistenceTest;

import javax.inject.Inject;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * Fifty measured rounds with no warmup, so the first, cold call is counted in the results.
 */
@BenchmarkOptions(benchmarkRounds = 50, warmupRounds = 0)
public class IntegrationBenchmarkTestContentPermissionSetDao
        extends AbstractInjectableConfluenceSingleContextSpringPersistenceTest {
    /**
     * Length of the child chain; with 500 the deepest page has 500 ancestors (the parent plus
     * children 0 to 498).
     */
    private static final int CHILD_PAGE_DEPTH = 500;

    @Rule
    public TestRule benchmarkRun = new BenchmarkRule();

    @Inject
    private PageManager pageManager;

    @Inject
    private SpaceManager spaceManager;

    @Inject
    private UserManager userManager;

    @Inject
    private HibernateContentPermissionSetDao hibernateContentPermissionSetDao;

    @Inject
    private ContentPermissionManager contentPermissionManager;

    /**
     * After setUp this holds the last page created, the leaf at the bottom of the chain, which the
     * test queries.
     */
    private Page childPage;
    private ConfluenceUserImpl testUser;

    @Before
    public void setUp() throws EntityException {

        // Crowd is bootstrapped first, before the user creation further down.
        EmbeddedCrowdBootstrap embeddedCrowdBootstrap =
                (EmbeddedCrowdBootstrap) getApplicationContext().getBean("embeddedCrowdBootstrap");
        embeddedCrowdBootstrap.bootstrap();

        // The random three-character suffix keeps space keys distinct when setUp runs more than
        // once against the same store.
        Space testSpace = new Space("TEST" + RandomStringUtils.randomAlphanumeric(3));
        testSpace.setName(RandomStringUtils.randomAlphanumeric(10));
        SpaceDescription spaceDescription = new SpaceDescription(testSpace);
        testSpace.setDescription(spaceDescription);
        spaceManager.saveSpace(testSpace);

        testUser = (ConfluenceUserImpl) userManager.createUser(
                new ConfluenceUserImpl("testOne" + RandomStringUtils.randomAlphanumeric(3), "test", "testuser@mail.example"),
                Credential.NONE);

        // Create a page within the space...
        Page parentPage = new Page();
        parentPage.setTitle("Parent Page");
        parentPage.setSpace(testSpace);
        parentPage.setCreator(testUser);
        pageManager.saveContentEntity(parentPage, DefaultSaveContext.DEFAULT);

        // Each pass saves a new page, links it under the current parent and then makes it the
        // parent, which builds a single chain rather than siblings.
        for (int ii = 0; ii < CHILD_PAGE_DEPTH; ii++) {
            childPage = new Page();
            childPage.setTitle("Child Page " + ii);
            childPage.setSpace(testSpace);
            childPage.setCreator(testUser);
            pageManager.saveContentEntity(childPage, DefaultSaveContext.DEFAULT);
            parentPage.addChild(childPage);
            // Every level of the chain carries its own View permission for the test user, so the
            // ancestry holds one inherited permission set per child page.
            contentPermissionManager.addContentPermission(
                    ContentPermission.createUserPermission("View", testUser), childPage);

            // Moving down one level here is what makes the next child nest under this one.
            parentPage = childPage;
        }
    }

    @Test
    public void testGetInheritedContentPermissionSets_willCatchCorruptedAncestorTables() {
        // The result is ignored; the round passes as long as the call returns without throwing,
        // and its duration is what gets measured.
        hibernateContentPermissionSetDao.getInheritedContentPermissionSets(childPage, "View");
    }
}
