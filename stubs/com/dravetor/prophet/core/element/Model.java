/*
 * Stand-in for the platform's model element.
 */
package com.dravetor.prophet.core.element;

public class Model extends Element {
}
