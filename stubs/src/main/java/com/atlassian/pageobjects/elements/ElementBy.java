// Stand-in for the page-objects library's annotation that has the binder inject a page element by locator.
package com.atlassian.pageobjects.elements;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ElementBy {
    String className();
}
