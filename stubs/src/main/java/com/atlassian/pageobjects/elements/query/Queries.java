// Stand-in for the page-objects library's query factory, and the polling loop behind every wait.
package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.openqa.selenium.WebDriverException;

public final class Queries {
    static final long DEFAULT_TIMEOUT = 10000;
    private static final long INTERVAL = 100;

    private Queries() {
    }

    public static <T> TimedQuery<T> forSupplier(ToLongFunction<TimeoutType> timeouts, Supplier<T> supplier) {
        long timeout = timeouts.applyAsLong(TimeoutType.DEFAULT);
        return new TimedQuery<T>() {
            @Override
            public T now() {
                return supplier.get();
            }

            @Override
            public long defaultTimeout() {
                return timeout;
            }
        };
    }

    /**
     * Reads the query until done accepts a value or timeoutMillis pass; returns the last value. A
     * browser error counts as no value yet, and is thrown if it is still the outcome at the timeout.
     */
    static <T> T poll(TimedQuery<T> query, Predicate<? super T> done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                T value = query.now();
                if (done.test(value) || System.currentTimeMillis() >= end) {
                    return value;
                }
            } catch (WebDriverException e) {
                if (System.currentTimeMillis() >= end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }
}
