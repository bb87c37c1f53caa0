/*
 * Renames deprecated Session calls to their Hibernate 7 counterparts by rebuilding each call with
 * JavaTemplate. A combined UsesMethod precondition restricts the visitor to files that call one of
 * the affected methods. For every call with a Session receiver, getNewName picks the replacement
 * name from the argument shape or from the old name. The template then gets one placeholder per
 * kept argument. For refresh with an entity name the first argument is dropped, and other renamed
 * calls keep their arguments in order. A null name leaves the call as it is.
 */
package io.moderne.hibernate.update70;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

/**
 * <p>Migrates code using deprecated Session load/get/refresh/save/update/delete methods to their Hibernate 7.0 replacements:</p>
 * <ul>
 *   <li>{@code Session.load()} with two arguments to {@code Session.getReference()}, with three arguments to {@code Session.get()}</li>
 *   <li>{@code Session.get(Class, Object)} to {@code Session.find()}</li>
 *   <li>{@code Session.save()} to {@code Session.persist()}</li>
 *   <li>{@code Session.update()} or {@code Session.saveOrUpdate()} to {@code Session.merge()}</li>
 *   <li>{@code Session.delete()} to {@code Session.remove()}</li>
 *   <li>{@code Session.refresh(String entityName, Object object)} to {@code Session.refresh(Object object)}</li>
 * </ul>
 */
public class MigrateSessionToDeferToJPA extends Recipe {

    public static final String SESSION = "org.hibernate.Session";

    @Getter
    final String displayName = "Migrate Session save/update/delete method calls";

    @Getter
    final String description = "Migrates code using deprecated Session load/get/refresh/save/update/delete methods to their Hibernate 7.0 replacements.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(Preconditions.or(
                new UsesMethod<>("org.hibernate.Session load(..)", false),
                new UsesMethod<>("org.hibernate.Session get(..)", false),
                new UsesMethod<>("org.hibernate.Session refresh(String, Object)", false),
                new UsesMethod<>("org.hibernate.Session save(..)", false),
                new UsesMethod<>("org.hibernate.Session update(..)", false),
                new UsesMethod<>("org.hibernate.Session saveOrUpdate(..)", false),
                new UsesMethod<>("org.hibernate.Session delete(..)", false)
        ), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);
                if (mi.getSelect() != null && TypeUtils.isOfClassType(mi.getSelect().getType(), SESSION)) {
                    int argSize = method.getArguments().size();
                    // A null result, for example for get(String, Object), means there is no
                    // replacement and the call is kept.
                    String methodName = getNewName(method, method.getName().getSimpleName());
                    if (methodName != null) {
                        // For refresh the entity-name argument at index 0 is skipped: shiftIndex
                        // makes the copy start at index 1 and argSize shrinks by one.
                        int shiftIndex = 0;
                        if ("refresh".equals(methodName)) {
                            shiftIndex++;
                            argSize--;
                        }

                        // Builds one placeholder per kept argument, and substring(2) strips the
                        // leading ", ". With two arguments, repeat gives ", #{any()}, #{any()}"
                        // and the list becomes "#{any()}, #{any()}".
                        String args = StringUtils.repeat(", #{any()}", argSize).substring(2);
                        // Slot 0 holds the receiver for the Session placeholder and slots 1 to
                        // argSize hold the arguments. Tracing session.refresh("Order", order):
                        // argSize is 1 and shiftIndex is 1, so parameters = [session, order],
                        // producing session.refresh(order).
                        Object[] parameters = new Object[argSize + 1];
                        parameters[0] = mi.getSelect();
                        for (int i = 0; i < argSize; i++) {
                            parameters[i + 1] = mi.getArguments().get(i + shiftIndex);
                        }
                        mi = JavaTemplate.builder("#{any(org.hibernate.Session)}." + methodName + "(" + args + ")")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+", "jakarta.persistence-api"))
                                .imports(SESSION)
                                .build()
                                .apply(getCursor(),
                                        mi.getCoordinates().replace(),
                                        parameters);
                        maybeAddImport(SESSION);
                    }
                }
                return mi;
            }

            // Shape-specific matches come first; the switch on the plain name is reached only when
            // none of them applies. A two-argument load becomes getReference and a three-argument
            // load becomes get. get(Class, id) becomes find, while get(String, id) returns null so
            // it is not renamed. Any other load or get shape falls through to the switch default
            // and also yields null.
            private @Nullable String getNewName(J.MethodInvocation method, String name) {
                if (new MethodMatcher("org.hibernate.Session load(java.lang.Class, *)").matches(method) ||
                        new MethodMatcher("org.hibernate.Session load(String, *)").matches(method)) {
                    return "getReference";
                } else if (new MethodMatcher("org.hibernate.Session load(java.lang.Class, *, *)").matches(method) ||
                        new MethodMatcher("org.hibernate.Session load(*, *, *)").matches(method)) {
                    return "get";
                } else if (new MethodMatcher("org.hibernate.Session get(java.lang.Class, *)").matches(method)) {
                    return "find";
                } else if (new MethodMatcher("org.hibernate.Session get(String, *)").matches(method)) {
                    return null;
                } else if (new MethodMatcher("org.hibernate.Session refresh(String, *)").matches(method)) {
                    return "refresh";
                }
                // These are matched by simple name only, so every arity of these methods is
                // renamed with its arguments unchanged.
                switch (name) {
                    case "save":
                        return "persist";
                    case "update":
                        return "merge";
                    case "saveOrUpdate":
                        return "merge";
                    case "delete":
                        return "remove";
                    default:
                        return null;
                }
            }
        });
    }
}
