/*
 * Rewrites local Hibernate Criteria variables created with createCriteria(X.class) into
 * CriteriaBuilder, CriteriaQuery and Root code that runs through the same session's createQuery.
 * For each method, visitMethodDeclaration first runs two scans that change nothing. One records
 * each such declaration with its entity class, session receiver text and declaring block. The
 * other folds the add, addOrder, setProjection, setMaxResults and setFirstResult calls into a
 * CriteriaInfo, and marks the variable unsupported when a call cannot be moved. The surviving
 * entries get unique cb/cq/root names and are put on the method's cursor as a message before the
 * body is visited. During that visit, visitVariableDeclarations swaps each Criteria declaration
 * for a CriteriaBuilder one, visitBlock inserts the query, root, select, where and orderBy
 * statements after it, and visitMethodInvocation drops the setup calls and turns list and
 * uniqueResult into createQuery calls.
 */
package io.moderne.hibernate.update60;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Recipe that migrates the legacy Hibernate Criteria API to the JPA Criteria API.
 *
 * <p><b>Before:</b>
 * <pre>{@code
 * Criteria criteria = session.createCriteria(Employee.class);
 * criteria.add(Restrictions.eq("name", "Alice"));
 * criteria.addOrder(Order.asc("name"));
 * List<Employee> results = criteria.list();
 * }</pre>
 *
 * <p><b>After:</b>
 * <pre>{@code
 * CriteriaBuilder cb = session.getCriteriaBuilder();
 * CriteriaQuery<Employee> cq = cb.createQuery(Employee.class);
 * Root<Employee> root = cq.from(Employee.class);
 * cq.where(cb.equal(root.get("name"), "Alice"));
 * cq.orderBy(cb.asc(root.get("name")));
 * List<Employee> results = session.createQuery(cq).getResultList();
 * }</pre>
 */
public class MigrateHibernateCriteriaToJpaCriteria extends Recipe {

    /**
     * Fully qualified names compared by TypeUtils.isOfClassType. CB_TYPE also goes to
     * maybeAddImport and the template imports, and visitBlock uses it to recognise the builder
     * declarations written by visitVariableDeclarations.
     */
    private static final String CRITERIA = "org.hibernate.Criteria";
    private static final String RESTRICTIONS = "org.hibernate.criterion.Restrictions";
    private static final String ORDER = "org.hibernate.criterion.Order";
    private static final String PROJECTIONS = "org.hibernate.criterion.Projections";
    private static final String CB_TYPE = "jakarta.persistence.criteria.CriteriaBuilder";

    /**
     * Cursor message key. visitMethodDeclaration stores the per-method map under it, and the other
     * visit methods read it through getNearestMessage, so they change nothing outside a method
     * that stored one.
     */
    private static final String CRITERIA_VARS_KEY = "criteriaVars";

    @Getter
    final String displayName = "Migrate Hibernate Criteria API to JPA Criteria API";

    @Getter
    final String description = "Migrates code using the legacy Hibernate Criteria API (org.hibernate.Criteria, " +
            "org.hibernate.criterion.*) to the JPA Criteria API (jakarta.persistence.criteria.*). " +
            "Handles common patterns including Restrictions (with and/or), Order, Projections, " +
            "list(), and uniqueResult().";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The UsesType precondition keeps the visitor off any source file that has no reference to
        // org.hibernate.Criteria.
        return Preconditions.check(
                new UsesType<>(CRITERIA, false),
                new CriteriaMigrationVisitor()
        );
    }

    /**
     * Has no fields of its own. All per-method state travels as the cursor message set in
     * visitMethodDeclaration, so the nested visit methods depend on running beneath that method's
     * cursor.
     */
    private static class CriteriaMigrationVisitor extends JavaIsoVisitor<ExecutionContext> {

        @Override
        public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
            // Keyed by the variable's simple name and scoped to this one method. Insertion order
            // matters because it decides which variable gets the unsuffixed cb/cq/root names. Two
            // variables of one name, in separate blocks, are both left as they are.
            Map<String, CriteriaInfo> criteriaVars = new LinkedHashMap<>();

            // First scan: find all Criteria variable declarations
            new JavaIsoVisitor<ExecutionContext>() {
                // Declarations are matched one named variable at a time, so each name in a
                // multi-variable declaration is checked on its own.
                @Override
                public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, ExecutionContext ctx) {
                    // Both a Criteria type and an initializer are needed. extractCreateCriteria
                    // then also requires the createCriteria(X.class) form, so a Criteria built any
                    // other way gets no entry and its calls are left alone.
                    if (TypeUtils.isOfClassType(variable.getType(), CRITERIA) && variable.getInitializer() != null) {
                        CriteriaInfo info = extractCreateCriteria(variable.getInitializer());
                        if (info != null) {
                            // The nearest enclosing block is stored so the second scan can check,
                            // by reference, that each setup call is a direct statement of it.
                            info.block = getCursor().firstEnclosing(J.Block.class);
                            // The second declaration of a name is never stored. Marking the first
                            // as unsupported therefore takes both out of the migration.
                            CriteriaInfo previous = criteriaVars.putIfAbsent(variable.getSimpleName(), info);
                            if (previous != null) {
                                previous.unsupported = true;
                            }
                        }
                    }
                    // Returning without super skips the initializer's subtree, so a variable
                    // declared inside it, such as one within a lambda, is not scanned.
                    return variable;
                }
            }.visit(method, ctx);

            // Returning before super leaves the whole body unvisited by this visitor, including
            // methods of any nested class, and no message is stored.
            if (criteriaVars.isEmpty()) {
                return method;
            }

            // Second scan: collect restrictions/orders/projections/limits from subsequent method calls
            new JavaIsoVisitor<ExecutionContext>() {
                @Override
                public J.MethodInvocation visitMethodInvocation(J.MethodInvocation m, ExecutionContext ctx) {
                    // This scan only reads, so visiting the arguments first with super returns the
                    // same invocation.
                    J.MethodInvocation mi = super.visitMethodInvocation(m, ctx);

                    // Only calls whose receiver is a bare identifier of type Criteria give a name.
                    // In a chain such as criteria.add(a).add(b), the outer add has a call as its
                    // receiver and is not matched here.
                    String varName = getCriteriaVarName(mi);
                    if (varName == null) {
                        return mi;
                    }
                    // A Criteria identifier with no entry, such as a parameter or a field, or one
                    // not created by createCriteria(X.class), is skipped.
                    CriteriaInfo info = criteriaVars.get(varName);
                    if (info == null) {
                        return mi;
                    }

                    // A setup call that is not a statement of the block declaring the variable,
                    // such as one in an if branch or in a chain, cannot move into the query.
                    if (mi.getSimpleName().matches("add|addOrder|setProjection|setMaxResults|setFirstResult") &&
                            getCursor().getParentTreeCursor().getValue() != info.block) {
                        info.unsupported = true;
                    }

                    // add and addOrder accumulate in call order, while setProjection,
                    // setMaxResults and setFirstResult keep only the last recognised call. A call
                    // whose argument is not recognised leaves the whole variable as it is.
                    switch (mi.getSimpleName()) {
                        // Only the first argument is read. An add with no arguments records
                        // nothing and does not mark the variable.
                        case "add":
                            if (!mi.getArguments().isEmpty()) {
                                RestrictionInfo r = extractRestriction(mi.getArguments().get(0));
                                if (r != null) {
                                    info.restrictions.add(r);
                                } else {
                                    info.unsupported = true;
                                }
                            }
                            break;
                        case "addOrder":
                            if (!mi.getArguments().isEmpty()) {
                                OrderInfo o = extractOrder(mi.getArguments().get(0));
                                if (o != null) {
                                    info.orders.add(o);
                                } else {
                                    info.unsupported = true;
                                }
                            }
                            break;
                        case "setProjection":
                            if (!mi.getArguments().isEmpty()) {
                                ProjectionInfo p = extractProjection(mi.getArguments().get(0));
                                if (p != null) {
                                    info.projection = p;
                                } else {
                                    info.unsupported = true;
                                }
                            }
                            break;
                        // The paging arguments are kept as raw expressions, checked for nothing,
                        // and rendered later through sourceOf. A later call overwrites an earlier
                        // one.
                        case "setMaxResults":
                            if (!mi.getArguments().isEmpty()) {
                                info.maxResults = mi.getArguments().get(0);
                            }
                            break;
                        case "setFirstResult":
                            if (!mi.getArguments().isEmpty()) {
                                info.firstResult = mi.getArguments().get(0);
                            }
                            break;
                    }
                    return mi;
                }
            }.visit(method, ctx);
            // An unsupported variable has no entry, so its declaration and calls stay unchanged.
            criteriaVars.values().removeIf(info -> info.unsupported);

            // Assign unique variable names: first entry uses base names, subsequent use numbered
            int idx = 0;
            // Entries are named in insertion order, and the suffix starts at 2. For example, three
            // variables get cb/cq/root, then cb2/cq2/root2, then cb3/cq3/root3.
            for (CriteriaInfo info : criteriaVars.values()) {
                String suffix = idx == 0 ? "" : String.valueOf(idx + 1);
                info.cbVarName = "cb" + suffix;
                info.cqVarName = "cq" + suffix;
                info.rootVarName = "root" + suffix;
                idx++;
            }

            // The message must be put before super runs, because every nested visit method finds
            // the map only through getNearestMessage on this method's cursor.
            getCursor().putMessage(CRITERIA_VARS_KEY, criteriaVars);
            // The original method is visited, and the scans above left it unchanged.
            return super.visitMethodDeclaration(method, ctx);
        }

        @Override
        public J.VariableDeclarations visitVariableDeclarations(J.VariableDeclarations multiVariable, ExecutionContext ctx) {
            // Nested content, such as calls in the initializer, is visited first. The type check
            // below uses the declaration's declared type.
            J.VariableDeclarations v = super.visitVariableDeclarations(multiVariable, ctx);
            if (!TypeUtils.isOfClassType(v.getType(), CRITERIA)) {
                return v;
            }

            // The map is null for a declaration outside a method that stored one, such as a field
            // of the class.
            Map<String, CriteriaInfo> criteriaVars = getCursor().getNearestMessage(CRITERIA_VARS_KEY);
            if (criteriaVars == null) {
                return v;
            }

            // The first named variable that has an entry decides the result, and the whole
            // declaration statement is replaced by the builder declaration.
            for (J.VariableDeclarations.NamedVariable var : v.getVariables()) {
                CriteriaInfo info = criteriaVars.get(var.getSimpleName());
                if (info == null) {
                    continue;
                }

                // Remove old imports
                maybeRemoveImport(CRITERIA);
                maybeRemoveImport(RESTRICTIONS);
                maybeRemoveImport("org.hibernate.criterion.Criterion");
                maybeRemoveImport(ORDER);
                maybeRemoveImport(PROJECTIONS);
                maybeRemoveImport("org.hibernate.criterion.ProjectionList");

                // Add new imports
                maybeAddImport(CB_TYPE);
                maybeAddImport("jakarta.persistence.criteria.CriteriaQuery");
                maybeAddImport("jakarta.persistence.criteria.Root");

                // Replace: Criteria criteria = session.createCriteria(X.class)
                //       →  CriteriaBuilder cb = session.getCriteriaBuilder()
                return template(ctx, "CriteriaBuilder " + info.cbVarName + " = " +
                        info.sessionVarName + ".getCriteriaBuilder()")
                    .apply(getCursor(), v.getCoordinates().replace());
            }

            return v;
        }

        @Override
        public J.Block visitBlock(J.Block block, ExecutionContext ctx) {
            // super.visitBlock runs first, so the declarations of this block have already been
            // replaced by builder declarations, and the setup calls removed, before the loop looks
            // for them. Inner blocks are processed before the blocks that contain them.
            J.Block b = super.visitBlock(block, ctx);
            Map<String, CriteriaInfo> criteriaVars = getCursor().getNearestMessage(CRITERIA_VARS_KEY);
            if (criteriaVars == null) {
                return b;
            }

            // Each pass handles at most one builder declaration and then restarts, because
            // insertions shift the statement indices. The loop ends when every builder declaration
            // is either followed by a CriteriaQuery declaration or has no matching entry.
            boolean modified = true;
            while (modified) {
                modified = false;
                List<Statement> stmts = b.getStatements();

                for (int i = 0; i < stmts.size(); i++) {
                    Statement stmt = stmts.get(i);
                    if (!(stmt instanceof J.VariableDeclarations)) {
                        continue;
                    }
                    J.VariableDeclarations vd = (J.VariableDeclarations) stmt;
                    // This matches any CriteriaBuilder declaration, including one already in the
                    // source. findInfoForCbDecl filters out those not written for an entry.
                    if (!TypeUtils.isOfClassType(vd.getType(), CB_TYPE)) {
                        continue;
                    }

                    // Skip if a CriteriaQuery declaration already follows immediately
                    boolean alreadyHasQuery =
                            i + 1 < stmts.size() &&
                                    stmts.get(i + 1) instanceof J.VariableDeclarations &&
                                    TypeUtils.isOfClassType(
                                            ((J.VariableDeclarations) stmts.get(i + 1)).getType(),
                                            "jakarta.persistence.criteria.CriteriaQuery");
                    if (alreadyHasQuery) {
                        continue;
                    }

                    // Find the matching CriteriaInfo
                    CriteriaInfo info = findInfoForCbDecl(vd, criteriaVars);
                    if (info == null) {
                        continue;
                    }

                    String entityClass = info.entityClassName;
                    String cb = info.cbVarName;
                    String cq = info.cqVarName;
                    String root = info.rootVarName;

                    // Insert CriteriaQuery and Root declarations after the CB
                    int insertIdx = i;
                    // Each insertion goes after the previous one, giving the order CriteriaQuery,
                    // Root, select, where, orderBy. updateCursor hands the template the block as
                    // modified so far.
                    // With a projection the query is declared over the projection's result type.
                    String resultType = info.projection != null ? projectionResultType(info.projection) : entityClass;
                    // updateCursor(b) swaps the modified block into the cursor, so the template
                    // sees statements inserted earlier and the index taken from b is valid. For
                    // example, a rowCount projection gives CriteriaQuery<Long> cq =
                    // cb.createQuery(Long.class), while Root still uses the entity class.
                    b = template(ctx, "CriteriaQuery<" + resultType + "> " + cq +
                            " = " + cb + ".createQuery(" + resultType + ".class)")
                            .apply(updateCursor(b),
                                    b.getStatements().get(insertIdx).getCoordinates().after());
                    insertIdx++;

                    b = template(ctx, "Root<" + entityClass + "> " + root +
                            " = " + cq + ".from(" + entityClass + ".class)")
                            .apply(updateCursor(b),
                                    b.getStatements().get(insertIdx).getCoordinates().after());
                    insertIdx++;

                    // Add projection (from setProjection)
                    if (info.projection != null) {
                        // For example, Projections.distinct(Projections.property("name")) builds
                        // root.get("name") from the child and gives
                        // cq.select(root.get("name")).distinct(true). If the expression is null,
                        // no select is inserted and insertIdx stays put.
                        String projExpr = buildProjectionExpression(info.projection, cb, root);
                        if (projExpr != null) {
                            boolean distinct = isDistinctProjection(info.projection);
                            String selectCode = distinct
                                    ? cq + ".select(" + projExpr + ").distinct(true)"
                                    : cq + ".select(" + projExpr + ")";
                            b = template(ctx, selectCode)
                                    .apply(updateCursor(b),
                                            b.getStatements().get(insertIdx).getCoordinates().after());
                            insertIdx++;
                        }
                    }

                    // Add where() if there are restrictions
                    if (!info.restrictions.isEmpty()) {
                        // All restrictions go into a single where call, which JPA treats as a
                        // conjunction of its predicates. For example, add(eq("name", "Alice")) and
                        // add(gt("age", 30)) give cq.where(cb.equal(root.get("name"), "Alice"),
                        // cb.greaterThan(root.get("age"), 30)).
                        StringJoiner predicates = new StringJoiner(", ");
                        for (RestrictionInfo r : info.restrictions) {
                            String pred = buildPredicateExpression(r, cb, root);
                            if (pred != null) {
                                predicates.add(pred);
                            }
                        }
                        String predsStr = predicates.toString();
                        // The string is empty only when every predicate builder returned null, in
                        // which case no where statement is inserted.
                        if (!predsStr.isEmpty()) {
                            b = template(ctx, cq + ".where(" + predsStr + ")")
                                    .apply(updateCursor(b),
                                            b.getStatements().get(insertIdx).getCoordinates().after());
                            insertIdx++;
                        }
                    }

                    // Add orderBy() if there are orders
                    if (!info.orders.isEmpty()) {
                        StringJoiner orderExprs = new StringJoiner(", ");
                        for (OrderInfo o : info.orders) {
                            // extractOrder only stores "asc" or "desc", so every other value falls
                            // to desc here.
                            String dir = "asc".equals(o.direction) ? "asc" : "desc";
                            orderExprs.add(cb + "." + dir + "(" + root + ".get(\"" + o.propertyName + "\"))");
                        }
                        // No insertIdx++ is needed, because orderBy is the last statement
                        // inserted.
                        b = template(ctx, cq + ".orderBy(" + orderExprs + ")")
                                .apply(updateCursor(b),
                                        b.getStatements().get(insertIdx).getCoordinates().after());
                    }

                    // The break leaves the for loop, whose stmts list is now stale. The while loop
                    // then rescans the modified block.
                    modified = true;
                    break;
                }
            }

            return b;
        }

        @Override
        public J.@Nullable MethodInvocation visitMethodInvocation(J.MethodInvocation method, ExecutionContext ctx) {
            // Arguments are visited first, so nested calls inside them are already rewritten
            // before this call is handled.
            J.MethodInvocation mi = super.visitMethodInvocation(method, ctx);

            // Only calls on a bare Criteria identifier with a surviving entry are changed. Calls
            // on unsupported variables were removed from the map and stay as written.
            String varName = getCriteriaVarName(mi);
            if (varName == null) {
                return mi;
            }

            Map<String, CriteriaInfo> criteriaVars = getCursor().getNearestMessage(CRITERIA_VARS_KEY);
            if (criteriaVars == null) {
                return mi;
            }

            CriteriaInfo info = criteriaVars.get(varName);
            if (info == null) {
                return mi;
            }

            // Returning null removes the invocation. These five setup calls stand alone as
            // statements of the declaring block, which the second scan checks, and their
            // effect has already been moved into the statements inserted by visitBlock.
            switch (mi.getSimpleName()) {
                case "add":
                case "addOrder":
                case "setProjection":
                case "setMaxResults":
                case "setFirstResult":
                    return null; // statement-level: drop

                case "list":
                    return transformList(mi, info, ctx);

                case "uniqueResult":
                    return transformUniqueResult(mi, info, ctx);

                // Any other method called on a migrated variable is returned unchanged.
                default:
                    return mi;
            }
        }

        /**
         * Only the invocation is replaced, so the surrounding code is kept. For example,
         * List<Employee> results = criteria.list() becomes List<Employee> results =
         * session.createQuery(cq).getResultList().
         */
        private J.MethodInvocation transformList(J.MethodInvocation mi, CriteriaInfo info, ExecutionContext ctx) {
            return template(ctx, createQueryWithPaging(info) + ".getResultList()").apply(getCursor(), mi.getCoordinates().replace());
        }

        /**
         * The same paging chain as list is applied, so setFirstResult and setMaxResults also reach
         * the single-result query.
         */
        private J.MethodInvocation transformUniqueResult(J.MethodInvocation mi, CriteriaInfo info, ExecutionContext ctx) {
            // Like uniqueResult, getSingleResultOrNull gives null when no row matches.
            return template(ctx, createQueryWithPaging(info) + ".getSingleResultOrNull()")
                    .apply(getCursor(), mi.getCoordinates().replace());
        }

        // For example, setFirstResult(10) and setMaxResults(20) give
        // session.createQuery(cq).setFirstResult(10).setMaxResults(20). The argument values are
        // re-rendered through sourceOf.
        private static String createQueryWithPaging(CriteriaInfo info) {
            // setFirstResult is always written before setMaxResults, whatever order the original
            // calls had.
            String code = info.sessionVarName + ".createQuery(" + info.cqVarName + ")";
            if (info.firstResult != null) {
                code += ".setFirstResult(" + sourceOf(info.firstResult) + ")";
            }
            if (info.maxResults != null) {
                code += ".setMaxResults(" + sourceOf(info.maxResults) + ")";
            }
            return code;
        }

        /**
         * Finds the entry whose builder declaration this is. The session text and cbVarName were
         * set by extractCreateCriteria and the naming loop, so a builder declaration written by
         * visitVariableDeclarations matches its own entry. With two entries on one session, the
         * names cb and cb2 tell them apart.
         */
        private static @Nullable CriteriaInfo findInfoForCbDecl(
                J.VariableDeclarations cbDecl, Map<String, CriteriaInfo> criteriaVars) {
            for (J.VariableDeclarations.NamedVariable var : cbDecl.getVariables()) {
                if (var.getInitializer() instanceof J.MethodInvocation) {
                    J.MethodInvocation mi = (J.MethodInvocation) var.getInitializer();
                    if ("getCriteriaBuilder".equals(mi.getSimpleName()) &&
                            mi.getSelect() != null) {
                        // printTrimmed gives the receiver's source text, such as getSession().
                        // This is the same form extractCreateCriteria stored.
                        String sessionVarName = mi.getSelect().printTrimmed();
                        for (CriteriaInfo info : criteriaVars.values()) {
                            if (sessionVarName.equals(info.sessionVarName) &&
                                    var.getSimpleName().equals(info.cbVarName)) {
                                return info;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * contextSensitive makes the template compile against the surrounding code, so names like
         * session, cb and the entity class resolve. The parser classpath comes from the listed
         * artifact name patterns, looked up among the recipe's classpath resources through ctx.
         */
        private JavaTemplate template(ExecutionContext ctx, String code) {
            return JavaTemplate.builder(code)
                    .contextSensitive()
                    .imports(CB_TYPE, "jakarta.persistence.criteria.CriteriaQuery", "jakarta.persistence.criteria.Root")
                    .javaParser(JavaParser.fromJavaVersion()
                            .classpathFromResources(ctx,
                                    "hibernate-core-6.6.+",
                                    "hibernate-core-5.+",
                                    "jakarta.persistence-api-3.+",
                                    "javax.persistence-api-2.+"))
                    .build();
        }

        // -----------------------------------------------------------------------
        // Helpers
        // -----------------------------------------------------------------------

        private static @Nullable String getCriteriaVarName(J.MethodInvocation mi) {
            // Returns null for a receiver written as a field access, such as this.criteria, or as
            // a call, so those uses are not linked to any variable.
            Expression select = mi.getSelect();
            if (select instanceof J.Identifier &&
                    TypeUtils.isOfClassType(select.getType(), CRITERIA)) {
                return ((J.Identifier) select).getSimpleName();
            }
            return null;
        }

        private static @Nullable CriteriaInfo extractCreateCriteria(@Nullable Expression initializer) {
            if (!(initializer instanceof J.MethodInvocation)) {
                return null;
            }
            J.MethodInvocation mi = (J.MethodInvocation) initializer;
            // Only the first argument of createCriteria is read, and it must have the X.class
            // form.
            if (!"createCriteria".equals(mi.getSimpleName()) || mi.getArguments().isEmpty()) {
                return null;
            }
            String entityClassName = extractClassName(mi.getArguments().get(0));
            if (entityClassName == null) {
                return null;
            }
            // A receiver such as getSession() is kept as its source text. Without a receiver,
            // the name session is assumed.
            String sessionVarName = "session";
            if (mi.getSelect() != null) {
                // For example, a receiver of getSession() makes the generated code call
                // getSession().getCriteriaBuilder() and getSession().createQuery(cq).
                sessionVarName = mi.getSelect().printTrimmed();
            }
            CriteriaInfo info = new CriteriaInfo();
            info.entityClassName = entityClassName;
            info.sessionVarName = sessionVarName;
            return info;
        }

        private static @Nullable String extractClassName(Expression expr) {
            // Only Name.class with a simple identifier as its target is accepted. A qualified
            // com.x.Employee.class has a field access as its target and gives null, so that
            // variable gets no entry. The simple name is what the generated CriteriaQuery and Root
            // code uses.
            if (expr instanceof J.FieldAccess) {
                J.FieldAccess fa = (J.FieldAccess) expr;
                if ("class".equals(fa.getSimpleName()) && fa.getTarget() instanceof J.Identifier) {
                    return ((J.Identifier) fa.getTarget()).getSimpleName();
                }
            }
            return null;
        }

        private static @Nullable RestrictionInfo extractRestriction(Expression expr) {
            if (!(expr instanceof J.MethodInvocation)) {
                return null;
            }
            J.MethodInvocation mi = (J.MethodInvocation) expr;
            // The receiver's type must be Restrictions, so a call like Restrictions.eq(...)
            // qualifies, while a call on any other type gives null and marks the variable
            // unsupported.
            if (mi.getSelect() == null ||
                    !TypeUtils.isOfClassType(mi.getSelect().getType(), RESTRICTIONS)) {
                return null;
            }

            String methodName = mi.getSimpleName();
            List<Expression> args = mi.getArguments();
            RestrictionInfo info = new RestrictionInfo();
            // The Restrictions method name becomes the type that selects the branch in
            // buildPredicateExpression.
            info.type = methodName;

            switch (methodName) {
                case "eq":
                case "ne":
                case "gt":
                case "ge":
                case "lt":
                case "le":
                case "like":
                    // The property must be a string literal. The value may be any expression.
                    if (args.size() >= 2) {
                        info.propertyName = extractStringLiteral(args.get(0));
                        info.value1 = args.get(1);
                        return info.propertyName != null ? info : null;
                    }
                    return null;

                case "between":
                    if (args.size() >= 3) {
                        info.propertyName = extractStringLiteral(args.get(0));
                        info.value1 = args.get(1);
                        info.value2 = args.get(2);
                        return info.propertyName != null ? info : null;
                    }
                    return null;

                case "isNull":
                case "isNotNull":
                    if (!args.isEmpty()) {
                        info.propertyName = extractStringLiteral(args.get(0));
                        return info.propertyName != null ? info : null;
                    }
                    return null;

                // Unrecognised children are left out, and null is returned only when none is
                // recognised. For example, Restrictions.or(eq("a", 1), eq("b", 2)) gives
                // cb.or(cb.equal(root.get("a"), 1), cb.equal(root.get("b"), 2)).
                case "and":
                case "or":
                    for (Expression arg : args) {
                        RestrictionInfo child = extractRestriction(arg);
                        if (child != null) {
                            info.children.add(child);
                        }
                    }
                    return !info.children.isEmpty() ? info : null;

                default:
                    return null;
            }
        }

        /**
         * Accepts only Order.asc or Order.desc with a string-literal property as the first
         * argument. Anything else gives null, which marks the variable unsupported.
         */
        private static @Nullable OrderInfo extractOrder(Expression expr) {
            if (!(expr instanceof J.MethodInvocation)) {
                return null;
            }
            J.MethodInvocation mi = (J.MethodInvocation) expr;
            if (mi.getSelect() == null ||
                    !TypeUtils.isOfClassType(mi.getSelect().getType(), ORDER)) {
                return null;
            }
            String methodName = mi.getSimpleName();
            if (!"asc".equals(methodName) && !"desc".equals(methodName)) {
                return null;
            }
            if (mi.getArguments().isEmpty()) {
                return null;
            }
            String propertyName = extractStringLiteral(mi.getArguments().get(0));
            if (propertyName == null) {
                return null;
            }
            OrderInfo info = new OrderInfo();
            info.direction = methodName;
            info.propertyName = propertyName;
            return info;
        }

        /**
         * The receiver must be typed Projections. rowCount takes no argument, the single-property
         * forms need a string-literal property, and distinct recurses into its one argument and
         * fails if that child fails.
         */
        private static @Nullable ProjectionInfo extractProjection(Expression expr) {
            if (!(expr instanceof J.MethodInvocation)) {
                return null;
            }
            J.MethodInvocation mi = (J.MethodInvocation) expr;
            if (mi.getSelect() == null ||
                    !TypeUtils.isOfClassType(mi.getSelect().getType(), PROJECTIONS)) {
                return null;
            }

            String methodName = mi.getSimpleName();
            ProjectionInfo info = new ProjectionInfo();
            info.type = methodName;

            switch (methodName) {
                case "rowCount":
                    return info;

                case "property":
                case "max":
                case "min":
                case "sum":
                case "avg":
                case "countDistinct":
                    if (!mi.getArguments().isEmpty()) {
                        info.propertyName = extractStringLiteral(mi.getArguments().get(0));
                        return info.propertyName != null ? info : null;
                    }
                    return null;

                case "distinct":
                    if (!mi.getArguments().isEmpty()) {
                        info.child = extractProjection(mi.getArguments().get(0));
                        return info.child != null ? info : null;
                    }
                    return null;

                default:
                    return null;
            }
        }

        /**
         * Only string literals give a value. A string variable, a constant or a concatenation
         * gives null, which makes the enclosing restriction, order or projection unrecognised.
         */
        private static @Nullable String extractStringLiteral(Expression expr) {
            if (expr instanceof J.Literal && ((J.Literal) expr).getValue() instanceof String) {
                return (String) ((J.Literal) expr).getValue();
            }
            return null;
        }

        // Build a JPA CriteriaBuilder predicate expression string for a RestrictionInfo.
        private static @Nullable String buildPredicateExpression(RestrictionInfo restriction, String cb, String root) {
            // The property name goes between the quotes exactly as stored, and values are
            // re-rendered through sourceOf. For example, between("age", 18, 65) gives
            // cb.between(root.get("age"), 18, 65). For and/or, the type is used directly as the
            // CriteriaBuilder method name.
            switch (restriction.type) {
                case "eq":
                    return cb + ".equal(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "ne":
                    return cb + ".notEqual(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "gt":
                    return cb + ".greaterThan(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "ge":
                    return cb + ".greaterThanOrEqualTo(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "lt":
                    return cb + ".lessThan(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "le":
                    return cb + ".lessThanOrEqualTo(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "like":
                    return cb + ".like(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ")";
                case "between":
                    return cb + ".between(" + root + ".get(\"" + restriction.propertyName + "\"), " +
                            sourceOf(restriction.value1) + ", " + sourceOf(restriction.value2) + ")";
                case "isNull":
                    return cb + ".isNull(" + root + ".get(\"" + restriction.propertyName + "\"))";
                case "isNotNull":
                    return cb + ".isNotNull(" + root + ".get(\"" + restriction.propertyName + "\"))";
                case "and":
                case "or": {
                    StringJoiner children = new StringJoiner(", ");
                    for (RestrictionInfo child : restriction.children) {
                        String pred = buildPredicateExpression(child, cb, root);
                        if (pred != null) {
                            children.add(pred);
                        }
                    }
                    String childrenStr = children.toString();
                    return childrenStr.isEmpty() ? null : cb + "." + restriction.type + "(" + childrenStr + ")";
                }
                default:
                    return null;
            }
        }

        // Build a JPA CriteriaBuilder selection expression for a ProjectionInfo.
        private static @Nullable String buildProjectionExpression(ProjectionInfo projection, String cb, String root) {
            // Covers every type extractProjection accepts. distinct returns only the child's
            // expression, and visitBlock adds the distinct(true) call separately.
            switch (projection.type) {
                case "rowCount":
                    return cb + ".count(" + root + ")";
                case "property":
                    return root + ".get(\"" + projection.propertyName + "\")";
                case "max":
                    return cb + ".max(" + root + ".get(\"" + projection.propertyName + "\"))";
                case "min":
                    return cb + ".min(" + root + ".get(\"" + projection.propertyName + "\"))";
                case "sum":
                    return cb + ".sum(" + root + ".get(\"" + projection.propertyName + "\"))";
                case "avg":
                    return cb + ".avg(" + root + ".get(\"" + projection.propertyName + "\"))";
                case "countDistinct":
                    return cb + ".countDistinct(" + root + ".get(\"" + projection.propertyName + "\"))";
                case "distinct":
                    return projection.child != null ? buildProjectionExpression(projection.child, cb, root) : null;
                default:
                    return null;
            }
        }

        // rowCount and countDistinct give Long, avg gives Double, any other projection Object.
        private static String projectionResultType(ProjectionInfo projection) {
            // Only the outer type is checked, so distinct(rowCount()) gives Object even though
            // rowCount alone gives Long.
            switch (projection.type) {
                case "rowCount":
                case "countDistinct":
                    return "Long";
                case "avg":
                    return "Double";
                default:
                    return "Object";
            }
        }

        // Returns true if the projection should be combined with a distinct flag.
        private static boolean isDistinctProjection(ProjectionInfo projection) {
            return "distinct".equals(projection.type);
        }

        /**
         * Re-renders an expression as source text. Literals keep their source, with its escapes
         * and suffix (42L gives 42L), and identifiers use their name.
         * Any other expression renders as its own source text, and a missing value as the text null.
         */
        private static String sourceOf(@Nullable Expression expr) {
            if (expr == null) {
                return "null";
            }
            if (expr instanceof J.Literal) {
                return String.valueOf(((J.Literal) expr).getValueSource());
            }
            if (expr instanceof J.Identifier) {
                return ((J.Identifier) expr).getSimpleName();
            }
            return expr.printTrimmed();
        }

        // -----------------------------------------------------------------------
        // Data classes
        // -----------------------------------------------------------------------

        private static class CriteriaInfo {
            /**
             * entityClassName and sessionVarName come from extractCreateCriteria. The cb, cq and
             * root defaults are overwritten by the naming loop. The paging and projection fields
             * hold the last recognised call.
             */
            String entityClassName = "";
            String sessionVarName = "session";
            String cbVarName = "cb";
            String cqVarName = "cq";
            String rootVarName = "root";
            @Nullable Expression maxResults;
            @Nullable Expression firstResult;
            @Nullable ProjectionInfo projection;
            /**
             * The block declaring the variable, and whether a use was found that cannot be moved.
             */
            J.@Nullable Block block;
            boolean unsupported;
            /**
             * Restrictions and orders are kept in call order, and that order is reproduced in the
             * generated where and orderBy arguments.
             */
            final List<RestrictionInfo> restrictions = new ArrayList<>();
            final List<OrderInfo> orders = new ArrayList<>();
        }

        /**
         * Parsed form of one Restrictions call. The type is the method name, and value1 and value2
         * keep the original argument expressions.
         */
        private static class RestrictionInfo {
            String type = "";
            @Nullable String propertyName;
            @Nullable Expression value1;
            @Nullable Expression value2; // used by "between"
            final List<RestrictionInfo> children = new ArrayList<>(); // used by "and" / "or"
        }

        /**
         * direction holds "asc" or "desc", as copied by extractOrder.
         */
        private static class OrderInfo {
            String direction = "";
            String propertyName = "";
        }

        /**
         * Parsed form of one Projections call. The type is the method name and selects the branch
         * in buildProjectionExpression and projectionResultType.
         */
        private static class ProjectionInfo {
            String type = "";
            @Nullable String propertyName; // for unary projections
            @Nullable ProjectionInfo child; // for "distinct(...)"
        }
    }
}
