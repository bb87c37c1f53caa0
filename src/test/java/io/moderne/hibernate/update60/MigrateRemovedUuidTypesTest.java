/*
 * Checks a recipe that replaces an @Type annotation naming one of three Hibernate UUID type
 * classes with @JdbcTypeCode and a SqlTypes constant, adding the JdbcTypeCode and SqlTypes
 * imports. Parsing uses Hibernate 5 core and javax.persistence-api so that the annotation type
 * resolves.
 */
package io.moderne.hibernate.update60;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateRemovedUuidTypesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new MigrateRemovedUuidTypes())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-5", "javax.persistence-api"));
    }

    @Test
    void uuidTypesBecomeJdbcTypeCode() {
        // The mapping shown is UUIDCharType to SqlTypes.CHAR, UUIDBinaryType to BINARY and
        // PostgresUUIDType to UUID. Once no @Type is left, the Type import is removed. The new
        // imports are separated from java.util.UUID by a blank line.
        rewriteRun(
          java(
            """
              import org.hibernate.annotations.Type;
              import java.util.UUID;

              class Account {
                  @Type(type = "org.hibernate.type.UUIDCharType")
                  UUID id;
                  @Type(type = "org.hibernate.type.UUIDBinaryType")
                  UUID binary;
                  @Type(type = "org.hibernate.type.PostgresUUIDType")
                  UUID pg;
              }
              """,
            """
              import org.hibernate.annotations.JdbcTypeCode;
              import org.hibernate.type.SqlTypes;

              import java.util.UUID;

              class Account {
                  @JdbcTypeCode(SqlTypes.CHAR)
                  UUID id;
                  @JdbcTypeCode(SqlTypes.BINARY)
                  UUID binary;
                  @JdbcTypeCode(SqlTypes.UUID)
                  UUID pg;
              }
              """
          )
        );
    }

    @Test
    void typeImportKeptWhileAnotherTypeRemains() {
        // @Type(type = "yes_no") is not a UUID type, so it stays and keeps the Type import in use,
        // while the UUID field is still converted.
        rewriteRun(
          java(
            """
              import org.hibernate.annotations.Type;
              import java.util.UUID;

              class Account {
                  @Type(type = "org.hibernate.type.UUIDCharType")
                  UUID id;
                  @Type(type = "yes_no")
                  boolean active;
              }
              """,
            """
              import org.hibernate.annotations.JdbcTypeCode;
              import org.hibernate.annotations.Type;
              import org.hibernate.type.SqlTypes;

              import java.util.UUID;

              class Account {
                  @JdbcTypeCode(SqlTypes.CHAR)
                  UUID id;
                  @Type(type = "yes_no")
                  boolean active;
              }
              """
          )
        );
    }
}
