// Stand-in for the wiki server's rendered page content, read as text.
package com.atlassian.confluence.webdriver.pageobjects.component;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;

public class RenderedContent {
    private final PageElement element;

    public RenderedContent(PageElement element) {
        this.element = element;
    }

    public TimedQuery<String> getTextTimed() {
        return element.timed().getText();
    }
}
