/*
 * Rewrites Hibernate LockOptions arguments of lock-capable EntityManager and Session calls into
 * separate lock mode, Timeout and PessimisticLockScope arguments, and in those calls turns
 * Session.get into find. The recipe visits only source files that reference LockOptions together
 * with EntityManager or Session. Its visitor handles three forms: an inline constructor, a setter
 * chain rooted in a constructor, and a single local variable initialised with either. For a
 * variable, the values are gathered in a map when its declaration is visited and the declaration
 * is deleted; later setter statements update the map and are deleted too, and the values are
 * inlined where the variable is passed. Each rewritten call is rebuilt from a JavaTemplate whose
 * placeholders take the original receiver and the expanded arguments.
 */
package io.moderne.hibernate.update70;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.MethodCall;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrate deprecated {@code LockOptions} usage to direct parameters for
 * {@code EntityManager}, {@code Session}, and related lock-capable methods.
 *
 * <p>As of JPA 3.2 and Hibernate 7, {@code LockMode}, {@code Timeout}, and
 * {@code PessimisticLockScope} should be passed directly to methods like
 * {@code find()}, {@code refresh()}, and {@code lock()} instead of being
 * wrapped in a {@code LockOptions} object.
 */
public class MigrateLockOptionsToDirectParameters extends Recipe {

    /**
     * Fully qualified type names used by the preconditions, the type checks, the template imports
     * and the import edits below.
     */
    private static final String ENTITY_MANAGER = "jakarta.persistence.EntityManager";
    private static final String SESSION = "org.hibernate.Session";
    private static final String LOCK_OPTIONS = "org.hibernate.LockOptions";
    private static final String LOCK_MODE = "org.hibernate.LockMode";
    private static final String TIMEOUT = "jakarta.persistence.Timeout";
    private static final String PESSIMISTIC_LOCK_SCOPE = "jakarta.persistence.PessimisticLockScope";

    /**
     * The true flag makes each matcher also accept overrides in subtypes, and (..) accepts any
     * argument list, so the LockOptions check in visitMethodInvocation decides whether a call is
     * rewritten.
     */
    private static final List<MethodMatcher> ENTITY_MANAGER_METHODS = Arrays.asList(
            new MethodMatcher("jakarta.persistence.EntityManager find(..)", true),
            new MethodMatcher("jakarta.persistence.EntityManager refresh(..)", true),
            new MethodMatcher("jakarta.persistence.EntityManager lock(..)", true)
    );

    /**
     * Session counterparts of the EntityManager matchers, plus get, which the rewrite turns into
     * find.
     */
    private static final List<MethodMatcher> SESSION_METHODS = Arrays.asList(
            new MethodMatcher("org.hibernate.Session find(..)", true),
            new MethodMatcher("org.hibernate.Session get(..)", true),
            new MethodMatcher("org.hibernate.Session refresh(..)", true),
            new MethodMatcher("org.hibernate.Session lock(..)", true)
    );

    /**
     * Kept separately because a matching get call is renamed to find when its arguments are
     * rewritten.
     */
    private static final MethodMatcher SESSION_GET = new MethodMatcher(
            "org.hibernate.Session get(..)", true);

    /**
     * Used to tell when a Session.lock call needs its lock mode converted with toJpaLockMode.
     */
    private static final MethodMatcher SESSION_LOCK = new MethodMatcher(
            "org.hibernate.Session lock(..)", true);

    @Override
    public String getDisplayName() {
        return "Migrate LockOptions to direct parameters";
    }

    @Override
    public String getDescription() {
        return "Migrates deprecated `LockOptions` usage to direct parameters in method calls. " +
               "As of JPA 3.2 and Hibernate 7, `LockMode`, `Timeout`, and `PessimisticLockScope` " +
               "are passed directly to `find()`, `refresh()`, and `lock()` methods " +
               "instead of being wrapped in a `LockOptions` object.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The visitor runs only on files that reference LockOptions and also EntityManager or
        // Session; the false flag given to UsesType leaves implicit type uses out.
        return Preconditions.check(
                Preconditions.and(
                        Preconditions.or(
                                new UsesType<>(ENTITY_MANAGER, false),
                                new UsesType<>(SESSION, false)
                        ),
                        new UsesType<>(LOCK_OPTIONS, false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    // Keyed by the variable's type, which holds its name and its declaring method,
                    // so a variable with the same name in another method or file has its own
                    // entry. Declarations are visited in source order, so an entry exists only for
                    // uses that come after the declaration.
                    private final Map<JavaType.Variable, LockOptionsInfo> lockOptionsVariables = new HashMap<>();

                    // Values gathered from one LockOptions variable: the lock mode, timeout and
                    // scope expressions, each left null when never supplied. Later setter
                    // statements overwrite these fields in place, so the instance held in the map
                    // is the one read when the variable is inlined.
                    class LockOptionsInfo {
                        @Nullable Space prefix;
                        @Nullable Expression lockMode;
                        @Nullable Expression timeout;
                        @Nullable Expression scope;
                    }

                    @Override
                    public J.@Nullable VariableDeclarations visitVariableDeclarations(
                            J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                        // The super call runs first, so the initializer is visited before the
                        // declaration is judged.
                        J.VariableDeclarations visited = super.visitVariableDeclarations(multiVariable, ctx);
                        // Only declarations typed LockOptions that declare exactly one variable
                        // qualify; LockOptions a = ..., b = ... is kept as written, so the loop
                        // below runs once.
                        if (TypeUtils.isOfClassType(multiVariable.getType(), LOCK_OPTIONS) && visited.getVariables().size() == 1) {
                            for (J.VariableDeclarations.NamedVariable namedVariable : visited.getVariables()) {
                                // Gives null unless the initializer is a constructor or a chain
                                // rooted in a LockOptions constructor, so a variable set from a
                                // parameter or a factory call is left alone.
                                LockOptionsInfo info = extractLockOptionsInfo(namedVariable.getInitializer());
                                if (info != null && !isReadElsewhere(namedVariable)) {
                                    lockOptionsVariables.put(namedVariable.getVariableType(), info);
                                    // Returning null deletes the declaration statement. It declares
                                    // only this variable, which is read nowhere but by its setters
                                    // and lock-capable calls. Its values live on only in the map,
                                    // to be inlined where the variable is passed.
                                    return null;
                                }
                            }
                        }
                        return visited;
                    }

                    @Override
                    public J.@Nullable MethodInvocation visitMethodInvocation(
                            J.MethodInvocation method, ExecutionContext ctx) {
                        // Children are visited first, so nested calls and arguments are already
                        // rewritten, and a LockOptions declaration earlier in the method is
                        // already in the map.
                        J.MethodInvocation invocation = super.visitMethodInvocation(method, ctx);

                        // Handle LockOptions method calls (setTimeOut, setLockMode, setScope)
                        if (isLockOptionsVariable(invocation.getSelect())) {
                            // A true result means the setter's value was copied into the
                            // variable's entry; returning null then removes the setter statement.
                            // Setters on variables not in the map, and calls with other method
                            // names, are kept.
                            if (handleLockOptionsMethodCalls(invocation)) {
                                return null;
                            }
                        }

                        // Handle EntityManager/Session method calls
                        if ((ENTITY_MANAGER_METHODS.stream().anyMatch(it -> it.matches(invocation)) ||
                             SESSION_METHODS.stream().anyMatch(it -> it.matches(invocation))) &&
                            invocation.getArguments().stream().anyMatch(it -> isLockOptions(it) ||
                                    isLockOptionsChain(it) || (isLockOptionsVariable(it) &&
                                    lockOptionsVariables.containsKey(((J.Identifier) it).getFieldType())))) {
                            // Both edits are conditional: LockOptions is removed only if nothing
                            // still refers to it, and LockMode is added only if the rewritten code
                            // uses it.
                            maybeRemoveImport(LOCK_OPTIONS);
                            maybeAddImport(LOCK_MODE);

                            // Determine the method name to use
                            String methodName = invocation.getSimpleName();
                            // For example, session.get(Foo.class, id, new
                            // LockOptions(LockMode.READ)) becomes session.find(Foo.class, id,
                            // LockMode.READ).
                            if (SESSION_GET.matches(invocation)) {
                                methodName = "find";
                            }

                            // Transform arguments
                            List<Expression> transformedArgs = new ArrayList<>();
                            // Each argument expands to zero or more arguments. A LockOptions form
                            // is replaced by its parts in the order lock mode, timeout, scope, so
                            // new LockOptions() with no arguments disappears from the call; a null
                            // from transformArgument keeps the argument unchanged.
                            for (Expression arg : invocation.getArguments()) {
                                List<Expression> newArgs = transformArgument(arg, ctx, invocation);
                                if (newArgs != null) {
                                    transformedArgs.addAll(newArgs);
                                } else {
                                    transformedArgs.add(arg);
                                }
                            }

                            // Build template and args with placeholders
                            String templatePattern = "#{any()}." + methodName + "(" +
                                    transformedArgs.stream()
                                            .map(it -> "#{any()}")
                                            .collect(Collectors.joining(", ")) + ")";
                            // Slot 0 holds the original receiver for the leading #{any()}, and the
                            // expanded arguments fill the rest in order. With three expanded
                            // arguments the pattern is #{any()}.find(#{any()}, #{any()}, #{any()})
                            // and the array has four entries.
                            Object[] templateArgs = new Object[transformedArgs.size() + 1];
                            templateArgs[0] = invocation.getSelect();
                            System.arraycopy(transformedArgs.toArray(), 0, templateArgs, 1, transformedArgs.size());
                            // The template replaces the whole invocation, and the parsed output
                            // carries the template's own spacing. The following return therefore
                            // copies each expanded argument's prefix onto the result argument at
                            // the same index.
                            J.MethodInvocation result = createTemplate(templatePattern, ctx).apply(
                                    new Cursor(getCursor(), invocation),
                                    invocation.getCoordinates().replaceMethod(),
                                    templateArgs
                            );

                            // Fix prefixes to match original argument structure
                            return result.withArguments(ListUtils.map(result.getArguments(), (i, arg) ->
                                    arg.withPrefix(transformedArgs.get(i).getPrefix())));
                        }
                        return invocation;
                    }

                    // Records one setter statement on a collected variable: the first argument of
                    // setScope, setTimeOut or setLockMode overwrites the matching field, so when a
                    // setter is called twice the later one wins. The caller has already checked
                    // that the receiver is a LockOptions identifier, which makes the cast hold.
                    private boolean handleLockOptionsMethodCalls(J.MethodInvocation m) {
                        J.Identifier select = (J.Identifier) m.getSelect();
                        LockOptionsInfo info = lockOptionsVariables.get(select.getFieldType());
                        if (info != null) {
                            switch (m.getSimpleName()) {
                                case "setScope":
                                    info.scope = m.getArguments().get(0);
                                    return true;
                                case "setTimeOut":
                                    info.timeout = m.getArguments().get(0);
                                    return true;
                                case "setLockMode":
                                    info.lockMode = m.getArguments().get(0);
                                    return true;
                            }
                        }
                        return false;
                    }

                    // Returns the replacement arguments for a constructor, a setter chain or a
                    // variable, and null for any other argument so that the caller keeps it
                    // unchanged.
                    private @Nullable List<Expression> transformArgument(
                            Expression arg, ExecutionContext ctx, J.MethodInvocation method) {
                        if (isLockOptions(arg)) {
                            return transformConstructorArguments((J.NewClass) arg, ctx);
                        } else if (isLockOptionsChain(arg)) {
                            return transformChainArgument((J.MethodInvocation) arg, ctx, method);
                        } else if (isLockOptionsVariable(arg)) {
                            return transformLockOptionsInfo((J.Identifier) arg, ctx);
                        }
                        return null;
                    }

                    // Maps new LockOptions(mode, timeout, scope) by position: the mode is kept,
                    // the timeout is wrapped in Timeout.milliseconds and the third argument is
                    // passed on as written. For example, new
                    // LockOptions(LockMode.PESSIMISTIC_WRITE, 3000) yields
                    // LockMode.PESSIMISTIC_WRITE and Timeout.milliseconds(3000).
                    private List<Expression> transformConstructorArguments(
                            J.NewClass lockOptions, ExecutionContext ctx) {
                        List<Expression> args = lockOptions.getArguments();
                        // A parsed no-argument constructor holds a single J.Empty, so both checks
                        // mean new LockOptions(), which contributes no arguments.
                        if (args.isEmpty() || (args.size() == 1 && args.get(0) instanceof J.Empty)) {
                            return Collections.emptyList();
                        }

                        List<Expression> result = new ArrayList<>();
                        // Every produced argument takes the constructor's prefix, so the spacing
                        // after the preceding comma is kept.
                        result.add(args.get(0).withPrefix(lockOptions.getPrefix()));

                        if (args.size() > 1) {
                            Expression timeoutExpr = transformTimeoutExpression(ctx, args.get(1));
                            result.add(timeoutExpr.withPrefix(lockOptions.getPrefix()));
                        }

                        if (args.size() > 2) {
                            result.add(args.get(2).withPrefix(lockOptions.getPrefix()));
                        }

                        return result;
                    }

                    // Rebuilds a chain such as new LockOptions(LockMode.READ).setTimeOut(100) from
                    // the last setter of each kind, falling back to the constructor's positional
                    // argument when no setter supplies a value. For that chain the lock mode comes
                    // from the constructor, and the result is LockMode.READ and
                    // Timeout.milliseconds(100).
                    private List<Expression> transformChainArgument(
                            J.MethodInvocation chain, ExecutionContext ctx, J.MethodInvocation method) {
                        J.NewClass constructor = findConstructor(chain);
                        // Without a constructor at the root there is nothing to unpack, so the
                        // chain stays as one argument.
                        if (constructor == null) {
                            return Collections.singletonList(chain);
                        }

                        List<Expression> result = new ArrayList<>();
                        List<Expression> constructorArgs = constructor.getArguments();

                        Expression lockMode = extractChainValue(chain, "setLockMode", null);
                        Expression timeout = extractChainValue(chain, "setTimeOut", null);
                        // Scope falls back to the third constructor argument inside this call,
                        // while lock mode and timeout fall back below; a J.Empty first argument
                        // counts as no lock mode.
                        Expression lockScope = extractChainValue(chain, "setScope",
                                constructorArgs.size() > 2 ? constructorArgs.get(2) : null);

                        Expression finalLockMode = lockMode != null ? lockMode :
                                (!constructorArgs.isEmpty() && !(constructorArgs.get(0) instanceof J.Empty) ? constructorArgs.get(0) : null);
                        Expression finalTimeout = timeout != null ? timeout :
                                (constructorArgs.size() > 1 ? constructorArgs.get(1) : null);

                        if (finalLockMode != null) {
                            // Session.lock() with a timeout or scope needs the JPA lock mode
                            if (SESSION_LOCK.matches(method) && (finalTimeout != null || lockScope != null)) {
                                // For example, session.lock(e, new
                                // LockOptions(LockMode.PESSIMISTIC_WRITE).setTimeOut(500)) passes
                                // LockMode.PESSIMISTIC_WRITE.toJpaLockMode() and
                                // Timeout.milliseconds(500). With neither a timeout nor a scope,
                                // the lock mode is passed as written.
                                Expression lockModeExpr = transformLockModeToJpa(ctx, finalLockMode);
                                result.add(lockModeExpr.withPrefix(chain.getPrefix()));
                            } else {
                                result.add(finalLockMode.withPrefix(chain.getPrefix()));
                            }
                        }

                        if (finalTimeout != null) {
                            Expression timeoutExpr = transformTimeoutExpression(ctx, finalTimeout);
                            result.add(timeoutExpr.withPrefix(chain.getPrefix()));
                        }

                        // A boolean literal scope becomes a PessimisticLockScope constant; any
                        // other scope expression is passed on as written.
                        if (lockScope != null) {
                            Expression scopeExpr = transformLockScopeExpression(ctx, lockScope);
                            result.add(scopeExpr.withPrefix(chain.getPrefix()));
                        }

                        return result;
                    }

                    // Inlines a collected variable's values, as set by its initializer and any
                    // setter statements visited before this call, in the order lock mode, timeout,
                    // scope, each taking the identifier's prefix. A variable that gathered no
                    // values yields no arguments, so it vanishes from the call.
                    private List<Expression> transformLockOptionsInfo(J.Identifier identifier, ExecutionContext ctx) {
                        List<Expression> result = new ArrayList<>();
                        LockOptionsInfo info = lockOptionsVariables.get(identifier.getFieldType());
                        if (info == null) {
                            // Not a locally collected LockOptions variable; keep it as is
                            return Collections.singletonList(identifier);
                        }

                        if (info.lockMode != null) {
                            result.add(info.lockMode.withPrefix(identifier.getPrefix()));
                        }

                        if (info.timeout != null) {
                            Expression timeoutExpr = transformTimeoutExpression(ctx, info.timeout);
                            result.add(timeoutExpr.withPrefix(identifier.getPrefix()));
                        }

                        if (info.scope != null) {
                            Expression scopeExpr = transformLockScopeExpression(ctx, info.scope);
                            result.add(scopeExpr.withPrefix(identifier.getPrefix()));
                        }

                        return result;
                    }

                    // A J.NewClass is accepted without a type check because the caller passes only
                    // initializers of declarations typed LockOptions; a chain must be rooted in a
                    // LockOptions constructor. Anything else, including a missing initializer,
                    // gives null.
                    private @Nullable LockOptionsInfo extractLockOptionsInfo(@Nullable Expression initializer) {
                        if (initializer instanceof J.NewClass) {
                            return extractFromConstructor((J.NewClass) initializer);
                        } else if (initializer instanceof J.MethodInvocation && isLockOptionsChain(initializer)) {
                            return extractFromChain((J.MethodInvocation) initializer);
                        }
                        return null;
                    }

                    // Reads the constructor by position: the first argument is the lock mode
                    // unless it is the J.Empty of a no-argument call, the second is the timeout
                    // and the third is the scope. Values are stored untransformed; conversion to
                    // Timeout and PessimisticLockScope happens when the variable is inlined.
                    private LockOptionsInfo extractFromConstructor(J.NewClass lockOptions) {
                        LockOptionsInfo info = new LockOptionsInfo();
                        List<Expression> args = lockOptions.getArguments();

                        info.prefix = lockOptions.getPrefix();

                        if (!args.isEmpty() && !(args.get(0) instanceof J.Empty)) {
                            info.lockMode = args.get(0);
                        }

                        if (args.size() > 1) {
                            info.timeout = args.get(1);
                        }

                        if (args.size() > 2) {
                            info.scope = args.get(2);
                        }

                        return info;
                    }

                    // Starts from the root constructor's values, or from empty values when the
                    // chain has no constructor, then lets the last setter of each kind override
                    // them. For new LockOptions(LockMode.READ, 10).setTimeOut(20) the timeout is
                    // 20.
                    private LockOptionsInfo extractFromChain(J.MethodInvocation chain) {
                        J.NewClass constructor = findConstructor(chain);
                        LockOptionsInfo info;

                        if (constructor == null) {
                            info = new LockOptionsInfo();
                            info.prefix = chain.getPrefix();
                        } else {
                            info = extractFromConstructor(constructor);
                        }

                        info.lockMode = extractChainValue(chain, "setLockMode", info.lockMode);
                        info.timeout = extractChainValue(chain, "setTimeOut", info.timeout);
                        info.scope = extractChainValue(chain, "setScope", info.scope);

                        return info;
                    }

                    // True only for a constructor call that has a class expression and whose type
                    // is LockOptions; a null argument fails the instanceof test.
                    private boolean isLockOptions(@Nullable Expression arg) {
                        return arg instanceof J.NewClass &&
                                ((J.NewClass) arg).getClazz() != null &&
                                TypeUtils.isOfClassType(arg.getType(), LOCK_OPTIONS);
                    }

                    // True for a method call whose innermost receiver, reached by following every
                    // select, is a LockOptions constructor; the names of the calls in between are
                    // not checked.
                    private boolean isLockOptionsChain(Expression arg) {
                        return arg instanceof J.MethodInvocation &&
                                isLockOptions(findConstructor((J.MethodInvocation) arg));
                    }

                    // Matches any identifier typed LockOptions, whether a local, a field or a
                    // parameter; callers consult the map to learn whether its values were
                    // collected.
                    private boolean isLockOptionsVariable(@Nullable Expression arg) {
                        return arg instanceof J.Identifier &&
                                TypeUtils.isOfClassType(arg.getType(), LOCK_OPTIONS);
                    }

                    // True when the variable is read in its block other than as the receiver of a
                    // setter or as an argument of a lock-capable call, for example when it is
                    // returned, passed to another method or read through a getter.
                    private boolean isReadElsewhere(J.VariableDeclarations.NamedVariable variable) {
                        // Scans the whole block enclosing the declaration, found through the outer
                        // visitor's cursor, and accumulates into one AtomicBoolean, so a single
                        // disqualifying use anywhere in the block is enough.
                        return new JavaIsoVisitor<AtomicBoolean>() {
                            @Override
                            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
                                // Argument and receiver padding are not tree nodes, so the parent
                                // tree is the invocation itself when the identifier is its
                                // receiver or one of its arguments.
                                Object parent = getCursor().getParentTreeCursor().getValue();
                                // Skipped here: the declared name itself, identifiers of other
                                // variables, the receiver of setScope, setTimeOut or setLockMode,
                                // and the argument of a lock-capable call. As the receiver of any
                                // other method, such as getTimeOut, the variable counts as read.
                                if (!(parent instanceof J.VariableDeclarations.NamedVariable) &&
                                        Objects.equals(variable.getVariableType(), identifier.getFieldType()) &&
                                        !(parent instanceof J.MethodInvocation && (((J.MethodInvocation) parent).getSelect() == identifier ?
                                                ((J.MethodInvocation) parent).getSimpleName().matches("setScope|setTimeOut|setLockMode") :
                                                ENTITY_MANAGER_METHODS.stream().anyMatch(it -> it.matches((J.MethodInvocation) parent)) ||
                                                SESSION_METHODS.stream().anyMatch(it -> it.matches((J.MethodInvocation) parent))))) {
                                    found.set(true);
                                }
                                return identifier;
                            }
                        }.reduce(getCursor().firstEnclosing(J.Block.class), new AtomicBoolean()).get();
                    }

                    // Wraps a timeout in Timeout.milliseconds, so the expression has to fit the
                    // template's int placeholder; for example, 2000 becomes
                    // Timeout.milliseconds(2000). The Timeout import is requested on every call
                    // and added only if the result uses it.
                    private Expression transformTimeoutExpression(ExecutionContext ctx, Expression timeout) {
                        maybeAddImport(TIMEOUT);

                        // LockOptions.NO_WAIT, written with a LockOptions-typed target, maps to
                        // Timeout.milliseconds(0). Any other field access, such as a constant of
                        // another class, falls through to the general wrap.
                        if (timeout instanceof J.FieldAccess) {
                            J.FieldAccess field = (J.FieldAccess) timeout;
                            if ("NO_WAIT".equals(field.getSimpleName()) &&
                                    TypeUtils.isOfClassType(field.getTarget().getType(), LOCK_OPTIONS)) {
                                return createTemplate("Timeout.milliseconds(0)", ctx, TIMEOUT)
                                        .apply(new Cursor(getCursor(), timeout), timeout.getCoordinates().replace());
                            }
                        }

                        return createTemplate("Timeout.milliseconds(#{any(int)})", ctx, TIMEOUT)
                                .apply(new Cursor(getCursor(), timeout), timeout.getCoordinates().replace(), timeout);
                    }

                    // Only boolean literals are converted: true gives
                    // PessimisticLockScope.EXTENDED and false gives PessimisticLockScope.NORMAL.
                    // Any other expression, such as an existing PessimisticLockScope constant, is
                    // returned as is.
                    private Expression transformLockScopeExpression(ExecutionContext ctx, Expression scope) {
                        maybeAddImport(PESSIMISTIC_LOCK_SCOPE);

                        if (scope instanceof J.Literal && ((J.Literal) scope).getType() == JavaType.Primitive.Boolean) {
                            Boolean value = (Boolean) ((J.Literal) scope).getValue();
                            String scopeValue = Boolean.TRUE.equals(value) ? "EXTENDED" : "NORMAL";
                            return createTemplate("PessimisticLockScope." + scopeValue, ctx, PESSIMISTIC_LOCK_SCOPE)
                                    .apply(new Cursor(getCursor(), scope), scope.getCoordinates().replace());
                        }
                        return scope;
                    }

                    // Appends toJpaLockMode() to the Hibernate lock mode, so
                    // LockMode.PESSIMISTIC_READ becomes LockMode.PESSIMISTIC_READ.toJpaLockMode().
                    // No import is requested because the receiver stays the same expression.
                    private Expression transformLockModeToJpa(ExecutionContext ctx, Expression lockMode) {
                        return createTemplate("#{any()}.toJpaLockMode()", ctx)
                                .apply(new Cursor(getCursor(), lockMode), lockMode.getCoordinates().replace(), lockMode);
                    }

                    // Follows select links down a call chain. Returns the root when it is a
                    // constructor call of any type, and null when the chain starts from an
                    // identifier, a field access or no receiver.
                    private J.@Nullable NewClass findConstructor(J.MethodInvocation chain) {
                        Expression current = chain;
                        while (current instanceof J.MethodInvocation) {
                            current = ((J.MethodInvocation) current).getSelect();
                        }
                        return current instanceof J.NewClass ? (J.NewClass) current : null;
                    }

                    // Searches from the outermost call inward and returns the first argument of
                    // the first call named methodName, so the setter written last wins; for
                    // a.setTimeOut(1).setTimeOut(2) the result is 2. A matching call with no
                    // arguments is passed over, and defaultValue is returned when no deeper call
                    // matches.
                    private @Nullable Expression extractChainValue(
                            J.MethodInvocation chain, String methodName, @Nullable Expression defaultValue) {
                        if (methodName.equals(chain.getSimpleName()) && !chain.getArguments().isEmpty()) {
                            return chain.getArguments().get(0);
                        }
                        if (chain.getSelect() instanceof J.MethodInvocation) {
                            return extractChainValue((J.MethodInvocation) chain.getSelect(), methodName, defaultValue);
                        }
                        return defaultValue;
                    }

                    // Builds a template parsed against hibernate-core 7.0 and
                    // jakarta.persistence-api 3.2 from the execution context's classpath
                    // resources, so names such as Timeout and PessimisticLockScope in patterns get
                    // types. Each given type is added as an import for the template.
                    private JavaTemplate createTemplate(String pattern, ExecutionContext ctx, String... imports) {
                        JavaTemplate.Builder builder = JavaTemplate.builder(pattern)
                                .javaParser(JavaParser.fromJavaVersion()
                                        .classpathFromResources(ctx, "hibernate-core-7.0.+", "jakarta.persistence-api-3.2.+"));
                        for (String importType : imports) {
                            builder.imports(importType);
                        }
                        return builder.build();
                    }
                }
        );
    }
}
