/*
 * Tests a recipe that rewrites implementations of Configurable.configure(Type, Properties,
 * ServiceRegistry) to configure(GeneratorCreationContext, Properties). The two cases differ in
 * whether the body reads the old serviceRegistry parameter. When the body does not read it, the
 * parameter simply disappears. When the body reads it, a local of the same name is rebuilt from
 * the creation context. Imports follow the new signature: GeneratorCreationContext is added, and
 * Type and ServiceRegistry are dropped once nothing in the file refers to them.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateConfigurableToGeneratorCreationContextTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Types are resolved against the hibernate-core-6.6 classpath resource, where the
        // three-argument configure still exists. The InMemoryExecutionContext is handed over so
        // that those resources can be loaded.
        spec.recipe(new MigrateConfigurableToGeneratorCreationContext())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * The body reads only the Properties parameter, so the Type and ServiceRegistry parameters are
     * dropped with nothing to restore. The throws clause, the field and the generate method are
     * unchanged, and both imports that are no longer used are removed.
     */
    @Test
    void parametersReplacedWithoutLocal() {
        rewriteRun(
          java(
            """
              import java.util.Properties;
              import org.hibernate.MappingException;
              import org.hibernate.engine.spi.SharedSessionContractImplementor;
              import org.hibernate.id.Configurable;
              import org.hibernate.id.IdentifierGenerator;
              import org.hibernate.service.ServiceRegistry;
              import org.hibernate.type.Type;

              public class PrefixedIdGenerator implements IdentifierGenerator, Configurable {
                  private String prefix;

                  @Override
                  public void configure(Type type, Properties parameters, ServiceRegistry serviceRegistry) throws MappingException {
                      prefix = parameters.getProperty("prefix", "ID-");
                  }

                  @Override
                  public Object generate(SharedSessionContractImplementor session, Object object) {
                      return prefix + System.nanoTime();
                  }
              }
              """,
            """
              import java.util.Properties;
              import org.hibernate.MappingException;
              import org.hibernate.engine.spi.SharedSessionContractImplementor;
              import org.hibernate.generator.GeneratorCreationContext;
              import org.hibernate.id.Configurable;
              import org.hibernate.id.IdentifierGenerator;

              public class PrefixedIdGenerator implements IdentifierGenerator, Configurable {
                  private String prefix;

                  @Override
                  public void configure(GeneratorCreationContext creationContext, Properties parameters) throws MappingException {
                      prefix = parameters.getProperty("prefix", "ID-");
                  }

                  @Override
                  public Object generate(SharedSessionContractImplementor session, Object object) {
                      return prefix + System.nanoTime();
                  }
              }
              """
          )
        );
    }

    /**
     * Here serviceRegistry is assigned to a field. The rewritten body therefore opens with a local
     * of the same name taken from creationContext.getServiceRegistry(), so the existing assignment
     * compiles without edits. The ServiceRegistry import stays because that local uses it, while
     * the Type import goes. The blank line after java.util.Properties is part of the expected
     * import layout.
     */
    @Test
    void readRegistryRestoredAsLocal() {
        rewriteRun(
          java(
            """
              import java.util.Properties;
              import org.hibernate.id.Configurable;
              import org.hibernate.service.ServiceRegistry;
              import org.hibernate.type.Type;

              class RegistryAware implements Configurable {
                  Object registry;

                  @Override
                  public void configure(Type type, Properties parameters, ServiceRegistry serviceRegistry) {
                      registry = serviceRegistry;
                  }
              }
              """,
            """
              import java.util.Properties;

              import org.hibernate.generator.GeneratorCreationContext;
              import org.hibernate.id.Configurable;
              import org.hibernate.service.ServiceRegistry;

              class RegistryAware implements Configurable {
                  Object registry;

                  @Override
                  public void configure(GeneratorCreationContext creationContext, Properties parameters) {
                      ServiceRegistry serviceRegistry = creationContext.getServiceRegistry();
                      registry = serviceRegistry;
                  }
              }
              """
          )
        );
    }
}
