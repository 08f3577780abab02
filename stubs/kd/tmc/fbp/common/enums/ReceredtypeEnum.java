/*
 * Stand-in for the treasury common library's matching state of a transaction detail.
 */
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    Pending("0"), ACCOUNTED("1");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
