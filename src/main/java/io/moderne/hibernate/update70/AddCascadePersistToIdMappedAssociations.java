/*
 * Adds an explicit cascade = CascadeType.PERSIST to `@OneToOne` or `@ManyToOne` on fields that are
 * also annotated `@Id` or `@MapsId`. Files that use neither Id nor MapsId are skipped. For each
 * field declaration, the visitor first checks for the Id or MapsId annotation, then walks the
 * field's association annotations. It skips any annotation that already sets cascade, and any
 * whose target type has an inverse field, mapped by this field, whose cascade includes PERSIST or
 * ALL. The first association annotation that passes these checks is rewritten through
 * AddOrUpdateAnnotationAttribute, and the method returns.
 */
package io.moderne.hibernate.update70;

import java.util.List;
import java.util.regex.Pattern;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AddOrUpdateAnnotationAttribute;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Getter
public class AddCascadePersistToIdMappedAssociations extends Recipe {
    /**
     * These preconditions and patterns are public; each pattern matches a fully qualified
     * annotation name, accepting either alternative in its group.
     */
    public static final UsesType<ExecutionContext> USES_ID = new UsesType<>("jakarta.persistence.Id", false);
    public static final UsesType<ExecutionContext> USES_MAPS_ID = new UsesType<>("jakarta.persistence.MapsId", false);
    public static final Pattern ID_OR_MAPS_ID = Pattern.compile("jakarta\\.persistence\\.(Id|MapsId)");
    public static final Pattern ASSOCIATION_FIELD = Pattern.compile("jakarta\\.persistence\\.(OneToOne|ManyToOne)");

    final String displayName = "Migrate implicit cascade=PERSIST for @Id and @MapsId associations";

    final String description = "Hibernate used to automatically enable cascade=PERSIST for association fields annotated @Id or @MapsId. " +
            "This was undocumented and unexpected behavior, and no longer supported in Hibernate 7. " +
            "Existing code which relies on this behavior will be modified by addition of explicit cascade=PERSIST " +
            "to the association fields.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        USES_ID,
                        USES_MAPS_ID
                ),
                new JavaIsoVisitor<>() {
                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                        // Visit any children first, before adding new attributes here
                        J.VariableDeclarations vd = super.visitVariableDeclarations(multiVariable, ctx);
                        // Only fields qualify; parameters and local variables with these
                        // annotations are rejected in isIdOrMapsIdField.
                        if (isIdOrMapsIdField(vd)) {
                            // The label lets the argument loop below skip straight to the next
                            // annotation once a cascade attribute is found.
                            nextAnnotation:
                            for (J.Annotation ann : vd.getLeadingAnnotations()) {
                                if (TypeUtils.isAssignableTo(
                                        ASSOCIATION_FIELD,
                                        ann.getAnnotationType().getType())) {

                                    // If explicitly specified, cascade=<expr> is unchanged
                                    if (ann.getArguments() != null) {
                                        for (Expression arg : ann.getArguments()) {
                                            // Matches an assignment whose left side is the
                                            // identifier cascade, whatever the right side holds.
                                            if (arg instanceof J.Assignment &&
                                                    ((J.Assignment) arg).getVariable() instanceof J.Identifier &&
                                                    "cascade".equals(((J.Identifier) ((J.Assignment) arg).getVariable()).getSimpleName())) {
                                                continue nextAnnotation;
                                            }
                                        }
                                    }

                                    // If the corresponding inverse field is annotated and covers the PERSIST cascade
                                    // then no need to explicitly add the attribute
                                    if (inverseSideCoversPersist(vd)) {
                                        // Moves on to the next annotation on the field and leaves
                                        // this one untouched.
                                        continue;
                                    }

                                    // CascadeType is imported only if the added reference ends up
                                    // needing it.
                                    maybeAddImport("jakarta.persistence.CascadeType", null, false);

                                    // The attribute is applied to the whole declaration, targeting
                                    // the annotation's own type name. The parent cursor places the
                                    // sub-visitor at the declaration's real position. Returning
                                    // here means at most one association annotation per field is
                                    // rewritten.
                                    return (J.VariableDeclarations) new AddOrUpdateAnnotationAttribute(ann.getAnnotationType().getType().toString(), "cascade", "CascadeType.PERSIST", null,
                                            true, null)
                                            .getVisitor()
                                            .visitNonNull(vd, ctx, getCursor().getParentTreeCursor());
                                }
                            }
                        }
                        return vd;
                    }

                    private boolean isIdOrMapsIdField(J.VariableDeclarations vd) {
                        // The first variable stands for the whole declaration; isField uses the
                        // cursor to tell a field from a local variable or parameter.
                        if (!vd.getVariables().get(0).isField(getCursor())) {
                            return false;
                        }
                        return vd.getLeadingAnnotations().stream().anyMatch(ann -> TypeUtils.isAssignableTo(ID_OR_MAPS_ID, ann.getAnnotationType().getType()));
                    }

                    private boolean inverseSideCoversPersist(J.VariableDeclarations vd) {
                        // If the corresponding inverse field is annotated and covers the PERSIST cascade,
                        // then no need to explicitly add the attribute
                        String fieldName = vd.getVariables().get(0).getSimpleName();
                        // The field's declared type is the entity on the other side of the
                        // association; a primitive or unresolved type ends the search with false.
                        JavaType.FullyQualified targetType = TypeUtils.asFullyQualified(vd.getType());
                        if (targetType == null) {
                            return false;
                        }

                        // Uses type attribution only: each member field of the target type, and
                        // each of its annotations that carries element values.
                        for (JavaType.Variable inverseField : targetType.getMembers()) {
                            for (JavaType.FullyQualified annotation : inverseField.getAnnotations()) {
                                if (annotation instanceof JavaType.Annotation) {
                                    boolean mappedByMatches = false;
                                    boolean cascadeCoversPersist = false;
                                    for (JavaType.Annotation.ElementValue value : ((JavaType.Annotation) annotation).getValues()) {
                                        if (value.getElement() instanceof JavaType.Method) {
                                            String attribute = ((JavaType.Method) value.getElement()).getName();
                                            if ("mappedBy".equals(attribute)) {
                                                // For an id field named order, an inverse annotation
                                                // with mappedBy = "order" matches.
                                                mappedByMatches = fieldName.equals(value.getValue());
                                            } else if ("cascade".equals(attribute)) {
                                                cascadeCoversPersist = cascadeIncludesPersist(value.getValue());
                                            }
                                        }
                                    }
                                    // Both flags come from the same annotation, so a mappedBy
                                    // match returns that annotation's cascade result, even when it
                                    // is false, and ends the search.
                                    if (mappedByMatches) {
                                        // found it
                                        return cascadeCoversPersist;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    private boolean cascadeIncludesPersist(@Nullable Object cascade) {
                        // An array-valued cascade such as {CascadeType.MERGE, CascadeType.ALL} is
                        // checked element by element and returns true on ALL; a single value is
                        // checked directly.
                        if (cascade instanceof List) {
                            for (Object o : (List) cascade) {
                                if (isAllOrPersist(o)) {
                                    return true;
                                }
                            }
                            return false;
                        } else {
                            return isAllOrPersist(cascade);
                        }
                    }

                    private boolean isAllOrPersist(@Nullable Object cascadeType) {
                        // Enum constants arrive as variable types that carry the constant's name;
                        // anything else, including null, is compared by its string form.
                        String name = cascadeType instanceof JavaType.Variable
                                ? ((JavaType.Variable) cascadeType).getName()
                                : String.valueOf(cascadeType);
                        return "ALL".equals(name) || "PERSIST".equals(name);
                    }
                }
        );
    }

}
