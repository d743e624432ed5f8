/*
 * The body of the NSE gateway's IIN_DETAILS call: the distributor's gateway credentials and the
 * IIN whose details are asked for.
 */
package com.fenvora.finnsys.model.nse;

public class IinDetailsRequest {

    private String applicationId;
    private String brokerCode;
    private String password;
    private String iin;

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setBrokerCode(String brokerCode) {
        this.brokerCode = brokerCode;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIin(String iin) {
        this.iin = iin;
    }
}
