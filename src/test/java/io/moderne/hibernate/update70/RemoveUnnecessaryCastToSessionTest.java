/*
 * Checks that a cast to Session is dropped when the cast expression calls createEntityManager on a
 * Hibernate SessionFactory. The same cast is kept when the call is made on a Jakarta
 * EntityManagerFactory.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RemoveUnnecessaryCastToSessionTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Types resolve against Hibernate 7.0 rather than the 6.6 resources most tests in this
        // package use, so the SessionFactory receiver is typed from the newer classes.
        spec.recipe(new RemoveUnnecessaryCastToSession())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-7.0", "jakarta.persistence-api"));
    }

    /**
     * Both lines call the same method name, so what separates them is the receiver's declared
     * type. Only the SessionFactory receiver qualifies for removing the cast.
     */
    @Test
    void castOnSessionFactoryRemovedCastOnEntityManagerFactoryStays() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.EntityManagerFactory;
              import org.hibernate.Session;
              import org.hibernate.SessionFactory;

              class Dao {
                  void run(SessionFactory sessionFactory, EntityManagerFactory emf) {
                      Session session = (Session) sessionFactory.createEntityManager();
                      Session other = (Session) emf.createEntityManager();
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManagerFactory;
              import org.hibernate.Session;
              import org.hibernate.SessionFactory;

              class Dao {
                  void run(SessionFactory sessionFactory, EntityManagerFactory emf) {
                      Session session = sessionFactory.createEntityManager();
                      Session other = (Session) emf.createEntityManager();
                  }
              }
              """
          )
        );
    }
}
