// Base of the stand-in server beans that keep their objects in the Hibernate session: each public call runs in the
// caller's transaction, or in one of its own when there is none.
package standin.wiki.container;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

@Transactional
public abstract class TransactionalBean {
    @Autowired
    private SessionFactory sessionFactory;

    protected Session session() {
        return sessionFactory.getCurrentSession();
    }
}
