/*
 * Defines the data table of found JPQL queries. It has one row per query, holding the source file
 * path and the query text, and is created by the search recipe that passes itself in.
 */
package io.moderne.hibernate.search;

import org.openrewrite.Column;
import org.openrewrite.DataTable;
import org.openrewrite.Recipe;

public class JPQLQueries extends DataTable<JPQLQueries.Row> {

    public JPQLQueries(Recipe recipe) {
        super(recipe, "JPQL queries", "Shows matching JPQL queries.");
    }

    @lombok.Value
    public static class Row {
        @Column(displayName = "Source path",
                description = "The path to the source file.")
        String sourcePath;

        @Column(displayName = "Query",
                description = "The text of the query.")
        String query;
    }
}
