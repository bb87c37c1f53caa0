/*
 * Tests a recipe that marks Spring Data @NativeQuery methods whose enum parameter is bound
 * directly as a named parameter; it does not rewrite them. Each test passes source text to
 * rewriteRun. A single string asserts that nothing changes, and two strings give the source before
 * and after the recipe runs.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class FindNativeQueryRawEnumParametersTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The classpath supplies the Spring Data and Jakarta Persistence types, so the annotation
        // and the enum parameter type resolve when the source is parsed.
        spec.recipe(new FindNativeQueryRawEnumParameters())
          .parser(JavaParser.fromJavaVersion().classpath("jakarta.persistence-api", "spring-data-jpa", "spring-data-commons"));
    }

    /**
     * The query placeholder :status names a parameter whose type is the nested enum Status. A
     * search marker carrying the SpEL hint is therefore attached to the annotation, while the
     * query text and the method stay unchanged.
     */
    @Test
    void nativeQueryEnumParameterMarked() {
        rewriteRun(
          java(
            """
              import java.util.List;
              import org.springframework.data.jpa.repository.NativeQuery;

              interface OrderRepository {
                  enum Status { ACTIVE, CLOSED }

                  @NativeQuery("select * from orders where status = :status")
                  List<Object> find(Status status);
              }
              """,
            """
              import java.util.List;
              import org.springframework.data.jpa.repository.NativeQuery;

              interface OrderRepository {
                  enum Status { ACTIVE, CLOSED }

                  /*~~(Enum parameter status needs SpEL conversion for native query, e.g. :#{#status.name()} or :#{#status.ordinal()})~~>*/@NativeQuery("select * from orders where status = :status")
                  List<Object> find(Status status);
              }
              """
          )
        );
    }

    @Test
    void jpqlQueryAndSpelExpressionNotMarked() {
        rewriteRun(
          java(
            """
              import java.util.List;
              import org.springframework.data.jpa.repository.NativeQuery;
              import org.springframework.data.jpa.repository.Query;

              interface OrderRepository {
                  enum Status { ACTIVE, CLOSED }

                  @Query("select o from Order o where o.status = :status")
                  List<Object> find(Status status);

                  @NativeQuery("select * from orders where status = :#{#status.name()}")
                  List<Object> findNative(Status status);
              }
              """
          )
        );
    }
}
