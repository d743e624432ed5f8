/*
 * What each request to run a task of the KYC service carries: the merchant (the investor's
 * onboarding), the distributor's ARN, the investor, and the task's input, which each request
 * type holds in its own form. A new request holds its input.
 */
package com.fenvora.finnsys.model.request;

public class KycExecuteRequest<T> {

    private String merchantId;
    private T inputData;
    private String arn;
    private String investorId;

    KycExecuteRequest(T inputData) {
        this.inputData = inputData;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public T getInputData() {
        return inputData;
    }

    public void setInputData(T inputData) {
        this.inputData = inputData;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
