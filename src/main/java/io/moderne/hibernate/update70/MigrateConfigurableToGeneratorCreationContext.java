package io.moderne.hibernate.update70;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.DeclaresMethod;
import org.openrewrite.java.search.SemanticallyEqual;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.J;

/**
 * Replaces the `Type` and `ServiceRegistry` parameters of `Configurable.configure(Type, Properties,
 * ServiceRegistry)` implementations with a `GeneratorCreationContext`, keeping the `Properties`
 * parameter. It restores each old name as a local only when the body reads it.
 */
public class MigrateConfigurableToGeneratorCreationContext extends Recipe {
    private static final String CONFIGURABLE = "org.hibernate.id.Configurable";
    private static final String SERVICE_REGISTRY = "org.hibernate.service.ServiceRegistry";
    private static final String TYPE = "org.hibernate.type.Type";
    private static final String GENERATOR_CREATION_CONTEXT = "org.hibernate.generator.GeneratorCreationContext";
    /**
     * `true` matches overrides, so classes implementing `Configurable` are found, not only the
     * interface itself.
     */
    private static final MethodMatcher CONFIGURE_MATCHER = new MethodMatcher(CONFIGURABLE + " configure(" + TYPE + ", java.util.Properties, " + SERVICE_REGISTRY + ")", true);

    @Getter
    final String displayName = "Migrate `Configurable.configure()` to use `GeneratorCreationContext`";

    @Getter
    final String description = "In Hibernate 7.0, `Configurable.configure()` now takes a `GeneratorCreationContext` parameter instead of `ServiceRegistry`. " +
                         "This recipe migrates method signatures and call sites.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(Preconditions.or(new DeclaresMethod<>(CONFIGURE_MATCHER), new UsesMethod<>(CONFIGURE_MATCHER)),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
                        // The enclosing class is needed to resolve whether this declaration
                        // overrides `configure`.
                        if (!CONFIGURE_MATCHER.matches(md, getCursor().firstEnclosing(J.ClassDeclaration.class))) {
                            return md;
                        }

                        // Captured before the template replaces the parameter list. Both the name
                        // checks and the local re-declarations below need the original declarations.
                        J.VariableDeclarations type = (J.VariableDeclarations) md.getParameters().get(0);
                        J.VariableDeclarations serviceRegistry = (J.VariableDeclarations) md.getParameters().get(2);
                        maybeAddImport(GENERATOR_CREATION_CONTEXT);
                        // `(Type type, Properties parameters, ServiceRegistry serviceRegistry)`
                        // becomes `(GeneratorCreationContext creationContext, Properties parameters)`.
                        md = JavaTemplate.builder("GeneratorCreationContext creationContext, #{}")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+"))
                                .imports(GENERATOR_CREATION_CONTEXT, "java.util.Properties")
                                .build()
                                .apply(getCursor(), md.getCoordinates().replaceParameters(), md.getParameters().get(1));

                        J.VariableDeclarations.NamedVariable creationContext = ((J.VariableDeclarations) md.getParameters().get(0)).getVariables().get(0);
                        md = restore(md, serviceRegistry, "getServiceRegistry", SERVICE_REGISTRY, creationContext.getName(), ctx);
                        return restore(md, type, "getType", TYPE, creationContext.getName(), ctx);
                    }

                    private J.MethodDeclaration restore(J.MethodDeclaration md, J.VariableDeclarations originalParameter, String getter,
                                                        String typeFqn, J.Identifier creationContext, ExecutionContext ctx) {
                        // If the body never uses the old name, no local is added, and its import
                        // may become unused.
                        if (!uses(md, originalParameter.getVariables().get(0).getName())) {
                            maybeRemoveImport(typeFqn);
                            return md;
                        }

                        // The original declaration fills the first slot, giving e.g.
                        // `ServiceRegistry serviceRegistry =
                        // creationContext.getServiceRegistry();` as the first statement.
                        // `updateCursor` is needed because `md` no longer matches the cursor's
                        // tree. Leading empty statements are skipped, as a template is not
                        // inserted before one.
                        return JavaTemplate.builder("#{} = #{any(" + GENERATOR_CREATION_CONTEXT + ")}." + getter + "();")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+"))
                                .imports(typeFqn)
                                .build()
                                .apply(updateCursor(md), Objects.requireNonNull(md.getBody()).getStatements().stream()
                                        .filter(s -> !(s instanceof J.Empty)).findFirst().get().getCoordinates().before(), originalParameter, creationContext);
                    }

                    private boolean uses(J.MethodDeclaration md, J.Identifier originalParam) {
                        // A missing body, an empty body or one holding only empty statements all
                        // count as unused.
                        if (md.getBody() == null || md.getBody().getStatements().stream().allMatch(J.Empty.class::isInstance)) {
                            return false;
                        }

                        JavaIsoVisitor<AtomicBoolean> analyzer = new JavaIsoVisitor<AtomicBoolean>() {
                            @Override
                            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
                                // Stops checking once a match is found, though traversal still
                                // continues.
                                if (found.get()) {
                                    return identifier;
                                } else if (SemanticallyEqual.areEqual(originalParam, identifier)) {
                                    found.set(true);
                                }
                                return super.visitIdentifier(identifier, found);
                            }
                        };
                        return analyzer.reduce(md.getBody(), new AtomicBoolean(false)).get();
                    }
                });
    }
}
