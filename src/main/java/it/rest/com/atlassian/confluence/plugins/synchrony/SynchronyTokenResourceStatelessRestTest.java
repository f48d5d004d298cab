/*
 * Integration tests for rest/synchrony/1.0/token/{id}/generate, checking who may get an editing
 * token for a single fixture page. The fixtures create three default-group users and a space where
 * one user holds every space permission and another only view and edit; the page is authored by
 * the first user. Before each test the auth context is cleared and the third user is removed from
 * the default users group. After each test the context is cleared again, so anonymous requests
 * send no credentials. The anonymous cases switch global anonymous access and the space's
 * anonymous permissions through an admin RPC session.
 */
package it.rest.com.atlassian.confluence.plugins.synchrony;

import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessRestTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.properties.TestProperties.DEFAULT_USERS_GROUP;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessRestTestRunner.class)
public class SynchronyTokenResourceStatelessRestTest {
    private final static String TITLE = "Token test page";

    /**
     * Admin RPC client used to change group membership, global anonymous access and space
     * permissions.
     */
    @Inject
    private static ConfluenceRpcClient rpc;

    @Inject
    private static AuthenticatedWebResourceProvider restClientProvider;

    @Fixture
    private static UserFixture fullPermissionUser = userFixture()
            .existingGroup(DEFAULT_USERS_GROUP)
            .build();
    @Fixture
    private static UserFixture editPermissionUser = userFixture()
            .existingGroup(DEFAULT_USERS_GROUP)
            .build();
    /**
     * Granted nothing in the space, and setUp also takes it out of the default users group, so it
     * has no grant either directly or through that group.
     */
    @Fixture
    private static UserFixture noPermissionUser = userFixture()
            .existingGroup(DEFAULT_USERS_GROUP)
            .build();

    /**
     * fullPermissionUser receives every SpacePermission value, while editPermissionUser gets only
     * VIEW and PAGE_EDIT, the pair the token tests expect to be enough.
     */
    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .keyPrefix("TokenGenerationTest")
            .permission(fullPermissionUser, SpacePermission.values())
            .permission(editPermissionUser, SpacePermission.VIEW, SpacePermission.PAGE_EDIT)
            .build();

    @Fixture
    private static PageFixture page = PageFixture.pageFixture()
            .author(fullPermissionUser)
            .title(TITLE)
            .content("contents")
            .space(space)
            .build();

   /**
    * Clearing first means no credentials carry over from an earlier test, whatever order the tests
    * run in.
    */
   @Before
    public void setUp() {
       restClientProvider.clearAuthContext();
       rpc.getAdminSession().getUserComponent()
                .removeUserFromGroup(noPermissionUser.get().getUsername(), DEFAULT_USERS_GROUP);
   }

    /**
     * Without this, the next test could send this test's credentials even when it intends to be
     * anonymous.
     */
    @After
    public void teardown () {
        restClientProvider.clearAuthContext();
    }

    /**
     * View and edit are expected to yield a 200; only the presence of the synchronyToken text is
     * checked, not its value.
     */
    @Test
    public void LoginUserCanGenerateTokenForAccessiblePage() {
        ClientResponse response = getTokenGenerationResponse(page, editPermissionUser);
        try {
            assertEquals(200, response.getStatus());
            assertTrue(response.getEntity(String.class).contains("synchronyToken"));
        } finally {
            response.close();
        }
    }

    /**
     * A logged-in user without access is expected to get 401 here, not 403.
     */
    @Test
    public void LoginUserCanNotGenerateTokenForInaccessiblePage() {
        ClientResponse response = getTokenGenerationResponse(page, noPermissionUser);
        try {
            assertEquals(401, response.getStatus());
        } finally {
            response.close();
        }
    }

    /**
     * Revoking in finally restores the locked-down state even if an assertion fails, so the later
     * anonymous test is not affected.
     */
    @Test
    public void AnonymousUserCanGenerateTokenForPageWhenGlobalAndSpaceAnonymousEditEnabled() {
        grantAnonymousPermission();
        ClientResponse response = getTokenGenerationResponse(page, null);
        try {
            assertEquals(200, response.getStatus());
            assertTrue(response.getEntity(String.class).contains("synchronyToken"));
        } finally {
            response.close();
            revokeAnonymousPermission();
        }
    }

    /**
     * Revokes first so the 401 does not depend on state left by another test.
     */
    @Test
    public void AnonymousUserCanNotGenerateTokenForPageWhenGlobalOrSpaceAnonymousEditDisabled() {
        revokeAnonymousPermission();
        ClientResponse response = getTokenGenerationResponse(page, null);
        try {
            assertEquals(401, response.getStatus());
        } finally {
            response.close();
        }
    }

    private static void restLoginAs(UserFixture user) {
        restClientProvider.setAuthContext(user.get().getUsername(), user.get().getPassword().toCharArray());
    }

    /**
     * Resolves the fixture to its numeric id; for example id 12345 gives
     * rest/synchrony/1.0/token/12345/generate.
     */
    private ClientResponse getTokenGenerationResponse(PageFixture page, @Nullable UserFixture user) {
        return getTokenGenerationResponse(page.get().getId().asLong(), user);
    }

    /**
     * A null user sends no credentials, because setUp has already cleared the auth context.
     */
    private ClientResponse getTokenGenerationResponse(Long contentId, @Nullable UserFixture user) {
        if (user != null) {
            restLoginAs(user);
        }
        return getWebResourceForTokenGeneration(contentId).get(ClientResponse.class);
    }

    private WebResource getWebResourceForTokenGeneration(Long contentId) {
        return restClientProvider.newRestWebResource()
                .path("rest/synchrony/1.0/token/" + contentId + "/generate");
    }

    /**
     * Three grants: global anonymous access, then VIEW and PAGE_EDIT for anonymous users in the
     * fixture space.
     */
    private void grantAnonymousPermission() {
        rpc.getAdminSession().getSystemComponent().enableAnonymousAccess();
        rpc.getAdminSession().getPermissionsComponent().grantAnonymousPermission(SpacePermission.VIEW, space.get());
        rpc.getAdminSession().getPermissionsComponent().grantAnonymousPermission(SpacePermission.PAGE_EDIT, space.get());
    }

    /**
     * Undoes the same three grants as grantAnonymousPermission, in the same order.
     */
    private void revokeAnonymousPermission() {
        rpc.getAdminSession().getSystemComponent().disableAnonymousAccess();
        rpc.getAdminSession().getPermissionsComponent().revokeAnonymousPermission(SpacePermission.VIEW, space.get());
        rpc.getAdminSession().getPermissionsComponent().revokeAnonymousPermission(SpacePermission.PAGE_EDIT, space.get());
    }
}
