// Stand-in for the wiki server's editor of a new page.
package com.atlassian.confluence.webdriver.pageobjects.page.content;

public class CreatePage extends EditorPage {
}
