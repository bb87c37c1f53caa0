/*
 * Checks that a Transaction.getTimeout() result assigned to an int gets a null guard. The call
 * becomes getTimeout() == null ? -1 : getTimeout(). A call already inside such a null check must
 * be left alone.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class UnboxingTransactionTimeoutTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new UnboxingTransactionTimeout())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The expected output calls getTimeout twice, once for the null test and once for the value.
     * When the timeout is null, -1 reaches the int variable instead.
     */
    @Test
    void getTimeoutNullGuarded() {
        rewriteRun(
          java(
            """
              import org.hibernate.Transaction;

              class Dao {
                  int timeout(Transaction tx) {
                      int t = tx.getTimeout();
                      return t;
                  }
              }
              """,
            """
              import org.hibernate.Transaction;

              class Dao {
                  int timeout(Transaction tx) {
                      int t = tx.getTimeout() == null ? -1 : tx.getTimeout();
                      return t;
                  }
              }
              """
          )
        );
    }

    @Test
    void nullGuardedCallStays() {
        // Only this test overrides the parser to the Hibernate 7.0 classpath. The existing guard
        // with its 0 default must survive, so a getTimeout call already compared to null must not
        // be wrapped again.
        rewriteRun(
          spec -> spec.parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-7.0", "jakarta.persistence-api")),
          java(
            """
              import org.hibernate.Transaction;

              class Dao {
                  int timeout(Transaction tx) {
                      return tx.getTimeout() == null ? 0 : tx.getTimeout();
                  }
              }
              """
          )
        );
    }
}
