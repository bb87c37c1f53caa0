/*
 * Checks a recipe that removes the SessionFactoryImplementor parameter from the instantiate,
 * isInstance and isSameClass overrides of a Hibernate CompositeUserType, and drops the matching
 * argument from calls to those methods. Parsing uses Hibernate core 6.6 and
 * jakarta.persistence-api so that the overridden methods resolve.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class CompositeUserTypeSessionFactoryImplementorTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new CompositeUserTypeSessionFactoryImplementor())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The argument dropped in the helpers is named sf, unlike the sessionFactory parameter of the
     * overrides, so the removal does not depend on the name.
     */
    @Test
    void sessionFactoryParameterAndArgumentDropped() {
        // All three @Override methods lose their trailing sessionFactory parameter and keep their
        // bodies, which never read it. In create, only the sf argument of type.instantiate is
        // removed, and in matches the unqualified isInstance call loses its sf as well. Both
        // helpers keep their own SessionFactoryImplementor parameter, since they are not
        // CompositeUserType methods, and that is why the SessionFactoryImplementor import stays.
        rewriteRun(
          java(
            """
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.ValueAccess;
              import org.hibernate.usertype.CompositeUserType;

              abstract class MonetaryAmountType implements CompositeUserType<String> {
                  @Override
                  public String instantiate(ValueAccess values, SessionFactoryImplementor sessionFactory) {
                      return values.getValue(0, String.class);
                  }

                  @Override
                  public boolean isInstance(Object object, SessionFactoryImplementor sessionFactory) {
                      return object instanceof String;
                  }

                  @Override
                  public boolean isSameClass(Object object, SessionFactoryImplementor sessionFactory) {
                      return object.getClass() == String.class;
                  }

                  String create(CompositeUserType<String> type, ValueAccess values, SessionFactoryImplementor sf) {
                      return type.instantiate(values, sf);
                  }

                  boolean matches(Object object, SessionFactoryImplementor sf) {
                      return isInstance(object, sf);
                  }
              }
              """,
            """
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.ValueAccess;
              import org.hibernate.usertype.CompositeUserType;

              abstract class MonetaryAmountType implements CompositeUserType<String> {
                  @Override
                  public String instantiate(ValueAccess values) {
                      return values.getValue(0, String.class);
                  }

                  @Override
                  public boolean isInstance(Object object) {
                      return object instanceof String;
                  }

                  @Override
                  public boolean isSameClass(Object object) {
                      return object.getClass() == String.class;
                  }

                  String create(CompositeUserType<String> type, ValueAccess values, SessionFactoryImplementor sf) {
                      return type.instantiate(values);
                  }

                  boolean matches(Object object, SessionFactoryImplementor sf) {
                      return isInstance(object);
                  }
              }
              """
          )
        );
    }
}
