/*
 * Tests a recipe that changes Integrator.integrate from (Metadata, SessionFactoryImplementor,
 * SessionFactoryServiceRegistry) to (Metadata, BootstrapContext, SessionFactoryImplementor). The
 * dropped registry parameter comes back as a local built from
 * bootstrapContext.getServiceRegistry(), so body code that read it still compiles.
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateIntegratorMethodTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The source is attributed against the hibernate-core-6.6 resource, where the
        // three-argument integrate signature is the one being overridden.
        spec.recipe(new MigrateIntegratorMethod())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * Only integrate is rewritten. disintegrate keeps its SessionFactoryServiceRegistry parameter,
     * which is why that import survives next to the added BootstrapContext and ServiceRegistry
     * imports. The restored local is typed as the base ServiceRegistry, not
     * SessionFactoryServiceRegistry, and keeps the old parameter name serviceRegistry.
     */
    @Test
    void integrateTakesBootstrapContext() {
        rewriteRun(
          java(
            """
              import org.hibernate.boot.Metadata;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.integrator.spi.Integrator;
              import org.hibernate.service.spi.SessionFactoryServiceRegistry;

              class AuditIntegrator implements Integrator {
                  Object registry;

                  @Override
                  public void integrate(Metadata metadata, SessionFactoryImplementor sf, SessionFactoryServiceRegistry serviceRegistry) {
                      registry = serviceRegistry;
                  }

                  @Override
                  public void disintegrate(SessionFactoryImplementor sf, SessionFactoryServiceRegistry serviceRegistry) {
                  }
              }
              """,
            """
              import org.hibernate.boot.Metadata;
              import org.hibernate.boot.spi.BootstrapContext;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.integrator.spi.Integrator;
              import org.hibernate.service.ServiceRegistry;
              import org.hibernate.service.spi.SessionFactoryServiceRegistry;

              class AuditIntegrator implements Integrator {
                  Object registry;

                  @Override
                  public void integrate(Metadata metadata, BootstrapContext bootstrapContext, SessionFactoryImplementor sf) {
                      ServiceRegistry serviceRegistry = bootstrapContext.getServiceRegistry();
                      registry = serviceRegistry;
                  }

                  @Override
                  public void disintegrate(SessionFactoryImplementor sf, SessionFactoryServiceRegistry serviceRegistry) {
                  }
              }
              """
          )
        );
    }
}
