package it.com.tormevex.confluence.plugins.createcontent.harness;

import com.atlassian.confluence.test.batching.BatchedTests;
import com.atlassian.confluence.test.batching.TestBatchRunner;

import org.junit.runner.RunWith;

/**
 * Runs every class in both packages whose name ends in "Test". Names ending in "Tests", this class
 * included, are left out.
 */
@RunWith(TestBatchRunner.class)//Batching framework runner
@BatchedTests(
        basePackages = {"it.rest.com.atlassian.confluence.plugins.createcontent", "it.com.tormevex.confluence.plugins.createcontent"},
        //Only test classes matching this pattern are included
        includeTestPattern = "*Test"
)
public class CreateContentBatchedTests {
}
