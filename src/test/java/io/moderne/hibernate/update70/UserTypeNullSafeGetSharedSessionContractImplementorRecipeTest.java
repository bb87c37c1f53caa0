/*
 * Checks how the recipe trims UserType.nullSafeGet calls that pass a session and an owner. A
 * trailing owner argument that is the literal null or a fresh new Object() is removed, leaving the
 * three-argument form. A call passing a named owner variable keeps all four arguments. Imports
 * stay the same because every type is still used.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class UserTypeNullSafeGetSharedSessionContractImplementorRecipeTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new UserTypeNullSafeGetSharedSessionContractImplementorRecipe())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * rs, index and session are the same variables in all three calls, so only the last argument
     * varies. That isolates three owner cases: null, a new instance and a named parameter.
     */
    @Test
    void nullOrNewObjectOwnerDropped() {
        rewriteRun(
          java(
            """
              import java.sql.ResultSet;
              import java.sql.SQLException;
              import org.hibernate.engine.spi.SharedSessionContractImplementor;
              import org.hibernate.usertype.UserType;

              class Reader {
                  void read(UserType<String> type, ResultSet rs, int index, SharedSessionContractImplementor session, Object owner) throws SQLException {
                      type.nullSafeGet(rs, index, session, null);
                      type.nullSafeGet(rs, index, session, new Object());
                      type.nullSafeGet(rs, index, session, owner);
                  }
              }
              """,
            """
              import java.sql.ResultSet;
              import java.sql.SQLException;
              import org.hibernate.engine.spi.SharedSessionContractImplementor;
              import org.hibernate.usertype.UserType;

              class Reader {
                  void read(UserType<String> type, ResultSet rs, int index, SharedSessionContractImplementor session, Object owner) throws SQLException {
                      type.nullSafeGet(rs, index, session);
                      type.nullSafeGet(rs, index, session);
                      type.nullSafeGet(rs, index, session, owner);
                  }
              }
              """
          )
        );
    }
}
