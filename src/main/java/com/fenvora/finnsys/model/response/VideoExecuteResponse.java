/*
 * The video's verification; absent when it failed.
 */
package com.fenvora.finnsys.model.response;

public class VideoExecuteResponse {

    private Object object;

    public Object getObject() {
        return object;
    }
}
