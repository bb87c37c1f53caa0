/*
 * Rewrites Spring Data @Query annotations into @NativeQuery when their query text holds a
 * multi-argument trunc call. The visitor runs only on source files that use the Query type. For
 * each matching annotation it first skips ones already marked nativeQuery = true, then pulls the
 * query string out of the annotation and tests it against MULTI_ARG_TRUNC. Only when that test
 * passes does it rename the annotation type, strip any nativeQuery argument and swap the imports.
 * Annotations whose query is not a string literal are left as they are.
 */
package io.moderne.hibernate.update70;

import java.util.regex.Pattern;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates Spring Data {@code @Query} annotations to {@code @NativeQuery}
 * when the JPQL query contains patterns that are unsupported by Hibernate 7's
 * stricter JPQL parser.
 *
 * <p>Currently handles:</p>
 * <ul>
 *   <li>Multi-argument {@code trunc(date, 'format')}.</li>
 * </ul>
 */
public class MigrateQueryToNativeQuery extends Recipe {

    private static final String SPRING_QUERY_FQN = "org.springframework.data.jpa.repository.Query";
    private static final String NATIVE_QUERY_FQN = "org.springframework.data.jpa.repository.NativeQuery";
    /**
     * Matches on the fully qualified annotation type, so an unrelated annotation that is also
     * named Query is not picked up.
     */
    private static final AnnotationMatcher QUERY_MATCHER = new AnnotationMatcher("@" + SPRING_QUERY_FQN);

    /**
     * Matches {@code trunc(anything, anything)} — a multi-argument trunc call. A comma inside a
     * nested call such as {@code trunc(coalesce(a, b))} does not count.
     * Use case-insensitive so it catches both {@code TRUNC} and {@code trunc}.
     */
    private static final Pattern MULTI_ARG_TRUNC =
            Pattern.compile("(?i)\\btrunc\\s*\\((?:[^,()]|\\([^()]*\\))*,");

    @Getter
    final String displayName = "Migrate @Query to @NativeQuery for unsupported JPQL";

    @Getter
    final String description = "Converts Spring Data `@Query` annotations to `@NativeQuery` when the JPQL query " +
               "contains patterns unsupported by Hibernate 7's stricter JPQL parser, such as " +
               "multi-argument `trunc(date, 'format')`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The UsesType precondition limits the visitor to source files that reference the Spring
        // Query type; other files are not walked.
        return Preconditions.check(new UsesType<>(SPRING_QUERY_FQN, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                J.Annotation ann = super.visitAnnotation(annotation, ctx);
                if (!QUERY_MATCHER.matches(ann)) {
                    return ann;
                }

                // Skip if already nativeQuery = true
                if (isNativeQuery(ann)) {
                    return ann;
                }

                // Extract the query string value
                String queryString = extractQueryString(ann);
                // A null string means the query was not given as a string literal, for example as
                // a constant or a concatenation. Nothing can be checked in that case, so the
                // annotation is kept.
                if (queryString == null || !containsUnsupportedJpql(queryString)) {
                    return ann;
                }

                // Perform the migration: @Query → @NativeQuery
                ann = changeAnnotationType(ann);
                // For example @Query(value = "...", nativeQuery = false) becomes
                // @NativeQuery(value = "..."), so the rewritten annotation carries no nativeQuery
                // attribute.
                ann = removeNativeQueryArg(ann);
                maybeRemoveImport(SPRING_QUERY_FQN);
                maybeAddImport(NATIVE_QUERY_FQN);

                return ann;
            }

            // Returns true only when a nativeQuery attribute is assigned the literal true.
            // nativeQuery = false, a constant or no such attribute gives false. The first
            // nativeQuery assignment found decides the result.
            private boolean isNativeQuery(J.Annotation annotation) {
                if (annotation.getArguments() == null) {
                    return false;
                }
                for (Expression arg : annotation.getArguments()) {
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        if (assignment.getVariable() instanceof J.Identifier
                                && "nativeQuery".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                            Expression val = assignment.getAssignment();
                            return val instanceof J.Literal && Boolean.TRUE.equals(((J.Literal) val).getValue());
                        }
                    }
                }
                return false;
            }

            // Reads the query text from whichever comes first in the argument list: a positional
            // string literal, as in @Query("select ..."), or a value = "..." assignment. Any other
            // form, such as a constant reference or a string concatenation, yields null.
            private String extractQueryString(J.Annotation ann) {
                if (ann.getArguments() == null) {
                    return null;
                }
                for (Expression arg : ann.getArguments()) {
                    if (arg instanceof J.Literal && ((J.Literal) arg).getValue() instanceof String) {
                        return (String) ((J.Literal) arg).getValue();
                    }
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        if (assignment.getVariable() instanceof J.Identifier
                                && "value".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                            Expression val = assignment.getAssignment();
                            if (val instanceof J.Literal && ((J.Literal) val).getValue() instanceof String) {
                                return (String) ((J.Literal) val).getValue();
                            }
                        }
                    }
                }
                return null;
            }

            private boolean containsUnsupportedJpql(String query) {
                // find() looks anywhere in the query. "trunc(e.created, 'MM')" matches, while
                // "trunc(e.created)" and "trunc(coalesce(e.a, e.b))" do not, because only a comma
                // outside the nested parentheses is matched.
                return MULTI_ARG_TRUNC.matcher(query).find();
            }

            // Only an annotation written by simple name with a resolvable class type is renamed; a
            // fully qualified or unattributed annotation is returned unchanged. The new type is
            // the old class type with only its fully qualified name changed, so the identifier
            // prints as NativeQuery and is typed as the Spring NativeQuery annotation.
            private J.Annotation changeAnnotationType(J.Annotation ann) {
                if (!(ann.getAnnotationType() instanceof J.Identifier)) {
                    return ann;
                }
                J.Identifier annType = (J.Identifier) ann.getAnnotationType();
                JavaType.Class type = TypeUtils.asClass(annType.getType());
                if (type == null) {
                    return ann;
                }
                return ann.withAnnotationType(annType
                        .withSimpleName("NativeQuery")
                        .withType(type.withFullyQualifiedName(NATIVE_QUERY_FQN)));
            }

            private J.Annotation removeNativeQueryArg(J.Annotation ann) {
                if (ann.getArguments() == null) {
                    return ann;
                }
                // ListUtils.map drops elements for which the lambda returns null. Returning null
                // therefore removes the nativeQuery argument, while the other arguments stay in
                // their order.
                return ann.withArguments(ListUtils.map(ann.getArguments(), arg -> {
                    if (arg instanceof J.Assignment) {
                        J.Assignment assignment = (J.Assignment) arg;
                        if (assignment.getVariable() instanceof J.Identifier
                                && "nativeQuery".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                            return null;
                        }
                    }
                    return arg;
                }));
            }
        });
    }
}
