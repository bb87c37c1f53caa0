/*
 * Checks a recipe that turns @JoinTable on an @ElementCollection field into @CollectionTable. The
 * name of its inverseJoinColumns @JoinColumn moves into a new @Column, and the imports are updated
 * to match. Both tests parse against the javax.persistence-api jar.
 */
package io.moderne.hibernate.update40;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateJoinTableToCollectionTableTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateJoinTableToCollectionTable())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "javax.persistence-api"));
    }

    @Test
    void joinTableBecomesCollectionTableAndColumn() {
        // name and joinColumns carry over to @CollectionTable, and the inverse column TAG becomes
        // @Column(name = "TAG"). The CollectionTable and Column imports are added. The JoinTable
        // import is dropped once nothing uses it, while JoinColumn stays because joinColumns still
        // needs it.
        rewriteRun(
          java(
            """
              import javax.persistence.ElementCollection;
              import javax.persistence.JoinColumn;
              import javax.persistence.JoinTable;
              import java.util.Set;

              class Order {
                  @ElementCollection
                  @JoinTable(name = "ORDER_TAGS", joinColumns = @JoinColumn(name = "ORDER_ID"), inverseJoinColumns = @JoinColumn(name = "TAG"))
                  Set<String> tags;
              }
              """,
            """
              import javax.persistence.CollectionTable;
              import javax.persistence.Column;
              import javax.persistence.ElementCollection;
              import javax.persistence.JoinColumn;
              import java.util.Set;

              class Order {
                  @ElementCollection
                  @CollectionTable(name = "ORDER_TAGS", joinColumns = @JoinColumn(name = "ORDER_ID"))
                  @Column(name = "TAG")
                  Set<String> tags;
              }
              """
          )
        );
    }

    @Test
    void existingColumnKeptAndManyToManyLeftAlone() {
        // A @Column is already present, so the inverse column name TAG is discarded rather than
        // added as a second @Column, and @CollectionTable keeps only name. The @ManyToMany field
        // keeps its @JoinTable because it is not an element collection. The wildcard import covers
        // every type, so no imports change.
        rewriteRun(
          java(
            """
              import javax.persistence.*;
              import java.util.Set;

              class Order {
                  @ElementCollection
                  @Column(name = "LABEL")
                  @JoinTable(name = "ORDER_TAGS", inverseJoinColumns = @JoinColumn(name = "TAG"))
                  Set<String> tags;

                  @ManyToMany
                  @JoinTable(name = "ORDER_ITEMS", inverseJoinColumns = @JoinColumn(name = "ITEM_ID"))
                  Set<Order> items;
              }
              """,
            """
              import javax.persistence.*;
              import java.util.Set;

              class Order {
                  @ElementCollection
                  @Column(name = "LABEL")
                  @CollectionTable(name = "ORDER_TAGS")
                  Set<String> tags;

                  @ManyToMany
                  @JoinTable(name = "ORDER_ITEMS", inverseJoinColumns = @JoinColumn(name = "ITEM_ID"))
                  Set<Order> items;
              }
              """
          )
        );
    }
}
