/*
 * The saved form's id; empty when nothing was saved.
 */
package com.fenvora.finnsys.model.response;

public class UpdateFormResponse {

    private String object;

    public String getObject() {
        return object;
    }
}
