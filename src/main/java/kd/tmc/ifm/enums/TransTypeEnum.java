/*
 * Transaction types of IFM trans bills (field transtype).
 */
package kd.tmc.ifm.enums;

public enum TransTypeEnum {
    RELEASE("release");

    private final String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
