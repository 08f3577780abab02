/*
 * Stand-in for the treasury common library's bank-bill sync info sent to the cashier app.
 */
package kd.tmc.fbp.service.ebservice.bean;

import java.util.ArrayList;
import java.util.List;

public class SyncStatusInfo {

    private Long bankBillId;
    private Long payBillId;
    private String sourceType;
    private List<SyncStatusDetail> detailList = new ArrayList<>();

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }
}
