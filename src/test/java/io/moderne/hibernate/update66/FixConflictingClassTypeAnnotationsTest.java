/*
 * Checks a recipe that drops @Entity from a class also annotated @MappedSuperclass or @Embeddable,
 * and removes the Entity import once it is unused. Parsing uses the jakarta.persistence-api jar.
 */
package io.moderne.hibernate.update66;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class FixConflictingClassTypeAnnotationsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new FixConflictingClassTypeAnnotations())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "jakarta.persistence-api"));
    }

    @Test
    void entityRemovedBesideMappedSuperclassOrEmbeddable() {
        // Annotation order does not matter. @Entity is removed whether it comes before
        // @MappedSuperclass, as in A, or after @Embeddable, as in B, and the Entity import goes
        // with it in each file.
        rewriteRun(
          java(
            """
              import jakarta.persistence.Entity;
              import jakarta.persistence.MappedSuperclass;

              @Entity
              @MappedSuperclass
              class A {
              }
              """,
            """
              import jakarta.persistence.MappedSuperclass;

              @MappedSuperclass
              class A {
              }
              """
          ),
          java(
            """
              import jakarta.persistence.Embeddable;
              import jakarta.persistence.Entity;

              @Embeddable
              @Entity
              class B {
              }
              """,
            """
              import jakarta.persistence.Embeddable;

              @Embeddable
              class B {
              }
              """
          )
        );
    }

    @Test
    void mappedSuperclassWithEmbeddableStays() {
        // With no after text, both classes must stay as written. The @MappedSuperclass and
        // @Embeddable pair has no @Entity to remove, and D carries @Entity on its own.
        rewriteRun(
          java(
            """
              import jakarta.persistence.Embeddable;
              import jakarta.persistence.Entity;
              import jakarta.persistence.MappedSuperclass;

              @MappedSuperclass
              @Embeddable
              class C {
              }

              @Entity
              class D {
              }
              """
          )
        );
    }
}
