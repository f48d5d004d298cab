// Stand-in for the wiki server's stateless test runner: builds the class's @Fixture fields into the
// stand-in server, injects its static @Inject fields and recreates the fixtures a test names.
package com.atlassian.confluence.test.stateless;

import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.atlassian.confluence.test.BaseUrlSelector;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.stateless.fixtures.AbstractFixture;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.PageBinder;
import com.atlassian.pageobjects.TestedProductFactory;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.sun.jersey.api.client.Client;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.openqa.selenium.JavascriptExecutor;

import standin.wiki.Wiki;

public class ConfluenceStatelessTestRunner extends BlockJUnit4ClassRunner {
    private static ConfluenceTestedProduct product;

    public ConfluenceStatelessTestRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }

    @Override
    protected Statement classBlock(RunNotifier notifier) {
        Statement block = super.classBlock(notifier);
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                for (Field field : staticFields()) {
                    if (field.isAnnotationPresent(Fixture.class)) {
                        // Built anew for each run of the class, as a run of its own would build them.
                        ((AbstractFixture<?>) field.get(null)).reset();
                    } else if (field.isAnnotationPresent(javax.inject.Inject.class) || field.isAnnotationPresent(com.google.inject.Inject.class)) {
                        field.set(null, inject(field.getType()));
                    }
                }
                block.evaluate();
            }
        };
    }

    @Override
    protected Statement methodBlock(FrameworkMethod method) {
        Statement block = super.methodBlock(method);
        ResetFixtures reset = method.getAnnotation(ResetFixtures.class);
        if (reset == null) {
            return block;
        }
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                for (String name : reset.value()) {
                    for (Field field : staticFields()) {
                        if (field.getName().equals(name)) {
                            ((AbstractFixture<?>) field.get(null)).reset();
                        }
                    }
                }
                block.evaluate();
            }
        };
    }

    /** The static fields of the class and its superclasses, superclasses first, in declaration order. */
    private List<Field> staticFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getTestClass().getJavaClass(); c != null; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    own.add(field);
                }
            }
            fields.addAll(0, own);
        }
        return fields;
    }

    /** The browser product of this JVM that the suites are injected with. */
    public static synchronized ConfluenceTestedProduct product() {
        if (product == null) {
            product = TestedProductFactory.create(ConfluenceTestedProduct.class);
        }
        return product;
    }

    private Object inject(Class<?> type) {
        String baseUrl = Wiki.get().baseUrl;
        if (type == AuthenticatedWebResourceProvider.class) {
            return new AuthenticatedWebResourceProvider(Client.create(), baseUrl);
        } else if (type == ConfluenceRestClient.class) {
            return new ConfluenceRestClient();
        } else if (type == ConfluenceRpcClient.class) {
            return new ConfluenceRpcClient();
        } else if (type == BaseUrlSelector.class) {
            return new BaseUrlSelector();
        }
        ConfluenceTestedProduct product = product();
        if (type == ConfluenceTestedProduct.class) {
            return product;
        } else if (type == PageBinder.class) {
            return product.getPageBinder();
        } else if (type == GlobalElementFinder.class) {
            return new GlobalElementFinder(product.getTester().getDriver());
        } else if (type == JavascriptExecutor.class) {
            return product.getTester().getDriver();
        }
        throw new IllegalArgumentException("Nothing to inject for " + type);
    }
}
