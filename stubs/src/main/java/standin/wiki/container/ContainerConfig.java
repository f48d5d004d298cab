// Spring wiring of the stand-in server for the in-container suites: its beans, a Hibernate session factory over
// in-memory H2 for its persistent objects, and a transaction manager over that.
package standin.wiki.container;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@ComponentScan("com.atlassian")
@EnableTransactionManagement(proxyTargetClass = true)
public class ContainerConfig {
    @Bean(destroyMethod = "dispose")
    public JdbcConnectionPool dataSource() {
        // The database lives while the pool holds a connection, so each context starts on an empty one.
        return JdbcConnectionPool.create("jdbc:h2:mem:wiki-container", "sa", "");
    }

    @Bean
    public SessionFactory sessionFactory(DataSource dataSource) {
        return new LocalSessionFactoryBuilder(dataSource).scanPackages("com.atlassian")
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "create")
                .setProperty(AvailableSettings.GLOBALLY_QUOTED_IDENTIFIERS, "true")
                .setProperty(AvailableSettings.STATEMENT_BATCH_SIZE, "100")
                .buildSessionFactory();
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }
}
