/**
 * Makes this package's types and fields non-null unless annotated otherwise.
 */
@NullMarked
@NonNullFields
package io.moderne.hibernate.update70;

import org.jspecify.annotations.NullMarked;
import org.openrewrite.internal.lang.NonNullFields;
