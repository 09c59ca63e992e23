package com.dravetor.nodesdk.validation;

import com.dravetor.nodesdk.node.NodeConf;
import com.dravetor.prophet.core.dag.Slot;

import java.util.List;

/**
 * Contract for checking a node's configuration against its input slots.
 */
public interface Validatable {

    /**
     * 验证节点类型，参数值，输入是否完整合理
     * @param inputs 输入Slot
     * @param nodeConf 节点参数配置
     */
    ValidateResult validateNodeConf(List<Slot> inputs, NodeConf nodeConf);
}
