// Stand-in for the wiki server's test batching runner: a suite of the concrete classes found under the
// annotated base packages whose simple names match the include pattern.
package com.atlassian.confluence.test.batching;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.runners.Suite;
import org.junit.runners.model.RunnerBuilder;

public class TestBatchRunner extends Suite {
    public TestBatchRunner(Class<?> klass, RunnerBuilder builder) throws Exception {
        super(builder, klass, findClasses(klass));
    }

    private static Class<?>[] findClasses(Class<?> klass) throws Exception {
        BatchedTests batch = klass.getAnnotation(BatchedTests.class);
        Pattern include = Pattern.compile(("\\Q" + batch.includeTestPattern() + ".class\\E").replace("*", "\\E[^/$]*\\Q"));
        ClassLoader loader = klass.getClassLoader();
        // Paths of every file under the base packages' class directories (and their subpackages), sorted and without repeats.
        TreeSet<String> names = new TreeSet<>();
        for (String basePackage : batch.basePackages()) {
            String dir = basePackage.replace('.', '/') + "/";
            for (URL url : Collections.list(loader.getResources(dir))) {
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.forEach(f -> names.add(dir + root.relativize(f).toString().replace('\\', '/')));
                }
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (include.matcher(name.substring(name.lastIndexOf('/') + 1)).matches()) {
                Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                if (!Modifier.isAbstract(type.getModifiers())) {
                    classes.add(type);
                }
            }
        }
        return classes.toArray(new Class<?>[0]);
    }
}
