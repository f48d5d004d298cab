// Stand-in for the wiki server's editor of a new blog post.
package com.atlassian.confluence.webdriver.pageobjects.page.content;

public class CreateBlog extends EditorPage {
}
