/*
 * Saves one form of the KYC application ("save": "formData") under its type, for the merchant
 * that the onboarding login gave.
 */
package com.fenvora.finnsys.model.request;

public class UpdateFormRequest<T> {

    private String merchantId;
    private String save;
    private String type;
    private T data;
    private String arn;
    private String investorId;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setSave(String save) {
        this.save = save;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public void setInvestorId(String investorId) {
        this.investorId = investorId;
    }
}
