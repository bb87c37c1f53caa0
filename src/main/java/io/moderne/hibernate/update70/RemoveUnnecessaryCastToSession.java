/*
 * Removes casts that are redundant for the expression they wrap, by running the generic
 * redundant-cast visitor from the static analysis recipes, but only on sources that reference
 * `EntityManagerFactory`, `SessionFactory` or `Session`.
 */
package io.moderne.hibernate.update70;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.staticanalysis.RemoveRedundantTypeCast;

public class RemoveUnnecessaryCastToSession extends Recipe {

    @Getter
    final String displayName = "Remove unnecessary cast to `Session` for `SessionFactory.createEntityManager()`";

    @Getter
    final String description = "In Hibernate 7.0, `SessionFactory.createEntityManager()` explicitly returns Session, making casts to Session unnecessary.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Any one of the three type usages is enough to let the cast removal run, so files without
        // those types are left untouched.
        return Preconditions.check(Preconditions.or(
            new UsesType<>("jakarta.persistence.EntityManagerFactory", false),
            new UsesType<>("org.hibernate.SessionFactory", false),
            new UsesType<>("org.hibernate.Session", false)),
            new RemoveRedundantTypeCast().getVisitor()
        );
    }
}
