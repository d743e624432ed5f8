/*
 * The penny transfer made to the bank account: its reference id, and the record of the transfer.
 */
package com.fenvora.finnsys.model.response;

public class PennyTransferExecuteResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    public static class Result {

        private String signzyReferenceId;
        private AuditTrail auditTrail;

        public String getSignzyReferenceId() {
            return signzyReferenceId;
        }

        public AuditTrail getAuditTrail() {
            return auditTrail;
        }
    }

    public static class AuditTrail {

        private String value;

        public String getValue() {
            return value;
        }
    }
}
