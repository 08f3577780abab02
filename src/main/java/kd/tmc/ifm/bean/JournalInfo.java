/*
 * The journal behind a cashier write-back: its source bill.
 */
package kd.tmc.ifm.bean;

public class JournalInfo {

    private Long sourceBillId;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }
}
