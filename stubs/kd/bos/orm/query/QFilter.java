/*
 * Stand-in for the host platform's query filter: one condition (=, !=, >, <, >=, <=, in) with and/or
 * filters folded onto it in the order they were added. Numbers compare by value, dates by time and
 * a referenced entity by its id.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.addAll(nests);
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path that this filter names. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        nests.forEach(nest -> properties.addAll(((QFilter) nest[1]).getProperties()));
        return properties;
    }

    /** Evaluates the filter on the values that the reader gives for each property path. */
    public boolean test(Function<String, Object> reader) {
        boolean result = matches(reader.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        if ("in".equals(cp)) {
            Collection<?> options = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return actual != null && options.stream().anyMatch(option -> option != null && compare(actual, option) == 0);
        }
        if (actual == null || value == null) {
            return "=".equals(cp) ? actual == value : "!=".equals(cp) && actual != value;
        }
        int order = compare(actual, value);
        switch (cp) {
            case "=":
                return order == 0;
            case "!=":
            case "<>":
                return order != 0;
            case ">":
                return order > 0;
            case "<":
                return order < 0;
            case ">=":
                return order >= 0;
            case "<=":
                return order <= 0;
            default:
                // Operators that the platform's QFilter accepts, such as like, not in and is null,
                // are not handled here and throw.
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
    }

    private static int compare(Object a, Object b) {
        Object left = normalize(a);
        Object right = normalize(b);
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }
}
