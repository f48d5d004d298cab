// Stand-in for the page-objects library's binder: binds page objects to the stand-in browser, injecting
// their @Inject fields (browser, binder, finder) and @ElementBy page elements.
package com.atlassian.pageobjects;

import com.atlassian.pageobjects.elements.ElementBy;
import com.atlassian.pageobjects.elements.GlobalElementFinder;

import java.lang.reflect.Field;

import javax.inject.Inject;

import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

public class PageBinder {
    private final WebDriver driver;

    public PageBinder(WebDriver driver) {
        this.driver = driver;
    }

    public <P> P bind(Class<P> pageClass, Object... args) {
        try {
            P page = ConstructorUtils.invokeConstructor(pageClass, args);
            for (Class<?> c = pageClass; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Object value = field.isAnnotationPresent(ElementBy.class)
                            ? new GlobalElementFinder(driver).find(By.className(field.getAnnotation(ElementBy.class).className()))
                            : field.isAnnotationPresent(Inject.class) ? injected(field.getType()) : null;
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(page, value);
                    }
                }
            }
            // Each field is set and the page is returned. This stub calls no @Init, @WaitUntil or
            // @ValidateState methods, unlike the page-objects library's binder, which runs them
            // before returning the page.
            return page;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot bind " + pageClass, e);
        }
    }

    private Object injected(Class<?> type) {
        if (type == PageBinder.class) {
            return this;
        } else if (type == GlobalElementFinder.class) {
            return new GlobalElementFinder(driver);
        }
        return type.isInstance(driver) ? driver : null;
    }
}
