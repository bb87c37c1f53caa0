/*
 * Rewrites Hibernate element-collection fields so that their @JoinTable becomes @CollectionTable
 * while keeping the inverse column name. The variable-declaration pass first reads the name of the
 * first inverseJoinColumns join column from the untouched field. It then lets the annotation pass
 * run on each annotation of that field. There, a @JoinTable that sits next to
 * @CollectionOfElements or @ElementCollection loses its inverseJoinColumns attribute and has its
 * type changed. Back in the declaration pass, the saved name becomes a new @Column annotation when
 * the field has none, and sources that use no @JoinTable, or neither collection annotation, are
 * skipped by the precondition.
 */
package io.moderne.hibernate.update40;

import java.util.Comparator;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.ChangeType;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.RemoveAnnotationAttribute;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.service.AnnotationService;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Replaces {@code @JoinTable} with {@code @CollectionTable} on fields that also carry
 * {@code @CollectionOfElements} or {@code @ElementCollection}.
 * <p>
 * <b>Transformation:</b><br>
 * <pre>
 * // Before:
 * &#64;CollectionOfElements
 * &#64;JoinTable(name = "ORDER_TAGS", joinColumns = @JoinColumn(name = "ORDER_ID"))
 * private Set&lt;String&gt; tags;
 *
 * // After:
 * &#64;CollectionOfElements
 * &#64;CollectionTable(name = "ORDER_TAGS", joinColumns = @JoinColumn(name = "ORDER_ID"))
 * private Set&lt;String&gt; tags;
 * </pre>
 * <p>
 * When {@code inverseJoinColumns} is present, the name of its first join column is added as a
 * {@code @Column} annotation on the field (unless one is already there), and {@code inverseJoinColumns}
 * is removed from the annotation.
 * <p>
 * <b>Important:</b> This recipe only applies when {@code @JoinTable} is used alongside
 * {@code @CollectionOfElements} or {@code @ElementCollection}. Any other {@code @JoinTable},
 * such as on many-to-many relationships, is left unchanged.
 */
@EqualsAndHashCode(callSuper = false)
@Value
public class MigrateJoinTableToCollectionTable extends Recipe {

    /**
     * Fully qualified names used for type matching, import edits and the template's imports; all
     * three are in the javax.persistence package.
     */
    private static final String JOIN_TABLE_FQN = "javax.persistence.JoinTable";
    private static final String COLLECTION_TABLE_FQN = "javax.persistence.CollectionTable";
    private static final String COLUMN_FQN = "javax.persistence.Column";

    private static final AnnotationMatcher JOIN_TABLE_MATCHER =
            new AnnotationMatcher("@" + JOIN_TABLE_FQN);
    private static final AnnotationMatcher COLLECTION_OF_ELEMENTS_MATCHER =
            new AnnotationMatcher("@org.hibernate.annotations.CollectionOfElements");
    private static final AnnotationMatcher ELEMENT_COLLECTION_MATCHER =
            new AnnotationMatcher("@javax.persistence.ElementCollection");
    private static final AnnotationMatcher COLUMN_MATCHER =
            new AnnotationMatcher("@javax.persistence.Column");

    @Getter
    final String displayName = "Migrate `@JoinTable` to `@CollectionTable` for element collections";

    @Getter
    final String description = "Replaces `@JoinTable` with `@CollectionTable` when used alongside " +
            "`@CollectionOfElements` or `@ElementCollection`. `@CollectionTable` is the JPA 2.0 " +
            "standard for defining the table that stores element collections. " +
            "When `inverseJoinColumns` is present, its column name is preserved as a `@Column` annotation.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Both type-usage checks must hold before the visitor runs: @JoinTable, plus at least one
        // of the two collection annotations.
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>(JOIN_TABLE_FQN, false),
                        Preconditions.or(
                                new UsesType<>("org.hibernate.annotations.CollectionOfElements", false),
                                new UsesType<>("javax.persistence.ElementCollection", false))),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(
                            J.VariableDeclarations varDecl, ExecutionContext ctx) {
                        // Extract inverseJoinColumn name before transformations discard it
                        @Nullable String columnName = extractInverseJoinColumnName(varDecl);

                        // The super call dispatches visitAnnotation for each annotation on the
                        // field, so vd is the transformed declaration while varDecl stays as it
                        // was.
                        J.VariableDeclarations vd = super.visitVariableDeclarations(varDecl, ctx);

                        // A @Column is added only when a name was found and the field has no
                        // @Column yet; for example, @JoinTable(inverseJoinColumns =
                        // @JoinColumn(name = "TAG")) beside @ElementCollection yields @Column(name
                        // = "TAG").
                        if (columnName != null && !service(AnnotationService.class).matches(getCursor(), COLUMN_MATCHER)) {
                            maybeAddImport(COLUMN_FQN);
                            // updateCursor(vd) points the cursor at the transformed declaration so
                            // the template applies to it rather than to the original; the
                            // comparator places the new annotation among the field's annotations
                            // by simple name.
                            vd = JavaTemplate.builder("@Column(name = \"" + columnName + "\")")
                                    .imports(COLUMN_FQN)
                                    .javaParser(JavaParser.fromJavaVersion()
                                            .classpathFromResources(ctx, "javax.persistence-api"))
                                    .build()
                                    .apply(updateCursor(vd), vd.getCoordinates().addAnnotation(Comparator.comparing(J.Annotation::getSimpleName)));
                        }

                        return vd;
                    }

                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        // Children are visited first; the match below is tested on the original
                        // annotation, while the later steps work on the visited copy.
                        J.Annotation ann = super.visitAnnotation(annotation, ctx);

                        // Check if this annotation is @JoinTable
                        if (!JOIN_TABLE_MATCHER.matches(annotation)) {
                            return ann;
                        }

                        // Get the enclosing variable declarations
                        J.VariableDeclarations varDecl = getCursor().firstEnclosing(J.VariableDeclarations.class);
                        // A @JoinTable that has no enclosing variable declaration is returned
                        // unchanged.
                        if (varDecl == null) {
                            return ann;
                        }

                        // Check if the field has @CollectionOfElements or @ElementCollection
                        AnnotationService service = service(AnnotationService.class);
                        // The parent tree cursor is the declaration that holds this annotation, so
                        // only annotations on the same field are checked; a @JoinTable on a
                        // many-to-many field ends here.
                        if (!service.matches(getCursor().getParentTreeCursor(), COLLECTION_OF_ELEMENTS_MATCHER) &&
                                !service.matches(getCursor().getParentTreeCursor(), ELEMENT_COLLECTION_MATCHER)) {
                            return ann;
                        }

                        // Remove old import and add @CollectionTable
                        maybeRemoveImport(JOIN_TABLE_FQN);
                        maybeAddImport(COLLECTION_TABLE_FQN);

                        // inverseJoinColumns is removed while the annotation is still typed as
                        // @JoinTable, because the removal visitor is keyed on that type and
                        // ChangeType below renames it.
                        J afterRemove = (J) new RemoveAnnotationAttribute(JOIN_TABLE_FQN, "inverseJoinColumns").getVisitor()
                                .visitNonNull(ann, ctx);

                        // Replace @JoinTable with @CollectionTable
                        return (J.Annotation) new ChangeType(JOIN_TABLE_FQN, COLLECTION_TABLE_FQN, null).getVisitor()
                                .visitNonNull(afterRemove, ctx);
                    }

                    // Returns the name of the first join column in inverseJoinColumns of the
                    // field's @JoinTable. It returns null when the field lacks a collection
                    // annotation, has no such attribute, or the name cannot be read as a string
                    // literal. getCursor() here is the declaration being visited, read before any
                    // child is changed.
                    private @Nullable String extractInverseJoinColumnName(J.VariableDeclarations varDecl) {
                        AnnotationService service = service(AnnotationService.class);

                        if (!service.matches(getCursor(), COLLECTION_OF_ELEMENTS_MATCHER) &&
                                !service.matches(getCursor(), ELEMENT_COLLECTION_MATCHER)) {
                            return null;
                        }

                        // Positional and non-assignment arguments are skipped; the first
                        // inverseJoinColumns whose value yields a join column annotation decides
                        // the result, even when its name turns out null.
                        for (J.Annotation ann : service.getAllAnnotations(getCursor())) {
                            if (!JOIN_TABLE_MATCHER.matches(ann) || ann.getArguments() == null) {
                                continue;
                            }
                            for (Expression arg : ann.getArguments()) {
                                if (!(arg instanceof J.Assignment)) {
                                    continue;
                                }
                                J.Assignment assignment = (J.Assignment) arg;
                                if (!(assignment.getVariable() instanceof J.Identifier) ||
                                        !"inverseJoinColumns".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                    continue;
                                }
                                J.@Nullable Annotation joinColumn = extractFirstJoinColumn(assignment.getAssignment());
                                if (joinColumn == null) {
                                    continue;
                                }
                                return extractNameAttribute(joinColumn);
                            }
                        }
                        return null;
                    }

                    // Accepts a single annotation or an array initializer; for inverseJoinColumns
                    // = {@JoinColumn(name = "A"), @JoinColumn(name = "B")} it returns the "A"
                    // column. An empty array or a first element that is not an annotation gives
                    // null.
                    private J.@Nullable Annotation extractFirstJoinColumn(Expression value) {
                        if (value instanceof J.Annotation) {
                            return (J.Annotation) value;
                        }
                        if (value instanceof J.NewArray) {
                            J.NewArray arr = (J.NewArray) value;
                            if (arr.getInitializer() != null && !arr.getInitializer().isEmpty()) {
                                Expression first = arr.getInitializer().get(0);
                                return first instanceof J.Annotation ? (J.Annotation) first : null;
                            }
                        }
                        return null;
                    }

                    // Returns the first string found in argument order, either a lone string
                    // literal or name = literal. A name set from a constant or other expression is
                    // not a literal and is skipped, so the result is null unless another argument
                    // supplies one.
                    private @Nullable String extractNameAttribute(J.Annotation joinColumn) {
                        if (joinColumn.getArguments() == null) {
                            return null;
                        }
                        for (Expression arg : joinColumn.getArguments()) {
                            // Single-argument form: @JoinColumn("name") with no assignment
                            if (arg instanceof J.Literal && ((J.Literal) arg).getValue() instanceof String) {
                                return (String) ((J.Literal) arg).getValue();
                            }
                            // Named form: @JoinColumn(name = "name")
                            if (arg instanceof J.Assignment) {
                                J.Assignment a = (J.Assignment) arg;
                                if (a.getVariable() instanceof J.Identifier &&
                                        "name".equals(((J.Identifier) a.getVariable()).getSimpleName()) &&
                                        a.getAssignment() instanceof J.Literal) {
                                    Object val = ((J.Literal) a.getAssignment()).getValue();
                                    // A name assigned a non-string literal ends the search with
                                    // null instead of checking later arguments.
                                    return val instanceof String ? (String) val : null;
                                }
                            }
                        }
                        return null;
                    }
                });
    }
}
