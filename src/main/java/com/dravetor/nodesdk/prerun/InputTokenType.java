/*
 * Lists the kinds of input token, which Jackson writes as each constant's lowercase value and
 * reads back by matching that value.
 */
package com.dravetor.nodesdk.prerun;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum InputTokenType {
    PARAM("parameter"),
    METHOD("method"),
    RESULT("result"),
    BRACKET("bracket");

    private String value;

    private InputTokenType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    /**
     * Matches the exact string against each constant's value, so "parameter" gives PARAM while
     * "param" or null gives null instead of an exception.
     */
    @JsonCreator
    public static InputTokenType createInputType(String value) {
        for (InputTokenType item : InputTokenType.values()) {
            if (item.getValue().equals(value)) {
                return item;
            }
        }
        return null;
    }


}
