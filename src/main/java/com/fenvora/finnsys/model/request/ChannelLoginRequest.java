/*
 * The KYC service's channel login: the investor's app login, for the advisor's channel.
 */
package com.fenvora.finnsys.model.request;

/**
 * Seven text fields, each null until its setter runs; no getters are declared and none of the
 * values is checked.
 */
public class ChannelLoginRequest {

    private String userName;
    private String password;
    /**
     * arn and investorId link the login to the advisor and the investor; they are set
     * independently of userName.
     */
    private String arn;
    private String investorId;
    /**
     * platform, appName and appVersion are free text, with no allowed-value list here.
     */
    private String platform;
    private String appName;
    private String appVersion;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
