/*
 * Whether the amount the investor typed is the penny transfer's amount.
 */
package com.fenvora.finnsys.model.response;

public class VerifyBankAccountExecuteResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    public static class Result {

        private boolean amountMatch;

        public boolean getAmountMatch() {
            return amountMatch;
        }
    }
}
