/*
 * Replaces each call to NaturalIdMultiLoadAccess.compoundValue with Object varargs, receiver
 * included, by a Map.of call over the same arguments. For example, access.compoundValue("a", 1,
 * "b", 2) becomes Map.of("a", 1, "b", 2). Nested calls are visited first; afterwards the Map
 * import is added and the NaturalIdMultiLoadAccess import removed, each only if the changed file
 * needs it.
 */
package io.moderne.hibernate.update70;

import java.util.StringJoiner;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.tree.J;

/**
 * Migrates calls to NaturalIdMultiLoadAccess#compoundValue(Object...) by
 * replacing them with Map.of(...) built from the same arguments.
 */
public class MigrateNaturalIdMultiLoadAccess extends Recipe {
    private static final MethodMatcher NATURAL_ID_MULTI_LOAD_ACCESS_COMPOUND_VALUE = new MethodMatcher(
            "org.hibernate.NaturalIdMultiLoadAccess compoundValue(Object...)"
    );

    @Override
    public String getDisplayName() {
        return "Migrate NaturalIdMultiLoadAccess method calls";
    }

    @Override
    public String getDescription() {
        return "Migrates NaturalIdMultiLoadAccess#compoundValue(Object...) to Map.of(...) variants for Hibernate 7.0.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(
                    J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                // Compound Value (builds Map from vararg)
                if (NATURAL_ID_MULTI_LOAD_ACCESS_COMPOUND_VALUE.matches(method)) {
                    StringJoiner templateArgs = new StringJoiner(", ");
                    // One placeholder is added per argument and filled from the visited call's
                    // arguments in order; zero arguments give Map.of().
                    for (int i = 0; i < method.getArguments().size(); i++) {
                        templateArgs.add("#{any()}");
                    }
                    mi = JavaTemplate.builder("Map.of(" + templateArgs + ")")
                            .imports("java.util.Map")
                            .build()
                            .apply(updateCursor(mi),
                                    mi.getCoordinates().replace(),
                                    mi.getArguments().toArray());
                    // The import is dropped only when no reference to the type is left in the
                    // file.
                    maybeRemoveImport("org.hibernate.NaturalIdMultiLoadAccess");
                    maybeAddImport("java.util.Map");
                }
                return mi;
            }
        };
    }
}
