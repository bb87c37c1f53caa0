/*
 * Drops the trailing SessionFactoryImplementor argument from instantiate, isInstance and
 * isSameClass, both where they are called and where a CompositeUserType implementation declares
 * them. It runs only on files that implement or use CompositeUserType. For calls with no receiver,
 * the last argument and the last parameter name and type in the method type are removed in place.
 * Calls with a receiver are rebuilt from a template against Hibernate 7 types. Method declarations
 * matched in their enclosing class lose their last parameter and the matching method type entries.
 */
package io.moderne.hibernate.update70;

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
import org.openrewrite.java.search.FindImplementations;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;

@Getter
public class CompositeUserTypeSessionFactoryImplementor extends Recipe {
    final String displayName = "Remove leaking of SessionFactoryImplementor from `org.hibernate.usertype.CompositeUserType` invocations and implementations";

    final String description = "Remove leaking of SessionFactoryImplementor from `org.hibernate.usertype.CompositeUserType` invocations and implementations.";

    private static final String COMPOSITE_USER_TYPE = "org.hibernate.usertype.CompositeUserType";
    /**
     * Each pattern requires the exact two-parameter signature ending in SessionFactoryImplementor;
     * the true flag lets overriding declarations and calls match too.
     */
    private static final MethodMatcher INSTANTIATE = new MethodMatcher("*..* instantiate(org.hibernate.metamodel.spi.ValueAccess, org.hibernate.engine.spi.SessionFactoryImplementor)", true);
    private static final MethodMatcher IS_INSTANCE = new MethodMatcher("*..* isInstance(java.lang.Object, org.hibernate.engine.spi.SessionFactoryImplementor)", true);
    private static final MethodMatcher IS_SAME_CLASS = new MethodMatcher("*..* isSameClass(java.lang.Object, org.hibernate.engine.spi.SessionFactoryImplementor)", true);

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                Preconditions.or(
                        new FindImplementations(COMPOSITE_USER_TYPE).getVisitor(),
                        new UsesType<>(COMPOSITE_USER_TYPE, true)
                ),
                new JavaIsoVisitor<>() {
                    @Override
                    public J.MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
                        J.MethodInvocation m = super.visitMethodInvocation(method, ctx);
                        // An empty name means no matcher hit, so both rewrites below are skipped.
                        String methodName = "";
                        if (INSTANTIATE.matches(m)) {
                            methodName = "instantiate";
                        } else if (IS_INSTANCE.matches(m)) {
                            methodName = "isInstance";
                        } else if (IS_SAME_CLASS.matches(m)) {
                            methodName = "isSameClass";
                        }
                        // A call without an explicit receiver, on the implementing class itself,
                        // drops the SessionFactoryImplementor argument and parameter type, as its
                        // declaration does.
                        if (!methodName.isEmpty() && m.getSelect() == null) {
                            // Mapping the last element to null removes it from the list, so the
                            // method type loses one parameter name and one parameter type and
                            // stays in step with the shortened argument list.
                            JavaType.Method type = m.getMethodType().withParameterNames(ListUtils.mapLast(m.getMethodType().getParameterNames(), pn -> null))
                                    .withParameterTypes(ListUtils.mapLast(m.getMethodType().getParameterTypes(), pt -> null));
                            return m.withArguments(ListUtils.mapLast(m.getArguments(), a -> null))
                                    .withMethodType(type).withName(m.getName().withType(type));
                        }
                        if (!methodName.isEmpty() && m.getSelect() != null) {
                            // The template keeps the receiver and the first ValueAccess argument
                            // and drops the second; for example, type.instantiate(values, factory)
                            // becomes type.instantiate(values). Parsing with the hibernate-core-7+
                            // classpath gives the new call the single-argument method type.
                            return JavaTemplate.builder("#{any(" + COMPOSITE_USER_TYPE + ")}." + methodName + "(#{any(org.hibernate.metamodel.spi.ValueAccess)})")
                                    .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7+"))
                                    .build()
                                    .apply(getCursor(), m.getCoordinates().replace(), m.getSelect(), m.getArguments().get(0));
                        }
                        return m;
                    }

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        // The enclosing class is needed because a declaration is matched against
                        // that class's type.
                        J.ClassDeclaration cd = getCursor().firstEnclosing(J.ClassDeclaration.class);
                        if (cd != null && (INSTANTIATE.matches(md, cd) || IS_INSTANCE.matches(md, cd) || IS_SAME_CLASS.matches(md, cd))) {
                            // The parameter list and the method type are cut together, so the
                            // declaration's attribution matches the shortened calls.
                            md = md.withParameters(ListUtils.mapLast(md.getParameters(), l -> null))
                                    .withMethodType(
                                            md.getMethodType().withParameterNames(ListUtils.mapLast(md.getMethodType().getParameterNames(), pn -> null))
                                                    .withParameterTypes(ListUtils.mapLast(md.getMethodType().getParameterTypes(), pt -> null))
                                    );
                        }

                        return md;
                    }
                }
        );
    }

}
