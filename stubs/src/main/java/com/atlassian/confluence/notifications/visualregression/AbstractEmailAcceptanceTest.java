// Stand-in for the wiki server's email acceptance test base: RPC helper, captured mail, logins,
// test data and mail pattern assertions.
package com.atlassian.confluence.notifications.visualregression;

import com.atlassian.confluence.it.TestData;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.mail.MailServer;
import com.atlassian.confluence.it.rpc.WikiRpc;
import com.atlassian.confluence.notifications.content.EmailPatternAssertions;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;

import standin.wiki.FileMail;
import standin.wiki.NewSpace;
import standin.wiki.Wiki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Each test runs in a fresh test space, which the admin may fully use; tearDown removes it and the test users
 * and restores the site features and anonymous access.
 */
public abstract class AbstractEmailAcceptanceTest {
    protected final WikiRpc rpc = new WikiRpc();
    private final MailServer mail = new MailServer();
    private final Logins logins = new Logins();
    private final EmailPatternAssertions emailPatternAssertions = new EmailPatternAssertions();
    private final List<String> users = new ArrayList<>();
    private Set<String> siteFeatures;
    private boolean anonymousAccess;

    @Before
    public void setUp() throws Exception {
        Wiki wiki = Wiki.get();
        siteFeatures = Set.copyOf(wiki.siteFeatures);
        anonymousAccess = wiki.anonymousAccess;
        NewSpace.create(Wiki.ADMIN, getData().space.getKey(), getData().space.getKey(), true);
    }

    @After
    public void tearDown() throws Exception {
        Wiki wiki = Wiki.get();
        wiki.removeSpace(getData().space.getKey());
        users.forEach(wiki::removeUser);
        wiki.anonymousAccess = anonymousAccess;
        wiki.siteFeatures.retainAll(siteFeatures);
        wiki.siteFeatures.addAll(siteFeatures);
    }

    protected TestData getData() {
        return new TestData();
    }

    protected MailServer getMail() {
        return mail;
    }

    protected Logins logins() {
        return logins;
    }

    protected EmailPatternAssertions getEmailPatternAssertions() {
        return emailPatternAssertions;
    }

    protected String getBaseUrl() {
        return Wiki.get().baseUrl;
    }

    /** A new user of the server, in its users group. */
    protected User createTestUser() {
        UserWithDetails user = UserFixture.userFixture().existingGroup(Wiki.USERS_GROUP).get();
        users.add(user.getUsername());
        return new User(user.getUsername(), user.getPassword(), user.getDisplayName(), user.getEmail());
    }

    /** The mail came through the server's notifications API. */
    protected void verifyCorrectAPIHeader(MimeMessage message) throws MessagingException {
        assertArrayEquals(new String[] {FileMail.API}, message.getHeader(FileMail.API_HEADER));
    }

    /** The message's HTML. */
    protected String getBody(MimeMessage message) throws MessagingException, IOException {
        return (String) message.getContent();
    }

    /** The browser session, which the suites only log in. */
    public static class Logins {
        /** The user the browser session is logged in as, or null. */
        public static volatile String browserUser;

        public void logInFast(User user) {
            assertNotNull("Bad credentials for " + user.getName(), Wiki.get().userFor(user.getName(), user.getPassword()));
            browserUser = user.getName();
        }
    }
}
