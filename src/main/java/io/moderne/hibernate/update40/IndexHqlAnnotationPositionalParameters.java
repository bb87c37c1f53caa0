/*
 * Rewrites unindexed `?` parameters to `?1`, `?2`, … in a query literal held by the chosen
 * attribute of each annotation matching the configured pattern. For each match it looks up the
 * attribute's literal and passes it to HqlPositionalParameterIndexer.indexLiteral. If a new
 * literal comes back, it is swapped into the argument list, whether it was written bare or as
 * `name = value`. Other annotations are returned as they were.
 */
package io.moderne.hibernate.update40;

import java.util.Optional;

import lombok.Getter;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.trait.Annotated;
import org.openrewrite.java.trait.Literal;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

@Value
public class IndexHqlAnnotationPositionalParameters extends Recipe {

    @Getter
    String displayName = "Index HQL/JPQL positional parameters in annotations";

    @Getter
    String description = "Replaces unindexed `?` positional parameters with indexed `?1`, `?2`, etc. " +
            "in an HQL/JPQL query string held in an annotation attribute matching the given pattern.";

    @Option(displayName = "Annotation pattern",
            description = "An annotation pattern whose HQL/JPQL query string attribute should be indexed. " +
                          "Use `attributeName` to specify which attribute holds the query if it is not `value`.",
            example = "@jakarta.persistence.NamedQuery")
    String annotationPattern;

    @Option(displayName = "Annotation attribute name",
            description = "The annotation attribute that holds the HQL/JPQL query string. Defaults to `value`.",
            example = "value",
            required = false)
    @Nullable
    String attributeName;

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return new Annotated.Matcher(annotationPattern).asVisitor(candidate -> {
            Optional<Literal> literal = candidate.getDefaultAttribute(attributeName);
            // When no literal is found for the attribute, the annotation is left unchanged.
            if (!literal.isPresent()) {
                return candidate.getTree();
            }
            Expression target = (Expression) literal.get().getTree();
            Expression replacement = HqlPositionalParameterIndexer.indexLiteral(target);
            // The identity check works because indexLiteral returns its own argument when nothing
            // changes. For example, `"a = ?1"` comes back as the same object.
            if (target == replacement) {
                return candidate.getTree();
            }
            J.Annotation annotation = candidate.getTree();
            return annotation.withArguments(ListUtils.map(annotation.getArguments(), arg -> {
                // This case covers a bare value, as in `@NamedQuery("from A where a = ?")`.
                if (arg == target) {
                    return replacement;
                }
                // This case covers a named attribute. For example, `query = "from A where a = ?"`
                // is rebuilt as `query = "from A where a = ?1"`.
                if (arg instanceof J.Assignment && ((J.Assignment) arg).getAssignment() == target) {
                    return ((J.Assignment) arg).withAssignment(replacement);
                }
                return arg;
            }));
        });
    }
}
