/*
 * The onboarding login's answer: the investor's token (id) and merchant id (userId).
 */
package com.fenvora.finnsys.model.response;

public class OnboardingLoginResponse {

    private String id;
    private String userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
