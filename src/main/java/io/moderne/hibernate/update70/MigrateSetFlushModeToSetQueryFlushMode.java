/*
 * Replaces setFlushMode(FlushModeType) calls on Hibernate query contracts with
 * setQueryFlushMode(QueryFlushMode). The visitor runs on files that use either CommonQueryContract
 * or FlushModeType. For each matching call, getFlushModeName reads the enum constant name from the
 * argument and the switch maps it to a QueryFlushMode constant. JavaTemplate then rebuilds the
 * call on the same receiver. Any argument that does not resolve to AUTO or COMMIT leaves the call
 * unchanged.
 */
package io.moderne.hibernate.update70;

import java.util.Optional;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

/**
 * <p>In Hibernate 7.0, {@code CommonQueryContract.setFlushMode(FlushModeType)} has been
 * replaced with {@code setQueryFlushMode(QueryFlushMode)}. This recipe migrates the method call
 * and converts {@code FlushModeType} parameters to their {@code QueryFlushMode} equivalents:</p>
 *
 * <ul>
 *   <li>{@code FlushModeType.AUTO} → {@code QueryFlushMode.FLUSH}</li>
 *   <li>{@code FlushModeType.COMMIT} → {@code QueryFlushMode.NO_FLUSH}</li>
 * </ul>
 */
public class MigrateSetFlushModeToSetQueryFlushMode extends Recipe {

    private static final String COMMON_QUERY_CONTRACT = "org.hibernate.query.CommonQueryContract";
    private static final String FLUSH_MODE_TYPE = "jakarta.persistence.FlushModeType";
    private static final String QUERY_FLUSH_MODE = "org.hibernate.query.QueryFlushMode";

    /**
     * The true flag makes the matcher also accept overriding declarations, so calls on subtypes of
     * CommonQueryContract match too.
     */
    private static final MethodMatcher SET_FLUSH_MODE_MATCHER = new MethodMatcher(
            COMMON_QUERY_CONTRACT + " setFlushMode(" + FLUSH_MODE_TYPE + ")", true);

    @Getter
    final String displayName = "Migrate `setFlushMode()` to `setQueryFlushMode()`";

    @Getter
    final String description = "In Hibernate 7.0, `CommonQueryContract.setFlushMode(FlushModeType)` has been replaced " +
                "with `setQueryFlushMode(QueryFlushMode)`. This recipe migrates the method call " +
                "and converts `FlushModeType` parameters to their `QueryFlushMode` equivalents.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(COMMON_QUERY_CONTRACT, false),
                        new UsesType<>(FLUSH_MODE_TYPE, false)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                        if (SET_FLUSH_MODE_MATCHER.matches(mi)) {
                            Expression argument = mi.getArguments().get(0);
                            // Both map steps run inside Optional. The switch returns null for any
                            // name other than AUTO or COMMIT, which makes the Optional empty so
                            // that orElse returns the unchanged call. Example:
                            // setFlushMode(FlushModeType.COMMIT) yields the name COMMIT, which
                            // maps to QueryFlushMode.NO_FLUSH.
                            return getFlushModeName(argument)
                                    .map(name -> {
                                        switch (name) {
                                            case "AUTO":
                                                return "QueryFlushMode.FLUSH";
                                            case "COMMIT":
                                                return "QueryFlushMode.NO_FLUSH";
                                            default:
                                                return null;
                                        }
                                    })
                                    .map(queryFlushModeValue -> {
                                        // remove FlushModeType import; add QueryFlushMode import
                                        maybeRemoveImport(FLUSH_MODE_TYPE);
                                        maybeAddImport(QUERY_FLUSH_MODE);
                                        // The replacement value is spliced into the template text,
                                        // so only the receiver is a placeholder.
                                        // imports(QUERY_FLUSH_MODE) lets the template parse the
                                        // bare QueryFlushMode reference against hibernate-core-7+.
                                        return (J.MethodInvocation) JavaTemplate.builder(
                                                        "#{any(" + COMMON_QUERY_CONTRACT + ")}.setQueryFlushMode(" + queryFlushModeValue + ")")
                                                .javaParser(JavaParser.fromJavaVersion()
                                                        .classpathFromResources(ctx, "hibernate-core-7+"))
                                                .imports(QUERY_FLUSH_MODE)
                                                .build()
                                                .apply(getCursor(),
                                                        mi.getCoordinates().replace(),
                                                        mi.getSelect());
                                    })
                                    .orElse(mi);
                        }
                        return mi;
                    }

                    // A qualified reference such as FlushModeType.AUTO is accepted only when its
                    // target is typed FlushModeType. A bare identifier, such as a statically
                    // imported AUTO, is returned by name without a type check, so a local variable
                    // yields its own name and is then filtered out by the switch. Any other
                    // expression gives an empty Optional.
                    private Optional<String> getFlushModeName(Expression flushModeArg) {
                        if (flushModeArg instanceof J.FieldAccess) {
                            J.FieldAccess fieldAccess = (J.FieldAccess) flushModeArg;
                            if (TypeUtils.isOfClassType(fieldAccess.getTarget().getType(), FLUSH_MODE_TYPE)) {
                                return Optional.of(fieldAccess.getSimpleName());
                            }
                        } else if (flushModeArg instanceof J.Identifier) {
                            return Optional.of(((J.Identifier) flushModeArg).getSimpleName());
                        }
                        return Optional.empty();
                    }
                });
    }
}
