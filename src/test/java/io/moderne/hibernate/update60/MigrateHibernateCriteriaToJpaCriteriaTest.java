/*
 * Checks a recipe that replaces a local Hibernate Criteria, built by
 * session.createCriteria(Entity.class), with JPA criteria. It declares a CriteriaBuilder cb
 * obtained from the same session expression, a CriteriaQuery cq and a Root root. Restrictions,
 * ordering and projections are then rewritten as cq calls. The terminal list or uniqueResult
 * becomes session.createQuery(cq), with any paging calls chained before getResultList or
 * getSingleResultOrNull. The imports of the three jakarta criteria types are added and the
 * Hibernate criteria imports removed. The last test lists shapes for which the whole Criteria
 * block must stay untouched.
 */
package io.moderne.hibernate.update60;

import org.junit.jupiter.api.Test;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;

class MigrateHibernateCriteriaToJpaCriteriaTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Hibernate 5 core lets Criteria, Restrictions, Order and Projections resolve while the
        // input is parsed.
        spec.recipe(new MigrateHibernateCriteriaToJpaCriteria())
          .parser(JavaParser.fromJavaVersion().classpathFromResources(new InMemoryExecutionContext(), "hibernate-core-5", "javax.persistence-api"))
          // The cb, cq and root references are inserted as template text and carry no types.
          .afterTypeValidationOptions(TypeValidation.none());
    }

    @Test
    void restrictionAndOrderBecomeJpaCriteria() {
        // Each statement maps to a new one. The createCriteria declaration becomes three
        // declarations typed by Employee, and Restrictions.eq becomes
        // cq.where(cb.equal(root.get("name"), "Alice")). Order.asc becomes
        // cq.orderBy(cb.asc(...)), and criteria.list() becomes
        // session.createQuery(cq).getResultList() while the results variable is kept. The
        // Criteria, Order and Restrictions imports go away, while Session and List stay because
        // they are still used.
        rewriteRun(
          java(
            """
              import org.hibernate.Criteria;
              import org.hibernate.Session;
              import org.hibernate.criterion.Order;
              import org.hibernate.criterion.Restrictions;
              import java.util.List;

              class Employee {
                  List<Employee> find(Session session) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      criteria.add(Restrictions.eq("name", "Alice"));
                      criteria.addOrder(Order.asc("name"));
                      List<Employee> results = criteria.list();
                      return results;
                  }
              }
              """,
            """
              import jakarta.persistence.criteria.CriteriaBuilder;
              import jakarta.persistence.criteria.CriteriaQuery;
              import jakarta.persistence.criteria.Root;
              import org.hibernate.Session;
              import java.util.List;

              class Employee {
                  List<Employee> find(Session session) {
                      CriteriaBuilder cb = session.getCriteriaBuilder();
                      CriteriaQuery<Employee> cq = cb.createQuery(Employee.class);
                      Root<Employee> root = cq.from(Employee.class);
                      cq.where(cb.equal(root.get("name"), "Alice"));
                      cq.orderBy(cb.asc(root.get("name")));
                      List<Employee> results = session.createQuery(cq).getResultList();
                      return results;
                  }
              }
              """
          )
        );
    }

    @Test
    void pagingKeptBeforeUniqueResult() {
        // setMaxResults(1) does not survive as a statement of its own. It moves into the final
        // chain between createQuery(cq) and getSingleResultOrNull, which replaces uniqueResult.
        // The (Employee) cast stays as written.
        rewriteRun(
          java(
            """
              import org.hibernate.Criteria;
              import org.hibernate.Session;
              import org.hibernate.criterion.Restrictions;

              class Employee {
                  Employee find(Session session, String name) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      criteria.add(Restrictions.eq("name", name));
                      criteria.setMaxResults(1);
                      return (Employee) criteria.uniqueResult();
                  }
              }
              """,
            """
              import jakarta.persistence.criteria.CriteriaBuilder;
              import jakarta.persistence.criteria.CriteriaQuery;
              import jakarta.persistence.criteria.Root;
              import org.hibernate.Session;

              class Employee {
                  Employee find(Session session, String name) {
                      CriteriaBuilder cb = session.getCriteriaBuilder();
                      CriteriaQuery<Employee> cq = cb.createQuery(Employee.class);
                      Root<Employee> root = cq.from(Employee.class);
                      cq.where(cb.equal(root.get("name"), name));
                      return (Employee) session.createQuery(cq).setMaxResults(1).getSingleResultOrNull();
                  }
              }
              """
          )
        );
    }

    @Test
    void valuesThatAreNotLiteralsKeepTheirSource() {
        // The value dto.getName() and the offset page * pageSize are carried over as written, so
        // an argument need not be a literal. setFirstResult joins the final chain before
        // getResultList, in the same way setMaxResults does.
        rewriteRun(
          java(
            """
              import org.hibernate.Criteria;
              import org.hibernate.Session;
              import org.hibernate.criterion.Restrictions;
              import java.util.List;

              class Employee {
                  String name;
                  String getName() { return name; }

                  List<Employee> find(Session session, Employee dto, int page, int pageSize) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      criteria.add(Restrictions.eq("name", dto.getName()));
                      criteria.setFirstResult(page * pageSize);
                      return criteria.list();
                  }
              }
              """,
            """
              import jakarta.persistence.criteria.CriteriaBuilder;
              import jakarta.persistence.criteria.CriteriaQuery;
              import jakarta.persistence.criteria.Root;
              import org.hibernate.Session;
              import java.util.List;

              class Employee {
                  String name;
                  String getName() { return name; }

                  List<Employee> find(Session session, Employee dto, int page, int pageSize) {
                      CriteriaBuilder cb = session.getCriteriaBuilder();
                      CriteriaQuery<Employee> cq = cb.createQuery(Employee.class);
                      Root<Employee> root = cq.from(Employee.class);
                      cq.where(cb.equal(root.get("name"), dto.getName()));
                      return session.createQuery(cq).setFirstResult(page * pageSize).getResultList();
                  }
              }
              """
          )
        );
    }

    @Test
    void rowCountQueryDeclaredOverLong() {
        // A rowCount projection changes the result type. cq is therefore declared as
        // CriteriaQuery<Long> and built from Long.class, while root stays Root<Employee>. The
        // projection becomes cq.select(cb.count(root)).
        rewriteRun(
          java(
            """
              import org.hibernate.Criteria;
              import org.hibernate.Session;
              import org.hibernate.criterion.Projections;

              class Employee {
                  Long count(Session session) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      criteria.setProjection(Projections.rowCount());
                      Long n = (Long) criteria.uniqueResult();
                      return n;
                  }
              }
              """,
            """
              import jakarta.persistence.criteria.CriteriaBuilder;
              import jakarta.persistence.criteria.CriteriaQuery;
              import jakarta.persistence.criteria.Root;
              import org.hibernate.Session;

              class Employee {
                  Long count(Session session) {
                      CriteriaBuilder cb = session.getCriteriaBuilder();
                      CriteriaQuery<Long> cq = cb.createQuery(Long.class);
                      Root<Employee> root = cq.from(Employee.class);
                      cq.select(cb.count(root));
                      Long n = (Long) session.createQuery(cq).getSingleResultOrNull();
                      return n;
                  }
              }
              """
          )
        );
    }

    @Test
    void sessionFromMethodCallIsKept() {
        // The session comes from a getSession() call, and that call is repeated both where cb is
        // created and in the final createQuery chain. As a result, the rewritten method calls
        // getSession() twice where the old code called it once.
        rewriteRun(
          java(
            """
              import org.hibernate.Criteria;
              import org.hibernate.Session;
              import org.hibernate.criterion.Restrictions;
              import java.util.List;

              abstract class Employee {
                  abstract Session getSession();

                  List<Employee> find() {
                      Criteria criteria = getSession().createCriteria(Employee.class);
                      criteria.add(Restrictions.eq("name", "Alice"));
                      return criteria.list();
                  }
              }
              """,
            """
              import jakarta.persistence.criteria.CriteriaBuilder;
              import jakarta.persistence.criteria.CriteriaQuery;
              import jakarta.persistence.criteria.Root;
              import org.hibernate.Session;
              import java.util.List;

              abstract class Employee {
                  abstract Session getSession();

                  List<Employee> find() {
                      CriteriaBuilder cb = getSession().getCriteriaBuilder();
                      CriteriaQuery<Employee> cq = cb.createQuery(Employee.class);
                      Root<Employee> root = cq.from(Employee.class);
                      cq.where(cb.equal(root.get("name"), "Alice"));
                      return getSession().createQuery(cq).getResultList();
                  }
              }
              """
          )
        );
    }

    @Test
    void criteriaWithUsesThatCannotMoveIsLeftAsIs() {
        // No after text is given, so the test passes only if all four methods stay exactly as
        // written. The cases are an unrecognised restriction (ilike), an add inside an if, an add
        // chained directly into list(), and two criteria variables with the same name in different
        // branches.
        rewriteRun(
          java(
            """
              import org.hibernate.Criteria;
              import org.hibernate.Session;
              import org.hibernate.criterion.Restrictions;
              import java.util.List;

              class Employee {
                  List<?> unrecognised(Session session) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      criteria.add(Restrictions.ilike("name", "a%"));
                      return criteria.list();
                  }

                  List<?> conditional(Session session, String name) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      if (name != null) {
                          criteria.add(Restrictions.eq("name", name));
                      }
                      return criteria.list();
                  }

                  List<?> chained(Session session) {
                      Criteria criteria = session.createCriteria(Employee.class);
                      return criteria.add(Restrictions.eq("name", "a")).list();
                  }

                  List<?> sameName(Session session, boolean active) {
                      if (active) {
                          Criteria criteria = session.createCriteria(Employee.class);
                          criteria.add(Restrictions.eq("active", true));
                          return criteria.list();
                      } else {
                          Criteria criteria = session.createCriteria(String.class);
                          return criteria.list();
                      }
                  }
              }
              """
          )
        );
    }
}
