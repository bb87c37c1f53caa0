/*
 * Rewrites Hibernate `Session.buildLockRequest(..)` code into `LockOptions` code as an OpenRewrite
 * recipe. For each compilation unit, a first pass records which session identifier built each
 * lock-request variable. The main visitor then rewrites calls in one of three ways. A chain
 * `session.buildLockRequest(o).setX(a).lock(e)` becomes `session.lock(e, new
 * LockOptions(mode).setX(a))`. A call `req.lock(e)` on a recorded variable becomes
 * `session.lock(e, req)`. A bare `buildLockRequest(o)` becomes `new LockOptions(mode)`.
 * Declarations typed as a lock request are then retyped to `LockOptions`, so variable, call and
 * declaration rewrites agree.
 */
package io.moderne.hibernate.update70;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.TypeMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

@SuppressWarnings("NullableProblems")
public class ReplaceSessionLockRequest extends Recipe {
    private static final String SESSION_FQN = "org.hibernate.Session";
    private static final String LOCK_REQUEST_FQN = "org.hibernate.Session.LockRequest";
    private static final String LOCK_OPTIONS_FQN = "org.hibernate.LockOptions";
    private static final String LOCK_MODE_FQN = "org.hibernate.LockMode";

    private static final TypeMatcher SESSION = new TypeMatcher(SESSION_FQN);
    /**
     * The `(..)` pattern matches any argument list, so every overload of the method is caught by
     * one matcher.
     */
    private static final MethodMatcher BUILD_LOCK_REQUEST = new MethodMatcher(SESSION_FQN + " buildLockRequest(..)");
    private static final MethodMatcher LOCK_REQUEST_LOCK = new MethodMatcher(LOCK_REQUEST_FQN + " lock(..)");
    private static final MethodMatcher LOCK_REQUEST_SET_LOCKMODE = new MethodMatcher(LOCK_REQUEST_FQN + " setLockMode(..)");
    private static final MethodMatcher LOCK_REQUEST_SET_LOCKSCOPE = new MethodMatcher(LOCK_REQUEST_FQN + " setLockScope(..)");
    @SuppressWarnings("removal")
    private static final MethodMatcher LOCK_REQUEST_SET_SCOPE = new MethodMatcher(LOCK_REQUEST_FQN + " setScope(..)");
    @SuppressWarnings("removal")
    private static final MethodMatcher LOCK_REQUEST_SET_TIMEOUT = new MethodMatcher(LOCK_REQUEST_FQN + " setTimeOut(..)");

    /**
     * Used to retype identifiers in place, so later type checks in this visitor see `LockOptions`
     * instead of the lock-request type.
     */
    private static final JavaType LOCK_OPTIONS_TYPE = JavaType.buildType(LOCK_OPTIONS_FQN);

    @Getter
    final String displayName = "Replace Session.buildLockRequest with LockOptions";

    @Getter
    final String description = "Migrates Session.buildLockRequest(LockOptions.X) calls to use " +
            "session.lock(entity, new LockOptions(LockMode.X)) in Hibernate 7.0.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Keyed by the declared variable's type object, with the `Session` identifier that built
        // it as the value. It is filled by the first pass and read by `replaceLockCallOnVariable`,
        // and it lives as long as the returned visitor.
        Map<JavaType.Variable, J.Identifier> lockRequestToSessionMap = new HashMap<>();
        // The visitor runs only on sources that use `Session` and also use either `LockOptions` or
        // `Session.LockRequest`.
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>(SESSION_FQN, false),
                        Preconditions.or(
                                new UsesType<>(LOCK_OPTIONS_FQN, false),
                                new UsesType<>(LOCK_REQUEST_FQN, false)
                        )
                ),
                new JavaVisitor<ExecutionContext>() {

            @Override
            public J visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {

                // Import changes are registered up front; they apply once the rewritten unit is
                // finished, so they follow whatever types remain referenced.
                maybeRemoveImport(LOCK_REQUEST_FQN);
                maybeAddImport(LOCK_OPTIONS_FQN);
                maybeAddImport(LOCK_MODE_FQN);

                // This pass runs over the whole unit before `super` visits it, so every
                // `lock(entity)` call on a variable can already find its session. For example,
                // `LockRequest r = session.buildLockRequest(LockOptions.UPGRADE);` stores r's type
                // mapped to the `session` identifier.
                new JavaIsoVisitor<Map<JavaType.Variable, J.Identifier>>() {
                    @Override
                    public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, Map<JavaType.Variable, J.Identifier> lockRequestToSessionMap) {
                        for (J.VariableDeclarations.NamedVariable e : multiVariable.getVariables()) {
                            // Only an initializer that is itself a `buildLockRequest` call on a
                            // plain `Session` identifier is recorded;
                            // `getSession().buildLockRequest(..)` is not.
                            if (e.getInitializer() instanceof J.MethodInvocation &&
                                    BUILD_LOCK_REQUEST.matches(e.getInitializer())) {
                                Expression select = ((J.MethodInvocation) e.getInitializer()).getSelect();
                                if (select instanceof J.Identifier &&
                                        SESSION.matches(select.getType()) &&
                                        e.getVariableType() != null) {
                                    lockRequestToSessionMap.put(e.getVariableType(), (J.Identifier) select);
                                }
                            }
                        }
                        // Returns without calling `super`, so declarations nested inside this
                        // declaration's initializer are not scanned.
                        return multiVariable;
                    }
                }.visit(cu, lockRequestToSessionMap);

                return super.visitCompilationUnit(cu, ctx);
            }

            @Override
            public J visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {

                // Replace buildLockRequest(LockOptions.X) with new LockOptions(lockMode)
                // Replace session.buildLockRequest(LockOptions.X).lock(entity) with session.lock(entity, new LockOptions(lockMode))
                if (method.getSelect() instanceof J.Identifier) {
                    J.Identifier select = (J.Identifier) method.getSelect();
                    // A `lock` call on a variable whose type is still the lock request is turned
                    // into a session call using the map.
                    if (LOCK_REQUEST_LOCK.matches(method) &&
                            TypeUtils.isOfClassType(select.getType(), LOCK_REQUEST_FQN)) {
                        return replaceLockCallOnVariable(method, select, ctx);
                    } else if (method.getMethodType() != null &&
                            TypeUtils.isAssignableTo(LOCK_REQUEST_FQN,
                                    method.getMethodType().getDeclaringType())) {
                        // Any other method declared on the lock-request type keeps its name,
                        // arguments and method type; only the receiver identifier is retyped to
                        // `LockOptions`.
                        return method.withSelect(select.withType(LOCK_OPTIONS_TYPE));
                    }
                }

                // When the chain holds no `buildLockRequest`, as in `getRequest().lock(e)`, the
                // finder returns null and the call falls through to the normal descent.
                if (method.getSelect() instanceof J.MethodInvocation && LOCK_REQUEST_LOCK.matches(method)) {
                    J.MethodInvocation lockChain = findBuildLockRequestInChain(method);
                    if (lockChain != null) {
                        return replaceLockRequestChain(lockChain, method, ctx);
                    }
                } else if (BUILD_LOCK_REQUEST.matches(method)) {
                    // Replace with just the new LockOptions in case more than one chained with method has been called as an expression
                    return JavaTemplate.builder(newLockOptionsTemplate(method))
                            .javaParser(
                                    JavaParser.fromJavaVersion().classpathFromResources(
                                            ctx,
                                            "hibernate-core-6+",
                                            "jakarta.persistence-api"
                                    )
                            )
                            .imports(SESSION_FQN, LOCK_REQUEST_FQN, LOCK_OPTIONS_FQN, LOCK_MODE_FQN)
                            .contextSensitive()
                            .build()
                            .apply(getCursor(), method.getCoordinates().replace());
                }

                // Reached for calls none of the cases above replace, so their select and arguments
                // are still visited.
                return super.visitMethodInvocation(method, ctx);
            }

            @Override
            public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {

                // `super` runs first, so an initializer such as `buildLockRequest(..)` has already
                // become `new LockOptions(..)` before the declaration is retyped.
                J.VariableDeclarations vd = (J.VariableDeclarations) super.visitVariableDeclarations(multiVariable, ctx);

                TypeTree typeExpr = vd.getTypeExpression();
                // Only single-variable declarations whose type, simple or qualified, resolves to
                // the lock request are changed; `LockRequest a = x, b = y` is returned as is.
                if ((!(typeExpr instanceof J.Identifier) &&
                        !(typeExpr instanceof J.FieldAccess)) ||
                        vd.getVariables().size() != 1 ||
                        !TypeUtils.isOfClassType(typeExpr.getType(), LOCK_REQUEST_FQN)) {
                    return vd;
                }

                // The name gets the new type too, so later uses that read the identifier's type
                // treat it as `LockOptions`.
                J.Identifier name = vd.getVariables().get(0).getName().withType(LOCK_OPTIONS_TYPE);
                J.VariableDeclarations.NamedVariable namedVariable = vd.getVariables().get(0)
                        .withName(name);

                J.Identifier typeExpression;
                if (typeExpr instanceof J.Identifier) {
                    J.Identifier idTypeExpr = (J.Identifier) typeExpr;
                    // A `var` keyword is kept and only retyped. A simple name is renamed to
                    // `LockOptions`. A qualified `Session.LockRequest` is replaced by a new
                    // `LockOptions` identifier that keeps the old prefix and markers, so spacing
                    // is preserved.
                    typeExpression =
                        "var".equals(idTypeExpr.getSimpleName()) ?
                            idTypeExpr
                                    .withType(LOCK_OPTIONS_TYPE) :
                            idTypeExpr
                                    .withType(LOCK_OPTIONS_TYPE)
                                    .withSimpleName("LockOptions");
                } else {
                    typeExpression = new J.Identifier(
                            Tree.randomId(),
                            typeExpr.getPrefix(),
                            typeExpr.getMarkers(),
                            Collections.emptyList(),
                            "LockOptions",
                            LOCK_OPTIONS_TYPE,
                            null
                    );
                }

                return vd
                        .withTypeExpression(typeExpression)
                        .withVariables(Collections.singletonList(namedVariable));
            }

            // Walks from the `lock` call toward its receiver, one select at a time. For
            // `s.buildLockRequest(o).setTimeOut(5).lock(e)` it visits `setTimeOut(5)` and then
            // returns `buildLockRequest(o)`. It returns null as soon as a select is not a method
            // invocation.
            private J.@Nullable MethodInvocation findBuildLockRequestInChain(J.MethodInvocation lockMethod) {
                J.MethodInvocation current = lockMethod.getSelect() instanceof J.MethodInvocation ?
                        (J.MethodInvocation) lockMethod.getSelect() : null;

                if (BUILD_LOCK_REQUEST.matches(current) || current == null) {
                    return current;
                }
                return findBuildLockRequestInChain(current);
            }

            private J.MethodInvocation replaceLockRequestChain(J.MethodInvocation buildLockRequest,
                                                               J.MethodInvocation lockCall,
                                                               ExecutionContext ctx) {
                // Holds the setter calls between `buildLockRequest` and `lock`, in source order.
                List<J.MethodInvocation> chain = collectChain(buildLockRequest, lockCall);
                List<Object> lockOptionsArgs = new ArrayList<>();
                // Each setter is appended as `.name(#{any()})` and its first argument is queued.
                // For example, `[setTimeOut(5)]` gives `new
                // LockOptions(LockMode.PESSIMISTIC_WRITE).setTimeOut(#{any()})` with `5` queued.
                StringBuilder lockOptionsBuilder = new StringBuilder(newLockOptionsTemplate(buildLockRequest));
                for (J.MethodInvocation chainedMethod : chain) {
                    lockOptionsBuilder.append(".")
                            .append(chainedMethod.getSimpleName())
                            .append("(#{any()})");
                    lockOptionsArgs.add(chainedMethod.getArguments().get(0));
                }

                List<Object> sessionLockArgs = new ArrayList<>();
                // The argument order must follow the placeholder order in the template: the
                // session first, then the entity, then each setter argument.
                sessionLockArgs.add(buildLockRequest.getSelect());

                String sessionLockTemplate =
                        "#{any(" + SESSION_FQN + ")}.lock(#{any()}, " +
                                lockOptionsBuilder +
                                ")";

                // The last argument of `lock` is taken as the entity, so `lock(e)` gives `e`.
                sessionLockArgs.add(lockCall.getArguments().get(lockCall.getArguments().size() - 1)); // entity parameter
                sessionLockArgs.addAll(lockOptionsArgs);

                J.MethodInvocation newMi = JavaTemplate.builder(sessionLockTemplate)
                        .javaParser(
                                JavaParser.fromJavaVersion().classpathFromResources(
                                        ctx,
                                        "hibernate-core-6+",
                                        "jakarta.persistence-api"
                                )
                        )
                        .imports(SESSION_FQN, LOCK_REQUEST_FQN, LOCK_OPTIONS_FQN, LOCK_MODE_FQN)
                        .contextSensitive()
                        .build()
                        .apply(getCursor(), lockCall.getCoordinates().replace(), sessionLockArgs.toArray());

                // The generated chain is replaced by the original setter nodes, so their
                // whitespace and comments survive.
                return originalFormat(newMi, chain, ctx);
            }

            // Recurses to the call nearest `buildLockRequest` first and appends while unwinding,
            // so the list comes out in source order. Recursion stops at the `buildLockRequest`
            // node itself, compared by reference, or when a select is not a method call. Of the
            // calls in between, only the four matched setters are kept.
            private List<J.MethodInvocation> collectChain(J.MethodInvocation buildLockRequest,
                                                          J.MethodInvocation current) {

                J.MethodInvocation select = current.getSelect() instanceof J.MethodInvocation ?
                        (J.MethodInvocation) current.getSelect() : null;

                if (select != null && select != buildLockRequest) {
                    List<J.MethodInvocation> chain = collectChain(buildLockRequest, select);
                    if (LOCK_REQUEST_SET_LOCKMODE.matches(select) ||
                            LOCK_REQUEST_SET_LOCKSCOPE.matches(select) ||
                            LOCK_REQUEST_SET_SCOPE.matches(select) ||
                            LOCK_REQUEST_SET_TIMEOUT.matches(select)) {
                        chain.add(select);
                    }
                    return chain;
                }
                return new ArrayList<>();
            }

            // Turns `req.lock(entity)` into `session.lock(entity, req)`, using the session
            // recorded for the variable's type.
            private J.MethodInvocation replaceLockCallOnVariable(J.MethodInvocation lockCall,
                                                                 J.Identifier lockVariable,
                                                                 ExecutionContext ctx) {
                // Only the one-argument `lock(entity)` form with a recorded session is rewritten;
                // other calls are returned unchanged.
                if (lockCall.getArguments().size() != 1 || lockRequestToSessionMap.get(lockVariable.getFieldType()) == null) {
                    return lockCall;
                }

                // The placeholders are filled with the recorded session identifier, the entity,
                // and the variable itself retyped to `LockOptions`.
                Object [] args = new Object[] {
                        lockRequestToSessionMap.get(lockVariable.getFieldType()),
                        lockCall.getArguments().get(0), // entity parameter
                        lockVariable.withType(LOCK_OPTIONS_TYPE)
                };

                J.MethodInvocation newMethodInvocation = JavaTemplate.builder("#{any(" + SESSION_FQN + ")}.lock(#{any()}, #{any()})")
                        .javaParser(
                                JavaParser.fromJavaVersion().classpathFromResources(
                                        ctx,
                                        "hibernate-core-6+",
                                        "jakarta.persistence-api"
                                )
                        )
                        .imports(SESSION_FQN, LOCK_REQUEST_FQN, LOCK_OPTIONS_FQN, LOCK_MODE_FQN)
                        .build()
                        .apply(getCursor(), lockCall.getCoordinates().replace(), args);

                // The session placeholder's type is set explicitly to `Session` on the generated
                // receiver.
                return newMethodInvocation.withSelect(newMethodInvocation.getSelect()
                        .withType(JavaType.buildType(SESSION_FQN)));
            }

            // Visits the generated call. A method whose simple name equals a chain entry is
            // swapped for the first such original entry, which keeps its own formatting but takes
            // the new select, method type and argument padding. Names with no match keep the
            // generated node.
            private J.MethodInvocation originalFormat(J.MethodInvocation result,
                                                      List<J.MethodInvocation> chain,
                                                      ExecutionContext ctx) {
                return (J.MethodInvocation) new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {

                        J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

                        Optional<J.MethodInvocation> matchingMethod = chain.stream()
                                .filter(m -> m.getSimpleName().equals(method.getSimpleName())).findFirst();

                        return matchingMethod.map(m -> m.withSelect(mi.getSelect())
                                        .withMethodType(mi.getMethodType()).getPadding()
                                        .withArguments(mi.getPadding().getArguments()))
                                .orElse(mi);
                    }

                    @Override
                    public J.NewClass visitNewClass(J.NewClass newClass, ExecutionContext ctx) {

                        J.NewClass nc = super.visitNewClass(newClass, ctx);

                        // A single space is forced before `new`, so the argument list reads
                        // `lock(e, new LockOptions(..))`.
                        return nc.withPrefix(Space.SINGLE_SPACE);
                    }

                }.visit(result, ctx, getCursor().getParentTreeCursor());
            }

            // Builds the constructor text from the first argument of `buildLockRequest`; for
            // example, `LockOptions.UPGRADE` gives `new LockOptions(LockMode.PESSIMISTIC_WRITE)`.
            private String newLockOptionsTemplate(J.MethodInvocation method) {
                String lockModeConstant = convertLockOptionsToLockMode(method.getArguments().get(0));
                return "new LockOptions(" + lockModeConstant + ")";
            }

            // Maps `UPGRADE` to `PESSIMISTIC_WRITE`, and `NONE` or `READ` to the same name. For
            // `new LockOptions(LockMode.X, ..)` it gives the source of `LockMode.X`. Any other
            // `LockOptions` constant, variable or expression gives its `getLockMode()`, and
            // anything else falls back to `LockMode.NONE`.
            private String convertLockOptionsToLockMode(Object lockOptionsConstant) {
                if (lockOptionsConstant instanceof J.FieldAccess) {
                    J.FieldAccess fieldAccess = (J.FieldAccess) lockOptionsConstant;
                    if (TypeUtils.isOfClassType(fieldAccess.getTarget().getType(), LOCK_OPTIONS_FQN)) {
                        String lockMode = fieldAccess.getName().getSimpleName();
                        // Any other constant name leaves the switch and reaches the general
                        // `LockOptions` check below.
                        switch (lockMode) {
                            case "UPGRADE":
                                return "LockMode.PESSIMISTIC_WRITE";
                            case "NONE":
                            case "READ":
                                return "LockMode." + lockMode;
                        }
                    }
                } else if (lockOptionsConstant instanceof J.NewClass &&
                        TypeUtils.isOfClassType(((J.NewClass) lockOptionsConstant).getType(), LOCK_OPTIONS_FQN)) {
                    Expression lockMode = ((J.NewClass) lockOptionsConstant).getArguments().get(0);
                    if (lockMode instanceof J.FieldAccess &&
                            TypeUtils.isOfClassType(((J.FieldAccess) lockMode).getTarget().getType(), LOCK_MODE_FQN)) {
                        // Returns the argument's source text as written, for example
                        // `LockMode.PESSIMISTIC_READ`.
                        return lockMode.printTrimmed(getCursor());
                    }
                }
                if (lockOptionsConstant instanceof Expression &&
                        TypeUtils.isOfClassType(((Expression) lockOptionsConstant).getType(), LOCK_OPTIONS_FQN)) {
                    return ((Expression) lockOptionsConstant).printTrimmed(getCursor()) + ".getLockMode()";
                }
                return "LockMode.NONE"; // fallback
            }

        });
    }
}
