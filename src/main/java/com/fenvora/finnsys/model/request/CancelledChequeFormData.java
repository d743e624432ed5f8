/*
 * The bank account read from the cancelled cheque, as the investor confirmed it.
 */
package com.fenvora.finnsys.model.request;

public class CancelledChequeFormData {

    private String accountNumber;
    private String ifsc;

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }
}
