/*
 * Checks that calls through Session.buildLockRequest are rewritten to pass a LockOptions built
 * from a LockMode. A chained buildLockRequest(...).lock(entity) becomes session.lock(entity, new
 * LockOptions(mode)), and the LockMode import is added. The tests cover the plain chain and the
 * entity-name overload of lock. They also cover a LockOptions built inline, one passed in as a
 * parameter, and a request held in a local variable whose session comes from a method call.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class ReplaceSessionLockRequestTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new ReplaceSessionLockRequest())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * LockOptions.UPGRADE is expected to translate to LockMode.PESSIMISTIC_WRITE. The UPGRADE
     * constant itself disappears from the call, but the LockOptions import stays because the new
     * expression uses it.
     */
    @Test
    void buildLockRequestChainBecomesSessionLock() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void lock(Session session, Object book) {
                      session.buildLockRequest(LockOptions.UPGRADE).lock(book);
                  }
              }
              """,
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void lock(Session session, Object book) {
                      session.lock(book, new LockOptions(LockMode.PESSIMISTIC_WRITE));
                  }
              }
              """
          )
        );
    }

    /**
     * Here the request is stored in a local variable, and the session comes from
     * getCurrentSession() rather than a named variable, so there is no session to rewrite into
     * session.lock. The expected output only retypes the declaration to LockOptions and replaces
     * its initializer, leaving the following r.lock(book) line untouched. The point of the test is
     * that the recipe completes without throwing on this shape.
     */
    @Test
    void unrecordedSessionVariableDoesNotThrow() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockOptions;
              import org.hibernate.Session;
              import org.hibernate.SessionFactory;

              class Dao {
                  void lock(SessionFactory sessionFactory, Object book) {
                      Session.LockRequest r = sessionFactory.getCurrentSession().buildLockRequest(LockOptions.UPGRADE);
                      r.lock(book);
                  }
              }
              """,
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;
              import org.hibernate.SessionFactory;

              class Dao {
                  void lock(SessionFactory sessionFactory, Object book) {
                      LockOptions r = new LockOptions(LockMode.PESSIMISTIC_WRITE);
                      r.lock(book);
                  }
              }
              """
          )
        );
    }

    /**
     * The two-argument lock with an entity-name string gives the same output as the
     * single-argument form. The name string is dropped, and only the entity is passed to
     * session.lock.
     */
    @Test
    void entityNameFormLocksTheEntity() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void lock(Session session, Object book) {
                      session.buildLockRequest(LockOptions.UPGRADE).lock("com.example.Book", book);
                  }
              }
              """,
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void lock(Session session, Object book) {
                      session.lock(book, new LockOptions(LockMode.PESSIMISTIC_WRITE));
                  }
              }
              """
          )
        );
    }

    /**
     * When the argument is already new LockOptions(...), its LockMode is reused as written. When
     * it is an opaque LockOptions parameter, the mode is read at run time through
     * options.getLockMode() and wrapped in a new LockOptions. The two lock methods differ by
     * parameter count, so both shapes are checked in one source.
     */
    @Test
    void newLockOptionsKeepsItsLockMode() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void lock(Session session, Object book) {
                      session.buildLockRequest(new LockOptions(LockMode.PESSIMISTIC_READ)).lock(book);
                  }

                  void lock(Session session, Object book, LockOptions options) {
                      session.buildLockRequest(options).lock(book);
                  }
              }
              """,
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void lock(Session session, Object book) {
                      session.lock(book, new LockOptions(LockMode.PESSIMISTIC_READ));
                  }

                  void lock(Session session, Object book, LockOptions options) {
                      session.lock(book, new LockOptions(options.getLockMode()));
                  }
              }
              """
          )
        );
    }
}
