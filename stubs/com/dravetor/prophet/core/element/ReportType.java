/*
 * Stand-in for the platform's report types; the SDK names none of them.
 */
package com.dravetor.prophet.core.element;

public enum ReportType {
}
