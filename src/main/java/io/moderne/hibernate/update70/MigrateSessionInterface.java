/*
 * Rewrites single-argument calls made on an org.hibernate.Session receiver to the typed query
 * factory methods. The visitor picks a template from the method name. For createQuery it also uses
 * the argument type and the leading keyword of a literal query string. createNativeQuery and
 * queries with no recognised keyword also check whether executeUpdate() is invoked directly on the
 * result. A chosen template is applied with JavaTemplate, reusing the original receiver and
 * argument; calls that match no case are left unchanged.
 */
package io.moderne.hibernate.update70;

import java.util.Locale;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

/**
 * <p>Migrates code using deprecated Session interface methods to their Hibernate 7.0 replacements:</p>
 * <ul>
 *   <li>{@code Session.createNativeQuery(String)} when the result is passed directly
 *       to {@code executeUpdate()} to
 *       {@code Session.createNativeMutationQuery(String)}, otherwise to
 *       {@code Session.createNativeQuery(String, Object.class)}</li>
 *   <li>{@code Session.createQuery(String)} beginning with SELECT or FROM to
 *       {@code Session.createSelectionQuery(String, Object.class)}, beginning with INSERT, UPDATE or DELETE
 *       to {@code Session.createMutationQuery(String)}, otherwise to {@code Session.createQuery(String, Object.class)}</li>
 *   <li>{@code Session.createQuery(CriteriaDelete)}, {@code Session.createQuery(CriteriaUpdate)} to
 *       {@code Session.createMutationQuery(CriteriaDelete)}, {@code Session.createMutationQuery(CriteriaUpdate)}</li>
 *   <li>{@code Session.createNamedQuery(String)} without result type to {@code Session.createNamedQuery(String, Object.class)}</li>
 * </ul>
 */
public class MigrateSessionInterface extends Recipe {

    public static final String SESSION = "org.hibernate.Session";

    @Getter
    final String displayName = "Migrate Session interface method calls";

    @Getter
    final String description = "Migrates code using deprecated Session interface methods to their Hibernate 7.0 replacements.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(SESSION, false), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                // Only calls with an explicit receiver typed as Session that pass exactly one
                // argument are considered. Calls without a receiver are skipped because
                // getSelect() is null.
                if (mi.getSelect() != null && TypeUtils.isOfClassType(mi.getSelect().getType(), SESSION) &&
                        method.getArguments().size() == 1) {
                    // Stays null for any case not handled below, such as createQuery with a
                    // CriteriaQuery argument, and a null template leaves the call untouched.
                    String methodTemplate = null;
                    switch (method.getName().getSimpleName()) {
                        case "createQuery":
                            // CriteriaDelete and CriteriaUpdate arguments are always treated as
                            // mutations, so they map to createMutationQuery without looking at
                            // executeUpdate().
                            if (TypeUtils.isAssignableTo("jakarta.persistence.criteria.CriteriaDelete", method.getArguments().get(0).getType()) ||
                                    TypeUtils.isAssignableTo("jakarta.persistence.criteria.CriteriaUpdate", method.getArguments().get(0).getType())) {
                                methodTemplate = "createMutationQuery(#{any()})";
                            } else if (TypeUtils.isAssignableTo("java.lang.String", method.getArguments().get(0).getType())) {
                                // A non-literal query string stays empty, so it falls through to
                                // the generic createQuery with Object.class, unless
                                // executeUpdate() is called on it.
                                String queryString = "";
                                if (method.getArguments().get(0) instanceof J.Literal) {
                                    J.Literal literal = (J.Literal) method.getArguments().get(0);
                                    if (literal.getValue() instanceof String) {
                                        queryString = (String) literal.getValue();
                                    }
                                }
                                // The keyword test ignores leading whitespace and case. "  select
                                // e from Employee e" trims and upper-cases to "SELECT E FROM
                                // EMPLOYEE E", which starts with SELECT, so the call becomes
                                // createSelectionQuery(query, Object.class).
                                if (is(queryString, "SELECT") || is(queryString, "FROM")) {
                                    methodTemplate = "createSelectionQuery(#{any(java.lang.String)}, Object.class)";
                                } else if (is(queryString, "INSERT") || is(queryString, "UPDATE") || is(queryString, "DELETE") ||
                                        // Any other query, such as one held in a variable or
                                        // constant, is a mutation when executeUpdate() is called
                                        // directly on it.
                                        isReceiverOfExecuteUpdate(mi)) {
                                    methodTemplate = "createMutationQuery(#{any(java.lang.String)})";
                                } else {
                                    methodTemplate = "createQuery(#{any(java.lang.String)}, Object.class)";
                                }
                            }
                            break;
                        case "createNamedQuery":
                            // A one-argument createNamedQuery always gains Object.class as its
                            // result type, whatever the named query holds.
                            methodTemplate = "createNamedQuery(#{any(java.lang.String)}, Object.class)";
                            break;
                        case "createNativeQuery":
                            // session.createNativeQuery(sql).executeUpdate() becomes
                            // session.createNativeMutationQuery(sql).executeUpdate(). Any other
                            // use of the result, such as assigning it to a variable first, gets
                            // the Object.class form.
                            if (isReceiverOfExecuteUpdate(mi)) {
                                methodTemplate = "createNativeMutationQuery(#{any(java.lang.String)})";
                            } else {
                                methodTemplate = "createNativeQuery(#{any(java.lang.String)}, Object.class)";
                            }
                            break;
                    }
                    if (methodTemplate != null) {
                        // The first placeholder takes the original receiver and the second the
                        // original first argument, so both expressions are carried over as
                        // written. The parser classpath loads hibernate-core-7+ and
                        // jakarta.persistence-api so the generated call can be type-attributed
                        // against the newer Session methods.
                        mi = JavaTemplate.builder("#{any(org.hibernate.Session)}." + methodTemplate)
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+", "jakarta.persistence-api"))
                                .imports(SESSION)
                                .build()
                                .apply(getCursor(),
                                        mi.getCoordinates().replace(),
                                        mi.getSelect(),
                                        method.getArguments().get(0));
                        maybeAddImport(SESSION);
                    }
                }
                return mi;
            }

            // Prefix test on the trimmed, upper-cased query. Locale.ROOT keeps the upper-casing
            // independent of the default locale.
            private boolean is(String queryString, String prefix) {
                return queryString.trim().toUpperCase(Locale.ROOT).startsWith(prefix);
            }

            // Looks only at the immediate parent tree. It is true when that parent is an
            // invocation named executeUpdate whose receiver is this very call object, compared by
            // reference. A call wrapped in parentheses, or one whose result is stored and executed
            // later, gives false.
            private boolean isReceiverOfExecuteUpdate(J.MethodInvocation mi) {
                Object parent = getCursor().getParentTreeCursor().getValue();
                if (parent instanceof J.MethodInvocation) {
                    J.MethodInvocation outer = (J.MethodInvocation) parent;
                    return outer.getSelect() == mi && "executeUpdate".equals(outer.getSimpleName());
                }
                return false;
            }
        });
    }
}
