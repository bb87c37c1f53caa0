/*
 * Tests a recipe that rewrites a using call on the result of byNaturalId. When that call is given
 * alternating name and value arguments, the pairs are put into a single Map.of, and the
 * java.util.Map import is added.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateNaturalIdLoadAccessTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // hibernate-core-6.6 supplies Session, so byNaturalId and the using overloads resolve
        // during parsing.
        spec.recipe(new MigrateNaturalIdLoadAccess())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * using("isbn", isbn) holds one pair and is left as it is. The four-argument call becomes
     * using(Map.of("isbn", isbn, "edition", edition)), keeping argument order so each name stays
     * next to its value. The new import lands in its own group after the Hibernate import.
     */
    @Test
    void compoundUsingBecomesMap() {
        rewriteRun(
          java(
            """
              import org.hibernate.Session;

              class Books {
                  Object load(Session session, String isbn, int edition) {
                      session.byNaturalId(Books.class).using("isbn", isbn).load();
                      return session.byNaturalId(Books.class).using("isbn", isbn, "edition", edition).load();
                  }
              }
              """,
            """
              import org.hibernate.Session;

              import java.util.Map;

              class Books {
                  Object load(Session session, String isbn, int edition) {
                      session.byNaturalId(Books.class).using("isbn", isbn).load();
                      return session.byNaturalId(Books.class).using(Map.of("isbn", isbn, "edition", edition)).load();
                  }
              }
              """
          )
        );
    }
}
