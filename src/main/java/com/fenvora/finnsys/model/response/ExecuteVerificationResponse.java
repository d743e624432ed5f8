/*
 * The submitted application's id; empty when nothing was submitted.
 */
package com.fenvora.finnsys.model.response;

public class ExecuteVerificationResponse {

    private String object;

    public String getObject() {
        return object;
    }
}
