/*
 * Runs the recipe on one source and compares the result with the expected text. A static
 * NaturalIdMultiLoadAccess.compoundValue call must become Map.of with the same key-value arguments
 * in the same order. The unused Hibernate import must be removed, and the Map import must stay.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateNaturalIdMultiLoadAccessTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Types resolve against the bundled Hibernate 6.6 core and Jakarta Persistence resources,
        // so the before-source compiles with the old API.
        spec.recipe(new MigrateNaturalIdMultiLoadAccess())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    @Test
    void compoundValueBecomesMapOf() {
        rewriteRun(
          java(
            """
              import java.util.Map;
              import org.hibernate.NaturalIdMultiLoadAccess;

              class Books {
                  Map<String, ?> key() {
                      return NaturalIdMultiLoadAccess.compoundValue("isbn", "123", "edition", 2);
                  }
              }
              """,
            """
              import java.util.Map;

              class Books {
                  Map<String, ?> key() {
                      return Map.of("isbn", "123", "edition", 2);
                  }
              }
              """
          )
        );
    }
}
