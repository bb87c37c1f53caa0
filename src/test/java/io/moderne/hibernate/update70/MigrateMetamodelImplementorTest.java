/*
 * Tests a recipe that removes uses of a MetamodelImplementor local taken from getMetamodel(). It
 * splits that local into new locals for what the later calls need: a MappingMetamodel for
 * persister lookups, a JpaMetamodel for entity, and the session factory or its
 * SessionFactoryOptions for getJpaCompliance. Each metamodel local repeats the receiver that came
 * before getMetamodel(), followed by getRuntimeMetamodels() and the matching getter. Calls on the
 * old variable are renamed: entityPersister becomes getEntityDescriptor and collectionPersister
 * becomes getCollectionDescriptor, while getJpaCompliance is reached through
 * getSessionFactoryOptions().
 */
package io.moderne.hibernate.update70;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class MigrateMetamodelImplementorTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Attribution against hibernate-core-6.6 lets MetamodelImplementor and its methods
        // resolve, so each call on the old variable can be matched by signature.
        spec.recipe(new MigrateMetamodelImplementor())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-6.6", "jakarta.persistence-api"));
    }

    /**
     * All three kinds of call are present, so three locals are declared in the order JPA, mapping,
     * session factory. Each one repeats the full unwrap chain rather than reusing another local.
     * The original variable and its MetamodelImplementor import disappear, and the
     * MappingMetamodel and JpaMetamodel imports are added.
     */
    @Test
    void splitsIntoMappingJpaAndSessionFactory() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.MetamodelImplementor;

              class Inspector {
                  void inspect(EntityManager entityManager) {
                      MetamodelImplementor metamodel = entityManager.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class).getMetamodel();
                      metamodel.entityPersister(Inspector.class);
                      metamodel.entity(Inspector.class);
                      metamodel.getJpaCompliance();
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.MappingMetamodel;
              import org.hibernate.metamodel.model.domain.JpaMetamodel;

              class Inspector {
                  void inspect(EntityManager entityManager) {
                      JpaMetamodel jpaMetamodel = entityManager.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class)
                              .getRuntimeMetamodels()
                              .getJpaMetamodel();
                      MappingMetamodel mappingMetamodel = entityManager.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class)
                              .getRuntimeMetamodels()
                              .getMappingMetamodel();
                      SessionFactoryImplementor sessionFactory = entityManager.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class);
                      mappingMetamodel.getEntityDescriptor(Inspector.class);
                      jpaMetamodel.entity(Inspector.class);
                      sessionFactory.getSessionFactoryOptions().getJpaCompliance();
                  }
              }
              """
          )
        );
    }

    /**
     * The new declaration takes the old one's place after entityManager.flush(), so statement
     * order is kept. The collectionPersister call with a role string becomes
     * getCollectionDescriptor on the mapping metamodel. No JpaMetamodel local appears because
     * entity is never called here.
     */
    @Test
    void declarationAfterAnotherStatementAndCollectionPersister() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.MetamodelImplementor;

              class Inspector {
                  void inspect(EntityManager entityManager) {
                      entityManager.flush();
                      MetamodelImplementor metamodel = entityManager.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class).getMetamodel();
                      metamodel.entityPersister(Inspector.class);
                      metamodel.collectionPersister("com.example.Book.tags");
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.MappingMetamodel;

              class Inspector {
                  void inspect(EntityManager entityManager) {
                      entityManager.flush();
                      MappingMetamodel mappingMetamodel = entityManager.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class)
                              .getRuntimeMetamodels()
                              .getMappingMetamodel();
                      mappingMetamodel.getEntityDescriptor(Inspector.class);
                      mappingMetamodel.getCollectionDescriptor("com.example.Book.tags");
                  }
              }
              """
          )
        );
    }

    /**
     * With a plain variable as the receiver, the new locals start from sfi directly.
     * getRuntimeMetamodels() and the getter sit on continuation lines, the same layout used for
     * the longer unwrap chains.
     */
    @Test
    void sessionFactoryGetMetamodelUsesTheSessionFactory() {
        rewriteRun(
          java(
            """
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.MetamodelImplementor;

              class Inspector {
                  void inspect(SessionFactoryImplementor sfi) {
                      MetamodelImplementor mm = sfi.getMetamodel();
                      mm.entityPersister(Inspector.class);
                      mm.entity(Inspector.class);
                  }
              }
              """,
            """
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.MappingMetamodel;
              import org.hibernate.metamodel.model.domain.JpaMetamodel;

              class Inspector {
                  void inspect(SessionFactoryImplementor sfi) {
                      JpaMetamodel jpaMetamodel = sfi
                              .getRuntimeMetamodels()
                              .getJpaMetamodel();
                      MappingMetamodel mappingMetamodel = sfi
                              .getRuntimeMetamodels()
                              .getMappingMetamodel();
                      mappingMetamodel.getEntityDescriptor(Inspector.class);
                      jpaMetamodel.entity(Inspector.class);
                  }
              }
              """
          )
        );
    }

    /**
     * The prefix em.unwrap(SessionImplementor.class).getSessionFactory() is reused unchanged as
     * the receiver of the new chain. A call that serves as a return value is rewritten in place,
     * so return mm.entityPersister(...) becomes return mappingMetamodel.getEntityDescriptor(...).
     */
    @Test
    void callInReturnAndSessionFactoryBehindUnwrap() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.engine.spi.SessionImplementor;
              import org.hibernate.metamodel.spi.MetamodelImplementor;
              import org.hibernate.persister.entity.EntityPersister;

              class Inspector {
                  EntityPersister viaSession(EntityManager em) {
                      MetamodelImplementor mm = em.unwrap(SessionImplementor.class).getSessionFactory().getMetamodel();
                      return mm.entityPersister(Inspector.class);
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.engine.spi.SessionImplementor;
              import org.hibernate.metamodel.MappingMetamodel;
              import org.hibernate.persister.entity.EntityPersister;

              class Inspector {
                  EntityPersister viaSession(EntityManager em) {
                      MappingMetamodel mappingMetamodel = em.unwrap(SessionImplementor.class).getSessionFactory()
                              .getRuntimeMetamodels()
                              .getMappingMetamodel();
                      return mappingMetamodel.getEntityDescriptor(Inspector.class);
                  }
              }
              """
          )
        );
    }

    /**
     * A getMetamodel() result that is cast to MetamodelImplementor is left untouched, and its
     * import stays. In compliance the expected output declares a SessionFactoryOptions local from
     * sfi.getSessionFactoryOptions() and calls getJpaCompliance on it. This replaces the session
     * factory local seen in the first test, and the SessionFactoryOptions import is added.
     */
    @Test
    void castIsKeptAndJpaComplianceGoesThroughSessionFactoryOptions() {
        rewriteRun(
          java(
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.Session;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.MetamodelImplementor;

              class Inspector {
                  void cast(EntityManager em) {
                      MetamodelImplementor mm = (MetamodelImplementor) em.unwrap(Session.class).getSessionFactory().getMetamodel();
                      mm.entityPersister(Inspector.class);
                  }

                  void compliance(SessionFactoryImplementor sfi) {
                      MetamodelImplementor mm = sfi.getMetamodel();
                      mm.getJpaCompliance();
                  }
              }
              """,
            """
              import jakarta.persistence.EntityManager;
              import org.hibernate.Session;
              import org.hibernate.boot.spi.SessionFactoryOptions;
              import org.hibernate.engine.spi.SessionFactoryImplementor;
              import org.hibernate.metamodel.spi.MetamodelImplementor;

              class Inspector {
                  void cast(EntityManager em) {
                      MetamodelImplementor mm = (MetamodelImplementor) em.unwrap(Session.class).getSessionFactory().getMetamodel();
                      mm.entityPersister(Inspector.class);
                  }

                  void compliance(SessionFactoryImplementor sfi) {
                      SessionFactoryOptions sessionFactoryOptions = sfi.getSessionFactoryOptions();
                      sessionFactoryOptions.getJpaCompliance();
                  }
              }
              """
          )
        );
    }
}
