/*
 * Runs the query-annotation recipe over Spring Data repository interfaces and checks which @Query
 * annotations become @NativeQuery. A query string calling trunc with two arguments is switched. An
 * explicit nativeQuery = false attribute is dropped while value is kept. trunc with a single
 * argument, even when that argument is a nested coalesce call, leaves the annotation untouched.
 * The Query import is removed once nothing uses it and kept while something still does.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateQueryToNativeQueryTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // These sources depend on Spring Data JPA and Commons, so the parser names classpath jars
        // by artifact rather than loading bundled resources as the other tests here do.
        spec.recipe(new MigrateQueryToNativeQuery())
          .parser(JavaParser.fromJavaVersion().classpath("jakarta.persistence-api", "spring-data-jpa", "spring-data-commons"));
    }

    /**
     * The lone value argument containing trunc(e.created, 'MM') is enough to trigger the switch.
     * The query text itself is carried over character for character.
     */
    @Test
    void truncWithFormatBecomesNativeQuery() {
        rewriteRun(
          java(
            """
              import java.util.List;
              import org.springframework.data.jpa.repository.Query;

              interface EventRepository {
                  @Query("select e from Event e where trunc(e.created, 'MM') = :month")
                  List<Object> inMonth(Object month);
              }
              """,
            """
              import org.springframework.data.jpa.repository.NativeQuery;

              import java.util.List;

              interface EventRepository {
                  @NativeQuery("select e from Event e where trunc(e.created, 'MM') = :month")
                  List<Object> inMonth(Object month);
              }
              """
          )
        );
    }

    /**
     * Changed and unchanged methods share one interface, which also tests import handling. Query
     * stays imported because two annotations still use it, and NativeQuery is added beside it.
     */
    @Test
    void nativeQueryFalseDroppedAndSingleArgumentTruncStays() {
        rewriteRun(
          java(
            """
              import java.util.List;
              import org.springframework.data.jpa.repository.Query;

              interface EventRepository {
                  @Query(value = "select e from Event e where trunc(e.created, 'MM') = :month", nativeQuery = false)
                  List<Object> inMonth(Object month);

                  @Query("select e from Event e where trunc(e.created) = :day")
                  List<Object> onDay(Object day);

                  @Query("select e from Event e where trunc(coalesce(e.updated, e.created)) = :day")
                  List<Object> changedOnDay(Object day);
              }
              """,
            """
              import java.util.List;

              import org.springframework.data.jpa.repository.NativeQuery;
              import org.springframework.data.jpa.repository.Query;

              interface EventRepository {
                  @NativeQuery(value = "select e from Event e where trunc(e.created, 'MM') = :month")
                  List<Object> inMonth(Object month);

                  @Query("select e from Event e where trunc(e.created) = :day")
                  List<Object> onDay(Object day);

                  @Query("select e from Event e where trunc(coalesce(e.updated, e.created)) = :day")
                  List<Object> changedOnDay(Object day);
              }
              """
          )
        );
    }
}
