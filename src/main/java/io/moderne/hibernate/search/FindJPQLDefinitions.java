/*
 * Finds JPQL query strings, records each one in a data table and marks it in the source. The inner
 * visitor runs only on sources that reference NamedQuery or EntityManager. For each source file it
 * first scans NamedQuery annotations for a `query` attribute, then scans EntityManager createQuery
 * calls for their first argument. Each String literal found adds a row with the file's path and
 * the query text to the recipe's JPQLQueries table, and is wrapped in a search-result marker.
 */
package io.moderne.hibernate.search;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.trait.Annotated;
import org.openrewrite.java.trait.MethodAccess;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.marker.SearchResult;

public class FindJPQLDefinitions extends Recipe {

    /**
     * Rows are inserted from the visitor below. `transient` keeps the table out of Java
     * serialization of the recipe.
     */
    transient JPQLQueries queries = new JPQLQueries(this);

    @Getter
    final String displayName = "Find JPQL definitions";

    @Getter
    final String description = "Find Java Persistence Query Language definitions in the codebase.";

    private static final String NAMEDQUERY_FQN = "jakarta.persistence.NamedQuery";
    private static final String ENTITYMANAGER_FQN = "jakarta.persistence.EntityManager";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Sources that mention neither type skip the inner visitor entirely.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>(NAMEDQUERY_FQN, false),
                        new UsesType<>(ENTITYMANAGER_FQN, false)
                ),
                new TreeVisitor<Tree, ExecutionContext>() {
                    @Override
                    public @Nullable Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                        Tree t = super.visit(tree, ctx);

                        // The matchers below run only at the source-file root, where the path for
                        // the table rows is known. Any other tree is returned after the default
                        // visit.
                        if (!(tree instanceof SourceFile)) {
                            return t;
                        }

                        Path sourcePath = ((SourceFile) tree).getSourcePath();

                        // Each matching annotation's arguments are passed through
                        // inspectQueryArguments, so only an explicit `query = ...` argument can be
                        // recorded.
                        t = new Annotated.Matcher("@jakarta.persistence.NamedQuery").asVisitor(candidate -> {
                            return candidate.getTree().withArguments(
                                    ListUtils.map(candidate.getTree().getArguments(), arg -> inspectQueryArguments(arg, sourcePath, ctx))
                            );
                        }).visit(t, ctx);

                        // This pass visits `t`, the result of the annotation pass, so markers
                        // added there are kept. mapFirst limits the inspection to the query-string
                        // argument of createQuery.
                        return new MethodAccess.Matcher("jakarta.persistence.EntityManager createQuery(String,..)").asVisitor(candidate -> {
                            return candidate.getTree().withArguments(
                                    ListUtils.mapFirst(candidate.getTree().getArguments(), arg -> inspectExpression(arg, sourcePath, ctx))
                            );
                        }).visit(t, ctx);
                    }

                    private Expression inspectExpression(Expression arg, Path sourcePath, ExecutionContext ctx) {
                        // Only a String literal is recorded and marked. A concatenation, constant
                        // or variable holding the query is returned unchanged and never reaches
                        // the table.
                        if (arg instanceof J.Literal && ((J.Literal) arg).getValue() instanceof String) {
                            String value = (String) ((J.Literal) arg).getValue();
                            queries.insertRow(ctx, new JPQLQueries.Row(sourcePath.toString(), value));
                            return SearchResult.found(arg);
                        }

                        return arg;
                    }

                    private Expression inspectQueryArguments(Expression arg, Path sourcePath, ExecutionContext ctx) {
                        if (arg instanceof J.Assignment) {
                            J.Assignment assignment = (J.Assignment) arg;
                            // An argument such as `name = "A.all"` passes through unchanged. The
                            // rebuilt assignment carries the marked literal when the value was a
                            // String literal.
                            if ("query".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                Expression maybeFound = inspectExpression(assignment.getAssignment(), sourcePath, ctx);
                                return assignment.withAssignment(maybeFound);
                            }
                        }

                        return arg;
                    }
                }
        );
    }
}
