/*
 * The cancelled cheque's recognised details.
 */
package com.fenvora.finnsys.model.response;

/**
 * The cheque's name, account number and IFSC sit under getObject().getResult(), and this class
 * checks neither level for null, so callers must handle a missing object or result.
 */
public class CancelledChequeExecuteResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    public static class Result {

        private String name;
        private String accountNumber;
        private String ifsc;

        public String getName() {
            return name;
        }

        public String getAccountNumber() {
            return accountNumber;
        }

        public String getIfsc() {
            return ifsc;
        }
    }
}
