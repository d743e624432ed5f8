/*
 * The signed contract's file; absent while the contract is unsigned.
 */
package com.fenvora.finnsys.model.response;

public class SaveEsignedContractResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    public static class Result {

        private String esignedFile;

        public String getEsignedFile() {
            return esignedFile;
        }
    }
}
