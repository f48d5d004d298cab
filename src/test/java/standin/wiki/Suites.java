// Runs a suite class through JUnit, as its users run it, and fails with its failures; answers its result.
package standin.wiki;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import static org.junit.Assert.assertTrue;

public final class Suites {
    private Suites() {
    }

    public static Result assertPasses(Class<?> suite) {
        Result result = new JUnitCore().run(suite);
        assertTrue(suite.getSimpleName() + ": " + result.getFailures(), result.wasSuccessful() && result.getRunCount() > 0);
        return result;
    }
}
