/*
 * Rewrites method bodies that call methods on a local variable of type MetamodelImplementor. The
 * variable's declaration is replaced by up to three new declarations, and each call on it is
 * redirected to the new variable it belongs to. For each method declaration,
 * MetamodelTransformationContext first scans the body and sorts every such call using the matcher
 * tables below. If some variable has only recognized calls, a fresh VariableDeclarationTransformer
 * rewrites the top-level declarations and then the calls. It passes through the body in order,
 * using the mappings it recorded for each variable, and builds the new declarations with
 * JavaTemplate from a receiver taken out of the original initializer.
 */
package io.moderne.hibernate.update70;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Migrates usages of MetamodelImplementor based on which methods are called:
 * - Methods from MappingMetamodel -> use MappingMetamodel
 * - Methods from JpaMetamodel -> use JpaMetamodel
 * - Methods from SessionFactoryOptions -> use SessionFactoryImplementor
 */
public class MigrateMetamodelImplementor extends Recipe {
    /**
     * Calls are collected only when their receiver has exactly this class type.
     */
    private static final String METAMODEL_IMPLEMENTOR = "org.hibernate.metamodel.spi.MetamodelImplementor";
    private static final String MAPPING_METAMODEL = "org.hibernate.metamodel.MappingMetamodel";
    private static final String JPA_METAMODEL = "org.hibernate.metamodel.model.domain.JpaMetamodel";

    /**
     * Calls that go to the MappingMetamodel variable. The last two are declared on
     * MetamodelImplementor itself and are renamed when rewritten. recordMethodCall tries this
     * table first, so a call it matches never counts as JPA or options.
     */
    private static final MethodMatcher[] MAPPING_METHOD_MATCHERS = {
        new MethodMatcher(MAPPING_METAMODEL + " getEntityDescriptor(..)"),
        new MethodMatcher(MAPPING_METAMODEL + " getCollectionDescriptor(..)"),
        new MethodMatcher(MAPPING_METAMODEL + " findEntityDescriptor(..)"),
        new MethodMatcher(MAPPING_METAMODEL + " findCollectionDescriptor(..)"),
        new MethodMatcher(MAPPING_METAMODEL + " getTypeConfiguration(..)"),
        new MethodMatcher(MAPPING_METAMODEL + " isEntityClass(..)"),
        new MethodMatcher(METAMODEL_IMPLEMENTOR + " collectionPersister(..)"),
        new MethodMatcher(METAMODEL_IMPLEMENTOR + " entityPersister(..)")
    };

    /**
     * Calls that go to the JpaMetamodel variable; this table is tried only after the mapping table
     * fails to match.
     */
    private static final MethodMatcher[] JPA_METHOD_MATCHERS = {
        new MethodMatcher(JPA_METAMODEL + " entity(..)"),
        new MethodMatcher(JPA_METAMODEL + " managedType(..)"),
        new MethodMatcher(JPA_METAMODEL + " embeddable(..)"),
        new MethodMatcher(JPA_METAMODEL + " getEntities(..)"),
        new MethodMatcher(JPA_METAMODEL + " getEmbeddables(..)"),
        new MethodMatcher(JPA_METAMODEL + " getManagedTypes(..)"),
        new MethodMatcher(JPA_METAMODEL + " getHqlEntityReference(..)")
    };

    /**
     * getJpaCompliance is declared on JpaMetamodel but is not in JPA_METHOD_MATCHERS, so it lands
     * in sessionFactoryOptionsMethods and is routed to a session factory variable instead.
     */
    private static final MethodMatcher SESSION_FACTORY_OPTIONS_METHOD_MATCHER = new MethodMatcher(JPA_METAMODEL + " getJpaCompliance(..)");

    /**
     * Like the metamodel names, these serve as template and import names, and the text after their
     * last dot keys the sessionFactory and sessionFactoryOptions mappings.
     */
    private static final String SESSION_FACTORY_IMPLEMENTOR = "org.hibernate.engine.spi.SessionFactoryImplementor";
    private static final String SESSION_FACTORY_OPTIONS = "org.hibernate.boot.spi.SessionFactoryOptions";

    @Override
    public String getDisplayName() {
        return "Migrate `MetamodelImplementor` to Hibernate 7.0";
    }

    @Override
    public String getDescription() {
        return "In Hibernate 7.0, `MetamodelImplementor` has been split into `MappingMetamodel` for ORM-specific operations and `JpaMetamodel` for JPA-standard operations. " +
               "This recipe migrates the usage based on which methods are called.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Only source files that call some method of a type in org.hibernate.metamodel or its
        // subpackages, counting overrides, are visited.
        return Preconditions.check(new UsesMethod<>("org.hibernate.metamodel..* *(..)", true), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.@Nullable MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                // Inner declarations are visited first, and the usage scan below runs over the
                // visited result.
                var md = super.visitMethodDeclaration(method, ctx);

                var transformationCtx = MetamodelTransformationContext.of(md);
                // The rewrite starts only if at least one variable has recognized calls and no
                // unsupported ones, and only when a parent cursor exists to start the transformer
                // from.
                if (transformationCtx.hasAnyUsage() && getCursor().getParent() != null) {
                    // Import changes are queued for every type that could appear. maybeAddImport
                    // adds an import only if the changed file references the type, and
                    // maybeRemoveImport drops MetamodelImplementor only once no use is left.
                    maybeRemoveImport(METAMODEL_IMPLEMENTOR);
                    maybeAddImport(JPA_METAMODEL);
                    maybeAddImport(MAPPING_METAMODEL);
                    maybeAddImport(SESSION_FACTORY_IMPLEMENTOR);
                    maybeAddImport(SESSION_FACTORY_OPTIONS);

                    // A new transformer is made for each method, so variableMappings never carries
                    // names from one method into another. Visiting from the parent cursor puts the
                    // transformer's cursor at this declaration, which getStatement reads back.
                    return (J.MethodDeclaration) new VariableDeclarationTransformer(transformationCtx)
                            .visit(md, ctx, getCursor().getParent());
                }

                return md;
            }
        });
    }

    /**
     * Record for one method of the calls made on MetamodelImplementor variables, keyed by the
     * variable's simple name. Two same-named variables in different scopes of one method therefore
     * share one entry.
     */
    private static class MetamodelTransformationContext {
        Map<String, VariableUsageInfo> variableUsages = new HashMap<>();

        /**
         * Only method simple names are stored, so overloads and repeated calls collapse into one
         * entry; each needs flag just tests its set for emptiness.
         */
        public static class VariableUsageInfo {
            Set<String> mappingMethods = new HashSet<>();
            Set<String> jpaMethods = new HashSet<>();
            Set<String> sessionFactoryOptionsMethods = new HashSet<>();
            /**
             * Holds any call that no matcher accepts; if this set is non-empty, hasAnyUsage
             * ignores the variable.
             */
            Set<String> unsupportedMethods = new HashSet<>();

            public boolean needsMappingMetamodel() {
                return !mappingMethods.isEmpty();
            }

            public boolean needsJpaMetamodel() {
                return !jpaMethods.isEmpty();
            }

            public boolean needsSessionFactoryOptions() {
                return !sessionFactoryOptionsMethods.isEmpty();
            }
        }

        /**
         * Reduces over the whole declaration, nested blocks and lambdas included, into one fresh
         * context.
         */
        public static MetamodelTransformationContext of(J.MethodDeclaration md) {
            return new JavaIsoVisitor<MetamodelTransformationContext>() {
                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, MetamodelTransformationContext ctx) {
                    // Only calls whose receiver is a bare identifier are recorded; a call whose
                    // receiver is itself another call or a field access is not.
                    if (method.getSelect() instanceof J.Identifier && TypeUtils.isOfClassType(method.getSelect().getType(), METAMODEL_IMPLEMENTOR)) {
                        String varName = ((J.Identifier) method.getSelect()).getSimpleName();
                        ctx.recordMethodCall(varName, method);
                    }
                    return super.visitMethodInvocation(method, ctx);
                }
            }.reduce(md, new MetamodelTransformationContext());
        }

        /**
         * The tables are tried in a fixed order (mapping, then JPA, then options), so a call goes
         * into the first set whose matcher accepts it.
         */
        private void recordMethodCall(String varName, J.MethodInvocation method) {
            // Track which methods are called on each variable
            var info = variableUsages.computeIfAbsent(varName, k -> new VariableUsageInfo());

            String methodName = method.getSimpleName();
            if (Arrays.stream(MAPPING_METHOD_MATCHERS).anyMatch(m -> m.matches(method))) {
                info.mappingMethods.add(methodName);
            } else if (Arrays.stream(JPA_METHOD_MATCHERS).anyMatch(m -> m.matches(method))) {
                info.jpaMethods.add(methodName);
            } else if (SESSION_FACTORY_OPTIONS_METHOD_MATCHER.matches(method)) {
                info.sessionFactoryOptionsMethods.add(methodName);
            } else {
                info.unsupportedMethods.add(methodName);
            }
        }

        public boolean hasAnyUsage() {
            // True when some variable has at least one recognized call and no unsupported one. For
            // example, a variable with calls to entity and an unknown method does not qualify, but
            // another variable in the same method with only entity calls makes the result true.
            return variableUsages.values().stream().anyMatch(info -> (!info.mappingMethods.isEmpty() || !info.jpaMethods.isEmpty() || !info.sessionFactoryOptionsMethods.isEmpty()) &&
                                                                     info.unsupportedMethods.isEmpty());
        }
    }

    @Value
    @EqualsAndHashCode(callSuper = false)
    private static class VariableDeclarationTransformer extends JavaIsoVisitor<ExecutionContext> {
        MetamodelTransformationContext context;
        /**
         * Maps each original variable name to a map from simple type name to new variable name,
         * e.g. metamodel to {JpaMetamodel=jpaMetamodel, MappingMetamodel=mappingMetamodel}.
         * createReplacementVariables writes it and transformMethodInvocation reads it.
         */
        Map<String, Map<String, String>> variableMappings = new HashMap<>();

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
            method = super.visitMethodDeclaration(method, ctx);
            // This runs only when invocations were found, so the body exists. Only top-level
            // declarations of the body are rewritten; calls on the variable are redirected wherever
            // they stand in a top-level statement. flatMap lets one declaration expand into
            // several replacement statements. Declarations precede their uses, so variableMappings
            // is filled before the calls on that variable are reached.
            return method.withBody(method.getBody().withStatements(ListUtils.flatMap(method.getBody().getStatements(), statement -> {
                // A declaration counts only when its written type expression resolves to
                // MetamodelImplementor.
                if (statement instanceof J.VariableDeclarations &&
                    ((J.VariableDeclarations) statement).getTypeExpression() != null &&
                    TypeUtils.isOfClassType(((J.VariableDeclarations) statement).getTypeExpression().getType(), METAMODEL_IMPLEMENTOR)) {
                    return createReplacementVariables((J.VariableDeclarations) statement, ctx, context);
                }

                // Every other top-level statement is searched for calls on a MetamodelImplementor
                // receiver, with the method's cursor as parent.
                return new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation mi, ExecutionContext ctx) {
                        var m = super.visitMethodInvocation(mi, ctx);
                        // Any receiver expression passes this test; transformMethodInvocation then
                        // leaves alone every receiver that is not a bare identifier.
                        if (m.getSelect() != null && TypeUtils.isOfClassType(m.getSelect().getType(), METAMODEL_IMPLEMENTOR)) {
                            return transformMethodInvocation(m, context);
                        }
                        return m;
                    }
                }.visit(statement, ctx, getCursor());
            })));
        }

        /**
         * Builds the replacements in a fixed order: JpaMetamodel, then MappingMetamodel, then at
         * most one of SessionFactoryImplementor or SessionFactoryOptions. For example, metamodel =
         * sfi.getMetamodel() with calls to entity and getJpaCompliance yields jpaMetamodel =
         * sfi.getRuntimeMetamodels().getJpaMetamodel(); followed by sessionFactoryOptions =
         * sfi.getSessionFactoryOptions();.
         */
        private List<Statement> createReplacementVariables(J.VariableDeclarations variableDeclarations, ExecutionContext ctx, MetamodelTransformationContext transformationCtx) {
            var replacementStatements = new ArrayList<Statement>();
            // Only the first variable of the declaration is looked at, and usage is looked up by
            // its name.
            var variable = variableDeclarations.getVariables().get(0);
            var originalVarName = variable.getSimpleName();
            var usageInfo = transformationCtx.variableUsages.get(originalVarName);

            // With no recorded usage, or an initializer that is not a method call (a plain name, a
            // literal, or none at all), nothing is added and no mapping is stored. The declaration
            // is kept, and later calls on that name stay untouched.
            if (usageInfo != null && variable.getInitializer() instanceof J.MethodInvocation) {
                var initializer = (J.MethodInvocation) variable.getInitializer();
                var mappings = new HashMap<String, String>();

                // Use the .unwrap(...) call in the initializer chain, if any, as the base expression
                var baseExpression = getBaseExpression(initializer);

                // Create JpaMetamodel variable if needed
                if (usageInfo.needsJpaMetamodel()) {
                    // The typed slot is filled with baseExpression; its SessionFactoryImplementor
                    // type lets the template parser resolve getRuntimeMetamodels.
                    var template = "JpaMetamodel jpaMetamodel = #{any(" + SESSION_FACTORY_IMPLEMENTOR + ")}\n" +
                            ".getRuntimeMetamodels()\n" +
                            ".getJpaMetamodel();";

                    var templateStatement = getStatement(template, variableDeclarations, baseExpression, ctx);
                    replacementStatements.add(templateStatement);
                    // The key is the simple name after the last dot, here JpaMetamodel.
                    mappings.put(JPA_METAMODEL.substring(JPA_METAMODEL.lastIndexOf('.') + 1), "jpaMetamodel");
                }

                // Create MappingMetamodel variable if needed
                if (usageInfo.needsMappingMetamodel()) {
                    var template = "MappingMetamodel mappingMetamodel = #{any(" + SESSION_FACTORY_IMPLEMENTOR + ")}\n" +
                            ".getRuntimeMetamodels()\n" +
                            ".getMappingMetamodel();";

                    var templateStatement = getStatement(template, variableDeclarations, baseExpression, ctx);
                    replacementStatements.add(templateStatement);
                    mappings.put(MAPPING_METAMODEL.substring(MAPPING_METAMODEL.lastIndexOf('.') + 1), "mappingMetamodel");
                }

                // Create SessionFactoryImplementor variable if needed
                if (usageInfo.needsSessionFactoryOptions() && isFromEntityManager(initializer)) {
                    var template = "SessionFactoryImplementor sessionFactory = #{any(" + SESSION_FACTORY_IMPLEMENTOR + ")};";

                    var templateStatement = getStatement(template, variableDeclarations, baseExpression, ctx);
                    replacementStatements.add(templateStatement);
                    mappings.put(SESSION_FACTORY_IMPLEMENTOR.substring(SESSION_FACTORY_IMPLEMENTOR.lastIndexOf('.') + 1), "sessionFactory");
                } else if (usageInfo.needsSessionFactoryOptions()) {
                    // Otherwise create a SessionFactoryOptions variable from the same base
                    var template = "SessionFactoryOptions sessionFactoryOptions = #{any(" + SESSION_FACTORY_IMPLEMENTOR + ")}.getSessionFactoryOptions();";

                    var templateStatement = getStatement(template, variableDeclarations, baseExpression, ctx);
                    replacementStatements.add(templateStatement);
                    mappings.put(SESSION_FACTORY_OPTIONS.substring(SESSION_FACTORY_OPTIONS.lastIndexOf('.') + 1), "sessionFactoryOptions");
                }

                // Storing the mappings here, before the following statements are visited, lets the
                // calls on this variable find them.
                variableMappings.put(originalVarName, mappings);
            }

            // A declaration that is not rewritten stays as it is.
            return replacementStatements.isEmpty() ? List.of(variableDeclarations) : replacementStatements;
        }

        /**
         * The template is applied at the declaration's replace coordinates from the cursor at the
         * enclosing method, which yields a whole new method declaration. Each call starts from the
         * unchanged method, so the caller gets every replacement statement separately.
         * variableDeclarations must be a direct statement of that body, as the flatMap in
         * visitMethodDeclaration ensures; otherwise indexOf gives -1. The parser classpath comes
         * from Hibernate and Jakarta Persistence resources on the execution context.
         */
        private Statement getStatement(String template, J.VariableDeclarations variableDeclarations, Expression baseExpression, ExecutionContext ctx) {
            var updated = (J.MethodDeclaration) JavaTemplate.builder(template)
                    .javaParser(JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx, "hibernate-core-7+", "jakarta.persistence-api-3.2.+"))
                    .imports(JPA_METAMODEL, MAPPING_METAMODEL, SESSION_FACTORY_IMPLEMENTOR, SESSION_FACTORY_OPTIONS)
                    .build()
                    .apply(
                            getCursor(),
                            variableDeclarations.getCoordinates().replace(),
                            baseExpression
                    );
            // The template replaces the declaration inside the enclosing method, and the resulting
            // statement is read back from that method's body at the declaration's own position.
            int index = Objects.requireNonNull(((J.MethodDeclaration) getCursor().getValue()).getBody()).getStatements().indexOf(variableDeclarations);
            return Objects.requireNonNull(updated.getBody()).getStatements().get(index);
        }

        /**
         * Swaps the receiver for the new variable recorded under the matching type, e.g.
         * metamodel.entity(Foo.class) becomes jpaMetamodel.entity(Foo.class).
         */
        private J.MethodInvocation transformMethodInvocation(J.MethodInvocation mi, MetamodelTransformationContext context) {
            // Only transform if it's a method invocation on the original MetamodelImplementor variable
            if (!(mi.getSelect() instanceof J.Identifier)) {
                // Receivers such as this.metamodel or a chained call are returned unchanged.
                return mi;
            }

            var select = (J.Identifier) mi.getSelect();
            var originalVarName = select.getSimpleName();
            var mappings = variableMappings.get(originalVarName);
            var usageInfo = context.variableUsages.get(originalVarName);

            // Mappings are missing when the declaration was not rewritten, e.g. for a method
            // parameter, so such calls stay as they are.
            if (mappings == null || usageInfo == null) {
                return mi;
            }

            if (SESSION_FACTORY_OPTIONS_METHOD_MATCHER.matches(mi)) {
                if (mappings.containsKey(SESSION_FACTORY_IMPLEMENTOR.substring(SESSION_FACTORY_IMPLEMENTOR.lastIndexOf('.') + 1))) {
                    // metamodel.getJpaCompliance() becomes
                    // sessionFactory.getSessionFactoryOptions().getJpaCompliance(). The inner call
                    // gets the new receiver, the name getSessionFactoryOptions and the original
                    // receiver's prefix, and then becomes the outer call's receiver.
                    return mi.withSelect(mi.withSelect(update(select, SESSION_FACTORY_IMPLEMENTOR, mappings.get(SESSION_FACTORY_IMPLEMENTOR.substring(SESSION_FACTORY_IMPLEMENTOR.lastIndexOf('.') + 1))))
                                    .withName(
                                            mi.getName().withSimpleName("getSessionFactoryOptions")
                                    )
                            .withPrefix(select.getPrefix())
                    );
                } else if (mappings.containsKey(SESSION_FACTORY_OPTIONS.substring(SESSION_FACTORY_OPTIONS.lastIndexOf('.') + 1))) {
                    // metamodel.getJpaCompliance() becomes
                    // sessionFactoryOptions.getJpaCompliance(), keeping the method name.
                    return mi.withSelect(update(select, SESSION_FACTORY_OPTIONS, mappings.get(SESSION_FACTORY_OPTIONS.substring(SESSION_FACTORY_OPTIONS.lastIndexOf('.') + 1))));
                }
            } else if (Arrays.stream(MAPPING_METHOD_MATCHERS).anyMatch(m -> m.matches(mi)) &&
                       mappings.containsKey(MAPPING_METAMODEL.substring(MAPPING_METAMODEL.lastIndexOf('.') + 1))) {
                var result = mi.withSelect(update(select, MAPPING_METAMODEL, mappings.get(MAPPING_METAMODEL.substring(MAPPING_METAMODEL.lastIndexOf('.') + 1))));
                // entityPersister is renamed to getEntityDescriptor and collectionPersister to
                // getCollectionDescriptor.
                if ("entityPersister".equals(mi.getSimpleName())) {
                    result = result.withName(
                            result.getName().withSimpleName("getEntityDescriptor")
                    );
                } else if ("collectionPersister".equals(mi.getSimpleName())) {
                    result = result.withName(
                            result.getName().withSimpleName("getCollectionDescriptor")
                    );
                }
                return result;
            } else if (Arrays.stream(JPA_METHOD_MATCHERS).anyMatch(m -> m.matches(mi)) &&
                       mappings.containsKey(JPA_METAMODEL.substring(JPA_METAMODEL.lastIndexOf('.') + 1))) {
                return mi.withSelect(update(select, JPA_METAMODEL, mappings.get(JPA_METAMODEL.substring(JPA_METAMODEL.lastIndexOf('.') + 1))));
            }

            // Reached when no branch applies, e.g. a mapping call on a variable for which no
            // MappingMetamodel declaration was created.
            return mi;
        }

        /**
         * Renames the receiver and gives it the class type built from the fully qualified name; of
         * its field type, only the name changes.
         */
        private J.Identifier update(J.Identifier select, String typeName, String newVarName) {
            return select
                    .withSimpleName(
                            newVarName
                    )
                    .withType(
                            JavaType.buildType(typeName)
                    )
                    .withFieldType(
                            select.getFieldType().withName(newVarName)
                    );
        }

        /**
         * Determines if the method invocation comes from an EntityManager.
         * Checks if the method chain involves getEntityManagerFactory().
         */
        private boolean isFromEntityManager(J.MethodInvocation initializer) {
            // Walks from the outermost call inward through each receiver, so
            // em.getEntityManagerFactory().unwrap(X.class).getMetamodel() matches at its third
            // step.
            J current = initializer;

            // The walk ends at the first receiver that is not a method call, including a missing
            // one.
            while (current instanceof J.MethodInvocation) {
                if ("getEntityManagerFactory".equals(((J.MethodInvocation) current).getSimpleName())) {
                    return true;
                }
                current = ((J.MethodInvocation) current).getSelect();
            }

            return false;
        }

        /**
         * Extracts the base expression for template substitution.
         * For a getMetamodel() call, returns its receiver (the session factory);
         * otherwise, if the method chain contains .unwrap(), returns that invocation;
         * otherwise, returns the original initializer.
         */
        private Expression getBaseExpression(J.MethodInvocation initializer) {
            // For example, sfi.getMetamodel() yields sfi, and
            // em.unwrap(SessionImplementor.class).getSessionFactory().getMetamodel() yields
            // em.unwrap(SessionImplementor.class).getSessionFactory().
            if ("getMetamodel".equals(initializer.getSimpleName()) && initializer.getSelect() != null) {
                return initializer.getSelect();
            }

            // Walking inward from the end of the chain, the first unwrap found is returned.
            J current = initializer;

            // The walk stops at the first receiver that is not a method call, so
            // a.unwrap(T.class).b().c() yields a.unwrap(T.class) and drops the calls after it.
            while (current instanceof J.MethodInvocation) {
                if ("unwrap".equals(((J.MethodInvocation) current).getSimpleName())) {
                    return (J.MethodInvocation) current;
                }
                current = ((J.MethodInvocation) current).getSelect();
            }

            // With neither getMetamodel nor unwrap in the chain, the whole initializer becomes the
            // receiver used in the templates.
            return initializer;
        }
    }
}
