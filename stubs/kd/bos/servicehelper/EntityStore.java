/*
 * Stand-in for the host platform's entity storage: one in-memory store per entity name, holding
 * copies. A path "a.b" goes through a referenced entity (or a bare id where b is id) or through an
 * entry collection; a filter or selection that names an entry field works per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final Map<String, Map<String, DynamicObject>> STORES = new HashMap<>();

    /** Empties every store. */
    public static synchronized void clear() {
        STORES.clear();
    }

    public static synchronized void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Object pk = object.getPkValue();
            if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
                object.set("id", DB.genGlobalLongIds(1)[0]);
            }
            store(object.getDynamicObjectType().getName()).put(object.getPkValue().toString(), object.copy());
        }
    }

    public static synchronized void delete(String entity, Object[] ids) {
        for (Object id : ids) {
            store(entity).remove(String.valueOf(id));
        }
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject object = id == null ? null : store(entity).get(id.toString());
        return object == null ? null : object.copy();
    }

    /**
     * The bindings that pass the filters: one per stored object, or one per entry row where a path
     * names an entry field. Each binding reads a path's value.
     */
    public static synchronized List<Function<String, Object>> select(String entity, List<String> paths, QFilter[] filters,
                                                              String orderBy) {
        List<String> allPaths = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                allPaths.addAll(filter.getProperties());
            }
        }
        List<Function<String, Object>> bindings = new ArrayList<>();
        for (DynamicObject stored : store(entity).values()) {
            DynamicObject object = stored.copy();
            String entryName = allPaths.stream().map(path -> path.split("\\.")[0])
                    .filter(name -> object.get(name) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> rows = entryName == null || object.getDynamicObjectCollection(entryName).isEmpty()
                    ? Collections.singletonList(null) : object.getDynamicObjectCollection(entryName);
            for (DynamicObject row : rows) {
                Function<String, Object> binding = path -> "".equals(path) ? object : read(object, entryName, row, path);
                boolean passes = true;
                for (int i = 0; filters != null && i < filters.length && passes; i++) {
                    passes = filters[i].test(binding);
                }
                if (passes) {
                    bindings.add(binding);
                }
            }
        }
        if (orderBy != null) {
            bindings.sort(comparator(orderBy));
        }
        return bindings;
    }

    private static Object read(DynamicObject object, String entryName, DynamicObject row, String path) {
        String[] names = path.trim().split("\\.");
        Object current = names[0].equals(entryName) ? row : object.get(names[0]);
        for (int i = 1; i < names.length && current != null; i++) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).get(names[i]);
            } else if (!"id".equals(names[i])) {
                current = null;
            }
        }
        return current;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<Function<String, Object>> comparator(String orderBy) {
        Comparator<Function<String, Object>> comparator = (a, b) -> 0;
        for (String order : orderBy.split(",")) {
            String[] parts = order.trim().split("\\s+");
            Comparator<Function<String, Object>> next = Comparator.comparing(
                    binding -> (Comparable) binding.apply(parts[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        return comparator;
    }

    private static Map<String, DynamicObject> store(String entity) {
        return STORES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }
}
