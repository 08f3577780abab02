/*
 * Stand-in for the treasury common library's eventual-consistency scenes: each names its business
 * type and the service registered for it.
 */
package kd.tmc.fbp.common.enums;

public enum ConsistencySceneEnum {
    LOANBILL_PUSH_REC("loanbill_pushrec", "loanBillPushRecService"),
    CURRENTINT_PUSH_REC("currentint_pushrec", "currentIntPushRecService"),
    INTERESTBILL_PUSH_PAY("interestbill_pushpay", "interestBillPushPayService"),
    REPAYMENTBILL_PUSH_PAY("repaymentbill_pushpay", "rePaymenBillPushPayService"),
    DELETE_RECPAY("delete_recpay", "deleteRecPayService");

    private final String businessType;
    private final String serviceName;

    ConsistencySceneEnum(String businessType, String serviceName) {
        this.businessType = businessType;
        this.serviceName = serviceName;
    }

    public String getBusinessType() {
        return businessType;
    }

    public String getServiceName() {
        return serviceName;
    }
}
