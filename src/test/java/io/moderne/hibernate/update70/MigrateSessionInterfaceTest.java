/*
 * Checks how the recipe splits Session query creation by what each query is used for. A
 * createQuery whose result is listed becomes createSelectionQuery with an Object.class result
 * type. A createQuery followed by executeUpdate becomes createMutationQuery, and createNativeQuery
 * followed by executeUpdate becomes createNativeMutationQuery. A createQuery given a CriteriaQuery
 * must stay as it is.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateSessionInterfaceTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateSessionInterface())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The variable hql also ends up as createMutationQuery, so the query text need not be a
     * readable literal for the mutation form to be chosen. The call chained after the query
     * decides.
     */
    @Test
    void selectionMutationAndNativeMutationQueries() {
        rewriteRun(
          java(
            """
              import org.hibernate.Session;
              import java.util.List;

              class Dao {
                  void run(Session session, String sql, String hql) {
                      List<?> books = session.createQuery("from Book").list();
                      session.createQuery("update Book set title = 'x'").executeUpdate();
                      session.createNativeQuery(sql).executeUpdate();
                      session.createQuery(hql).executeUpdate();
                  }
              }
              """,
            """
              import org.hibernate.Session;
              import java.util.List;

              class Dao {
                  void run(Session session, String sql, String hql) {
                      List<?> books = session.createSelectionQuery("from Book", Object.class).list();
                      session.createMutationQuery("update Book set title = 'x'").executeUpdate();
                      session.createNativeMutationQuery(sql).executeUpdate();
                      session.createMutationQuery(hql).executeUpdate();
                  }
              }
              """
          )
        );
    }

    /**
     * A single-source run asserts that nothing changes. Both createQuery(cq) with a CriteriaQuery
     * argument and getCriteriaBuilder().createQuery(Dao.class) must keep their names.
     */
    @Test
    void criteriaQueryLeftUnchanged() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.criteria.CriteriaQuery;
              import org.hibernate.Session;
              import java.util.List;

              class Dao {
                  List<Dao> run(Session session) {
                      CriteriaQuery<Dao> cq = session.getCriteriaBuilder().createQuery(Dao.class);
                      cq.from(Dao.class);
                      return session.createQuery(cq).getResultList();
                  }
              }
              """
          )
        );
    }
}
