/*
 * Stand-in for the platform's exception: it carries one error code.
 */
package com.dravetor.prophet.common.exception;

import lombok.Getter;

@Getter
public class ProphetException extends Exception {
    private final ProphetErrorCode errorCode;

    public ProphetException(ProphetErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }
}
