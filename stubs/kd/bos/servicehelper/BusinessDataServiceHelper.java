/*
 * Stand-in for the host platform's business data service: whole objects, handed out as copies.
 */
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        EntityStore.select(entity, Collections.emptyList(), filters, orderBy).forEach(binding -> {
            DynamicObject object = (DynamicObject) binding.apply("");
            objects.putIfAbsent(object.getPkValue(), object);
        });
        return objects.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return EntityStore.get(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        // This reads the store afresh on each call and keeps no cache, unlike the platform's
        // loadSingleFromCache.
        DynamicObject[] objects = load(entity, selectProperties, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }
}
