/*
 * Handles Hibernate's @Target annotation on field declarations. When the field also carries
 * @Embedded or @ElementCollection and @Target is written by simple name, the annotation is renamed
 * in place to @TargetEmbeddable with its arguments kept. Otherwise the @Target annotation is
 * removed with RemoveAnnotation. Local variables and parameters are never changed, because
 * getTargetAnnotation returns null for anything that is not a field.
 */
package io.moderne.hibernate.update70;

import java.util.regex.Pattern;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.RemoveAnnotation;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

/**
 * <p>Migrates code using removed @Target to Hibernate 7.0's @TargetEmbeddable equivalent.
 * Removes misused @Target annotations.</p>
 */
public class MigrateToTargetEmbeddable extends Recipe {

    public static final String TARGET = "org.hibernate.annotations.Target";
    /**
     * Used with TypeUtils.isAssignableTo, which tests an annotation's fully qualified type name
     * against this pattern, so either jakarta.persistence annotation qualifies.
     */
    public static final Pattern EMBEDDED_OR_ELEMENT_COLLECTION = Pattern.compile("jakarta\\.persistence\\.(Embedded|ElementCollection)");

    @Getter
    final String displayName = "Migrate to @TargetEmbeddable";

    @Getter
    final String description = "Migrates code using removed @Target to to Hibernate 7.0's @TargetEmbeddable equivalent. Removes misused @Target annotations.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(TARGET, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                J.VariableDeclarations vd = super.visitVariableDeclarations(multiVariable, ctx);
                J.Annotation targetAnnotation = getTargetAnnotation(vd);
                if (targetAnnotation != null) {
                    // Requested before choosing between rename and removal, because in both
                    // outcomes this declaration no longer references the Target type.
                    maybeRemoveImport(TARGET);
                    for (J.Annotation ann : vd.getLeadingAnnotations()) {
                        if (TypeUtils.isAssignableTo(EMBEDDED_OR_ELEMENT_COLLECTION, ann.getAnnotationType().getType())) {
                            if (targetAnnotation.getAnnotationType() instanceof J.Identifier) {
                                maybeAddImport("org.hibernate.annotations.TargetEmbeddable");
                                // Example: @Embedded @Target(AddressImpl.class) Address address
                                // becomes @Embedded @TargetEmbeddable(AddressImpl.class) Address
                                // address. The annotation is found by reference, so only the
                                // instance located by getTargetAnnotation is replaced.
                                return vd.withLeadingAnnotations(ListUtils.map(vd.getLeadingAnnotations(), it -> {
                                    if (it == targetAnnotation) {
                                        J.Identifier annType = (J.Identifier) targetAnnotation.getAnnotationType();
                                        return targetAnnotation
                                                .withAnnotationType(annType
                                                        .withSimpleName("TargetEmbeddable")
                                                        .withType(TypeUtils.asClass(annType.getType()).withFullyQualifiedName("org.hibernate.annotations.TargetEmbeddable")));
                                    }
                                    return it;
                                }));
                            }
                        }
                    }
                    // Reached when no @Embedded or @ElementCollection is present, or when @Target
                    // is not a simple identifier. The RemoveAnnotation visitor is run on this
                    // declaration with the parent cursor, so it sees the declaration at its place
                    // in the tree.
                    return (J.VariableDeclarations) new RemoveAnnotation(TARGET).getVisitor()
                            .visitNonNull(vd, ctx, getCursor().getParentTreeCursor());
                }
                return vd;
            }

            private J.@Nullable Annotation getTargetAnnotation(J.VariableDeclarations vd) {
                // Only the first variable is checked, which is enough because all variables in one
                // declaration are either all fields or all locals. The first annotation assignable
                // to Target is then returned.
                if (!vd.getVariables().get(0).isField(getCursor())) {
                    return null;
                }
                return vd.getLeadingAnnotations().stream()
                        .filter(ann -> TypeUtils.isAssignableTo(TARGET, ann.getAnnotationType().getType()))
                        .findAny()
                        .orElse(null);
            }
        });
    }
}
