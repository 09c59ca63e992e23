/*
 * Stand-in for the platform's slot object: the elements one node slot holds, and their status.
 */
package com.dravetor.prophet.core.dag;

import com.dravetor.prophet.core.element.Element;

import java.util.List;

import lombok.Data;

@Data
public class SlotObject {
    private SlotObjectStatus status;
    private List<Element> values;
}
