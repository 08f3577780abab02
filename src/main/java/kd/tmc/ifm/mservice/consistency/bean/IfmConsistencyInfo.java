/*
 * What IfmConsistencyServiceHelper.asyncPush registers: the business type, the IFM service to run,
 * the source bill ids and an optional callback. It travels in the service param.
 */
package kd.tmc.ifm.mservice.consistency.bean;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.kdtx.sdk.api.DTXCallback;

/**
 * @Description: 内部账户最终一致性注册信息
 */
public class IfmConsistencyInfo {

    private String businessType;
    private String serviceName;
    private List<Object> businessIds;
    private DTXCallback callback;

    public static IfmConsistencyInfo build(String businessType, String serviceName, List<Object> businessIds) {
        IfmConsistencyInfo info = new IfmConsistencyInfo();
        info.businessType = businessType;
        info.serviceName = serviceName;
        info.businessIds = businessIds;
        return info;
    }

    public IfmConsistencyInfo setCallback(DTXCallback callback) {
        this.callback = callback;
        return this;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getServiceName() {
        return serviceName;
    }

    /** The ids joined by commas. */
    public String getBusinessIdStr() {
        return businessIds.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    public boolean needCallback() {
        return callback != null;
    }

    public DTXCallback getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        return "IfmConsistencyInfo{businessType=" + businessType + ", serviceName=" + serviceName
                + ", businessIds=" + getBusinessIdStr() + ", callback=" + needCallback() + "}";
    }
}
