/*
 * Stand-in for the maker's data library (no registry serves it): a comparison of two operands with
 * SQL semantics (a NULL operand gives unknown, i.e. null). Numbers compare by value, date-times by
 * instant (an ISO text is read as a date-time), text case-insensitively, GUIDs by their text.
 */
package com.telletix.data.query.expressions;

import com.telletix.data.query.DBNull;
import com.telletix.data.query.ITuple;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class ComparisonExpression implements IExpression<Boolean> {

    private final IExpression<?> left;
    private final ComparisonKind kind;
    private final IExpression<?> right;

    public ComparisonExpression(IExpression<?> left, ComparisonKind kind, IExpression<?> right) {
        this.left = left;
        this.kind = kind;
        this.right = right;
    }

    public IExpression<?> getLeft() {
        return left;
    }

    public ComparisonKind getKind() {
        return kind;
    }

    public IExpression<?> getRight() {
        return right;
    }

    @Override
    public Boolean evaluate(ITuple tuple) {
        Object leftValue = valueOf(left.evaluate(tuple));
        Object rightValue = valueOf(right.evaluate(tuple));
        if (leftValue == null || rightValue == null) {
            return null;
        }
        if (kind == ComparisonKind.In) {
            if (!(rightValue instanceof Collection)) {
                return isEqual(leftValue, rightValue);
            }
            boolean sawNull = false;
            for (Object element : (Collection<?>) rightValue) {
                Object elementValue = valueOf(element);
                if (elementValue == null) {
                    sawNull = true;
                } else if (isEqual(leftValue, elementValue)) {
                    return Boolean.TRUE;
                }
            }
            return sawNull ? null : Boolean.FALSE;
        }
        Integer order = compare(leftValue, rightValue);
        switch (kind) {
            case Equal:
                return order != null && order == 0;
            case NotEqual:
                return order == null || order != 0;
            case Greater:
                return order != null && order > 0;
            case GreaterOrEqual:
                return order != null && order >= 0;
            case Lower:
                return order != null && order < 0;
            case LowerOrEqual:
                return order != null && order <= 0;
            default:
                throw new IllegalStateException("Unknown comparison: " + kind);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExpression<Boolean> accept(IExpressionVisitor visitor) {
        return (IExpression<Boolean>) visitor.visitComparison(this);
    }

    @Override
    public String toString() {
        return "(" + left + " " + kind + " " + right + ")";
    }

    private static Object valueOf(Object value) {
        return value == DBNull.Value ? null : value;
    }

    private static boolean isEqual(Object a, Object b) {
        Integer order = compare(a, b);
        return order != null && order == 0;
    }

    /**
     * The order of two non-null values, or null when they cannot be compared.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Integer compare(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : Boolean.compare(x, y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x == null || y == null) {
                return a instanceof Number && b instanceof Number
                        ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) : null;
            }
            return x.compareTo(y);
        }
        if (isDateTime(a) || isDateTime(b)) {
            Instant x = toInstant(a);
            Instant y = toInstant(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof CharSequence || b instanceof CharSequence || a instanceof UUID || b instanceof UUID
                || a instanceof Enum || b instanceof Enum || a instanceof Character || b instanceof Character) {
            return text(a).compareToIgnoreCase(text(b));
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        return a.equals(b) ? 0 : null;
    }

    private static String text(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static BigDecimal toDecimal(Object value) {
        try {
            if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
            }
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean isDateTime(Object value) {
        return value instanceof TemporalAccessor || value instanceof Date || value instanceof Calendar;
    }

    private static Instant toInstant(Object value) {
        if (value instanceof Instant) {
            return (Instant) value;
        }
        if (value instanceof ZonedDateTime) {
            return ((ZonedDateTime) value).toInstant();
        }
        if (value instanceof OffsetDateTime) {
            return ((OffsetDateTime) value).toInstant();
        }
        if (value instanceof LocalDateTime) {
            return ((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant();
        }
        if (value instanceof Date) {
            return ((Date) value).toInstant();
        }
        if (value instanceof Calendar) {
            return ((Calendar) value).toInstant();
        }
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            try {
                return ZonedDateTime.parse(text).toInstant();
            } catch (DateTimeParseException e) {
                try {
                    return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant();
                } catch (DateTimeParseException e2) {
                    return null;
                }
            }
        }
        return null;
    }
}
