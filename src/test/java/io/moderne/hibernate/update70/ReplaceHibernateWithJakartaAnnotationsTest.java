/*
 * Checks that Hibernate annotations are swapped for their replacements on one entity class.
 * Hibernate's @Table with appliesTo becomes the Jakarta @Table with name. @Where(clause = ...)
 * becomes @SQLRestriction with the clause as its single value. @IndexColumn becomes the Jakarta
 * @OrderColumn. The new Jakarta imports are expected in their own group ahead of the others.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class ReplaceHibernateWithJakartaAnnotationsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new ReplaceHibernateWithJakartaAnnotations())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    @Test
    void removedAnnotationsBecomeReplacements() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.Entity;
              import java.util.List;
              import org.hibernate.annotations.IndexColumn;
              import org.hibernate.annotations.Table;
              import org.hibernate.annotations.Where;

              @Entity
              @Table(appliesTo = "product", comment = "Products")
              @Where(clause = "deleted = false")
              class Product {
                  @IndexColumn(name = "pos", nullable = false)
                  List<String> tags;
                  @IndexColumn(name = "pos", base = 1)
                  List<String> labels;
              }
              """,
            """
              import jakarta.persistence.Entity;
              import jakarta.persistence.OrderColumn;
              import jakarta.persistence.Table;

              import java.util.List;
              import org.hibernate.annotations.IndexColumn;
              import org.hibernate.annotations.SQLRestriction;

              @Entity
              @Table(name = "product", comment = "Products")
              @SQLRestriction("deleted = false")
              class Product {
                  @OrderColumn(name = "pos", nullable = false)
                  List<String> tags;
                  @IndexColumn(name = "pos", base = 1)
                  List<String> labels;
              }
              """
          )
        );
    }
}
