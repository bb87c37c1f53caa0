/*
 * Checks that the recipe treats @Target according to the kind of field it annotates. On an
 * @Embedded field it becomes @TargetEmbeddable with the same class argument. On a @ManyToOne
 * association it is removed outright. The Target import is replaced by TargetEmbeddable.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateToTargetEmbeddableTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateToTargetEmbeddable())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    @Test
    void targetBecomesTargetEmbeddableAndIsRemovedFromAssociation() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.Embedded;
              import jakarta.persistence.ManyToOne;
              import org.hibernate.annotations.Target;

              class Customer {
                  interface Address {
                  }
                  static class AddressImpl implements Address {
                  }

                  @Embedded
                  @Target(AddressImpl.class)
                  Address address;

                  @ManyToOne
                  @Target(Customer.class)
                  Customer parent;
              }
              """,
            """
              import jakarta.persistence.Embedded;
              import jakarta.persistence.ManyToOne;
              import org.hibernate.annotations.TargetEmbeddable;

              class Customer {
                  interface Address {
                  }
                  static class AddressImpl implements Address {
                  }

                  @Embedded
                  @TargetEmbeddable(AddressImpl.class)
                  Address address;

                  @ManyToOne
                  Customer parent;
              }
              """
          )
        );
    }
}
