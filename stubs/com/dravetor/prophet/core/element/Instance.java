/*
 * Stand-in for the platform's instance element.
 */
package com.dravetor.prophet.core.element;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Instance extends Element {
    private Boolean hasLabel;

    @Data
    public static class SchemaTerm {
        private String name;
        private String type;
    }
}
