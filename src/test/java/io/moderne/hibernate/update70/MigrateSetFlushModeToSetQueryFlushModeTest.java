/*
 * Checks that setFlushMode on a Hibernate Query becomes setQueryFlushMode when its argument is a
 * FlushModeType constant. COMMIT maps to QueryFlushMode.NO_FLUSH and AUTO maps to
 * QueryFlushMode.FLUSH, and the QueryFlushMode import is added.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateSetFlushModeToSetQueryFlushModeTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateSetFlushModeToSetQueryFlushMode())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The third call passes a variable whose value is unknown at rewrite time, so it stays as
     * setFlushMode. Because FlushModeType is still used, that import is kept next to the new one.
     */
    @Test
    void flushModeTypeBecomesQueryFlushMode() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.FlushModeType;
              import org.hibernate.query.Query;

              class Dao {
                  void run(Query<?> query, FlushModeType modeVariable) {
                      query.setFlushMode(FlushModeType.COMMIT);
                      query.setFlushMode(FlushModeType.AUTO);
                      query.setFlushMode(modeVariable);
                  }
              }
              """,
            """
              import jakarta.persistence.FlushModeType;
              import org.hibernate.query.Query;
              import org.hibernate.query.QueryFlushMode;

              class Dao {
                  void run(Query<?> query, FlushModeType modeVariable) {
                      query.setQueryFlushMode(QueryFlushMode.NO_FLUSH);
                      query.setQueryFlushMode(QueryFlushMode.FLUSH);
                      query.setFlushMode(modeVariable);
                  }
              }
              """
          )
        );
    }
}
