/*
 * Stand-in for the platform's report element.
 */
package com.dravetor.prophet.core.element;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Report extends Element {
    private ReportType type;
}
