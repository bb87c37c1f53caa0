/*
 * Removes `@Entity` from any class that also carries `@MappedSuperclass` or `@Embeddable`, and
 * leaves the other annotation in place. The visitor runs only on source files that use the Entity
 * type and at least one of the other two. In such a file, each class declaration is visited after
 * its nested members. Its annotations are gathered through AnnotationService, and isConflicting
 * decides whether RemoveAnnotationVisitor strips `@Entity` from it. A class with only one of the
 * three annotations is returned unchanged.
 */
package io.moderne.hibernate.update66;

import java.util.List;

import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.RemoveAnnotationVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.J;

@Value
public class FixConflictingClassTypeAnnotations extends Recipe {
    private static final String ENTITY_FQN = "jakarta.persistence.Entity";
    private static final String MAPPEDSUPERCLASS_FQN = "jakarta.persistence.MappedSuperclass";
    private static final String EMBEDDABLE_FQN = "jakarta.persistence.Embeddable";

    /**
     * The matchers are built once and shared by the visitor and isConflicting; each matches an
     * annotation by the fully qualified name above.
     */
    private static final AnnotationMatcher entityMatcher = new AnnotationMatcher(ENTITY_FQN);
    private static final AnnotationMatcher mappedsuperclassMatcher = new AnnotationMatcher(MAPPEDSUPERCLASS_FQN);
    private static final AnnotationMatcher embeddableMatcher = new AnnotationMatcher(EMBEDDABLE_FQN);

    String displayName = "Fix conflicting class type annotation Hibernate 6.6";
    String description = "Since Hibernate 6.6 a mapped class can have *either* `@MappedSuperclass` or `@Embeddable`, or `@Entity`. " +
            "This recipe removes `@Entity` from classes annotated with `@MappedSuperclass` or `@Embeddable`. " +
            "For the moment die combination of `@MappedSuperclass` or `@Embeddable` is advised to migrate to [Single Table Inheritance](https://docs.jboss.org/hibernate/orm/6.6/userguide/html_single/Hibernate_User_Guide.html#entity-inheritance-single-table) but still accepted and therefore stays.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>(ENTITY_FQN, false),
                        Preconditions.or(
                                new UsesType<>(MAPPEDSUPERCLASS_FQN, false),
                                new UsesType<>(EMBEDDABLE_FQN, false)
                        )
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // The super call handles nested classes first, so the removal below acts
                        // on the already-updated declaration.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);
                        var allAnnotations = service(AnnotationService.class).getAllAnnotations(getCursor());
                        if (isConflicting(allAnnotations)) {
                            // maybeRemoveImport drops the import only if no reference to Entity
                            // remains in the file, so a second entity class in the same file keeps
                            // it.
                            maybeRemoveImport(ENTITY_FQN);
                            // The removal runs against the parent cursor, so the class declaration
                            // is visited as a child in its real position.
                            return (J.ClassDeclaration) new RemoveAnnotationVisitor(entityMatcher).visitNonNull(cd, ctx, getCursor().getParentTreeCursor());
                        } else {
                            return cd;
                        }
                    }
                });
    }

    private static boolean isConflicting(List<J.Annotation> allAnnotations) {
        boolean entityPresent = false;
        boolean conflictPossible = false;
        for (J.Annotation annotation : allAnnotations) {
            if (embeddableMatcher.matches(annotation) || mappedsuperclassMatcher.matches(annotation)) {
                conflictPossible = true;
            } else if (entityMatcher.matches(annotation)) {
                entityPresent = true;
            }
            if (entityPresent && conflictPossible) {
                return true;
            }
        }
        return false;
    }

}
