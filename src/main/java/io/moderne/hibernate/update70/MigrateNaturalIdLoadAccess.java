/*
 * Rewrites each call to NaturalIdLoadAccess.using with Object varargs so that all its arguments
 * become the entries of one Map.of call, passed as the only argument. For example, using("a", 1,
 * "b", 2) becomes using(Map.of("a", 1, "b", 2)). Nested calls are visited first, then a template
 * with one placeholder per argument is applied and the java.util.Map import is added if needed.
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
 * Migrates calls to NaturalIdLoadAccess#using(Object...) so that the
 * arguments are passed as a single Map.of(...).
 */
public class MigrateNaturalIdLoadAccess extends Recipe {

    private static final MethodMatcher NATURAL_ID_LOAD_ACCESS_USING = new MethodMatcher(
            "org.hibernate.NaturalIdLoadAccess using(Object...)"
    );

    @Override
    public String getDisplayName() {
        return "Migrate NaturalIdLoadAccess method calls";
    }

    @Override
    public String getDescription() {
        return "Migrates NaturalIdLoadAccess#using(Object...) to using(Map.of(...)) variants for Hibernate 7.0.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(
                    J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                // The match is tested on the unvisited call, while the template's arguments come
                // from the visited one, so changes made inside the arguments are kept.
                if (NATURAL_ID_LOAD_ACCESS_USING.matches(method)) {
                    StringJoiner templateArgs = new StringJoiner(", ");
                    // One #{any()} is added per argument, in order; with no arguments the template
                    // is Map.of().
                    for (int i = 0; i < method.getArguments().size(); i++) {
                        templateArgs.add("#{any()}");
                    }
                    mi = JavaTemplate.builder("Map.of(" + templateArgs + ")")
                            .imports("java.util.Map")
                            .build()
                            .apply(
                                    updateCursor(mi),
                                    mi.getCoordinates().replaceArguments(),
                                    mi.getArguments().toArray()
                            );

                    maybeAddImport("java.util.Map");
                }
                return mi;
            }
        };
    }
}
