/*
 * The KYC service's onboarding login: the investor who onboards through the channel.
 */
package com.fenvora.finnsys.model.request;

/**
 * Eight text fields, each null until its setter runs; no getters are declared and no value is
 * validated.
 */
public class OnboardingLoginRequest {

    /**
     * email and userName are separate fields; the class does not copy one into the other.
     */
    private String email;
    private String userName;
    private String password;
    private String name;
    private String phone;
    /**
     * channelId, arn and investorId are set independently, so nothing here checks that they belong
     * together.
     */
    private String channelId;
    private String arn;
    private String investorId;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
