/*
 * Stand-in for the treasury common library's bill status enum: the statuses that this code names.
 */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SUBMIT("B"), AUDIT("C"), PAYED("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
