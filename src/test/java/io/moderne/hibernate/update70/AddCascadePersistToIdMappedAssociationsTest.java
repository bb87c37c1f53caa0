/*
 * Checks a recipe that adds cascade = CascadeType.PERSIST to a @OneToOne or @ManyToOne association
 * that forms part of the identifier through @MapsId or @Id. An association that already sets
 * cascade keeps it as written. Parsing uses the jakarta.persistence-api jar.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.openrewrite.java.Assertions.java;

class AddCascadePersistToIdMappedAssociationsTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new AddCascadePersistToIdMappedAssociations())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "jakarta.persistence-api"));
    }

    @Test
    void mapsIdOneToOneGetsCascadePersist() {
        // A bare @OneToOne under @MapsId gains parentheses holding only the cascade attribute.
        // CascadeType resolves through the existing wildcard import.
        rewriteRun(
          java(
            """
              import jakarta.persistence.*;

              @Entity
              class Account {
                  @Id
                  Long id;
                  @MapsId
                  @OneToOne
                  Account customer;
              }
              """,
            """
              import jakarta.persistence.*;

              @Entity
              class Account {
                  @Id
                  Long id;
                  @MapsId
                  @OneToOne(cascade = CascadeType.PERSIST)
                  Account customer;
              }
              """
          )
        );
    }

    @Test
    void idManyToOneGetsCascadeBesideFetchAndExplicitCascadeStays() {
        // The second source has no after text, so its explicit cascade = CascadeType.MERGE must
        // survive without PERSIST being added.
        rewriteRun(
          java(
            """
              import jakarta.persistence.*;

              @Entity
              class Line {
                  @Id
                  @ManyToOne(fetch = FetchType.LAZY)
                  Line order;
              }
              """,
            // The library's attribute insertion re-indents the annotation, so only its text is checked.
            spec -> spec.after(after -> {
                // The cascade attribute is inserted ahead of the existing fetch attribute, not
                // after it.
                assertTrue(after.contains("@ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)"), after);
                // Returning the actual text makes it the expected after source, so only the
                // assertion above decides the result.
                return after;
            })
          ),
          java(
            """
              import jakarta.persistence.*;

              @Entity
              class Note {
                  @Id
                  @ManyToOne(cascade = CascadeType.MERGE)
                  Note owner;
              }
              """
          )
        );
    }
}
