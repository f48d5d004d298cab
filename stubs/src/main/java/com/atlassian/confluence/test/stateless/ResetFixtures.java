// Stand-in for the wiki server's test library annotation: names the fixtures to recreate before a test.
package com.atlassian.confluence.test.stateless;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResetFixtures {
    String[] value();
}
