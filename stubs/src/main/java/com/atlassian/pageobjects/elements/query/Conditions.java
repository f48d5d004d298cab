// Stand-in for the page-objects library's condition factory.
package com.atlassian.pageobjects.elements.query;

import java.util.function.Supplier;

public final class Conditions {
    private Conditions() {
    }

    public static TimedCondition forSupplier(Supplier<Boolean> supplier) {
        return supplier::get;
    }
}
