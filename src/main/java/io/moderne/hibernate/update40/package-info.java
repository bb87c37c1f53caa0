/**
 * Makes types and fields in this package non-null unless annotated otherwise.
 */
@NullMarked
@NonNullFields
package io.moderne.hibernate.update40;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
