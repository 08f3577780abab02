/*
 * Stand-in for the treasury common library's bank-bill sync detail: a status and its message.
 */
package kd.tmc.fbp.service.ebservice.bean;

public class SyncStatusDetail {

    private String ebStatus;
    private String ebStatusMsg;
    private String bankCheckFlag;

    public String getEbStatus() {
        return ebStatus;
    }

    public void setEbStatus(String ebStatus) {
        this.ebStatus = ebStatus;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }
}
