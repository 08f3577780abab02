/*
 * Stand-in for the host platform's distributed-transaction handle. On close without markRollback
 * its registration enters DTX's log; nothing is run.
 */
package kd.bos.kdtx.sdk.session;

import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.DTXCallback;

public class DTXHandle implements AutoCloseable {

    private String businessType;
    private Object businessInfo;
    private boolean async;
    private String cloud;
    private String app;
    private String serviceName;
    private CommonParam param;
    private DTXCallback callback;
    private boolean rollback;

    public DTXHandle(String businessType, boolean async) {
        this.businessType = businessType;
        this.async = async;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setBusinessInfo(Object businessInfo) {
        this.businessInfo = businessInfo;
    }

    public void register(String cloud, String app, String serviceName, CommonParam param) {
        if (serviceName == null || serviceName.isEmpty()) {
            throw new KDBizException("no service name to register");
        }
        this.cloud = cloud;
        this.app = app;
        this.serviceName = serviceName;
        this.param = param;
    }

    public void setCallback(String app, DTXCallback callback) {
        this.callback = callback;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!rollback && serviceName != null) {
            DTX.getLog().add(this);
        }
    }

    public String getBusinessType() {
        return businessType;
    }

    public Object getBusinessInfo() {
        return businessInfo;
    }

    public boolean isAsync() {
        return async;
    }

    public String getCloud() {
        return cloud;
    }

    public String getApp() {
        return app;
    }

    public String getServiceName() {
        return serviceName;
    }

    public CommonParam getParam() {
        return param;
    }

    public DTXCallback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return "registration{businessType=" + businessType + ", businessInfo=" + businessInfo + ", cloud=" + cloud
                + ", app=" + app + ", service=" + serviceName + ", param=" + param.keySet()
                + ", callback=" + (callback == null ? null : callback.getClass().getSimpleName()) + "}";
    }
}
