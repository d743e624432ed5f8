/*
 * Asks the KYC service's e-sign to make the application's contract for the investor to sign.
 */
package com.fenvora.finnsys.model.request;

import java.util.Map;

/**
 * The constructor hands a new InputData to the base class, so getInputData returns a non-null
 * object right after construction.
 */
public class CreateContractRequest extends KycExecuteRequest<CreateContractRequest.InputData> {

    public CreateContractRequest() {
        super(new InputData());
    }

    public static class InputData {

        private String service;
        private String type;
        private String task;
        /**
         * An untyped map; setData stores the caller's map itself, not a copy, so later edits to
         * that map show in this request.
         */
        private Map<String, Object> data;

        public void setService(String service) {
            this.service = service;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTask(String task) {
            this.task = task;
        }

        public void setData(Map<String, Object> data) {
            this.data = data;
        }
    }
}
