/*
 * The KYC-status service's answer: success, a message, and the KYC status on record for the PAN.
 */
package com.fenvora.finnsys.model.response;

public class CheckKycResponse {

    private boolean success;
    private String message;
    private Data data;

    public static class Data {
        private String kycStatus;

        public String getKycStatus() {
            return kycStatus;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }
}
