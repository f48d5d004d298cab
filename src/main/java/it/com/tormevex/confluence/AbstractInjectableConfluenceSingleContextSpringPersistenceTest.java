package it.com.tormevex.confluence;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;

import standin.wiki.container.ContainerConfig;

/**
 * Base of the in-container suites: all tests of a suite share one Spring context of the server's beans, get their
 * {@code @Inject} and {@code @Autowired} fields from it, and each run in a transaction that is rolled back, with
 * {@code @BeforeTransaction} and {@code @AfterTransaction} methods around it. Each suite starts on a fresh context.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration(classes = ContainerConfig.class)
@Transactional
@DirtiesContext
public abstract class AbstractInjectableConfluenceSingleContextSpringPersistenceTest {
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private PlatformTransactionManager transactionManager;

    protected ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    protected PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }
}
