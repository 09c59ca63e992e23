package com.dravetor.nodesdk.node;

/**
 * Base of the node configurations; each node type extends it with its own parameters.
 */
public class NodeConf {
}
