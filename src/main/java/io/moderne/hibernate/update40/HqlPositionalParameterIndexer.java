package io.moderne.hibernate.update40;

import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;

/**
 * Rewrites unindexed positional parameters ({@code ?}) in HQL/JPQL query strings to indexed form
 * ({@code ?1}, {@code ?2}, ...).
 */
class HqlPositionalParameterIndexer {

    /**
     * Returns the same instance when the argument is not a string literal or needs no change.
     * Callers rely on that identity.
     */
    static Expression indexLiteral(Expression arg) {
        if (!(arg instanceof J.Literal) || !(((J.Literal) arg).getValue() instanceof String)) {
            return arg;
        }
        String query = (String) ((J.Literal) arg).getValue();
        String indexed = indexPositionalParameters(query);
        if (query.equals(indexed)) {
            return arg;
        }
        // The literal's own source is indexed the same way, so its escapes and text block form stay
        // as written. For example, `"a = ?\n"` becomes `"a = ?1\n"`.
        String escaped = indexPositionalParameters(((J.Literal) arg).getValueSource());
        return ((J.Literal) arg).withValue(indexed).withValueSource(escaped);
    }

    private static String indexPositionalParameters(String query) {
        // The extra 16 characters leave room for the digits added after each `?`.
        StringBuilder sb = new StringBuilder(query.length() + 16);
        int paramIndex = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '\'') {
                // Copy string literal content verbatim so a `?` inside the
                // literal is never treated as a positional parameter.
                sb.append(c);
                // An unterminated literal is copied through to the end of the string. A doubled
                // `''` closes the literal and reopens it, so the text stays verbatim.
                for (i++; i < query.length(); i++) {
                    sb.append(query.charAt(i));
                    if (query.charAt(i) == '\'') {
                        break;
                    }
                }
            } else if (c == '?' && !(i + 1 < query.length() && Character.isDigit(query.charAt(i + 1)))) {
                paramIndex++;
                sb.append('?').append(paramIndex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
