/*
 * Describes a YARN launch by jar, class name and arguments, with Lombok-generated accessors.
 */
package com.dravetor.nodesdk.executable;

import lombok.Data;

import java.util.List;

@Data
public class YarnApp {
    private String jar;
    private String clazz;
    private List<String> appArgs;
}
