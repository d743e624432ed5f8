/*
 * Asks the KYC service's verification engine to check the whole application and submit it.
 */
package com.fenvora.finnsys.model.request;

public class ExecuteVerificationRequest {

    private String merchantId;
    private InputData inputData = new InputData();
    private String arn;
    private String investorId;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public InputData getInputData() {
        return inputData;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }

    public static class InputData {

        private String service;
        private String merchantId;

        public void setService(String service) {
            this.service = service;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }
    }
}
