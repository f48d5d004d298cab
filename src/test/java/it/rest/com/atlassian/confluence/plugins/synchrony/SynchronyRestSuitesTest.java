/*
 * Runs the Synchrony config-status and token REST suites, failing unless each passes with at least
 * one test run.
 */
package it.rest.com.atlassian.confluence.plugins.synchrony;

import org.junit.Test;

import static standin.wiki.Suites.assertPasses;

public class SynchronyRestSuitesTest {
    @Test
    public void configStatusSuitePasses() {
        assertPasses(SynchronyConfigResourceStatelessRestTest.class);
    }

    @Test
    public void tokenSuitePasses() {
        assertPasses(SynchronyTokenResourceStatelessRestTest.class);
    }
}
