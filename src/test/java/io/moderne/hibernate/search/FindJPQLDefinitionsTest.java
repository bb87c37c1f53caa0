/*
 * Checks a recipe that marks JPQL query strings written as literals, in a NamedQuery query
 * attribute or as an EntityManager.createQuery argument. The recipe also records each one in a
 * JPQLQueries data table as the source file name plus the query text. The single test compares the
 * marked source with the expected text, and the collected rows with the expected list.
 */
package io.moderne.hibernate.search;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.openrewrite.java.Assertions.java;

class FindJPQLDefinitionsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The jakarta.persistence-api jar from test resources lets NamedQuery and EntityManager
        // resolve to real types while parsing, instead of remaining unknown.
        spec.recipe(new FindJPQLDefinitions())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "jakarta.persistence-api"));
    }

    @Test
    void literalsMarkedAndRecordedConstantsNot() {
        // assertEquals on a List also checks order, so the annotation's query must come before the
        // createQuery literal. The constant ALL holds the same text as the first query, but it is
        // passed by name, so it is neither marked nor recorded.
        rewriteRun(
          spec -> spec.dataTable(JPQLQueries.Row.class, rows -> assertEquals(List.of(
            new JPQLQueries.Row("Book.java", "select b from Book b"),
            new JPQLQueries.Row("Book.java", "select b from Book b where b.id = :id")), rows)),
          java(
            """
              import jakarta.persistence.EntityManager;
              import jakarta.persistence.NamedQuery;

              @NamedQuery(name = "Book.all", query = "select b from Book b")
              class Book {
                  static final String ALL = "select b from Book b";

                  Object find(EntityManager em, Long id) {
                      em.createQuery(ALL, Book.class);
                      return em.createQuery("select b from Book b where b.id = :id", Book.class).setParameter("id", id).getSingleResult();
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManager;
              import jakarta.persistence.NamedQuery;

              @NamedQuery(name = "Book.all", query = /*~~>*/"select b from Book b")
              class Book {
                  static final String ALL = "select b from Book b";

                  Object find(EntityManager em, Long id) {
                      em.createQuery(ALL, Book.class);
                      return em.createQuery(/*~~>*/"select b from Book b where b.id = :id", Book.class).setParameter("id", id).getSingleResult();
                  }
              }
              """
          )
        );
    }
}
