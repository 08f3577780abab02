/*
 * Stand-in for the treasury common library's bank bill status enum: success (TS) and failure (TF).
 */
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS"), TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
