// Stand-in for the page-objects library's poller: waits until a timed query matches, or fails.
package com.atlassian.pageobjects.elements.query;

import java.time.Duration;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.StringDescription;
import org.openqa.selenium.WebDriverException;

public final class Poller {
    private Poller() {
    }

    public static Duration by(long timeoutMillis) {
        return Duration.ofMillis(timeoutMillis);
    }

    public static void waitUntilTrue(TimedQuery<Boolean> condition) {
        waitUntil(null, condition, Matchers.is(true));
    }

    public static void waitUntilTrue(String message, TimedQuery<Boolean> condition) {
        waitUntil(message, condition, Matchers.is(true));
    }

    public static void waitUntilFalse(TimedQuery<Boolean> condition) {
        waitUntil(null, condition, Matchers.is(false));
    }

    public static void waitUntilFalse(String message, TimedQuery<Boolean> condition) {
        waitUntil(message, condition, Matchers.is(false));
    }

    public static <T> void waitUntilEquals(T expected, TimedQuery<T> query) {
        waitUntil(null, query, Matchers.equalTo(expected));
    }

    public static <T> void waitUntil(TimedQuery<T> query, Matcher<? super T> matcher) {
        waitUntil(null, query, matcher);
    }

    public static <T> void waitUntil(String message, TimedQuery<T> query, Matcher<? super T> matcher) {
        waitUntil(message, query, matcher, by(query.defaultTimeout()));
    }

    public static <T> void waitUntil(String message, TimedQuery<T> query, Matcher<? super T> matcher, Duration timeout) {
        String waited = (message == null ? "" : message + ": ") + "waited " + timeout.toMillis()
                + " ms for a value " + StringDescription.toString(matcher);
        T value;
        try {
            value = Queries.poll(query, matcher::matches, timeout.toMillis());
        } catch (WebDriverException e) {
            throw new AssertionError(waited + ", but reading it failed: " + e.getMessage(), e);
        }
        if (!matcher.matches(value)) {
            throw new AssertionError(waited + ", but the last value was <" + value + ">");
        }
    }
}
