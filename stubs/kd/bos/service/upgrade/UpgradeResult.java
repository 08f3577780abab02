/*
 * Stand-in for the host platform's upgrade result: successful until set otherwise.
 */
package kd.bos.service.upgrade;

public class UpgradeResult {

    private String el;
    private String errorInfo;
    private boolean success = true;

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
