/*
 * Checks that the recipe renames Session calls to their JPA-style counterparts inside one method
 * body. load becomes getReference, get becomes find, and save becomes persist. update and
 * saveOrUpdate both become merge, and delete becomes remove. The two-argument refresh taking an
 * entity-name string becomes refresh with the entity alone.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateSessionToDeferToJPATest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateSessionToDeferToJPA())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The last statement nests load inside delete, so both the outer and inner call must be
     * rewritten in one run, giving remove(getReference(...)). Every other call keeps its arguments
     * exactly as written.
     */
    @Test
    void sessionMethodsDeferToJpa() {
        rewriteRun(
          java(
            """
              import org.hibernate.Session;

              class Book {
                  void run(Session session, Long id, Book book) {
                      session.load(Book.class, id);
                      session.get(Book.class, id);
                      session.save(book);
                      session.update(book);
                      session.saveOrUpdate(book);
                      session.delete(book);
                      session.refresh("demo.Book", book);
                      session.delete(session.load(Book.class, id));
                  }
              }
              """,
            """
              import org.hibernate.Session;

              class Book {
                  void run(Session session, Long id, Book book) {
                      session.getReference(Book.class, id);
                      session.find(Book.class, id);
                      session.persist(book);
                      session.merge(book);
                      session.merge(book);
                      session.remove(book);
                      session.refresh(book);
                      session.remove(session.getReference(Book.class, id));
                  }
              }
              """
          )
        );
    }
}
