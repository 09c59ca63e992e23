package com.dravetor.nodesdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that this annotated class is a Node service.
 * */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeService {
    /**
     * Indicate the class identifier as sepcify style: a-zA-Z_0-9-
     * @return Return key value
     * */
    String key(); // class identifier
}
