/*
 * Removes `@Table` from entity subclasses whose direct superclass is a single-table entity, in two
 * passes. The scanner visits every class in files that use Entity. It records in the shared set
 * the type of each class that is an entity and either has no `@Inheritance` or has one whose
 * strategy attribute names SINGLE_TABLE. The visitor then runs on files that use Table and strips
 * `@Table` from any class whose extends clause resolves to a recorded type. The scan must finish
 * across all files before the visitor runs, because a parent and its child can live in different
 * files.
 */
package io.moderne.hibernate.update66;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.RemoveAnnotationVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

@Getter
public class RemoveTableFromInheritedEntity extends ScanningRecipe<Set<JavaType.FullyQualified>> {
    private static final String ENTITY_FQN = "jakarta.persistence.Entity";
    private static final String TABLE_FQN = "jakarta.persistence.Table";
    private static final String INHERITANCE_FQN = "jakarta.persistence.Inheritance";

    private static final AnnotationMatcher entityMatcher = new AnnotationMatcher(ENTITY_FQN);
    private static final AnnotationMatcher tableMatcher = new AnnotationMatcher(TABLE_FQN);

    private static final AnnotationMatcher inheritanceMatcher = new AnnotationMatcher(INHERITANCE_FQN);

    final String displayName = "Remove table from single table inherited entity";
    final String description = "For Single Table Inherited Entities Hibernate ignores the `@Table` annotation on child entities. " +
                         "From Version 6.6 it is considered an error.";

    @Override
    public Set<JavaType.FullyQualified> getInitialValue(ExecutionContext ctx) {
        // Each run gets a fresh mutable set; the scanner adds to it and the visitor only reads it.
        return new HashSet<>();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Set<JavaType.FullyQualified> acc) {
        return Preconditions.check(new UsesType<>(ENTITY_FQN, false), new JavaIsoVisitor<>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                // A class without a resolvable fully qualified type is never recorded.
                var fq = TypeUtils.asFullyQualified(cd.getType());
                if (fq != null && shouldRemoveTableAnnotation()) {
                    acc.add(fq);
                }
                return cd;
            }

            private boolean shouldRemoveTableAnnotation() {
                boolean isEntity = false;
                // Starts as true, so an entity with no `@Inheritance` counts as single-table,
                // which is the JPA default strategy.
                boolean isSingleTable = true;
                for (J.Annotation anno : service(AnnotationService.class).getAllAnnotations(getCursor())) {
                    if (entityMatcher.matches(anno)) {
                        isEntity = true;
                    }
                    if (inheritanceMatcher.matches(anno) && !hasStrategySingleTable(anno.getArguments())) {
                        isSingleTable = false;
                    }
                }
                return isEntity && isSingleTable;
            }

            private boolean hasStrategySingleTable(@Nullable List<Expression> arguments) {
                if (arguments != null) {
                    for (var argument : arguments) {
                        if (argument instanceof J.Assignment assignment) {
                            // Only the first assignment argument is checked. For strategy =
                            // InheritanceType.SINGLE_TABLE the field access yields SINGLE_TABLE
                            // and the method returns true, while strategy = InheritanceType.JOINED
                            // returns false. Arguments that are not assignments are passed over.
                            return "strategy".equals(((J.Identifier) assignment.getVariable()).getSimpleName()) && "SINGLE_TABLE".equals(getValue(assignment.getAssignment()));
                        }
                    }
                }
                // No arguments, or no assignment among them, is treated as single-table.
                return true;
            }

            private @Nullable String getValue(Expression assignment) {
                // Handles both a statically imported constant and a qualified one; any other
                // expression gives null, which never equals SINGLE_TABLE.
                if (assignment instanceof J.Identifier identifier) {
                    return identifier.getSimpleName();
                } else if (assignment instanceof J.FieldAccess fieldAccess) {
                    return fieldAccess.getSimpleName();
                }
                return null;
            }
        });
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor(Set<JavaType.FullyQualified> acc) {
        return Preconditions.check(new UsesType<>(TABLE_FQN, false),
                new JavaIsoVisitor<>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                        // Only the direct superclass is looked up in the set; an unresolved
                        // superclass type gives null, which is not in the set.
                        if (cd.getExtends() != null && acc.contains(TypeUtils.asFullyQualified(cd.getExtends().getType()))) {
                            maybeRemoveImport(TABLE_FQN);
                            return (J.ClassDeclaration) new RemoveAnnotationVisitor(tableMatcher).visitNonNull(cd, ctx, getCursor().getParentTreeCursor());
                        } else {
                            return cd;
                        }
                    }
                });
    }
}
