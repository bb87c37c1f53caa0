/*
 * Rewrites nullSafeGet and nullSafeSet declarations that take a SharedSessionContractImplementor.
 * When the body never reads that parameter, its type becomes WrapperOptions. For nullSafeGet, the
 * trailing Object parameter is also removed, but only when it is unused too; otherwise the method
 * is left untouched. visitMethodDeclaration makes the decision, findVariableUsed scans the body by
 * simple name, and changeParameterTypes retypes the last parameter both in the syntax tree and in
 * the attributed method type.
 */
package io.moderne.hibernate.update70;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.MethodMatcher;
import org.openrewrite.java.search.FindImplementations;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;

public class UserTypeSharedSessionContractImplementor extends Recipe {
   /**
    * Lombok getters generate getDisplayName and getDescription, which satisfy Recipe's required
    * overrides.
    */
   @Getter
   final String displayName = "Remove leaking of SharedSessionContractImplementor from `org.hibernate.usertype.UserType` implementations";

   @Getter
   final String description = "Remove leaking of SharedSessionContractImplementor from `org.hibernate.usertype.UserType` implementations.";

   private static final String USER_TYPE = "org.hibernate.usertype.UserType";
   /**
    * Both matchers accept any declaring type and match overrides. The FindImplementations
    * precondition is what restricts rewriting to files containing a UserType implementation.
    */
   private static final MethodMatcher NULL_SAFE_GET =
        new MethodMatcher("*..* nullSafeGet(java.sql.ResultSet, int, org.hibernate.engine.spi.SharedSessionContractImplementor, java.lang.Object)", true);
   private static final MethodMatcher NULL_SAFE_SET =
        new MethodMatcher("*..* nullSafeSet(java.sql.PreparedStatement, *..*, int, org.hibernate.engine.spi.SharedSessionContractImplementor)", true);

   @Override
   public TreeVisitor<?, ExecutionContext> getVisitor() {
      return Preconditions.check(new FindImplementations(USER_TYPE).getVisitor(), new JavaIsoVisitor<ExecutionContext>() {

         @Override
         public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
            // Calling super first means nested declarations are rewritten before this one is
            // examined.
            J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);
            // The matchers need the enclosing class to resolve the declaring type, so declarations
            // with no enclosing class are left alone.
            J.ClassDeclaration cd = getCursor().firstEnclosing(J.ClassDeclaration.class);
            if (cd == null || !(NULL_SAFE_GET.matches(md, cd) || NULL_SAFE_SET.matches(md, cd))) {
               return md;
            }
            if (NULL_SAFE_GET.matches(md, cd)) {
               // For nullSafeGet the last parameter is the Object argument. If the body uses it,
               // the signature cannot shrink, so nothing is changed.
               Statement lastParam = md.getParameters().get(md.getParameters().size() - 1);
               boolean ownerUsed = findVariableUsed(lastParam, md);
               if (ownerUsed) return md;
            }
            // The session sits second from last in nullSafeGet and last in nullSafeSet. With four
            // parameters, that is index 2 for get and index 3 for set.
            Statement sessionParam = md.getParameters().get(md.getParameters().size() - (NULL_SAFE_GET.matches(md, cd) ? 2 : 1));
            if (!findVariableUsed(sessionParam, md)) {
               if (NULL_SAFE_GET.matches(md, cd)) {
                  // Mapping the last element to null removes it from each list. The session then
                  // becomes the last parameter, which is what changeParameterTypes expects.
                  md = md.withParameters(ListUtils.mapLast(md.getParameters(), l -> null)).withMethodType(md.getMethodType()
                        .withParameterNames(ListUtils.mapLast(md.getMethodType().getParameterNames(), pn -> null))
                        .withParameterTypes(ListUtils.mapLast(md.getMethodType().getParameterTypes(), pt -> null)));

               }
               maybeRemoveImport("org.hibernate.engine.spi.SharedSessionContractImplementor");
               maybeAddImport("org.hibernate.type.descriptor.WrapperOptions");
               // Builds a simple-name type tree carrying the fully qualified type, which relies on
               // the import requested just above.
               md = changeParameterTypes(md, (J.Identifier) TypeTree.build("WrapperOptions").withType(JavaType.buildType("org.hibernate.type.descriptor.WrapperOptions")));
            }
            return md;
         }

         // Returns false for non-variable statements and for bodiless methods, so abstract
         // declarations always count as unused. The check is by simple name only, so any
         // identifier with the same name counts as a use, which keeps the method unchanged.
         private boolean findVariableUsed(Statement statement, J.MethodDeclaration method) {
            if (statement instanceof J.VariableDeclarations) {
               J.VariableDeclarations param = (J.VariableDeclarations) statement;
               String paramName = param.getVariables().get(0).getName().getSimpleName();
               if (method.getBody() != null) {
                  JavaIsoVisitor<AtomicBoolean> scanner = new JavaIsoVisitor<AtomicBoolean>() {
                     @Override
                     public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
                        // Skips identifiers whose parent is the declaration node itself.
                        if (paramName.equals(identifier.getSimpleName()) && !(getCursor().getParentTreeCursor().getValue() instanceof J.VariableDeclarations)) {
                           found.set(true);
                        }
                        return identifier;
                     }
                  };
                  // The scanner visits the whole body, and the shared flag records whether any
                  // match was found.
                  return scanner.reduce(method.getBody(), new AtomicBoolean(false)).get();
               }
            }
            return false;
         }

         // Retypes only the last parameter. When the method has no attributed type, the
         // declaration is returned unchanged.
         private J.MethodDeclaration changeParameterTypes(J.MethodDeclaration md, J.Identifier replacement) {
            if (md.getMethodType() != null) {
               // Built before the parameters are rewritten so that each variable's owner can point
               // at the updated method type.
               JavaType.Method methodType = md.getMethodType().withParameterTypes(ListUtils.mapLast(md.getMethodType().getParameterTypes(), type -> replacement.getType()));
               md = md.withParameters(ListUtils.mapLast(md.getParameters(), param -> {
                  if (param instanceof J.VariableDeclarations) {
                     return ((J.VariableDeclarations) param).withType(replacement.getType())
                          .withTypeExpression(replacement)
                          .withVariables(ListUtils.map(((J.VariableDeclarations) param).getVariables(), it -> {
                             // The name identifier's field type and the variable type both need
                             // the new type and owner, or the tree and its type attribution would
                             // disagree.
                             it = it.withType(replacement.getType()).withName(it.getName().withType(replacement.getType())
                                   .withFieldType(it.getName().getFieldType().withOwner(methodType).withType(replacement.getType())));
                             if (it.getVariableType() != null) {
                                it = it.withVariableType(it.getVariableType().withType(replacement.getType()).withOwner(methodType));
                             }
                             return it;
                          }));
                  }
                  return param;
               }));
               md = md.withMethodType(methodType);
            }
            return md;
         }
      });
   }
}
