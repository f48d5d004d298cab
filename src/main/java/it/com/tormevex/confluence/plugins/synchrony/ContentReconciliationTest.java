/*
 * Checks what text a page ends up showing when edits, publishes and outside REST updates happen
 * across collaborative-editing modes. Each test is a string of op characters: '-' moves to the
 * next mode, 'E' types text, 'P' publishes and 'X' changes the published page through REST. A
 * State replays the ops in one browser while keeping the set of texts that would count as correct.
 * The final view text must match one of them. Each string runs twice, once with each check suffix,
 * and the whole class is marked @Ignore.
 */
package it.com.tormevex.confluence.plugins.synchrony;

import com.atlassian.confluence.api.model.Expansions;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.confluence.webdriver.pageobjects.page.user.DraftsPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

@Ignore
@RunWith(ConfluenceStatelessTestRunner.class)
public class ContentReconciliationTest extends AbstractSynchronyTest {
    @Inject
    private static ConfluenceTestedProduct product;

    @Fixture
    private static UserFixture user = UserFixture.userFixture().build();

    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .build();

    @Before
    public void setUp() {
        // Forces the editing features back to the legacy settings before each test; State also
        // activates LEGACY when it is created.
        Mode.LEGACY.activate();
        setWindowSizeAndPosition(product, new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT), new Point(0, 0));
    }

    // Enum representing the current collaborative editing mode.
    // Handles activating and iterating between them.
    // Each mode specifies interesting sub-combinations of operations.
    private enum Mode {
        // Classic editor without collab editing. (Ignores External changes.)
        LEGACY(AbstractSynchronyTest::disableCollaborativeEditing,
                "P",
                "0"),

        // Collab editor with drafts and live editing.
        ON(AbstractSynchronyTest::enableCollaborativeEditing,
           "E",
           "P",
           "PE",
           "X",
           "0"),

        // Collab editor with drafts but no live editing.
        OFF(AbstractSynchronyTest::enableLimitedMode,
            "E",
            "P",
            "PE",
            "0"),

        // Collab editor with drafts and live editing.
        // Simulate exit into external editor.
        END(AbstractSynchronyTest::enableCollaborativeEditing,
            "X",
            "PX",
            "EPX",
            "0"),

        // Keeps the settings of the previous mode.
        CHECK(() -> {});

        /**
         * Switches the site dark features for this mode; CHECK's is empty, so the previous mode's
         * settings stay.
         */
        final Runnable activate;
        /**
         * Op fragments combined only by everything(); the named tests do not read them.
         */
        final String[] interestingOpGroups;

        Mode(Runnable activate, String... interestingOpGroups) {
            this.activate = activate;
            this.interestingOpGroups = interestingOpGroups;
        }

        Mode activate() {
            activate.run();
            return this;
        }

        /**
         * Advances cyclically and activates the new mode: from CHECK (ordinal 4), (4 + 1) % 5 = 0
         * gives LEGACY. With "P---" plus "-EP", P runs in LEGACY, the dashes step through ON, OFF,
         * END and CHECK, and E and P run in CHECK under END's settings.
         */
        Mode next() {
            final Mode next = Mode.values()[(ordinal() + 1) % values().length];
            next.activate();
            return next;
        }
    }

    @Test
    public void test1() {
        test("P---");
    }

    @Test
    public void test2() {
        test("P---X");
    }

    @Test
    public void test3() {
        test("P--P-");
    }

    @Test
    public void test4() {
        test("P--E-");
    }

    @Test
    public void test5() {
        test("P-X--");
    }

    @Test
    public void test6() {
        test("P-E--");
    }

    @Test
    public void test7() {
        test("P-X-E-");
    }

    @Test
    public void test8() {
        test("P-E-E-");
    }

    @Test
    public void test9() {
        test("P-X-PE-");
    }

    @Test
    public void test10() {
        test("P-E-PE-");
    }

    @Test
    public void test11() {
        test("P-X--X");
    }

    // See CONFDEV-42151
    @Test
    @Ignore("CONFDEV-42151")
    public void test12() {
        test("P-E--X");
    }

    @Test
    public void test13() {
        test("P-X-E-X");
    }

    @Test
    public void test14() {
        test("P-E-E-X");
    }

    @Test
    public void test15() {
        test("P-X-PE-X");
    }

    @Test
    public void test16() {
        test("P-E-PE-X");
    }

    @Test
    public void test17() {
        test("-PE--");
    }

    @Test
    public void test18() {
        test("-PE--PX");
    }

    @Test
    public void test19() {
        test("-PE-E-");
    }

    @Test
    public void test20() {
        test("-PE-PE-");
    }

    @Test
    public void test21() {
        test("-PE-E-X");
    }

    @Test
    public void test22() {
        test("-PE-PE-X");
    }

    @Test
    public void test23() {
        test("P-E-E-PX");
    }

    // Runs every combination of the modes' interesting operation groups.
    @Test
    @Ignore("You can run this locally during development, but this will test > 100 permutations which will slow our builds down if enabled.")
    public void everything() {
        // 2 LEGACY × 5 ON × 4 OFF × 4 END groups give 160 strings. Each has three dashes, so its
        // groups fall in LEGACY, ON, OFF and END, for example "P-X-0-PX".
        final List<String> list = new ArrayList<>();

        for (String l : Mode.LEGACY.interestingOpGroups) {
            for (String on : Mode.ON.interestingOpGroups) {
                for (String off : Mode.OFF.interestingOpGroups) {
                    for (String end : Mode.END.interestingOpGroups) {
                        list.add(String.join("-", l, on, off, end));
                    }
                }
            }
        }

        // Of the 160 strings, those with an X but no P are dropped, and so is "0-0-0-0". A '0'
        // matches no case in doOp, so it only advances the counter.
        list.stream()
                .filter(test -> test.contains("P") || !test.contains("X")) // "P" is a precondition for "X".
                .filter(test -> !test.equals("0-0-0-0")) // Not interesting to test expect(nothing) === actual(nothing).
                .forEach(this::test);
    }

    /**
     * The two suffixes end the run differently. "-EP" moves to CHECK, edits and publishes, while
     * "-PEP" publishes before and after the edit; each gets a fresh State.
     */
    private void test(final String test) {
        test(test, "-EP");
        test(test, "-PEP");
    }

    private void test(final String test, final String check) {
        final State state = new State();
        doOps(test, state, check);
        check(test, state, check);
    }

    private void doOps(final String test, final State state, final String check) {
        // The ops and the check suffix form one sequence, so the suffix runs in whatever state the
        // test ops left behind.
        for (char op : (test + check).toCharArray()) {
            state.doOp(op);
        }
    }

    private void check(String test, State state, String check) {
        // Both check suffixes end with 'P', so pageObject is the page returned by save and is read
        // as a ViewPage.
        final String content = ((ViewPage)state.pageObject).getMainContent().getText();
        // convert from future state (including expectations because unpublished changes are already applied) to
        // current state:
        state.expectedContent = state.expectedContent.stream().map(s -> s.replace("$", "")).collect(Collectors.toSet());
        // Passes when the visible text equals any one of the candidates.
        Assert.assertThat("TEST FAILED!!! Operations tested: " + test + ":" + check + ".", state.expectedContent, Matchers.hasItem(content));
    }

    class State {
        /**
         * Last op character; getContent puts it in the typed text, and prepareForEditOrPublish
         * checks it after creating a page.
         */
        char op;
        /**
         * Incremented before each op runs, so the typed text carries the op's position and stays
         * unique.
         */
        int opCounter = 0;
        Mode mode = Mode.LEGACY.activate();
        /**
         * Null until the first edit or publish creates the page; REST lookup and draft resumption
         * find the page by it.
         */
        String title;
        /**
         * Text last published plus any external additions; empty means the page was never
         * published, which changes how pages are opened and left.
         */
        String publishedContent = "";
        /**
         * Candidate final texts. In each one, '$' marks where published text ends and unpublished
         * edits begin; it starts as a single empty candidate.
         */
        Set<String> expectedContent = Collections.singleton("");
        ConfluenceAbstractPage pageObject;

        void doOp(char op) {
            this.op = op;
            opCounter++;

            // No default branch, so characters other than the four listed have no effect.
            switch (op) {
                case '-':
                    nextMode();
                    break;

                case 'E':
                    edit();
                    break;

                case 'P':
                    publish();
                    break;

                case 'X':
                    externalChange();
                    break;
            }
        }

        /**
         * Leaves the editor, switches the dark features, then reloads so the page picks up the new
         * mode.
         */
        private void nextMode() {
            prepareForNextMode();
            mode = mode.next();
            reload();
        }

        /**
         * Typed text goes at the end of the body and is appended to every candidate, after any '$'
         * marker.
         */
        private void edit() {
            prepareForEditOrPublish();
            final EditorPage editorPage = (EditorPage)pageObject;

            final String additionalContent = getContent();
            editorPage.getEditor().getContent().placeCursorAtEnd("body");
            editorPage.getEditor().getContent().type(additionalContent);
            // For example, "A$" becomes "A$E ON 3____".
            expectedContent = expectedContent.stream().map(s -> s + additionalContent).collect(Collectors.toSet());
        }

        /**
         * Records the editor's rendered text as the new published text before saving. All text is
         * then published, so each old marker is removed and a new one added at the end.
         */
        private void publish() {
            prepareForEditOrPublish();
            final EditorPage editorPage = (EditorPage)pageObject;

            publishedContent = editorPage.getEditor().getContent().getRenderedContent().getTextTimed().now();
            expectedContent = expectedContent.stream().map(s -> s.replace("$", "")).map(s -> s + "$").collect(Collectors.toSet());
            pageObject = editorPage.save();
        }

        /**
         * Skipped until something is published, since only a published page is changed through
         * REST.
         */
        private void externalChange() {
            if (publishedContent.isEmpty()) {
                return;
            }

            final String ec = getContent();
            final Content content = restClient.createSession(user.get()).contentService()
                    .find(Expansions.of("version", "body.storage").toArray()).withTitle(title).fetchOrNull();
            // The update needs the next version built from the fetched one.
            final Version version = content.getVersion().nextBuilder().build();
            // The new body is the known published text with the external text added, in one
            // paragraph.
            final Content editedContent = Content.builder(content).body("<p>" + publishedContent + ec + "</p>", ContentRepresentation.STORAGE).version(version).build();
            restClient.createSession(user.get()).contentService().update(editedContent);
            publishedContent += ec;
            // An outside change may land before the unpublished edits or after them, so each
            // candidate yields both. With "A$B" and added text "C", the results are "AC$B" and
            // "ABC$".
            expectedContent = expectedContent.stream().flatMap(s -> Stream.of(s, s.replace("$", "") + "$"))
                    .map(s -> s.replace("$", ec + "$")).collect(Collectors.toSet());
        }

        /**
         * For example, the sixth op 'E' in mode CHECK types "E CHECK 6____", since the enum prints
         * its name.
         */
        private String getContent() {
            return op + " " + mode + " " + opCounter + "____";
        }

        /**
         * Already editing: nothing to do. No page yet: create one, and for 'P' type text first so
         * the publish has content. Page never published: reopen its draft from the drafts page.
         * Viewing a published page: open the editor.
         */
        private void prepareForEditOrPublish() {
            if (pageObject instanceof EditorPage) {
                return;
            }

            if (title == null) {
                pageObject = create();

                if (op == 'P') {
                    edit();
                }
            }
            else if (publishedContent.isEmpty()) {
                DraftsPage draftsPage = product.visit(DraftsPage.class);
                pageObject = draftsPage.resumeDraftForContent(title);
            }
            else if (pageObject instanceof ViewPage) {
                pageObject = ((ViewPage) pageObject).edit();
            }
        }

        private CreatePage create() {
            final CreatePage createPage = product.loginAndCreatePage(user.get(), space.get());
            // The nanosecond clock gives each run's page a distinct title, which later lookups
            // depend on.
            title = "Page " + System.nanoTime();
            createPage.setTitle(title);
            return createPage;
        }

        /**
         * Only acts when in the editor. An unpublished page has no view page, so the editor is
         * cancelled and pageObject cleared. A published page returns to its view, which waits for
         * the editor resources to preload.
         */
        private void prepareForNextMode() {
            if (pageObject instanceof EditorPage) {
                if (publishedContent.isEmpty()) {
                    ((EditorPage) pageObject).getEditor().clickCancel();
                    pageObject = null;
                }
                else {
                    pageObject = ((EditorPage) pageObject).cancel();
                    ((ViewPage) pageObject).waitUntilEditorResourcesArePreloaded();
                }
            }
        }

        /**
         * A published page on view is reopened by its id so the new mode takes effect; any other
         * state just refreshes the browser.
         */
        private void reload() {
            if (pageObject instanceof ViewPage && !publishedContent.isEmpty()) {
                pageObject = product.viewPage(String.valueOf(((ViewPage) pageObject).getPageId()));
                ((ViewPage) pageObject).waitUntilEditorResourcesArePreloaded();
            }
            else {
                product.refresh();
            }
        }
    }
}
