/*
 * Rewrites calls to UserType.nullSafeGet that pass a session and then a trailing null or new
 * Object() argument into the four-argument call without that last argument. The visitor builds its
 * templates lazily on the first visited invocation, parsing them against the hibernate-core-7
 * classpath loaded through the ExecutionContext. Each invocation is tried against the null pattern
 * first, then the new Object() pattern. The first match is replaced and returned, and anything
 * else falls through to normal traversal. Preconditions keep the visitor away from sources lacking
 * the Hibernate and JDBC types involved, or holding Refaster template definitions.
 */
package io.moderne.hibernate.update70;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.template.internal.AbstractRefasterJavaVisitor;
import org.openrewrite.java.tree.J;

@NullMarked
public class UserTypeNullSafeGetSharedSessionContractImplementorRecipe extends Recipe {

    @Override
    public String getDisplayName() {
        return "Remove leaking of SharedSessionContractImplementor from `org.hibernate.usertype.UserType` invocations";
    }

    @Override
    public String getDescription() {
        return "Remove leaking of SharedSessionContractImplementor from `org.hibernate.usertype.UserType` invocations.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        AbstractRefasterJavaVisitor visitor = new AbstractRefasterJavaVisitor() {
            // The three template fields stay null until the first invocation is visited, because
            // building them needs the ExecutionContext to load the classpath resources.
            JavaTemplate userTypeNullSafeGetSharedSessionContractImplementorWithNull;
            JavaTemplate userTypeNullSafeGetSharedSessionContractImplementorWithObject;
            // Shared replacement for both patterns; it keeps the receiver, result set, index and
            // session and drops the fifth argument.
            JavaTemplate after;

            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {

                if (userTypeNullSafeGetSharedSessionContractImplementorWithNull == null) {
                    userTypeNullSafeGetSharedSessionContractImplementorWithNull = JavaTemplate
                            .builder("#{type:any(org.hibernate.usertype.UserType<?>)}.nullSafeGet(#{rs:any(java.sql.ResultSet)}, #{index:any(int)}, #{session:any(org.hibernate.engine.spi.SharedSessionContractImplementor)}, null);")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7"))
                            .build();
                }
                JavaTemplate.Matcher matcher;
                // Only a literal null fifth argument matches here; a variable holding null does
                // not.
                if ((matcher = userTypeNullSafeGetSharedSessionContractImplementorWithNull.matcher(getCursor())).find()) {
                    // Whichever pattern matches first builds this template; the other branch then
                    // reuses it.
                    if (after == null) {
                        after = JavaTemplate.builder("#{type:any(org.hibernate.usertype.UserType<?>)}.nullSafeGet(#{rs:any(java.sql.ResultSet)}, #{index:any(int)}, #{session:any(org.hibernate.engine.spi.SharedSessionContractImplementor)});")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7"))
                                .build();
                    }

                    // Parameters 0 to 3 are the receiver, result set, index and session captured
                    // in placeholder order. The matched fifth argument has no placeholder, so it
                    // is simply left out. SHORTEN_NAMES lets embed turn the fully qualified names
                    // from the template into simple names.
                    return embed(
                            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2), matcher.parameter(3)),
                            getCursor(),
                            ctx, EmbeddingOption.SHORTEN_NAMES);
                }

                if (userTypeNullSafeGetSharedSessionContractImplementorWithObject == null) {
                    userTypeNullSafeGetSharedSessionContractImplementorWithObject = JavaTemplate
                            .builder("#{type:any(org.hibernate.usertype.UserType<?>)}.nullSafeGet(#{rs:any(java.sql.ResultSet)}, #{index:any(int)}, #{session:any(org.hibernate.engine.spi.SharedSessionContractImplementor)}, new Object());")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7"))
                            .build();
                }
                // Only reached when the null pattern failed, so a call matches at most one
                // pattern.
                if ((matcher = userTypeNullSafeGetSharedSessionContractImplementorWithObject.matcher(getCursor())).find()) {
                    if (after == null) {
                        after = JavaTemplate.builder("#{type:any(org.hibernate.usertype.UserType<?>)}.nullSafeGet(#{rs:any(java.sql.ResultSet)}, #{index:any(int)}, #{session:any(org.hibernate.engine.spi.SharedSessionContractImplementor)});")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7"))
                                .build();
                    }
                    return embed(
                            after.apply(getCursor(), elem.getCoordinates().replace(), matcher.parameter(0), matcher.parameter(1), matcher.parameter(2), matcher.parameter(3)),
                            getCursor(),
                            ctx, EmbeddingOption.SHORTEN_NAMES);
                }

                // No pattern matched, so children such as nested invocations in the arguments are
                // still visited.
                return super.visitMethodInvocation(elem, ctx);
            }
        };
        // Every listed condition must hold before the visitor runs, and files that use the
        // Refaster BeforeTemplate or Semantics annotations are excluded.
        return Preconditions.check(
                Preconditions.and(
                        new UsesType<>("java.sql.ResultSet", true),
                        new UsesType<>("org.hibernate.engine.spi.SharedSessionContractImplementor", true),
                        new UsesType<>("org.hibernate.usertype.UserType", true),
                        new UsesMethod<>("org.hibernate.usertype.UserType nullSafeGet(..)", true),
                        Preconditions.not(new UsesType<>("com.google.errorprone.refaster.annotation.BeforeTemplate", true)),
                        Preconditions.not(new UsesType<>("org.openrewrite.java.template.Semantics", true))),
                visitor);
    }
}
