/*
 * Contract for types that build their own YarnApp launch description.
 */
package com.dravetor.nodesdk.executable;

public interface YarnExecutable {
    YarnApp buildYarnApplication();
}
