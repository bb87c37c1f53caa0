/*
 * Refaster-style template for `UserType.nullSafeGet` calls. The two before-templates are
 * alternative patterns, with `null` or `new Object()` as the fourth argument. Each match is
 * replaced by the after-template's three-argument call `nullSafeGet(rs, index, session)`, which
 * keeps the receiver and the first three arguments.
 */
package io.moderne.hibernate.update70;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.google.errorprone.refaster.annotation.AfterTemplate;
import com.google.errorprone.refaster.annotation.BeforeTemplate;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.openrewrite.java.template.RecipeDescriptor;

@RecipeDescriptor(name = "Remove leaking of SharedSessionContractImplementor from `org.hibernate.usertype.UserType` invocations",
        description = "Remove leaking of SharedSessionContractImplementor from `org.hibernate.usertype.UserType` invocations.")
public class UserTypeNullSafeGetSharedSessionContractImplementor {

    @BeforeTemplate
    void userTypeNullSafeGetSharedSessionContractImplementorWithNull(UserType<?> type, ResultSet rs, int index, SharedSessionContractImplementor session) throws SQLException {
        type.nullSafeGet(rs, index, session, null);
    }

    @BeforeTemplate
    void userTypeNullSafeGetSharedSessionContractImplementorWithObject(UserType<?> type, ResultSet rs, int index, SharedSessionContractImplementor session) throws SQLException {
        type.nullSafeGet(rs, index, session, new Object());
    }

    /**
     * Shared replacement for both patterns; only the fourth argument is removed.
     */
    @AfterTemplate
    void userTypeNullSafeGetWrapperOptions(UserType<?> type, ResultSet rs, int index, SharedSessionContractImplementor session) throws SQLException {
        type.nullSafeGet(rs, index, session);
    }

}
