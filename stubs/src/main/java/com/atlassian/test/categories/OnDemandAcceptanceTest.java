// Stand-in for the test-categories library's JUnit category of acceptance tests run on hosted instances.
package com.atlassian.test.categories;

public interface OnDemandAcceptanceTest {
}
