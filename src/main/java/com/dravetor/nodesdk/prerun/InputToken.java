package com.dravetor.nodesdk.prerun;

import lombok.Data;

/**
 * One token of a line script's input, such as a parameter or a method name.
 */
@Data
public class InputToken {
    private InputTokenType type;
    private String value;
}
