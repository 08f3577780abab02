package kd.tmc.ifm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.sdk.session.DTX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Puts test data into the platform stand-in and empties it between tests. */
public class TestData {

    public static void reset() {
        EntityStore.clear();
        OperationServiceHelper.reset();
        DTX.getLog().clear();
        RequestContext.get().setUserId(null);
    }

    /** An object with its id and fields given as name, value pairs; not stored. */
    public static DynamicObject object(String entity, long id, Object... fields) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        object.set("id", id);
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(String entity, long id, Object... fields) {
        DynamicObject object = object(entity, id, fields);
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
}
