// Stand-in for the page-objects library's timed query: a value read afresh on every call, with a timeout.
package com.atlassian.pageobjects.elements.query;

import java.util.concurrent.TimeUnit;

@FunctionalInterface
public interface TimedQuery<T> {
    T now();

    default long defaultTimeout() {
        return Queries.DEFAULT_TIMEOUT;
    }

    /** Whether a value ends the wait of {@link #by}. */
    default boolean accepts(T value) {
        return value != null;
    }

    /** Re-reads the value until it is accepted or the timeout passes, and returns the last one read. */
    default T by(long timeout, TimeUnit unit) {
        return Queries.poll(this, this::accepts, unit.toMillis(timeout));
    }

    default T byDefaultTimeout() {
        return by(defaultTimeout(), TimeUnit.MILLISECONDS);
    }
}
