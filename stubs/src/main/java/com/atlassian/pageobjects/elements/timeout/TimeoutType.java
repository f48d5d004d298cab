// Stand-in for the page-objects library's timeout kinds, which a query's timeouts are looked up by.
package com.atlassian.pageobjects.elements.timeout;

public enum TimeoutType {
    DEFAULT
}
