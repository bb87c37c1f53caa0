/*
 * Rewrites unindexed `?` parameters to `?1`, `?2`, … in the first argument of each call matching
 * the configured method pattern. The matcher hands over each matching call, and only its first
 * argument goes through HqlPositionalParameterIndexer.indexLiteral. That method returns
 * non-String-literal or already indexed arguments as they are, so a query passed in a variable is
 * left unchanged.
 */
package io.moderne.hibernate.update40;

import lombok.Getter;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.MethodCall;

@Value
public class IndexHqlMethodPositionalParameters extends Recipe {

    @Getter
    String displayName = "Index HQL/JPQL positional parameters in method calls";

    @Getter
    String description = "Replaces unindexed `?` positional parameters with indexed `?1`, `?2`, etc. " +
            "in an HQL/JPQL query string passed as the first argument of a method matching the given pattern.";

    @Option(displayName = "Method pattern",
            description = "A method pattern whose first argument is an HQL/JPQL query string. " +
                          "Example: `org.hibernate.Session createQuery(String,..)`.",
            example = "org.hibernate.Session createQuery(String,..)")
    String methodPattern;

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new MethodAccess.Matcher(methodPattern).asVisitor(candidate -> {
            MethodCall mc = candidate.getTree();
            // For example, `"from A where a = ? and b = ?"` becomes `"from A where a = ?1 and b =
            // ?2"`. The remaining arguments are kept as they are.
            return mc.withArguments(
                    ListUtils.mapFirst(mc.getArguments(), HqlPositionalParameterIndexer::indexLiteral));
        });
    }
}
