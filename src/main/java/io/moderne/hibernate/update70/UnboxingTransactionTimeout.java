/*
 * Makes every use of `Transaction.getTimeout()` null-safe, because the timeout is now an
 * `Integer`. Each call is rewritten to `tx.getTimeout() == null ? -1 : tx.getTimeout()`, except
 * where the code already null-checks it. A call compared directly against `null` is left alone.
 * When an `if` or ternary condition null-checks a timeout call, that call is stored as a cursor
 * message. Calls in the branches whose receiver is semantically equal to it are then skipped.
 */
package io.moderne.hibernate.update70;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.SemanticallyEqual;
import org.openrewrite.java.search.UsesMethod;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;

@SuppressWarnings("NullableProblems")
public class UnboxingTransactionTimeout extends Recipe {

    /**
     * Classpath used when the replacement template is parsed.
     */
    private static final String[] TEMPLATE_CLASSPATH = { "hibernate-core-7.+", "jakarta.persistence-api" };
    private static final String TEMPLATE_MATCHER = "#{t:any(org.hibernate.Transaction)}.getTimeout()";

    /**
     * Cursor message key under which the null-checked `getTimeout()` call is passed down to the
     * branches.
     */
    private static final String MESSAGE_KEY = "nullCheckedParameter";
    private static final String TRANSACTION_FQN = "org.hibernate.Transaction";

    /**
     * The `true` argument also matches overrides of `getTimeout()` declared in subtypes of
     * `Transaction`.
     */
    private static final MethodMatcher GET_TIMEOUT_MATCHER = new MethodMatcher(TRANSACTION_FQN + " getTimeout()", true);

    @Getter
    final String displayName = "Null safe Transaction#getTimeout()";

    @Getter
    final String description = "JPA 3.2 adds `#getTimeout` but uses `Integer` whereas Hibernate has historically used `int`." +
               " Note that this raises the possibility of a `NullPointerException` during migration if, e.g.," +
               " performing direct comparisons on the timeout value against an in (auto unboxing)." +
               " This recipe adds ternary operators where `Transaction#getTimeout()` is used and a negative value will be used if the `getTimeout()` resulted in a null value.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesMethod<>(GET_TIMEOUT_MATCHER), new JavaVisitor<ExecutionContext>() {
            @Override
            public J visitMethodInvocation(J.MethodInvocation elem, ExecutionContext ctx) {
                J.MethodInvocation nullCheckedParameter = getCursor().getNearestMessage(MESSAGE_KEY);
                // Rewrites unless the nearest enclosing check covers the same receiver. In `if
                // (tx.getTimeout() != null) use(tx.getTimeout());` the inner call is kept, while
                // `other.getTimeout()` in the same branch is still rewritten.
                if (GET_TIMEOUT_MATCHER.matches(elem) && (nullCheckedParameter == null || !SemanticallyEqual.areEqual(nullCheckedParameter.getSelect(), elem.getSelect()))) {
                    // The named parameter `t` is bound once and reused by `#{t}`. Returning
                    // without descending keeps the generated calls from being rewritten again.
                    return JavaTemplate.builder("#{t:any(org.hibernate.Transaction)}.getTimeout() == null ? -1 : #{t}.getTimeout()")
                            .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, TEMPLATE_CLASSPATH))
                            .build()
                            .apply(getCursor(), elem.getCoordinates().replace(), elem.getSelect());
                }
                return super.visitMethodInvocation(elem, ctx);
            }

            @Override
            public J visitTernary(J.Ternary ternary, ExecutionContext ctx) {
                // Only a condition that is itself a `==` or `!=` comparison is treated as a null
                // check. In `tx.getTimeout() != null && x`, the top-level operator is `&&`, so the
                // normal path runs: the inner comparison is left as is, but calls in the branches
                // are still rewritten.
                if (ternary.getCondition() instanceof J.Binary) {
                    J.Binary binary = (J.Binary) ternary.getCondition();
                    if (isNullCheckedMethodCall(binary)) {
                        getCursor().putMessage(MESSAGE_KEY, getNullCheckedParameter(binary));
                        // The condition is not visited, so the checked call in it is kept; only
                        // the two branches are visited, beneath the cursor that holds the message.
                        return ternary
                                .withTruePart((Expression) super.visit(ternary.getTruePart(), ctx))
                                .withFalsePart((Expression) super.visit(ternary.getFalsePart(), ctx));
                    }
                }
                return super.visitTernary(ternary, ctx);
            }

            @Override
            public J visitIf(J.If iff, ExecutionContext ctx) {
                if (iff.getIfCondition().getTree() instanceof J.Binary) {
                    J.Binary binary = (J.Binary) iff.getIfCondition().getTree();
                    if (isNullCheckedMethodCall(binary)) {
                        getCursor().putMessage(MESSAGE_KEY, getNullCheckedParameter(binary));
                        return iff
                                .withThenPart((Statement) super.visit(iff.getThenPart(), ctx))
                                .withElsePart((J.If.Else) super.visit(iff.getElsePart(), ctx));
                    }
                }
                return super.visitIf(iff, ctx);
            }

            @Override
            public J visitBinary(J.Binary binary, ExecutionContext ctx) {
                // Assumption: The null check is performed on the original binary, so Hibernate calls should skip instrumenting this value
                if (isNullCheckedMethodCall(binary)) {
                    return binary;
                }
                return super.visitBinary(binary, ctx);
            }

            private boolean isNullCheckedMethodCall(J.Binary binary) {
                Expression nullCheckedParameter = getNullCheckedParameter(binary);
                return nullCheckedParameter != null && GET_TIMEOUT_MATCHER.matches(nullCheckedParameter);
            }

            // Returns the side compared with a `null` literal, in either order; `null ==
            // tx.getTimeout()` gives `tx.getTimeout()`. Any other operator or comparison gives
            // null.
            private @Nullable Expression getNullCheckedParameter(J.Binary binary) {
                if (binary.getOperator() == J.Binary.Type.Equal ||
                    binary.getOperator() == J.Binary.Type.NotEqual) {
                    if (J.Literal.isLiteralValue(binary.getLeft(), null)) {
                        return binary.getRight();
                    } else if (J.Literal.isLiteralValue(binary.getRight(), null)) {
                        return binary.getLeft();
                    }
                }
                return null;
            }

        });
    }

}
