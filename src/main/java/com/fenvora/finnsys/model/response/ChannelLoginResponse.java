/*
 * The channel login's answer: its token (id) and the channel's id (userId).
 */
package com.fenvora.finnsys.model.response;

public class ChannelLoginResponse {

    private String id;
    private String userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
