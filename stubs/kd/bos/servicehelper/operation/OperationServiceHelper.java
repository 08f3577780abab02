/*
 * Stand-in for the host platform's operation service. "save" stores the given objects and
 * "delete" removes the given ids; any other key belongs to an app that is not here and changes no
 * data. An operation plug-in registered for an entity and key runs first and fails the operation
 * by returning a message. Every executed operation is logged.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class OperationServiceHelper {

    private static final Map<String, BiFunction<Object[], OperateOption, String>> PLUGINS = new HashMap<>();
    private static final List<Executed> LOG = new ArrayList<>();

    /** One executed operation: entity, key, ids and the option's variables. */
    public static class Executed {
        public final String entity;
        public final String key;
        public final List<Object> ids;
        public final Map<String, String> variables;

        Executed(String entity, String key, List<Object> ids, Map<String, String> variables) {
            this.entity = entity;
            this.key = key;
            this.ids = ids;
            this.variables = variables;
        }

        @Override
        public String toString() {
            return key + " " + entity + " " + ids + " " + variables;
        }
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] targets, OperateOption option) {
        BiFunction<Object[], OperateOption, String> plugin = PLUGINS.get(entity + "/" + operationKey);
        String error = plugin == null ? null : plugin.apply(targets, option);
        if (error == null && "save".equals(operationKey)) {
            EntityStore.save(Arrays.copyOf(targets, targets.length, DynamicObject[].class));
        } else if (error == null && "delete".equals(operationKey)) {
            EntityStore.delete(entity, targets);
        }
        List<Object> ids = new ArrayList<>();
        for (Object target : targets) {
            ids.add(target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : target);
        }
        LOG.add(new Executed(entity, operationKey, ids, option.getVariables()));
        return new OperationResult(error);
    }

    /** Registers the plug-in of an entity's operation; it returns an error message, or null. */
    public static void registerPlugin(String entity, String operationKey, BiFunction<Object[], OperateOption, String> plugin) {
        PLUGINS.put(entity + "/" + operationKey, plugin);
    }

    public static List<Executed> getLog() {
        return LOG;
    }

    /** Forgets the plug-ins and the log. */
    public static void reset() {
        PLUGINS.clear();
        LOG.clear();
    }
}
