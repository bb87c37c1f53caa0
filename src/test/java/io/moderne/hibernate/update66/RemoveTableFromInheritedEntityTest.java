/*
 * Checks a recipe that removes @Table from an @Entity subclass whose parent entity maps its
 * hierarchy to a single table, and drops the Table import when it becomes unused. Parsing uses the
 * jakarta.persistence-api jar.
 */
package io.moderne.hibernate.update66;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RemoveTableFromInheritedEntityTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new RemoveTableFromInheritedEntity())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "jakarta.persistence-api"));
    }

    @Test
    void tableRemovedFromSingleTableChildInAnotherFile() {
        // Vehicle sits in a separate source with no after text, so it must stay unchanged. Car, in
        // the second source, loses @Table because its parent declares SINGLE_TABLE, which means
        // the parent's annotations are read across sources.
        rewriteRun(
          java(
            """
              import jakarta.persistence.Entity;
              import jakarta.persistence.Inheritance;
              import jakarta.persistence.InheritanceType;

              @Entity
              @Inheritance(strategy = InheritanceType.SINGLE_TABLE)
              class Vehicle {
              }
              """
          ),
          java(
            """
              import jakarta.persistence.Entity;
              import jakarta.persistence.Table;

              @Entity
              @Table(name = "car")
              class Car extends Vehicle {
              }
              """,
            """
              import jakarta.persistence.Entity;

              @Entity
              class Car extends Vehicle {
              }
              """
          )
        );
    }

    @Test
    void parentWithoutInheritanceCountsAsSingleTableAndJoinedChildKeepsTable() {
        // Animal has no @Inheritance at all and is treated as single table, so Dog loses its
        // @Table. Plant declares JOINED, under which each subclass has its own table, so Tree
        // keeps @Table. The wildcard import stays as it is.
        rewriteRun(
          java(
            """
              import jakarta.persistence.*;

              @Entity
              class Animal {
              }

              @Entity
              @Table(name = "dog")
              class Dog extends Animal {
              }

              @Entity
              @Inheritance(strategy = InheritanceType.JOINED)
              class Plant {
              }

              @Entity
              @Table(name = "tree")
              class Tree extends Plant {
              }
              """,
            """
              import jakarta.persistence.*;

              @Entity
              class Animal {
              }

              @Entity
              class Dog extends Animal {
              }

              @Entity
              @Inheritance(strategy = InheritanceType.JOINED)
              class Plant {
              }

              @Entity
              @Table(name = "tree")
              class Tree extends Plant {
              }
              """
          )
        );
    }
}
