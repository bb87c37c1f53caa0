/*
 * Rewrites implementations of `Integrator.integrate(Metadata, SessionFactoryImplementor,
 * SessionFactoryServiceRegistry)` into the `(Metadata, BootstrapContext,
 * SessionFactoryImplementor)` form. A declaration is left alone when its body calls a
 * registry-only method on the third parameter. Otherwise, a template rebuilds the parameter list
 * and the original parameter prefixes are copied back. If the body referred to the registry
 * parameter, a local `ServiceRegistry` of the same name is declared from
 * `bootstrapContext.getServiceRegistry()`, and that name's identifiers in the body are retyped.
 * The three nested visitors share the registry parameter's identifier, which drives each search
 * and the retyping.
 */
package io.moderne.hibernate.update70;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.DeclaresMethod;
import org.openrewrite.java.search.SemanticallyEqual;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates Hibernate Integrator#integrate method from deprecated signature to Hibernate 7 compatible signature.
 */
public class MigrateIntegratorMethod extends Recipe {

    private static final String INTEGRATOR = "org.hibernate.integrator.spi.Integrator";
    private static final String SESSION_FACTORY_SERVICE_REGISTRY = "org.hibernate.service.spi.SessionFactoryServiceRegistry";
    private static final String BOOTSTRAP_CONTEXT = "org.hibernate.boot.spi.BootstrapContext";
    private static final String SERVICE_REGISTRY = "org.hibernate.service.ServiceRegistry";
    private static final String METADATA = "org.hibernate.boot.Metadata";
    private static final String SESSION_FACTORY_IMPLEMENTOR = "org.hibernate.engine.spi.SessionFactoryImplementor";

    /**
     * The `true` flag lets the matcher accept overriding declarations in implementing classes, not
     * just the interface's own method.
     */
    private static final MethodMatcher INTEGRATE_MATCHER = new MethodMatcher(
            INTEGRATOR + " integrate(" + METADATA + "," + SESSION_FACTORY_IMPLEMENTOR + "," + SESSION_FACTORY_SERVICE_REGISTRY + ")", true);

    @Getter
    final String displayName = "Migrate Hibernate `Integrator#integrate` method";

    @Getter
    final String description = "Migrate Hibernate `Integrator#integrate` method from deprecated signature to Hibernate 7 compatible signature. " +
            "Changes `integrate(Metadata, SessionFactoryImplementor, SessionFactoryServiceRegistry)` to " +
            "`integrate(Metadata, BootstrapContext, SessionFactoryImplementor)`.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Sources that do not declare a matching `integrate` are not visited at all.
        return Preconditions.check(new DeclaresMethod<>(INTEGRATE_MATCHER),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
                        // The enclosing class is needed so the matcher can check that the
                        // declaring type implements `Integrator`.
                        if (!INTEGRATE_MATCHER.matches(md, getCursor().firstEnclosing(J.ClassDeclaration.class))) {
                            return md;
                        }
                        // The identifier is captured before the parameter list is replaced,
                        // because all later searches and the retyping compare against it.
                        J.Identifier serviceRegistryParamName = ((J.VariableDeclarations) md.getParameters().get(2)).getVariables().get(0).getName();

                        // A call such as `serviceRegistry.destroy()` cannot be rewritten against a
                        // plain `ServiceRegistry`, so the method is returned unchanged.
                        if (uses(new SessionFactoryServiceRegistryMethods(serviceRegistryParamName), md)) {
                            return md;
                        }

                        // This must be computed on the original body; after the parameter is
                        // removed, the name would no longer resolve to a parameter.
                        boolean serviceRegistryUsed = uses(new ServiceRegistryVariable(serviceRegistryParamName), md);
                        maybeRemoveImport(SESSION_FACTORY_SERVICE_REGISTRY);
                        maybeAddImport(BOOTSTRAP_CONTEXT);
                        // Given `(Metadata metadata, SessionFactoryImplementor sf,
                        // SessionFactoryServiceRegistry r)`, the template yields `(Metadata
                        // metadata, BootstrapContext bootstrapContext, SessionFactoryImplementor
                        // sf)`. The two kept declarations are reused as they were.
                        J.MethodDeclaration updated = JavaTemplate.builder("#{}, BootstrapContext bootstrapContext, #{}")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+"))
                                .imports(METADATA, BOOTSTRAP_CONTEXT, SESSION_FACTORY_IMPLEMENTOR)
                                .build()
                                .apply(getCursor(), md.getCoordinates().replaceParameters(), md.getParameters().get(0), md.getParameters().get(1));

                        List<Statement> originalParams = md.getParameters();
                        // Both lists hold three parameters, so index `i` pairs each new parameter
                        // with the old one in the same slot. This keeps the original spacing and
                        // line breaks.
                        md = updated.withParameters(ListUtils.map(updated.getParameters(), (i, e) -> e.withPrefix(originalParams.get(i).getPrefix())));

                        // The body check covers abstract or interface declarations, which have no
                        // block to insert into.
                        if (md.getBody() != null && serviceRegistryUsed) {
                            maybeAddImport(SERVICE_REGISTRY);
                            // `updateCursor` is needed because `md` no longer matches the tree at
                            // the cursor. The local reuses the old parameter name, so the rest of
                            // the body keeps compiling without renames.
                            md = JavaTemplate.builder("ServiceRegistry #{} = #{any(" + BOOTSTRAP_CONTEXT + ")}.getServiceRegistry();")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+"))
                                    .imports(SERVICE_REGISTRY)
                                    .build()
                                    .apply(updateCursor(md), md.getBody().getCoordinates().firstStatement(),
                                            serviceRegistryParamName.getSimpleName(),
                                            ((J.VariableDeclarations) md.getParameters().get(1)).getVariables().get(0).getName()
                                    );
                            // Identifiers with the old name that are still typed as
                            // `SessionFactoryServiceRegistry` are retyped, so later type-aware
                            // steps see a `ServiceRegistry`.
                            md = md.withBody((J.Block)new UpdateSessionFactoryServiceRegistryType(serviceRegistryParamName).visit(md.getBody(), ctx));
                        }
                        return md;
                    }

                    private boolean uses(JavaIsoVisitor<AtomicBoolean> analyzer, J.MethodDeclaration method) {
                        // Each search starts from a fresh flag; a method without a body counts as
                        // not using anything.
                        return method.getBody() != null && analyzer.reduce(method.getBody(), new AtomicBoolean(false)).get();
                    }
                });
    }

    @AllArgsConstructor
    static class UpdateSessionFactoryServiceRegistryType extends JavaIsoVisitor<ExecutionContext> {
        J.Identifier paramName;

        @Override
        public J.Identifier visitIdentifier(J.Identifier identifier, ExecutionContext ctx) {
            if (SemanticallyEqual.areEqual(paramName, identifier) &&
                TypeUtils.isAssignableTo(SESSION_FACTORY_SERVICE_REGISTRY, identifier.getType())) {
                return identifier.withType(JavaType.buildType(SERVICE_REGISTRY));
            }
            return super.visitIdentifier(identifier, ctx);
        }
    }

    @AllArgsConstructor
    static class ServiceRegistryVariable extends JavaIsoVisitor<AtomicBoolean> {
        J.Identifier paramName;

        @Override
        public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
            // Once a match is found, the rest of the tree is still walked, but no more comparisons
            // are made.
            if (found.get()) {
                return identifier;
            } else if (SemanticallyEqual.areEqual(paramName, identifier)) {
                found.set(true);
            }
            return super.visitIdentifier(identifier, found);
        }
    }

    @AllArgsConstructor
    static class SessionFactoryServiceRegistryMethods extends JavaIsoVisitor<AtomicBoolean> {
        // Methods specific to SessionFactoryServiceRegistry that a plain ServiceRegistry does not offer
        private static final Set<String> SPECIFIC_METHODS = new HashSet<>();
        static {
            SPECIFIC_METHODS.add("close");
            SPECIFIC_METHODS.add("destroy");
            SPECIFIC_METHODS.add("registerChild");
            SPECIFIC_METHODS.add("deRegisterChild");
            SPECIFIC_METHODS.add("fromRegistryOrChildren");
        }

        J.Identifier paramName;

        @Override
        public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, AtomicBoolean found) {
            if (found.get()) {
                return method;
            }

            // Only calls made directly on the bare parameter name count, and matching is by method
            // name alone, whatever the arguments; a call through a field access or another
            // variable is not detected.
            if (method.getSelect() instanceof J.Identifier && SemanticallyEqual.areEqual(paramName, method.getSelect()) && SPECIFIC_METHODS.contains(method.getName().getSimpleName())) {
                found.set(true);
            }

            return super.visitMethodInvocation(method, found);
        }
    }
}
