/*
 * Asks the KYC service's verification engine to check the whole application and submit it.
 */
package com.fenvora.finnsys.model.request;

public class ExecuteVerificationRequest extends KycExecuteRequest<ExecuteVerificationRequest.InputData> {

    public ExecuteVerificationRequest() {
        super(new InputData());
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
