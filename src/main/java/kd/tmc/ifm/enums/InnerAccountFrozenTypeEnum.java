/*
 * Frozen types of the inner account freeze bill (t_ifm_accountfrozen.ffrozentype).
 */
package kd.tmc.ifm.enums;

public enum InnerAccountFrozenTypeEnum {
    AMOUNT_FROZEN("amount_frozen"), AMOUNT_THAW("amount_thaw");

    private final String value;

    InnerAccountFrozenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * True only for the exact stored code of AMOUNT_THAW; equals is called on the constant's
     * value, so a null argument gives false instead of throwing.
     */
    public static boolean isAmountThaw(String value) {
        return AMOUNT_THAW.value.equals(value);
    }
}
