/*
 * Swaps Hibernate @Type annotations that name one of three removed UUID type classes for
 * @JdbcTypeCode with a SqlTypes constant. The visitor finds the first argument whose resolved
 * class name or string value is a key of the static mapping. It then adjusts imports and replaces
 * the whole annotation, using the mapped constant as its argument. Annotations with no such
 * argument are left as they are.
 */
package io.moderne.hibernate.update60;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Hibernate 6.x removed {@code UUIDCharType}, {@code UUIDBinaryType} and {@code PostgresUUIDType}.
 * {@code @Type} annotations referencing these are replaced with {@code @JdbcTypeCode}
 * and the corresponding {@code SqlTypes} constant.
 */
public class MigrateRemovedUuidTypes extends Recipe {

    /**
     * Used by the precondition, the matcher and import removal alike.
     */
    private static final String TYPE_ANNOTATION = "org.hibernate.annotations.Type";
    private static final AnnotationMatcher TYPE_MATCHER = new AnnotationMatcher("@" + TYPE_ANNOTATION);

    private static final Map<String, String> UUID_TYPE_MAPPING = new HashMap<>();

    static {
        UUID_TYPE_MAPPING.put("org.hibernate.type.UUIDCharType", "SqlTypes.CHAR");
        UUID_TYPE_MAPPING.put("org.hibernate.type.UUIDBinaryType", "SqlTypes.BINARY");
        UUID_TYPE_MAPPING.put("org.hibernate.type.PostgresUUIDType", "SqlTypes.UUID");
    }

    @Getter
    final String displayName = "Migrate removed Hibernate UUID `@Type` to `@JdbcTypeCode`";

    @Getter
    final String description = "Hibernate 6.x removed `UUIDCharType`, `UUIDBinaryType` and " +
            "`PostgresUUIDType`. Replace `@Type` annotations referencing these with " +
            "`@JdbcTypeCode` and the corresponding `SqlTypes` constant.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Sources with no @Type usage are skipped before the visitor runs.
        return Preconditions.check(
                new UsesType<>(TYPE_ANNOTATION, false),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        J.Annotation ann = super.visitAnnotation(annotation, ctx);

                        // An empty or absent argument list cannot name a UUID type, and this check
                        // also guarantees that findRemovedUuidTypeFqn has a list to iterate.
                        if (!TYPE_MATCHER.matches(ann) || ann.getArguments() == null || ann.getArguments().isEmpty()) {
                            return ann;
                        }

                        // Find an argument referencing one of the removed UUID types
                        String removedFqn = findRemovedUuidTypeFqn(ann);
                        if (removedFqn == null) {
                            return ann;
                        }

                        // Remove the @Type import and the removed type's import
                        maybeRemoveImport(TYPE_ANNOTATION);
                        // Each removal is conditional: the import stays while other code in the
                        // file still refers to that type.
                        maybeRemoveImport(removedFqn);

                        // Ensure @JdbcTypeCode and SqlTypes imports are present
                        maybeAddImport("org.hibernate.annotations.JdbcTypeCode");
                        maybeAddImport("org.hibernate.type.SqlTypes");

                        // The template replaces the whole annotation, so other @Type arguments are
                        // not carried over; the hibernate-core-6.6 classpath lets JdbcTypeCode and
                        // SqlTypes resolve in the generated tree.
                        return JavaTemplate.builder("@JdbcTypeCode(" +
                                        UUID_TYPE_MAPPING.get(removedFqn) + ")")
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "hibernate-core-6.6"))
                                .imports("org.hibernate.annotations.JdbcTypeCode", "org.hibernate.type.SqlTypes")
                                .build()
                                .apply(getCursor(), ann.getCoordinates().replace());
                    }

                    // Returns the first class name, in source order, that is a mapping key, or
                    // null.
                    private @Nullable String findRemovedUuidTypeFqn(J.Annotation ann) {
                        for (Expression arg : ann.getArguments()) {
                            // Handle: @Type(UUIDCharType.class)  — positional argument
                            // Handle: @Type(type = UUIDCharType.class) — named argument
                            String fqn = extractFqn(arg);
                            if (fqn != null && UUID_TYPE_MAPPING.containsKey(fqn)) {
                                return fqn;
                            }
                        }
                        return null;
                    }

                    // The attribute name of an assignment is not checked, so any named argument is
                    // examined. A string literal must be the full class name to match, and a
                    // positional string literal goes to extractClassFqn and yields null.
                    private @Nullable String extractFqn(Expression arg) {
                        if (arg instanceof J.Assignment) {
                            J.Assignment assignment = (J.Assignment) arg;
                            Expression value = assignment.getAssignment();
                            // String literal: type = "org.hibernate.type.UUIDCharType"
                            if (value instanceof J.Literal && ((J.Literal) value).getValue() instanceof String) {
                                return (String) ((J.Literal) value).getValue();
                            }
                            // Class literal: type = UUIDCharType.class
                            return extractClassFqn(value);
                        }
                        // Positional: @Type(UUIDCharType.class)
                        return extractClassFqn(arg);
                    }

                    // Only X.class expressions yield a name: the resolved type's fully qualified
                    // name, or for an unresolved target its toString text, which matches a key
                    // only when it equals the full name.
                    private @Nullable String extractClassFqn(Expression expr) {
                        if (expr instanceof J.FieldAccess) {
                            J.FieldAccess fieldAccess = (J.FieldAccess) expr;
                            if ("class".equals(fieldAccess.getName().getSimpleName())) {
                                JavaType.FullyQualified fqn = TypeUtils.asFullyQualified(
                                        fieldAccess.getTarget().getType());
                                if (fqn != null) {
                                    return fqn.getFullyQualifiedName();
                                }
                                // Fallback: use toString of target for unresolved types
                                return fieldAccess.getTarget().toString();
                            }
                        }
                        return null;
                    }
                });
    }
}
