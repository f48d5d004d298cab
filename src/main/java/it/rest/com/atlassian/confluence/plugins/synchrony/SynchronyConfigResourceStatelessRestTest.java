/*
 * Integration tests for the REST endpoint rest/synchrony/1.0/config/status, run against a live
 * instance by the stateless runner, which injects the static clients and builds the user fixtures.
 * Each test picks the acting user by setting credentials on the shared restClientProvider and may
 * first toggle two site-wide dark features through an admin session. It then issues a GET and
 * checks the status code and the JSON body. The feature toggles are site state that outlives a
 * single test, so the class switches them back on once all tests have run.
 */
package it.rest.com.atlassian.confluence.plugins.synchrony;

import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.atlassian.confluence.test.BaseUrlSelector;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessRestTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.properties.TestProperties.DEFAULT_USERS_GROUP;
import static com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission.SYSTEM_ADMIN;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessRestTestRunner.class)
public class SynchronyConfigResourceStatelessRestTest {
    /**
     * Builds Jersey web resources for the instance; its auth context is shared, so each request
     * goes out as whichever user restLoginAs set last.
     */
    @Inject
    private static AuthenticatedWebResourceProvider restClientProvider;

    /**
     * Admin-session client used only to flip dark features, independent of the auth context held
     * by restClientProvider.
     */
    @Inject
    protected static ConfluenceRestClient restClient;

    @Inject
    private static BaseUrlSelector baseUrlSelector;

    /**
     * Default-group member with no extra global permission, so it exercises the refused path.
     */
    @Fixture
    private static UserFixture nonAdminFullPermissionUser = userFixture()
            .existingGroup(DEFAULT_USERS_GROUP)
            .build();

    /**
     * Same group plus SYSTEM_ADMIN, the user the status tests expect a 200 for.
     */
    @Fixture
    private static UserFixture adminUser = userFixture()
            .existingGroup(DEFAULT_USERS_GROUP)
            .globalPermission(SYSTEM_ADMIN)
            .build();

    /**
     * The response is closed in finally so the connection is released even when the assertion
     * fails.
     */
    @Test
    public void testBlockNonAdmins()  {
        ClientResponse response = getStatusResponse(nonAdminFullPermissionUser);
        try {
            assertEquals("Non 403 Status", 403, response.getStatus());
        } finally {
            response.close();
        }
    }

    /**
     * Traced case: with shared-drafts and synchrony both enabled, the body must hold exactly six
     * keys, with sharedDraftsEnabled true, sharedDraftsExplicitlyDisabled false and
     * registrationComplete true.
     */
    @Test
    public void testCollaborativeEditingEnabledResponse() throws Exception {
        enableCollaborativeEditing();
        ClientResponse response = getStatusResponse(adminUser);
        ObjectMapper mapper = new ObjectMapper();
        // The body is read into an untyped Map, so JSON booleans arrive as Boolean; a missing key
        // gives null, and the cast below then throws a NullPointerException instead of failing an
        // assertion.
        Map responseParams = mapper.readValue(response.getEntity(String.class), Map.class);
        assertEquals("Non 200 Status", 200, response.getStatus());
        assertEquals("Not right number of params", 6, responseParams.size());
        assertTrue("shared Drafts Not Enabled", (boolean) responseParams.get("sharedDraftsEnabled"));
        assertFalse("shared Drafts Explicitly Not Disabled", (boolean) responseParams.get("sharedDraftsExplicitlyDisabled"));
        assertTrue("Registration Incomplete", (boolean) responseParams.get("registrationComplete"));
    }

    /**
     * With both features disabled, only sharedDraftsEnabled is expected to flip to false; the
     * other two flags keep the values of the enabled case.
     */
    @Test
    public void testCollaborativeEditingDisabledResponse() throws Exception {
        disableCollaborativeEditing();
        ClientResponse response = getStatusResponse(adminUser);
        ObjectMapper mapper = new ObjectMapper();
        Map responseParams = mapper.readValue(response.getEntity(String.class), Map.class);
        assertEquals("Non 200 Status", 200, response.getStatus());
        assertEquals("Not right number of params", 6, responseParams.size());
        assertFalse("Shared Drafts Enabled", (boolean) responseParams.get("sharedDraftsEnabled"));
        assertFalse("Shared Drafts Explicitly Not Disabled", (boolean) responseParams.get("sharedDraftsExplicitlyDisabled"));
        assertTrue("Registration Incomplete", (boolean) responseParams.get("registrationComplete"));
    }

    /**
     * Credentials stay on the shared provider for every later request until they are replaced.
     */
    private static void restLoginAs(UserFixture user) {
        restClientProvider.setAuthContext(user.get().getUsername(), user.get().getPassword().toCharArray());
    }

    /**
     * A null user skips login, so the request uses whatever auth context the provider already
     * holds.
     */
    private ClientResponse getStatusResponse(@Nullable UserFixture user) {
        if (user != null) {
            restLoginAs(user);
        }
        return getWebResourceForStatus().get(ClientResponse.class);
    }

    /**
     * The path is resolved against the REST base resource that the provider creates.
     */
    private WebResource getWebResourceForStatus() {
        return restClientProvider.newRestWebResource()
                .path("rest/synchrony/1.0/config/status");
    }

    protected static void disableCollaborativeEditing() {
        restClient.getAdminSession().getDarkFeatureComponent().disableSiteFeature("site-wide.shared-drafts");
        restClient.getAdminSession().getDarkFeatureComponent().disableSiteFeature("site-wide.synchrony");
    }

    protected static void enableCollaborativeEditing() {
        restClient.getAdminSession().getDarkFeatureComponent().enableSiteFeatures("site-wide.shared-drafts");
        restClient.getAdminSession().getDarkFeatureComponent().enableSiteFeatures("site-wide.synchrony");
    }

    /**
     * Runs once after all tests, so the instance ends with both features on even if the disabled
     * test ran last.
     */
    @AfterClass
    public static void restoreCollaborativeEditing() {
        enableCollaborativeEditing();
    }
}
