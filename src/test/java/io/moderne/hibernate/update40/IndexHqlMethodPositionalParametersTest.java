/*
 * Checks a recipe, configured with a method pattern, that numbers the positional ? parameters in
 * the string literal given to matching Session.createQuery calls. The default spec parses against
 * the Hibernate 5 core and javax persistence jars so that Session.createQuery resolves. The tests
 * cover plain numbering, a ? inside a quoted HQL string, queries that are already numbered, a
 * query passed as a variable, Java escape sequences and a text block.
 */
package io.moderne.hibernate.update40;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class IndexHqlMethodPositionalParametersTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // In the method pattern, .. matches any remaining arguments, so createQuery(String, Class)
        // matches as well as any other overload whose first parameter is a String.
        spec.recipe(new IndexHqlMethodPositionalParameters("org.hibernate.Session createQuery(String,..)"))
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-5", "javax.persistence-api"));
    }

    @Test
    void positionalParametersIndexed() {
        rewriteRun(
          java(
            """
              import org.hibernate.Session;

              class Cat {
                  Object find(Session session) {
                      return session.createQuery("from Cat c where c.name = ? and c.age > ?", Cat.class).list();
                  }
              }
              """,
            """
              import org.hibernate.Session;

              class Cat {
                  Object find(Session session) {
                      return session.createQuery("from Cat c where c.name = ?1 and c.age > ?2", Cat.class).list();
                  }
              }
              """
          )
        );
    }

    @Test
    void quotedIndexedAndNonLiteralQueriesKept() {
        // The ? inside 'a?b' is part of an HQL string literal, so only the later ? is numbered,
        // and it gets ?1 rather than ?2. The query that already uses ?1 and ?2 stays as it is. The
        // call passing hql has no literal to rewrite, so it is unchanged.
        rewriteRun(
          java(
            """
              import org.hibernate.Session;

              class Cat {
                  void find(Session session, String hql) {
                      session.createQuery("from Cat c where c.name = 'a?b' and c.age > ?", Cat.class);
                      session.createQuery("from Cat c where c.name = ?1 and c.age > ?2", Cat.class);
                      session.createQuery(hql, Cat.class);
                  }
              }
              """,
            """
              import org.hibernate.Session;

              class Cat {
                  void find(Session session, String hql) {
                      session.createQuery("from Cat c where c.name = 'a?b' and c.age > ?1", Cat.class);
                      session.createQuery("from Cat c where c.name = ?1 and c.age > ?2", Cat.class);
                      session.createQuery(hql, Cat.class);
                  }
              }
              """
          )
        );
    }

    @Test
    void escapesAndTextBlockKept() {
        // The \n and \t escapes and the text block layout come through unchanged. In each query
        // only the ? after c.name changes, becoming ?1.
        rewriteRun(
          java(
            """
              import org.hibernate.Session;

              class Cat {
                  void find(Session session) {
                      session.createQuery("from Cat c\\n\\twhere c.name = ?", Cat.class);
                      session.createQuery(\"""
                          from Cat c
                          where c.name = ?
                          \""", Cat.class);
                  }
              }
              """,
            """
              import org.hibernate.Session;

              class Cat {
                  void find(Session session) {
                      session.createQuery("from Cat c\\n\\twhere c.name = ?1", Cat.class);
                      session.createQuery(\"""
                          from Cat c
                          where c.name = ?1
                          \""", Cat.class);
                  }
              }
              """
          )
        );
    }
}
