// Stand-in for the wiki server's test rule template: applies a subclass's statement to the test methods that carry
// the annotation the subclass names as its type argument; other methods run unchanged.
package com.atlassian.confluence.test.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

public abstract class AnnotatedMethodTemplate<A extends Annotation> implements TestRule {
    /** The annotations are read from each test's description, so the test class is not kept. */
    protected AnnotatedMethodTemplate(Class<?> testClass) {
    }

    protected abstract Statement applyForAnnotation(Statement next, Description description, A annotation);

    @Override
    @SuppressWarnings("unchecked")
    public Statement apply(Statement base, Description description) {
        Class<A> type = (Class<A>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        A annotation = description.getAnnotation(type);
        return annotation == null ? base : applyForAnnotation(base, description, annotation);
    }
}
