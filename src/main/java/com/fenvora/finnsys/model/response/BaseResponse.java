/*
 * Holds a success flag and a message, and success reads false until it is set.
 */
package com.fenvora.finnsys.model.response;

public class BaseResponse {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
