/*
 * Stand-in for the treasury common library's context of a receipt or payment consistency scene.
 */
package kd.tmc.fbp.service.consistency.bean;

import java.util.List;

import kd.bos.kdtx.sdk.api.DTXCallback;

public class RecPayConsistencyCtx {

    private List<Object> businessIds;
    private String businessType;
    private String bizEntityName;
    private String recPayName;
    private String transHandleName;
    private DTXCallback callback;

    public static RecPayConsistencyCtx newInstance() {
        return new RecPayConsistencyCtx();
    }

    public List<Object> getBusinessIds() {
        return businessIds;
    }

    public RecPayConsistencyCtx setBusinessIds(List<Object> businessIds) {
        this.businessIds = businessIds;
        return this;
    }

    public String getBusinessType() {
        return businessType;
    }

    public RecPayConsistencyCtx setBusinessType(String businessType) {
        this.businessType = businessType;
        return this;
    }

    public String getBizEntityName() {
        return bizEntityName;
    }

    public RecPayConsistencyCtx setBizEntityName(String bizEntityName) {
        this.bizEntityName = bizEntityName;
        return this;
    }

    public String getRecPayName() {
        return recPayName;
    }

    public RecPayConsistencyCtx setRecPayName(String recPayName) {
        this.recPayName = recPayName;
        return this;
    }

    public String getTransHandleName() {
        return transHandleName;
    }

    public RecPayConsistencyCtx setTransHandleName(String transHandleName) {
        this.transHandleName = transHandleName;
        return this;
    }

    public DTXCallback getCallback() {
        return callback;
    }

    public RecPayConsistencyCtx setCallback(DTXCallback callback) {
        this.callback = callback;
        return this;
    }
}
