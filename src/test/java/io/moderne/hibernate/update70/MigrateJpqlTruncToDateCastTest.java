/*
 * Tests a recipe that rewrites single-argument trunc(x) inside JPQL strings to cast(x as date). It
 * covers both Spring Data @Query values and string literals passed to EntityManager.createQuery.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateJpqlTruncToDateCastTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The Spring Data and Jakarta Persistence classpath lets both @Query and EntityManager
        // resolve, so the recipe can recognise which strings hold queries.
        spec.recipe(new MigrateJpqlTruncToDateCast())
          .parser(JavaParser.fromJavaVersion().classpath("jakarta.persistence-api", "spring-data-jpa", "spring-data-commons"));
    }

    /**
     * The whole argument is moved into the cast, including nested calls. For example,
     * trunc(coalesce(e.updated, e.created)) becomes cast(coalesce(e.updated, e.created) as date),
     * so the parenthesis that closes trunc is the outer one, not the one after e.created. The
     * createQuery case shows that query strings inside a method body are rewritten as well as
     * annotation values.
     */
    @Test
    void truncBecomesCastAsDate() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.EntityManager;
              import java.util.List;
              import org.springframework.data.jpa.repository.Query;

              interface EventRepository {
                  @Query("select e from Event e where trunc(e.created) = :day")
                  List<Object> onDay(Object day);

                  @Query("select e from Event e where trunc(coalesce(e.updated, e.created)) = :day")
                  List<Object> changedOnDay(Object day);

                  default Object count(EntityManager em) {
                      return em.createQuery("select count(e) from Event e where trunc(e.created) = current_date").getSingleResult();
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManager;
              import java.util.List;
              import org.springframework.data.jpa.repository.Query;

              interface EventRepository {
                  @Query("select e from Event e where cast(e.created as date) = :day")
                  List<Object> onDay(Object day);

                  @Query("select e from Event e where cast(coalesce(e.updated, e.created) as date) = :day")
                  List<Object> changedOnDay(Object day);

                  default Object count(EntityManager em) {
                      return em.createQuery("select count(e) from Event e where cast(e.created as date) = current_date").getSingleResult();
                  }
              }
              """
          )
        );
    }

    @Test
    void truncWithFormatAndNativeQueryStay() {
        rewriteRun(
          java(
            """
              import java.util.List;
              import org.springframework.data.jpa.repository.Query;

              interface EventRepository {
                  @Query("select e from Event e where trunc(e.created, 'MM') = :month")
                  List<Object> inMonth(Object month);

                  @Query(value = "select * from event where trunc(created) = :day", nativeQuery = true)
                  List<Object> onDay(Object day);
              }
              """
          )
        );
    }
}
