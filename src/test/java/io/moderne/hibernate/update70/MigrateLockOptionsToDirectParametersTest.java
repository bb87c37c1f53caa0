/*
 * Tests a recipe that replaces LockOptions arguments to Session calls with direct LockMode,
 * Timeout and PessimisticLockScope arguments, renaming get to find. Two kinds of LockOptions are
 * unpacked: one constructed in place, and one held in a local that the same method declares and
 * then only passes along. A parameter, a returned variable or a multi-variable declaration keeps
 * its call as it was. An integer timeout becomes Timeout.milliseconds(n), and the LockOptions
 * import goes only once nothing uses it.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateLockOptionsToDirectParametersTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The hibernate-core-6.6 resource provides LockOptions and the Session overloads that
        // accept it, so the constructor and the call can be matched by type.
        spec.recipe(new MigrateLockOptionsToDirectParameters())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * new LockOptions(LockMode.PESSIMISTIC_WRITE, 500) splits into its lock mode and
     * Timeout.milliseconds(500). session.get then becomes session.find with those two values as
     * trailing arguments, and the Timeout import is added.
     */
    @Test
    void getWithLockOptionsBecomesFindWithLockModeAndTimeout() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  Object load(Session session, Long id) {
                      return session.get(Dao.class, id, new LockOptions(LockMode.PESSIMISTIC_WRITE, 500));
                  }
              }
              """,
            """
              import jakarta.persistence.Timeout;
              import org.hibernate.LockMode;
              import org.hibernate.Session;

              class Dao {
                  Object load(Session session, Long id) {
                      return session.find(Dao.class, id, LockMode.PESSIMISTIC_WRITE, Timeout.milliseconds(500));
                  }
              }
              """
          )
        );
    }

    /**
     * A LockOptions that arrives as a parameter has contents that cannot be seen in this method,
     * so the call, its name and both imports stay unchanged.
     */
    @Test
    void lockOptionsParameterLeftAlone() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void load(Session session, Long id, LockOptions lockOptions) {
                      session.get(Dao.class, id, lockOptions);
                  }
              }
              """
          )
        );
    }

    /**
     * The local s is inlined into the find call and its declaration removed, with EXTENDED carried
     * as the last argument. In the refresh call the chained setTimeOut(2000) replaces the
     * constructor's 1000, so the result is Timeout.milliseconds(2000). refresh keeps its own name;
     * only get is renamed to find.
     */
    @Test
    void constructorScopeKeptOnVariableAndInChain() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.PessimisticLockScope;
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  void load(Session session, Long id, Dao book) {
                      LockOptions s = new LockOptions(LockMode.PESSIMISTIC_WRITE, 1000, PessimisticLockScope.EXTENDED);
                      session.get(Dao.class, id, s);
                      session.refresh(book, new LockOptions(LockMode.PESSIMISTIC_WRITE, 1000, PessimisticLockScope.EXTENDED).setTimeOut(2000));
                  }
              }
              """,
            """
              import jakarta.persistence.PessimisticLockScope;
              import jakarta.persistence.Timeout;
              import org.hibernate.LockMode;
              import org.hibernate.Session;

              class Dao {
                  void load(Session session, Long id, Dao book) {
                      session.find(Dao.class, id, LockMode.PESSIMISTIC_WRITE, Timeout.milliseconds(1000), PessimisticLockScope.EXTENDED);
                      session.refresh(book, LockMode.PESSIMISTIC_WRITE, Timeout.milliseconds(2000), PessimisticLockScope.EXTENDED);
                  }
              }
              """
          )
        );
    }

    /**
     * Only load changes. Its local lo is declared and passed in the same method, so it is inlined
     * and its declaration dropped. In reload, lo is a parameter altered by setTimeOut. In read,
     * kept is returned after the call. In both, a shares its declaration with b. Those three
     * methods are left exactly as they were, which also keeps the LockOptions import.
     */
    @Test
    void onlyVariablesPassedOrSetAreInlinedInTheirOwnMethod() {
        rewriteRun(
          java(
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  Object load(Session session, Long id) {
                      LockOptions lo = new LockOptions(LockMode.PESSIMISTIC_WRITE);
                      return session.get(Dao.class, id, lo);
                  }

                  Object reload(Session session, Long id, LockOptions lo) {
                      lo.setTimeOut(100);
                      return session.get(Dao.class, id, lo);
                  }

                  LockOptions read(Session session, Long id) {
                      LockOptions kept = new LockOptions(LockMode.PESSIMISTIC_READ);
                      session.get(Dao.class, id, kept);
                      return kept;
                  }

                  void both(Session session, Long id) {
                      LockOptions a = new LockOptions(LockMode.READ), b = null;
                      session.get(Dao.class, id, a);
                  }
              }
              """,
            """
              import org.hibernate.LockMode;
              import org.hibernate.LockOptions;
              import org.hibernate.Session;

              class Dao {
                  Object load(Session session, Long id) {
                      return session.find(Dao.class, id, LockMode.PESSIMISTIC_WRITE);
                  }

                  Object reload(Session session, Long id, LockOptions lo) {
                      lo.setTimeOut(100);
                      return session.get(Dao.class, id, lo);
                  }

                  LockOptions read(Session session, Long id) {
                      LockOptions kept = new LockOptions(LockMode.PESSIMISTIC_READ);
                      session.get(Dao.class, id, kept);
                      return kept;
                  }

                  void both(Session session, Long id) {
                      LockOptions a = new LockOptions(LockMode.READ), b = null;
                      session.get(Dao.class, id, a);
                  }
              }
              """
          )
        );
    }
}
