/*
 * Stand-in for the host platform's global eventual-consistency session: the session belongs to the
 * current local transaction and its registration enters DTX's log when that transaction commits.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.DTXCallback;
import kd.bos.kdtx.sdk.session.DTXHandle;

public class ECGlobalSession {

    private static final ThreadLocal<DTXHandle> CURRENT = new ThreadLocal<>();

    public static void begin(String businessType, DBRoute route, boolean async) {
        DTXHandle handle = new DTXHandle(businessType, async);
        CURRENT.set(handle);
        TX.current().onCommit(handle::close);
    }

    public static void setBusinessType(String businessType) {
        CURRENT.get().setBusinessType(businessType);
    }

    public static void setAsync(boolean async) {
        CURRENT.get().setAsync(async);
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        CURRENT.get().setBusinessInfo(businessInfo);
    }

    public static void register(String cloud, String app, String serviceName, CommonParam param) {
        CURRENT.get().register(cloud, app, serviceName, param);
    }

    public static void setCallback(String app, DTXCallback callback) {
        CURRENT.get().setCallback(app, callback);
    }
}
