/*
 * Contract for a node typed by its configuration: it reports its type and configuration, has an
 * initialize step, and executes on input and output slot lists with a NodeContext.
 */
package com.dravetor.nodesdk.node;

import com.dravetor.prophet.core.dag.Slot;

import java.util.List;

public interface Node<T extends NodeConf> {
    T getNodeConf();

    void initialize() throws Exception;

    void execute(List<Slot> inputs, List<Slot> outputs, NodeContext context) throws Exception;

    String getNodeType();
}
