/**
 * Within this package, types and fields are non-null unless marked Nullable.
 */
@NullMarked
@NonNullFields
package io.moderne.hibernate.update66;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;

/**
 * This package relates to the migration towards the Hibernate 6.6 API.
 */
