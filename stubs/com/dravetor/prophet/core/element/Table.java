/*
 * Stand-in for the platform's table element.
 */
package com.dravetor.prophet.core.element;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Table extends Element {
    private List<SchemaTerm> schema;
    private String url;

    @Data
    public static class SchemaTerm {
        private String name;
        private String type;
    }
}
