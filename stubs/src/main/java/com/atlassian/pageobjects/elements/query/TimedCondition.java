// Stand-in for the page-objects library's timed condition: a timed query that is met when true.
package com.atlassian.pageobjects.elements.query;

@FunctionalInterface
public interface TimedCondition extends TimedQuery<Boolean> {
    @Override
    default boolean accepts(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
