/*
 * Stand-in for the host platform's query service: flat rows whose keys are the selected names as
 * written; a referenced entity gives its id.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String> fields = Arrays.asList(selectFields.split(","));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Function<String, Object> binding : EntityStore.select(entity, fields, filters, null)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
            for (String field : fields) {
                Object value = binding.apply(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.select(entity, java.util.Collections.emptyList(), filters, null).isEmpty();
    }
}
