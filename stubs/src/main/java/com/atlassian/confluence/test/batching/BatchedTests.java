// Stand-in for the wiki server's test batching annotation: which packages and class names a batch runs.
package com.atlassian.confluence.test.batching;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BatchedTests {
    String[] basePackages();

    /** Simple class names to run; '*' matches any run of characters. */
    String includeTestPattern();
}
