/*
 * Tests a recipe that replaces an @JdbcType naming a built-in descriptor class with @JdbcTypeCode
 * and the matching SqlTypes constant, swapping the imports to match.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateJdbcTypeToJdbcTypeCodeTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Types resolve against hibernate-core-6.6, so the descriptor classes in the annotation
        // values can be identified by their full names.
        spec.recipe(new MigrateJdbcTypeToJdbcTypeCode())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * Both the bare value form and the value = form are converted, and each result is written
     * without the value name. UUIDJdbcType maps to SqlTypes.UUID and VarcharJdbcType to
     * SqlTypes.VARCHAR. Afterwards both descriptor imports and the JdbcType import are removed.
     */
    @Test
    void jdbcTypeBecomesJdbcTypeCode() {
        rewriteRun(
          java(
            """
              import java.util.UUID;
              import org.hibernate.annotations.JdbcType;
              import org.hibernate.type.descriptor.jdbc.UUIDJdbcType;
              import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;

              class Account {
                  @JdbcType(UUIDJdbcType.class)
                  UUID id;
                  @JdbcType(value = VarcharJdbcType.class)
                  String code;
              }
              """,
            """
              import java.util.UUID;

              import org.hibernate.annotations.JdbcTypeCode;
              import org.hibernate.type.SqlTypes;

              class Account {
                  @JdbcTypeCode(SqlTypes.UUID)
                  UUID id;
                  @JdbcTypeCode(SqlTypes.VARCHAR)
                  String code;
              }
              """
          )
        );
    }

    /**
     * TrimmedVarchar extends VarcharJdbcType but is not itself one of the mapped classes, so the
     * annotation is kept. The single source string asserts that nothing changes.
     */
    @Test
    void customJdbcTypeStays() {
        rewriteRun(
          java(
            """
              import org.hibernate.annotations.JdbcType;
              import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;

              class Account {
                  static class TrimmedVarchar extends VarcharJdbcType {
                  }

                  @JdbcType(TrimmedVarchar.class)
                  String code;
              }
              """
          )
        );
    }
}
