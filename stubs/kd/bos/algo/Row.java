/*
 * Stand-in for the host platform's data-set row: column values by name, any case.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = values.get(name.toLowerCase());
        return value == null ? null : new BigDecimal(value.toString());
    }
}
