/*
 * Rewrites deprecated Hibernate annotations into the replacements listed in the static
 * `REPLACEMENTS` table. The visitor looks up each annotation's fully qualified type in that table.
 * It maps every named argument through the entry's method list, optionally converting the value,
 * and rebuilds the annotation with a `JavaTemplate`. If any argument has no mapping, the
 * annotation is returned unchanged. After a rewrite the old import is removed if no longer used
 * and the new type is imported, and the precondition limits the work to sources using one of the
 * seven listed types.
 */
package io.moderne.hibernate.update70;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.With;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.marker.Markers;

public class ReplaceHibernateWithJakartaAnnotations extends Recipe {

    private static final String HIBERNATE_ANNOTATIONS = "org.hibernate.annotations";
    private static final String JAKARTA_PERSISTENCE = "jakarta.persistence";

    @Getter
    final String displayName = "Replace hibernate annotations with Jakarta variants";

    @Getter
    final String description = "Tries to replaces annotations that have been removed in Hibernate 7.0 with its Jakarta equivalent, such as Table, @Where, @OrderBy, etc.\n" +
            "If a annotation is used with arguments that do not have a direct replacement, the annotation is not replaced at all.";

    /**
     * Fluent builder for one table entry: `replace(from)` starts with `to` equal to `from` and no
     * argument mappings, and `with` returns a copy holding the new target. An entry never given
     * `and` keeps the empty list, so every argument on such an annotation would make the visitor
     * give up.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    static class AnnotationReplacement {
        String from;
        @With(AccessLevel.PRIVATE)
        String to;
        List<MethodReplacement> methods;

        public static AnnotationReplacement replace(String from) {
            return new AnnotationReplacement(from, from, Collections.emptyList());
        }

        public AnnotationReplacement with(String to) {
            return this.withTo(to);
        }

        /**
         * Assigns rather than appends, and mutates this instance in place, so a second call
         * replaces the earlier mappings.
         */
        public AnnotationReplacement and(MethodReplacement... methods) {
            this.methods = Arrays.asList(methods);
            return this;
        }
    }

    /**
     * Maps one annotation argument name to its new name, together with a conversion applied to the
     * argument's value expression before it is handed to the template.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    static class MethodReplacement {
        String from;
        @With(AccessLevel.PRIVATE)
        String to;
        @With
        Function<Object, Object> conversion;

        public static MethodReplacement method(String from) {
            return new MethodReplacement(from, from, Function.identity());
        }

        public MethodReplacement with(String to) {
            return withTo(to);
        }

        /**
         * Returns the instance as built by `method`, so `to` stays equal to `from` and the
         * argument keeps its name.
         */
        public MethodReplacement stays() {
            return this;
        }
    }

    /**
     * Lookup uses `findFirst` on `from`, so if two entries shared a source type only the earlier
     * one would ever apply.
     */
    private static final List<AnnotationReplacement> REPLACEMENTS = Arrays.asList(
            AnnotationReplacement.replace("org.hibernate.annotations.Table")
                    .with("jakarta.persistence.Table")
                    .and(MethodReplacement.method("appliesTo").with("name"),
                            MethodReplacement.method("comment").stays(),
                            MethodReplacement.method("indexes").stays()
                    ),
            AnnotationReplacement.replace("org.hibernate.annotations.Where")
                    .with("org.hibernate.annotations.SQLRestriction")
                    .and(MethodReplacement.method("clause").with("value")),
            AnnotationReplacement.replace("org.hibernate.annotations.WhereJoinTable")
                    .with("org.hibernate.annotations.SQLJoinTableRestriction")
                    .and(MethodReplacement.method("clause").with("value")),
            AnnotationReplacement.replace("org.hibernate.annotations.OrderBy")
                    .with("jakarta.persistence.OrderBy")
                    .and(MethodReplacement.method("clause").with("value")),
            AnnotationReplacement.replace("org.hibernate.annotations.ForeignKey")
                    .with("jakarta.persistence.ForeignKey")
                    .and(MethodReplacement.method("name").stays()),
            AnnotationReplacement.replace("org.hibernate.annotations.Index")
                    .with("jakarta.persistence.Index")
                    .and(
                            MethodReplacement.method("name").stays(),
                            MethodReplacement.method("columnNames").with("columnList")
                                    .withConversion(it -> {
                                        // `columnNames` takes a string array while `columnList`
                                        // takes one string, so an array initializer is collapsed
                                        // into a single comma-joined string literal. Any value
                                        // that is not an array literal passes through unchanged.
                                        if (it instanceof J.NewArray) {
                                            // Each element's `toString` is joined with commas, and
                                            // a missing initializer yields empty text; the joined
                                            // text becomes the literal's value and, wrapped in
                                            // double quotes, its source form.
                                            String stringNotation = ((J.NewArray) it).getInitializer() == null ? "" :
                                                    ((J.NewArray) it).getInitializer().stream().map(Object::toString).collect(Collectors.joining(","));
                                            return new J.Literal(
                                                    Tree.randomId(),
                                                    Space.EMPTY,
                                                    Markers.EMPTY,
                                                    stringNotation,
                                                    "\"" + stringNotation + "\"",
                                                    Collections.emptyList(),
                                                    JavaType.Primitive.String
                                            );
                                        }

                                        return it;
                                    })
                    ),
            AnnotationReplacement.replace("org.hibernate.annotations.IndexColumn")
                    .with("jakarta.persistence.OrderColumn")
                    .and(MethodReplacement.method("name").stays(),
                            MethodReplacement.method("columnDefinition").stays(),
                            MethodReplacement.method("nullable").stays()
                    )
    );

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>("org.hibernate.annotations.Table", false),
                        new UsesType<>("org.hibernate.annotations.Where", false),
                        new UsesType<>("org.hibernate.annotations.WhereJoinTable", false),
                        new UsesType<>("org.hibernate.annotations.OrderBy", false),
                        new UsesType<>("org.hibernate.annotations.ForeignKey", false),
                        new UsesType<>("org.hibernate.annotations.Index", false),
                        new UsesType<>("org.hibernate.annotations.IndexColumn", false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @SuppressWarnings({"ConstantValue", "NullableProblems", "unchecked"})
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {

                        J.Annotation ann = super.visitAnnotation(annotation, ctx);

                        // A null type leaves this null, and `equals` against every `from` then
                        // fails, so annotations without type attribution are never rewritten.
                        String annotationType = ann.getType() != null ? ann.getType().toString() : null;

                        Optional<AnnotationReplacement> annotationReplacement = REPLACEMENTS.stream()
                                .filter(it -> it.from.equals(annotationType)).findFirst();

                        if (annotationReplacement.isPresent()) {

                            AnnotationReplacement replacement = annotationReplacement.get();

                            StringJoiner templateArgs = new StringJoiner(",");
                            List<Object> args = new ArrayList<>();

                            // Covers `@X`, `@X()` and the parser's single empty placeholder
                            // argument. The joiner keeps no prefix or suffix, so the template
                            // becomes just `@` plus the target type.
                            if (ann.getArguments() == null || ann.getArguments().isEmpty() || ann.getArguments().get(0) instanceof J.Empty) {
                                // No arguments, so nothing to do here
                            } else {
                                // The parentheses come from the joiner's prefix and suffix, so
                                // they appear only when at least one argument exists.
                                templateArgs = new StringJoiner(", ", "(", ")");
                                argumentsLoop:
                                for (Expression e : ann.getArguments()) {
                                    // Only `name = value` assignments whose left side is a plain
                                    // identifier can match. A positional value such as
                                    // `@OrderBy("x")` is not an assignment, falls through every
                                    // mapping and aborts the rewrite.
                                    for (MethodReplacement m : replacement.methods) {
                                        if (e instanceof J.Assignment) {
                                            if (((J.Assignment) e).getVariable() instanceof J.Identifier && ((J.Identifier) ((J.Assignment) e).getVariable()).getSimpleName().equals(m.from)) {
                                                templateArgs.add(m.to + " = #{any()}");
                                                // Values are appended in argument order, matching
                                                // the order of the `#{any()}` placeholders added to
                                                // the joiner.
                                                args.add(m.conversion.apply(((J.Assignment) e).getAssignment()));
                                                // Moves on to the next annotation argument once a
                                                // mapping is found; only arguments left without any
                                                // match reach the early return.
                                                continue argumentsLoop;
                                            }
                                        }
                                    }
                                    // If this is reached, not all arguments could be mapped to valid translations, so we cancel the refactoring
                                    return ann;
                                }
                            }

                            // Example: `@Where(clause = "deleted = false")` builds `(value =
                            // #{any()})`, which is shortened here, yielding
                            // `@SQLRestriction("deleted = false")`. Only that exact single `value`
                            // form is collapsed; multiple arguments keep their names.
                            String templateArgsString = "(value = #{any()})".equals(templateArgs.toString()) ? "(#{any()})" : templateArgs.toString();

                            // The template is parsed against the bundled Hibernate and Jakarta
                            // Persistence classpath resources so the new type is attributed. It
                            // replaces the whole annotation at the current cursor, with the
                            // converted values filling the placeholders.
                            ann = maybeAutoFormat(ann, JavaTemplate.builder("@" + replacement.to + templateArgsString)
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+", "jakarta.persistence-api"))
                                    .build()
                                    .apply(getCursor(), ann.getCoordinates().replace(), args.toArray()), ctx);

                            // `annotationType` is the old fully qualified name; the import is
                            // dropped only if nothing else in the file still uses it.
                            maybeRemoveImport(annotationType);
                            maybeAddImport(replacement.to, false);
                        }


                        // Either the rewritten annotation or, when no table entry matched, the
                        // visited original.
                        return ann;
                    }
                });
    }
}
