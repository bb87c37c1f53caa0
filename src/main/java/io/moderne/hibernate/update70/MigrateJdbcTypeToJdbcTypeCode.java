/*
 * An OpenRewrite recipe that rewrites Hibernate `@JdbcType` and `@Type` annotations into
 * `@JdbcTypeCode(SqlTypes.X)`, but only when the single argument is a class literal listed in a
 * fixed lookup table. A precondition limits the visitor to sources that use either annotation
 * type. For each annotation, the visitor picks which matcher applies and pulls the fully qualified
 * class name out of the argument. It then looks that name up and, on a hit, queues the import
 * changes and replaces the whole annotation through a JavaTemplate. An annotation that fails any
 * step is returned unchanged, so unmapped, multi-argument or otherwise shaped forms stay as
 * written.
 */
package io.moderne.hibernate.update70;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.AnnotationMatcher;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Replaces {@code @JdbcType(XxxJdbcType.class)} and legacy
 * {@code @Type(XxxType.class)} annotations with
 * {@code @JdbcTypeCode(SqlTypes.*)}.
 * <p>
 * Only class references listed in the mapping are rewritten; the replacement uses
 * {@code @JdbcTypeCode(SqlTypes.X)} from {@code org.hibernate.annotations.JdbcTypeCode}.
 */
public class MigrateJdbcTypeToJdbcTypeCode extends Recipe {
    private static final AnnotationMatcher JDBC_TYPE_MATCHER =
            new AnnotationMatcher("@org.hibernate.annotations.JdbcType");

    private static final AnnotationMatcher TYPE_MATCHER =
            new AnnotationMatcher("@org.hibernate.annotations.Type");

    /**
     * Keys are fully qualified class names, compared exactly with the name taken from the
     * annotation argument. Values are pasted verbatim into template source, so each must be a
     * valid `SqlTypes` member reference. Several keys share a value; for example, both
     * `JsonJdbcType` and `PostgreSQLJsonJdbcType` become `SqlTypes.JSON`. The map is filled once
     * in the static block and only read afterwards.
     */
    private static final Map<String, String> JDBC_TYPE_MAPPING = new HashMap<>();

    static {
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.JsonJdbcType", "SqlTypes.JSON");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.UUIDJdbcType", "SqlTypes.UUID");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.ClobJdbcType", "SqlTypes.CLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.BooleanJdbcType", "SqlTypes.BOOLEAN");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.BlobJdbcType", "SqlTypes.BLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.NClobJdbcType", "SqlTypes.NCLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.BigIntJdbcType", "SqlTypes.BIGINT");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.IntegerJdbcType", "SqlTypes.INTEGER");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.SmallIntJdbcType", "SqlTypes.SMALLINT");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.TinyIntJdbcType", "SqlTypes.TINYINT");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.FloatJdbcType", "SqlTypes.FLOAT");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.DoubleJdbcType", "SqlTypes.DOUBLE");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.DecimalJdbcType", "SqlTypes.DECIMAL");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.NumericJdbcType", "SqlTypes.NUMERIC");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.VarcharJdbcType", "SqlTypes.VARCHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.CharJdbcType", "SqlTypes.CHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.NVarcharJdbcType", "SqlTypes.NVARCHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.NCharJdbcType", "SqlTypes.NCHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType", "SqlTypes.LONGVARCHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.LongNVarcharJdbcType", "SqlTypes.LONGNVARCHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.DateJdbcType", "SqlTypes.DATE");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.TimeJdbcType", "SqlTypes.TIME");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.TimestampJdbcType", "SqlTypes.TIMESTAMP");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.LocalDateJdbcType", "SqlTypes.LOCAL_DATE");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.LocalTimeJdbcType", "SqlTypes.LOCAL_TIME");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.LocalDateTimeJdbcType", "SqlTypes.LOCAL_DATE_TIME");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.InstantJdbcType", "SqlTypes.INSTANT");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.BinaryJdbcType", "SqlTypes.BINARY");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.VarbinaryJdbcType", "SqlTypes.VARBINARY");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.LongVarbinaryJdbcType", "SqlTypes.LONGVARBINARY");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.XmlJdbcType", "SqlTypes.SQLXML");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.ArrayJdbcType", "SqlTypes.ARRAY");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.descriptor.jdbc.EnumJdbcType", "SqlTypes.ENUM");
        // Dialect-specific JDBC types
        JDBC_TYPE_MAPPING.put("org.hibernate.dialect.PostgreSQLJsonJdbcType", "SqlTypes.JSON");
        JDBC_TYPE_MAPPING.put("org.hibernate.dialect.PostgreSQLUUIDJdbcType", "SqlTypes.UUID");
        JDBC_TYPE_MAPPING.put("org.hibernate.dialect.OracleBooleanJdbcType", "SqlTypes.BOOLEAN");
        JDBC_TYPE_MAPPING.put("org.hibernate.dialect.OracleJsonJdbcType", "SqlTypes.JSON");
        // Legacy Type() references to deprecated Hibernate basic types
        JDBC_TYPE_MAPPING.put("org.hibernate.type.StringNVarcharType", "SqlTypes.NVARCHAR");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.MaterializedBlobType", "SqlTypes.BLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.WrappedMaterializedBlobType", "SqlTypes.BLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.MaterializedClobType", "SqlTypes.CLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.MaterializedNClobType", "SqlTypes.NCLOB");
        JDBC_TYPE_MAPPING.put("org.hibernate.type.ImageType", "SqlTypes.LONGVARBINARY");
    }

    @Override
    public String getDisplayName() {
        return "Migrate `@JdbcType` and legacy `@Type` to `@JdbcTypeCode`";
    }

    @Override
    public String getDescription() {
        return "In Hibernate 7.0, various JDBC types were moved to internal packages. " +
                "Use `@JdbcTypeCode` with `SqlTypes` constants instead of `@JdbcType` with specific classes. " +
                "Also rewrites `@Type(LegacyType.class)` references to deprecated Hibernate basic types (e.g. `MaterializedBlobType`, `ImageType`) into the equivalent `@JdbcTypeCode(SqlTypes.X)`.";
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Sources that reference neither annotation type are skipped before any annotation is
        // visited.
        return Preconditions.check(
                Preconditions.or(
                        new UsesType<>("org.hibernate.annotations.JdbcType", false),
                        new UsesType<>("org.hibernate.annotations.Type", false)
                ),
                new JavaIsoVisitor<ExecutionContext>() {
                    @Override
                    public J.Annotation visitAnnotation(J.Annotation annotation, ExecutionContext ctx) {
                        // Children are visited first, and the possibly rewritten result is what
                        // the matchers below inspect.
                        J.Annotation ann = super.visitAnnotation(annotation, ctx);

                        boolean jdbcType = JDBC_TYPE_MATCHER.matches(ann);
                        // At most one flag is true for a matching annotation, and it later decides
                        // which annotation import is offered for removal.
                        boolean legacyType = !jdbcType && TYPE_MATCHER.matches(ann);
                        if (!jdbcType && !legacyType) {
                            return ann;
                        }

                        List<Expression> args = ann.getArguments();
                        // A bare marker annotation has no argument list and carries no class to
                        // map.
                        if (args == null || args.isEmpty()) {
                            return ann;
                        }

                        // Null means the argument is not exactly one class literal, either
                        // positional or as `value = X.class`.
                        String legacyClassFQN = extractClassFQN(args);
                        if (legacyClassFQN == null) {
                            return ann;
                        }

                        String sqlTypeRef = JDBC_TYPE_MAPPING.get(legacyClassFQN);
                        // A class outside the table, such as a project-specific type, leaves the
                        // annotation as written.
                        if (sqlTypeRef == null) {
                            return ann;
                        }

                        // These import requests run after this visit, so each old import is
                        // dropped only if nothing left in the file still needs it. The two new
                        // imports are added only where the types are referenced.
                        maybeRemoveImport(jdbcType
                                ? "org.hibernate.annotations.JdbcType"
                                : "org.hibernate.annotations.Type");
                        maybeRemoveImport(legacyClassFQN);
                        maybeAddImport("org.hibernate.annotations.JdbcTypeCode");
                        maybeAddImport("org.hibernate.type.SqlTypes");

                        // For `@JdbcType(UUIDJdbcType.class)` the template source is
                        // `@JdbcTypeCode(SqlTypes.UUID)`. It is parsed against the
                        // `hibernate-core-7.0` classpath resource so that the new annotation gets
                        // type attribution. `replace()` swaps out the entire annotation.
                        return JavaTemplate.builder(
                                        "@JdbcTypeCode(" + sqlTypeRef + ")")
                                .javaParser(JavaParser.fromJavaVersion().classpathFromResources(ctx, "hibernate-core-7.0"))
                                .imports("org.hibernate.annotations.JdbcTypeCode", "org.hibernate.type.SqlTypes")
                                .build()
                                .apply(getCursor(), ann.getCoordinates().replace());
                    }

                    // Accepts `X.class` or `value = X.class` as the sole argument. Trace for
                    // `@Type(value = ImageType.class)`: the assignment's variable is `value`, so
                    // `classExpr` is `ImageType.class`. That is a field access named `class` on
                    // the identifier `ImageType`, whose resolved type yields
                    // `org.hibernate.type.ImageType`, a key in the table. A qualified literal such
                    // as `a.b.X.class` has a field-access target rather than an identifier, so it
                    // returns null.
                    private @Nullable String extractClassFQN(List<Expression> args) {
                        // Rejects forms such as `@Type(value = X.class, parameters = ...)`, whose
                        // extra attributes a plain `@JdbcTypeCode` could not carry.
                        if (args.size() != 1) {
                            return null;
                        }
                        Expression arg = args.get(0);
                        Expression classExpr;
                        if (arg instanceof J.Assignment) {
                            J.Assignment assignment = (J.Assignment) arg;
                            // Any named attribute other than `value` makes the argument unusable.
                            if (!(assignment.getVariable() instanceof J.Identifier) ||
                                    !"value".equals(((J.Identifier) assignment.getVariable()).getSimpleName())) {
                                return null;
                            }
                            classExpr = assignment.getAssignment();
                        } else {
                            classExpr = arg;
                        }
                        if (!(classExpr instanceof J.FieldAccess)) {
                            return null;
                        }
                        J.FieldAccess fa = (J.FieldAccess) classExpr;
                        if (!"class".equals(fa.getName().getSimpleName()) ||
                                !(fa.getTarget() instanceof J.Identifier)) {
                            return null;
                        }
                        JavaType.FullyQualified fqn = TypeUtils.asFullyQualified(fa.getTarget().getType());
                        if (fqn != null) {
                            return fqn.getFullyQualifiedName();
                        }
                        // Without type attribution this yields the identifier's printed text, a
                        // simple name such as `ImageType`, which matches none of the fully
                        // qualified keys, so the annotation stays unchanged.
                        return fa.getTarget().toString();
                    }
                }
        );
    }
}
