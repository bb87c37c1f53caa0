/*
 * Flags Spring Data repository methods whose native SQL query binds an enum-typed parameter
 * directly by name. For each method, the visitor takes the first leading annotation that is either
 * `@NativeQuery` or a `@Query` with a literal `nativeQuery = true`. It reads the query text from a
 * string-literal argument, collects the `:name` placeholders, and keeps the enum-typed parameters
 * whose bind name is among them. The bind name is the `@Param` string, or else the variable name.
 * A method with at least one such parameter comes back marked as a search result whose message
 * lists the names; any other method comes back unchanged.
 */
package io.moderne.hibernate.update70;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.SearchResult;

public class FindNativeQueryRawEnumParameters extends Recipe {

    /**
     * The three fully qualified names feed both the `UsesType` precheck and the annotation
     * matchers below.
     */
    private static final String NATIVE_QUERY_FQN = "org.springframework.data.jpa.repository.NativeQuery";
    private static final String SPRING_QUERY_FQN = "org.springframework.data.jpa.repository.Query";
    private static final String PARAM_FQN = "org.springframework.data.repository.query.Param";

    /**
     * Matchers compare against the resolved annotation type, so the annotation matches whether it
     * is imported or written fully qualified.
     */
    private static final AnnotationMatcher NATIVE_QUERY_MATCHER = new AnnotationMatcher("@" + NATIVE_QUERY_FQN);
    private static final AnnotationMatcher QUERY_MATCHER = new AnnotationMatcher("@" + SPRING_QUERY_FQN);
    private static final AnnotationMatcher PARAM_MATCHER = new AnnotationMatcher("@" + PARAM_FQN);

    // Matches :paramName but not :#{...SpEL...}
    private static final Pattern BIND_PARAM = Pattern.compile(":(?!#\\{)(\\w+)");

    @Getter
    final String displayName = "Find native queries with enum parameters requiring SpEL conversion";

    @Getter
    final String description = "When using `@NativeQuery` or `@Query(nativeQuery = true)`, enum parameters are not automatically converted by JPA. " +
            "This recipe finds native queries with raw enum bind parameters that need SpEL expressions like `:#{#status.name()}` " +
            "or `:#{#status.ordinal()}` depending on how the enum is persisted.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor only runs on sources that reference either query annotation; other sources
        // are skipped without visiting their methods.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(NATIVE_QUERY_FQN, false),
                        new UsesType<>(SPRING_QUERY_FQN, false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Nested declarations are visited first, so a method inside an anonymous
                        // or inner class is marked on its own.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        J.Annotation queryAnnotation = findNativeQueryAnnotation(md);
                        if (queryAnnotation == null) {
                            return md;
                        }

                        // An empty list is returned both when there are no placeholders and when
                        // no enum parameter matches a placeholder, so either case leaves the
                        // method unmarked.
                        List<String> enumParamNames = collectEnumParamNamesUsedInQuery(md, queryAnnotation);
                        if (enumParamNames.isEmpty()) {
                            return md;
                        }

                        // With the single name `status`, this yields "Enum parameter status needs
                        // SpEL conversion for native query, e.g. :#{#status.name()} or
                        // :#{#status.ordinal()}". With more names, the noun and verb become plural
                        // and the example uses the first name.
                        String message = "Enum parameter" + (enumParamNames.size() > 1 ? "s" : "") +
                                " " + String.join(", ", enumParamNames) +
                                (enumParamNames.size() > 1 ? " need" : " needs") +
                                " SpEL conversion for native query, e.g. :#{#" + enumParamNames.get(0) + ".name()}" +
                                " or :#{#" + enumParamNames.get(0) + ".ordinal()}";

                        // The original method is returned with a marker attached; its code is not
                        // altered.
                        return SearchResult.found(md, message);
                    }

                    // Annotations are checked in declaration order, and the first qualifying one
                    // is returned; a `@Query` without a native flag is passed over.
                    private J.Annotation findNativeQueryAnnotation(J.MethodDeclaration method) {
                        for (J.Annotation ann : method.getLeadingAnnotations()) {
                            if (NATIVE_QUERY_MATCHER.matches(ann)) {
                                return ann;
                            }
                            if (QUERY_MATCHER.matches(ann) && isNativeQuery(ann)) {
                                return ann;
                            }
                        }
                        return null;
                    }

                    private boolean isNativeQuery(J.Annotation annotation) {
                        // A `@Query` written without parentheses has no argument list, so it
                        // counts as non-native.
                        if (annotation.getArguments() == null) {
                            return false;
                        }
                        for (Expression arg : annotation.getArguments()) {
                            if (arg instanceof J.Assignment) {
                                J.Assignment assignment = (J.Assignment) arg;
                                // Only a named `nativeQuery` argument counts; a positional
                                // argument or any other name is ignored.
                                if (assignment.getVariable() instanceof J.Identifier &&
                                    "nativeQuery".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                    Expression val = assignment.getAssignment();
                                    // The method returns at the first `nativeQuery` assignment.
                                    // Only the literal `true` qualifies, so a constant or
                                    // expression there gives false.
                                    return val instanceof J.Literal && Boolean.TRUE.equals(((J.Literal) val).getValue());
                                }
                            }
                        }
                        return false;
                    }

                    private List<String> collectEnumParamNamesUsedInQuery(J.MethodDeclaration method, J.Annotation queryAnnotation) {
                        // Extract the query string
                        String queryString = extractQueryString(queryAnnotation);
                        // A query built from a concatenation or a constant is not a string
                        // literal, so it yields null and the method is not reported.
                        if (queryString == null) {
                            return Collections.emptyList();
                        }

                        // Find all bind parameter names (:paramName that is not :#{...})
                        List<String> bindVarNames = new ArrayList<>();
                        // For "select * from t where s = :status and y = :#{#y}", the lookahead
                        // skips the SpEL form and the list becomes ["status"]. A placeholder used
                        // twice is added twice, which does not affect the containment check below.
                        Matcher m = BIND_PARAM.matcher(queryString);
                        while (m.find()) {
                            bindVarNames.add(m.group(1));
                        }

                        if (bindVarNames.isEmpty()) {
                            return Collections.emptyList();
                        }

                        // Collect enum param names (by variable name or @Param name)
                        List<String> enumParamNames = new ArrayList<>();
                        for (Statement param : method.getParameters()) {
                            // Parameters that are not variable declarations are skipped.
                            if (!(param instanceof J.VariableDeclarations)) {
                                continue;
                            }
                            J.VariableDeclarations vd = (J.VariableDeclarations) param;
                            // Only parameters whose declared type resolves to an enum are
                            // considered; enum-typed placeholders for other parameters are never
                            // checked.
                            if (isEnumType(vd.getType())) {
                                String bindName = getBindParamName(vd);
                                // A parameter whose bind name never appears as a placeholder is
                                // not reported, even if it is an enum.
                                if (bindVarNames.contains(bindName)) {
                                    enumParamNames.add(bindName);
                                }
                            }
                        }

                        return enumParamNames;
                    }

                    private boolean isEnumType(JavaType type) {
                        // `asFullyQualified` returns null for primitives and other non-class
                        // types, which makes the method return false.
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                        return fq != null && fq.getKind() == JavaType.FullyQualified.Kind.Enum;
                    }

                    /**
                     * Returns the name to use in a :paramName bind placeholder.
                     * If @Param("name") is present, use that value.
                     * Otherwise use the variable name.
                     */
                    private String getBindParamName(J.VariableDeclarations vd) {
                        for (J.Annotation ann : vd.getLeadingAnnotations()) {
                            // Only a positional string literal is read, so `@Param(value = "x")`
                            // is an assignment, not a literal, and falls through to the variable
                            // name.
                            if (PARAM_MATCHER.matches(ann) && ann.getArguments() != null) {
                                for (Expression arg : ann.getArguments()) {
                                    if (arg instanceof J.Literal && ((J.Literal) arg).getValue() instanceof String) {
                                        return (String) ((J.Literal) arg).getValue();
                                    }
                                }
                            }
                        }
                        // A method parameter declares exactly one variable, so the first
                        // variable's name is the parameter's name.
                        return vd.getVariables().get(0).getSimpleName();
                    }

                    /**
                     * Extracts the query string from @Query("...") or @Query(value = "...", nativeQuery = true).
                     */
                    private String extractQueryString(J.Annotation ann) {
                        if (ann.getArguments() == null) {
                            return null;
                        }
                        // The first argument that is either a positional string literal or a
                        // `value =` string literal wins. Other arguments such as `nativeQuery` are
                        // passed over.
                        for (Expression arg : ann.getArguments()) {
                            // @Query("sql")
                            if (arg instanceof J.Literal && ((J.Literal) arg).getValue() instanceof String) {
                                return (String) ((J.Literal) arg).getValue();
                            }
                            // @Query(value = "sql", nativeQuery = true)
                            if (arg instanceof J.Assignment) {
                                J.Assignment assignment = (J.Assignment) arg;
                                if (assignment.getVariable() instanceof J.Identifier &&
                                    "value".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                    Expression val = assignment.getAssignment();
                                    if (val instanceof J.Literal && ((J.Literal) val).getValue() instanceof String) {
                                        return (String) ((J.Literal) val).getValue();
                                    }
                                }
                            }
                        }
                        return null;
                    }
                }
        );
    }
}
