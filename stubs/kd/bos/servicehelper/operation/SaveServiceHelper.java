/*
 * Stand-in for the host platform's save service: stores copies, giving an id where there is none.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        EntityStore.save(objects);
    }
}
