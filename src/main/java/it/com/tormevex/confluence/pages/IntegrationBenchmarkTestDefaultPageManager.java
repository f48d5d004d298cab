/*
 * Benchmarks removeStaleSharedDrafts on the page manager. In a transaction of its own,
 * prepareTestData makes two users, a space, a page and a related page on first use, and reloads
 * them on later rounds. It then adds DRAFT_COUNT draft copies of the page, each related to user1
 * and to the related page. The test calls removeStaleSharedDrafts and expects it to report exactly
 * DRAFT_COUNT deletions.
 */
package it.com.tormevex.confluence.pages;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.api.model.relations.NamedRelationDescriptor;
import com.atlassian.confluence.api.model.relations.RelationDescriptor;
import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.dmz.pages.PageManagerInternal;
import com.atlassian.confluence.dmz.relations.RelationManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.persistence.dao.ConfluenceUserDao;
import com.carrotsearch.junitbenchmarks.BenchmarkOptions;
import com.carrotsearch.junitbenchmarks.BenchmarkRule;

import it.com.tormevex.confluence.AbstractInjectableConfluenceSingleContextSpringPersistenceTest;

import java.util.UUID;

import javax.inject.Inject;

import org.hamcrest.MatcherAssert;
import org.hamcrest.core.Is;
import org.hibernate.SessionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.interceptor.DefaultTransactionAttribute;
import org.springframework.transaction.support.TransactionTemplate;

public class IntegrationBenchmarkTestDefaultPageManager extends AbstractInjectableConfluenceSingleContextSpringPersistenceTest {
    /**
     * Repeats the test method for the rounds set on it, reusing the same test instance, so the
     * fields below carry over from one round to the next.
     */
    @Rule
    public TestRule benchmarkRun = new BenchmarkRule();

    @Inject
    private PageManagerInternal pageManager;
    @Inject
    private ConfluenceUserDao confluenceUserDao;
    @Inject
    private RelationManager relationManager;

    @Inject
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    private static final int DRAFT_COUNT = 1000;   // number of draft page

    /**
     * Created in the first round only; the null checks in prepareTestData reuse them afterwards.
     */
    private ConfluenceUser user1;
    private ConfluenceUser user2;
    private Space space;
    private Page testPage;
    private Page relatedPage;

    private void prepareTestData(int draftCount) {
        // Random names give every call new relation descriptors, so relations added in one round
        // stay apart from those of earlier rounds.
        RelationDescriptor content2ContentRelationDescriptor =
                new NamedRelationDescriptor(UUID.randomUUID().toString(), Content.class, Content.class);
        RelationDescriptor user2ContentRelationDescriptor =
                new NamedRelationDescriptor(UUID.randomUUID().toString(), User.class, Content.class);
        RelationDescriptor user2UserRelationDescriptor =
                new NamedRelationDescriptor(UUID.randomUUID().toString(), User.class, User.class);
        // REQUIRES_NEW commits this data in its own transaction, independent of any transaction
        // already open on the thread, before removeStaleSharedDrafts runs.
        TransactionDefinition transactionDefinition = new DefaultTransactionAttribute(
                TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionTemplate transactionTemplate = new TransactionTemplate(getTransactionManager(), transactionDefinition);

        transactionTemplate.execute(status -> {
            if (user1 == null) {
                confluenceUserDao.create(new ConfluenceUserImpl("test1", "test 1", "test1@g.c"));
                user1 = confluenceUserDao.findByUsername("test1");
            }
            if (user2 == null) {
                confluenceUserDao.create(new ConfluenceUserImpl("test2", "test 1", "test2@g.c"));
                user2 = confluenceUserDao.findByUsername("test2");
            }

            // Makes user1 the current user on this thread for the saves that follow.
            AuthenticatedUserThreadLocal.set(user1);

            // Saves that use this context skip notifications and events and update the last
            // modifier.
            SaveContext saveContext = DefaultSaveContext.builder()
                    .suppressNotifications(true)
                    .updateLastModifier(true)
                    .suppressEvents(true)
                    .build();

            if (space == null) {
                space = createAndSaveSpace("TEST");
            } else {
                // The space object comes from an earlier round's transaction, so its state is
                // re-read from the database in this session before use.
                sessionFactory.getCurrentSession().refresh(space);
            }

            if (testPage == null) {
                // createAndSavePage has already saved it with a default context; it is saved again
                // here with the suppressing context.
                testPage = createAndSavePage("page", space);
                pageManager.saveContentEntity(testPage, saveContext);
            } else {
                sessionFactory.getCurrentSession().refresh(testPage);
            }

            if (relatedPage == null) {
                relatedPage = createAndSavePage("related page", space);
                pageManager.saveContentEntity(relatedPage, saveContext);
            } else {
                sessionFactory.getCurrentSession().refresh(relatedPage);
            }

            // Each draft is saved with the draft context and related from user1 and from the
            // related page. The user1-to-user2 relation is added in every iteration, so 1000
            // iterations give 1000 drafts and 3000 addRelation calls.
            for (int i = 0; i < draftCount; i++) {
                Page draftPage = createDraft("draftpage-" + i, testPage);
                pageManager.saveContentEntity(draftPage, DefaultSaveContext.DRAFT);
                relationManager.addRelation(user1, draftPage, user2ContentRelationDescriptor);
                relationManager.addRelation(relatedPage, draftPage, content2ContentRelationDescriptor);
                relationManager.addRelation(user1, user2, user2UserRelationDescriptor);
            }

            pageManager.saveContentEntity(testPage, saveContext);

            return draftCount;
        });
    }

    /**
     * The draft takes the page's space when the page has one, points back to the page as its
     * original version and is marked with status "draft".
     */
    private Page createDraft(String pageTitle, Page page) {
        Page draft = new Page();
        draft.setTitle(pageTitle);

        if (page.getSpace() != null) {
            draft.setSpace(page.getSpace());
        }
        draft.setOriginalVersionPage(page);
        draft.setContentStatus("draft");
        return draft;
    }

    /**
     * Only the key is set, and the space is saved straight through the Hibernate session rather
     * than through a manager.
     */
    private Space createAndSaveSpace(String spaceKey) {
        Space space = new Space();
        space.setKey(spaceKey);
        sessionFactory.getCurrentSession().save(space);
        return space;
    }

    private Page createAndSavePage(String pageTitle, Space space) {
        Page page = new Page();
        page.setTitle(pageTitle);
        page.setSpace(space);
        pageManager.saveContentEntity(page, DefaultSaveContext.builder().build());
        return page;
    }

    @Test
    @BenchmarkOptions(benchmarkRounds = 5, warmupRounds = 1)
    public void testRemoveStaleSharedDraftsBenchmarking() {

        prepareTestData(DRAFT_COUNT);

        // Returns the number of drafts removed. Each round creates DRAFT_COUNT new drafts, so the
        // assertion holds in every round only if each call removes just that round's 1000 drafts.
        int deleteCount = pageManager.removeStaleSharedDrafts();

        MatcherAssert.assertThat("Should delete all stale drafts", deleteCount, Is.is(DRAFT_COUNT));
    }

}
