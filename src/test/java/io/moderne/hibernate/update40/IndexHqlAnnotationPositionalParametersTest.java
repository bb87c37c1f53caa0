/*
 * Checks a recipe configured with an annotation pattern and an optional attribute name. It numbers
 * the bare ? positional parameters in the HQL string that the annotation holds, so the first ?
 * becomes ?1, the second ?2, and so on. One test targets the query attribute of the javax
 * NamedQuery. The other passes null for the attribute and rewrites the value of a custom
 * annotation.
 */
package io.moderne.hibernate.update40;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class IndexHqlAnnotationPositionalParametersTest implements RewriteTest {

    @Test
    void namedQueryAttributeIndexed() {
        // The javax.persistence-api jar makes NamedQuery a typed annotation, so the pattern can
        // match it.
        rewriteRun(
          spec -> spec.recipe(new IndexHqlAnnotationPositionalParameters("@javax.persistence.NamedQuery", "query"))
            .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "javax.persistence-api")),
          java(
            """
              import javax.persistence.NamedQuery;

              @NamedQuery(name = "Cat.byName", query = "from Cat c where c.name = ?")
              class Cat {
              }
              """,
            """
              import javax.persistence.NamedQuery;

              @NamedQuery(name = "Cat.byName", query = "from Cat c where c.name = ?1")
              class Cat {
              }
              """
          )
        );
    }

    @Test
    void bareValueOfCustomAnnotationIndexed() {
        // No jar is needed: HqlQuery is declared in the first source, so the annotation type
        // resolves. The two ? in one string become ?1 and then ?2, counted left to right.
        rewriteRun(
          spec -> spec.recipe(new IndexHqlAnnotationPositionalParameters("@com.example.HqlQuery", null)),
          java(
            """
              package com.example;

              public @interface HqlQuery {
                  String value();
              }
              """
          ),
          java(
            """
              import com.example.HqlQuery;

              class CatRepository {
                  @HqlQuery("from Cat c where c.name = ? and c.age > ?")
                  void byNameAndAge() {
                  }
              }
              """,
            """
              import com.example.HqlQuery;

              class CatRepository {
                  @HqlQuery("from Cat c where c.name = ?1 and c.age > ?2")
                  void byNameAndAge() {
                  }
              }
              """
          )
        );
    }
}
