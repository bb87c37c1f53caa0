/*
 * Checks that UserType implementations retype their nullSafeGet and nullSafeSet overrides from
 * SharedSessionContractImplementor to WrapperOptions. In nullSafeGet the Object owner parameter is
 * removed as well, while nullSafeSet only has its session parameter retyped. Parameter names and
 * method bodies stay the same. The SharedSessionContractImplementor import gives way to the
 * WrapperOptions one. A nullSafeGet whose body reads owner is expected to be left untouched.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class UserTypeSharedSessionContractImplementorTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new UserTypeSharedSessionContractImplementor())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The class is abstract, so it can implement UserType with just these two methods. The retyped
     * parameter keeps the name session, so the method bodies need no change. The new import is
     * expected in its own group after the java.sql imports.
     */
    @Test
    void sessionParametersBecomeWrapperOptions() {
        rewriteRun(
          java(
            """
              import java.sql.PreparedStatement;
              import java.sql.ResultSet;
              import java.sql.SQLException;
              import org.hibernate.engine.spi.SharedSessionContractImplementor;
              import org.hibernate.usertype.UserType;

              abstract class TrimmedString implements UserType<String> {
                  @Override
                  public String nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
                      return rs.getString(position).trim();
                  }

                  @Override
                  public void nullSafeSet(PreparedStatement st, String value, int index, SharedSessionContractImplementor session) throws SQLException {
                      st.setString(index, value);
                  }
              }
              """,
            """
              import java.sql.PreparedStatement;
              import java.sql.ResultSet;
              import java.sql.SQLException;

              import org.hibernate.type.descriptor.WrapperOptions;
              import org.hibernate.usertype.UserType;

              abstract class TrimmedString implements UserType<String> {
                  @Override
                  public String nullSafeGet(ResultSet rs, int position, WrapperOptions session) throws SQLException {
                      return rs.getString(position).trim();
                  }

                  @Override
                  public void nullSafeSet(PreparedStatement st, String value, int index, WrapperOptions session) throws SQLException {
                      st.setString(index, value);
                  }
              }
              """
          )
        );
    }

    /**
     * The body concatenates owner with the column value, so removing that parameter would leave an
     * unresolved name. The whole method, including its session parameter type, must stay as
     * written, and the import stays with it.
     */
    @Test
    void methodReadingOwnerStays() {
        rewriteRun(
          java(
            """
              import java.sql.ResultSet;
              import java.sql.SQLException;
              import org.hibernate.engine.spi.SharedSessionContractImplementor;
              import org.hibernate.usertype.UserType;

              abstract class OwnerAware implements UserType<String> {
                  @Override
                  public String nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
                      return owner + rs.getString(position);
                  }
              }
              """
          )
        );
    }
}
