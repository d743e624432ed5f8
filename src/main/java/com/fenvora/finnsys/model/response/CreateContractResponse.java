/*
 * The contract to sign: the address of the e-sign page.
 */
package com.fenvora.finnsys.model.response;

public class CreateContractResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    public static class Result {

        private String url;

        public String getUrl() {
            return url;
        }
    }
}
