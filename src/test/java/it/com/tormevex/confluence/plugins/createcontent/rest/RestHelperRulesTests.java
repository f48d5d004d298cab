/*
 * Checks three rules that SpaceBlueprintsRestHelper follows: context values are sent as strings, a
 * null user adds no credentials to the request, and an error answer becomes a
 * UniformInterfaceException. The first two send their requests to a local HttpServer, which stores
 * the last request's query and body in static fields and answers 200 with "{}". The third uses the
 * running server at base URL 1.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.TestProperties;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.rest.SpaceBlueprintEntity;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.wiki.Wiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the REST helpers rest on; the request rules are read off a recording server on 127.0.0.1. */
public class RestHelperRulesTests {
    private static HttpServer recorder;
    /**
     * Each request overwrites these fields, so a test reads them right after the call it made.
     * Query is null when the request URI has no query part.
     */
    private static String query;
    private static String body;

    @BeforeClass
    public static void record() throws Exception {
        // Port 0 lets the system pick a free port, and recorded() reads that port back.
        recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            body = new String(exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length 2 is the byte count of the "{}" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        recorder.start();
    }

    @AfterClass
    public static void stop() {
        recorder.stop(0);
    }

    private static SpaceBlueprintsRestHelper recorded() {
        return new SpaceBlueprintsRestHelper("http://127.0.0.1:" + recorder.getAddress().getPort());
    }

    @Test
    public void contextValuesAreSentAsStrings() throws Exception {
        // The context map holds the Integer 5 and the Boolean true, but in the sent JSON they must
        // be the strings "5" and "true".
        recorded().createSpace("CTX", "Context", "", UUID.randomUUID(), Map.of("count", 5, "flag", true), User.ADMIN);
        JSONObject context = new JSONObject(body).getJSONObject("context");
        assertEquals("5", context.get("count"));
        assertEquals("true", context.get("flag"));
    }

    @Test
    public void aRequestWithNoUserCarriesNoCredentials() {
        recorded().getSpaceBlueprint(UUID.randomUUID(), null);
        // Null means the request had no query part at all, so no os_username or other credential
        // was sent.
        assertNull(query);
        recorded().getSpaceBlueprint(UUID.randomUUID(), User.ADMIN);
        assertTrue(query.contains("os_username=admin"));
    }

    @Test
    public void anErrorAnswerBecomesAnExceptionWithTheServersCodeAndMessage() {
        SpaceBlueprintsRestHelper helper = new SpaceBlueprintsRestHelper(TestProperties.getBaseUrl(1));
        SpaceBlueprintEntity entity = new SpaceBlueprintEntity();
        entity.moduleCompleteKey = "example.plugin:locked-space";
        helper.createSpaceBlueprint(entity, User.ADMIN);
        Wiki.get().addUser("nonadmin", "nonadmin-pw");
        try {
            helper.enableSpaceBlueprint(entity.moduleCompleteKey, new User("nonadmin", "nonadmin-pw", "N", "n@example.com"));
            // fail() throws an AssertionError, which the catch below does not take, so the test
            // fails if enabling the blueprint succeeds.
            fail();
        } catch (UniformInterfaceException e) {
            assertEquals(403, e.getResponse().getStatus());
            // The expected message is "Error code: 403", a blank line, then the server's text.
            // Because "." does not match a newline, that text must be a single line that contains
            // the user's name.
            assertTrue(e.getMessage(), e.getMessage().matches("Error code: 403\n\n.*nonadmin.*"));
        }
    }
}
