/*
 * An OpenRewrite recipe that rewrites single-argument `trunc(expr)` inside JPQL string literals
 * into `cast(expr as date)`. The visitor acts once per source file: after the normal traversal it
 * runs four trait-based passes in sequence. These cover the `query` attribute of `@NamedQuery`,
 * the value of Spring Data `@Query` (skipping native queries), and the first argument of
 * `EntityManager` and `Session` `createQuery`. Each pass routes candidate expressions to
 * `transformLiteral`, which applies the regex through `replaceTrunc` and updates both the
 * literal's value and its source text. Only string literals are rewritten; concatenations,
 * constants and variables holding JPQL pass through as written.
 */
package io.moderne.hibernate.update70;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.trait.Annotated;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Replaces single-argument JPQL {@code trunc(expr)} with {@code cast(expr as date)}.
 * <p>
 * Hibernate 7 maps {@code trunc()} to the SQL standard numeric-only truncation.
 * The two-argument form {@code trunc(expr, unit)} is not touched by this recipe.
 */
public class MigrateJpqlTruncToDateCast extends Recipe {

    /**
     * The `NamedQuery` and Spring `Query` names feed both the precondition and the annotation
     * matchers. The `EntityManager` and `Session` names feed only the precondition, because the
     * method matchers spell those types out themselves.
     */
    private static final String NAMEDQUERY_FQN = "jakarta.persistence.NamedQuery";
    private static final String ENTITYMANAGER_FQN = "jakarta.persistence.EntityManager";
    private static final String SESSION_FQN = "org.hibernate.Session";
    private static final String SPRING_QUERY_FQN = "org.springframework.data.jpa.repository.Query";

    // Matches trunc( expr ) — single argument without a top-level comma, case-insensitive.
    // Group 1 captures the inner expression, which may hold one level of parenthesized calls such
    // as coalesce(a, b); surrounding whitespace is trimmed on replacement.
    // Does not match trunc(expr, unit) because a comma outside the inner parentheses is excluded.
    private static final Pattern TRUNC_PATTERN =
            Pattern.compile("(?i)\\btrunc\\s*\\(((?:[^,()]|\\([^()]*\\))+)\\)");

    @Override
    public String getDisplayName() {
        return "Migrate JPQL `trunc()` to `cast(... as date)`";
    }

    @Override
    public String getDescription() {
        return "Hibernate 7 maps the JPQL `trunc()` function to numeric truncation only (SQL standard). " +
                "For date truncation, single-argument `trunc(expr)` must be replaced with `cast(expr as date)`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // A file must reference at least one of the four types before any pass runs.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(NAMEDQUERY_FQN, false),
                        new UsesType<>(ENTITYMANAGER_FQN, false),
                        new UsesType<>(SESSION_FQN, false),
                        new UsesType<>(SPRING_QUERY_FQN, false)
                ),
                new TreeVisitor<Tree, ExecutionContext>() {
                    @Override
                    public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                        Tree t = super.visit(tree, ctx);
                        // Every nested node returns here with the ordinary traversal result. Only
                        // the call for a whole source file triggers the passes, so each file is
                        // rewritten once rather than once per node.
                        if (!(tree instanceof SourceFile)) {
                            return t;
                        }
                        // @NamedQuery(query = "...")
                        t = new Annotated.Matcher("@" + NAMEDQUERY_FQN)
                                .asVisitor(annotated ->
                                        annotated.getTree().withArguments(
                                                ListUtils.map(annotated.getTree().getArguments(),
                                                        arg -> transformNamedArgument(arg, "query"))))
                                .visit(t, ctx);

                        // @Query("..."), skip nativeQuery = true
                        t = new Annotated.Matcher("@" + SPRING_QUERY_FQN)
                                .asVisitor(annotated -> {
                                    // Native SQL is not JPQL, so an annotation with `nativeQuery =
                                    // true` keeps its text.
                                    if (isNativeQuery(annotated.getTree())) {
                                        return annotated.getTree();
                                    }
                                    return annotated.getTree().withArguments(
                                            ListUtils.map(annotated.getTree().getArguments(),
                                                    this::transformQueryArgument));
                                })
                                .visit(t, ctx);

                        // em.createQuery(String, ...)
                        t = new MethodAccess.Matcher("jakarta.persistence.EntityManager createQuery(String,..)")
                                .asVisitor(method ->
                                        method.getTree().withArguments(
                                                ListUtils.mapFirst(method.getTree().getArguments(), this::transformLiteral)))
                                .visit(t, ctx);

                        // session.createQuery(String, ...)
                        t = new MethodAccess.Matcher("org.hibernate.Session createQuery(String,..)")
                                .asVisitor(method ->
                                        method.getTree().withArguments(
                                                ListUtils.mapFirst(method.getTree().getArguments(), this::transformLiteral)))
                                .visit(t, ctx);

                        // Each pass takes the previous pass's output as its input, so all four
                        // rewrites accumulate in the returned tree.
                        return t;
                    }

                    // Returns true only for an assignment `nativeQuery = true` whose value is a
                    // boolean literal. `nativeQuery = false`, a missing attribute, or a constant
                    // such as `nativeQuery = NATIVE` all count as JPQL, so the query text is
                    // rewritten.
                    private boolean isNativeQuery(J.Annotation annotation) {
                        if (annotation.getArguments() == null) {
                            return false;
                        }
                        for (Expression arg : annotation.getArguments()) {
                            if (arg instanceof J.Assignment) {
                                J.Assignment assignment = (J.Assignment) arg;
                                if (assignment.getVariable() instanceof J.Identifier &&
                                        "nativeQuery".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                    Expression val = assignment.getAssignment();
                                    if (val instanceof J.Literal && Boolean.TRUE.equals(((J.Literal) val).getValue())) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    // Only the assignment named `paramName` is rewritten; for `@NamedQuery` that
                    // is `query = "..."`. Attributes such as `name = "..."`, and any positional
                    // argument, pass through.
                    private Expression transformNamedArgument(Expression arg, String paramName) {
                        if (arg instanceof J.Assignment) {
                            J.Assignment assignment = (J.Assignment) arg;
                            if (assignment.getVariable() instanceof J.Identifier &&
                                    paramName.equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                return assignment.withAssignment(
                                        transformLiteral(assignment.getAssignment()));
                            }
                        }
                        return arg;
                    }

                    // The Spring value may be positional, as in `@Query("...")`, or named, as in
                    // `value = "..."`, and both reach `transformLiteral`. Other attributes, such
                    // as `countQuery = "..."`, are left untouched.
                    private Expression transformQueryArgument(Expression arg) {
                        if (arg instanceof J.Assignment) {
                            J.Assignment assignment = (J.Assignment) arg;
                            if (assignment.getVariable() instanceof J.Identifier &&
                                    "value".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                return assignment.withAssignment(
                                        transformLiteral(assignment.getAssignment()));
                            }
                        } else if (arg instanceof J.Literal) {
                            return transformLiteral(arg);
                        }
                        return arg;
                    }

                    private Expression transformLiteral(Expression expr) {
                        if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof String) {
                            J.Literal literal = (J.Literal) expr;
                            String originalValue = (String) literal.getValue();
                            String newValue = replaceTrunc(originalValue);
                            // Returning the original instance when no `trunc` matched keeps
                            // unchanged literals identical to their input.
                            if (originalValue.equals(newValue)) {
                                return expr;
                            }
                            // Keep valueSource consistent; if absent, build a simple double-quoted literal
                            String newValueSource = literal.getValueSource() != null
                                    ? replaceTrunc(literal.getValueSource())
                                    : "\"" + newValue + "\"";
                            return literal
                                    .withValue(newValue)
                                    .withValueSource(newValueSource);
                        }
                        return expr;
                    }

                    // Each match is replaced with the trimmed text of group 1 wrapped in a cast.
                    // For example, `where trunc(e.created) = :d` becomes `where cast(e.created as
                    // date) = :d`, and `trunc( coalesce(a, b) )` becomes `cast(coalesce(a, b) as
                    // date)` because that comma sits inside inner parentheses. `trunc(e.amount,
                    // 2)` has a top-level comma and does not match. `trunc(f(g(x)))` nests two
                    // levels deep and does not match either.
                    private String replaceTrunc(String input) {
                        Matcher m = TRUNC_PATTERN.matcher(input);
                        StringBuffer sb = new StringBuffer();
                        while (m.find()) {
                            String expr = m.group(1).trim();
                            // Quoting the replacement makes any `$` or `\` in the captured
                            // expression copy literally instead of being read as group references.
                            m.appendReplacement(sb, Matcher.quoteReplacement("cast(" + expr + " as date)"));
                        }
                        // Copies the text after the last match. When there were no matches, this
                        // is the whole input, so the result equals the original string, which
                        // `transformLiteral` then detects.
                        m.appendTail(sb);
                        return sb.toString();
                    }
                }
        );
    }
}
